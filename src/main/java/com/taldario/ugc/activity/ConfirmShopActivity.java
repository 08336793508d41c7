/*
 * Shows the store entries held in the static mylist as a read-only list, and hands their
 * identifiers back to the caller when the confirm button or the back key is pressed. The intent
 * extra type picks the shape of the result. "rel" returns a comma-joined poiList with result code
 * 10, and any other value returns a data list of poi_id-data_from strings with code 1000.
 * ListAdapter renders each entry and shows a city header row for entries without a shop name.
 */
package com.taldario.ugc.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.taldario.framework.activity.BaseListView;
import com.taldario.framework.activity.BaseWebView;
import com.taldario.ugc.R;
import com.taldario.ugc.service.DDS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 门店地址
 * 
 */
public class ConfirmShopActivity extends BaseListView {
	/**
	 * Static and raw-typed; it is never written here, and both the adapter and backActivity read
	 * its elements as HashMap entries.
	 */
	public static ArrayList mylist = new ArrayList();
	Button btnNext;
	RelativeLayout rltop;
	RelativeLayout rlbottom1;
	private String mtype;
	ArrayList sd;

	@SuppressWarnings({ "rawtypes", "unchecked", "unused" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout, title, hidden panels and listView are all set up before super.onCreate is
		// called further down.
		setContentView(R.layout.shoplist);
		DDS.getInstance().setTitle(mthis, "门店地址", "帮助", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 门店帮助
				Intent it1 = new Intent(mthis, BaseWebView.class);
				it1.putExtra("url", "http://mobile.example/ugc/help/relationpoi.html");
				it1.putExtra("title", "门店帮助");
				startActivity(it1);
			}
		});
		// Read once; it decides which result shape backActivity builds.
		mtype = getIntent().getStringExtra("type");

		rltop = (RelativeLayout) this.findViewById(R.id.rltop);
		rltop.setVisibility(View.GONE);

		rlbottom1 = (RelativeLayout) this.findViewById(R.id.rlbottom1);
		rlbottom1.setVisibility(View.GONE);

		btnNext = (Button) this.findViewById(R.id.btnNext);
		btnNext.setText("确认");

		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				backActivity();

			}
		});

		View titlebutton = this.findViewById(R.id.tvSearch);
		titlebutton.setVisibility(View.GONE);

		// Hides the soft keyboard at start and resizes the window when the keyboard appears.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// 基础信息
		listView = (ListView) findViewById(R.id.shoplist);// 获取ListView组件
		listView.setDivider(null);

		super.onCreate(savedInstanceState);

		// 加载adapter 配置listView
		adapter = new ListAdapter(this, mylist, R.layout.shoplist_item, new String[] { "shopname", "shopaddress",
				"shopphone" }, new int[] { R.id.shopname, R.id.shopaddress, R.id.shopphone });
		// The adapter receives mylist, but its getView reads mylist directly and does not use the
		// from/to mapping.
		listView.setAdapter(adapter);

	}

	/******************************************************************************
	 * 返回键
	 ****************************************************************************/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only a non-repeated back press calls backActivity; the method returns false in every
		// case.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			backActivity();
		}
		return false;
	}

	/********************************************************************************
	 * 返回上一界面
	 ********************************************************************************/
	private void backActivity() {
		Intent i = new Intent();
		String poiid;
		String from;
		String poiList;
		ArrayList<String> array = new ArrayList<String>();

		try {
			// Mode "rel" joins every non-null poi_id with commas; for example, ids 12, null and 40
			// give "12,40".
			if ("rel".equals(mtype)) {
				poiList = "";
				HashMap map;
				for ( int k = 0; k < mylist.size(); k++ ) {
					map = (HashMap) mylist.get(k);

					if (map.get("poi_id") != null) {
						if (poiList.length() > 0) {
							poiList += ",";
						}
						poiList += map.get("poi_id").toString();
					}

				}
				i.putExtra("poiList", poiList);
				// Result code 10 carries poiList; the other branch uses 1000 with data.
				this.setResult(10, i);
			} else {
				HashMap map;
				for ( int k = 0; k < mylist.size(); k++ ) {
					map = (HashMap) mylist.get(k);

					if (map.get("poi_id") == null) {
						poiid = "";
					} else {
						poiid = map.get("poi_id").toString();
					}

					if (map.get("data_from") == null) {
						from = "";
					} else {
						from = map.get("data_from").toString();
					}

					// An entry is returned only when both poi_id and data_from are present and
					// non-empty; poi_id 12 with data_from 3 becomes "12-3".
					if (!poiid.equals("") && !from.equals("")) {
						array.add(poiid + "-" + from);
					}
				}

				i.putStringArrayListExtra("data", array);
				this.setResult(1000, i);
			}

			// finish is inside the try, so an exception while building the result skips it and the
			// screen stays open.
			this.finish();
		} catch (Exception e) {

		}
	}

	public class ListAdapter extends SimpleAdapter {
		private Context c;

		public ListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from,
				int[] to) {
			super(context, data, resource, from, to);
			c = context;
		}

		@SuppressWarnings({ "unused", "unchecked" })
		@Override
		public View getView(final int pos, View convertView, ViewGroup parent) {

			try {
				Map<String, Object> data = new HashMap<String, Object>();
				ViewHolder holder = new ViewHolder();

				// Inflates a new row on every call and never reuses convertView, so each row
				// starts from the layout's defaults.
				convertView = LayoutInflater.from(mthis).inflate(R.layout.shoplist_item, null);

				holder.cb = (ImageView) convertView.findViewById(R.id.check);// 是否被选中
				holder.btnMap = (Button) convertView.findViewById(R.id.btnMap);// 地图按钮
				holder.tvshopname = (TextView) convertView.findViewById(R.id.shopname);// 门店名称
				holder.tvshopaddress = (TextView) convertView.findViewById(R.id.shopaddress);// 门店地址
				holder.tvshopphone = (TextView) convertView.findViewById(R.id.shopphone);// 门店电话

				convertView.setTag(holder);

				// Odd positions get beiji and even positions get white; header rows replace this
				// background below.
				convertView.setBackgroundResource((pos & 1) == 1 ? R.color.beiji : R.color.white);

				HashMap<String, Object> listmap = (HashMap<String, Object>) mylist.get(pos);

				String shopname;
				String shopaddress;
				String shopphone;
				String city;

				if (listmap.get("shopname") == null) {
					shopname = "";
				} else {
					shopname = listmap.get("shopname").toString();
				}

				if (listmap.get("shopaddress") == null) {
					shopaddress = "";
				} else {
					shopaddress = listmap.get("shopaddress").toString();
				}

				if (listmap.get("shopphone") == null) {
					shopphone = "";
				} else {
					shopphone = listmap.get("shopphone").toString();
				}

				if (listmap.get("city") == null) {
					city = "";
				} else {
					city = listmap.get("city").toString();
				}

				// An entry without a shop name renders as a city header: only the city line shows,
				// on the more_bg background.
				if ("".equals(shopname)) {
					holder.tvshopname.setText("城市 : " + city);
					holder.tvshopaddress.setVisibility(View.GONE);
					holder.tvshopphone.setVisibility(View.GONE);

					convertView.setBackgroundResource(R.drawable.more_bg);
				} else {
					holder.tvshopname.setText(shopname);
					holder.tvshopaddress.setText(shopaddress);
					holder.tvshopphone.setText(shopphone);
				}

				// The check mark and the map button are hidden on every row.
				holder.cb.setVisibility(View.GONE);
				holder.btnMap.setVisibility(View.GONE);
			} catch (Exception e) {

				e.printStackTrace();
			}

			// If an exception occurs after inflation, the partly filled row is still returned.
			return convertView;
		}
	}

	/**
	 * Holds a row's child views; getView sets it as the row tag.
	 */
	class ViewHolder {
		ImageView cb;
		Button btnMap;
		TextView tvshopname;
		TextView tvshopaddress;
		TextView tvshopphone;
	}

}
