/*
 * Loads the merchant's points of sale from the server and shows them as one list grouped by city.
 * onCreate sets up the layout and builds the adapter over the base class's list, then requests the
 * URL through getJson. OnGetJson flattens the reply into list: one header row per city, followed
 * by that city's shops, before calling the base class's OnGetJson. ListAdapter.getView tells the
 * two row kinds apart by whether a row map carries a non-empty "city" value.
 */
package com.taldario.ugc.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.taldario.framework.activity.BaseListView;
import com.taldario.framework.entity.CommonProtoBufResult;
import com.taldario.framework.util.DDUtil;
import com.taldario.ugc.R;
import com.taldario.ugc.service.DDS;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OnLineShopActivity extends BaseListView {
	Button btnok;
	TextView tvBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.onlineshop_list);
		// 添加店铺
		tvBtn = (TextView) findViewById(R.id.tvBtn);
		tvBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Opens AddShopActivity to add a shop; this screen does not wait for a result from
				// it.
				Intent i = new Intent(mthis, AddShopActivity.class);
				startActivity(i);
			}
		});
		btnok = (Button) findViewById(R.id.btnNext);
		btnok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
			}
		});

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		listView = (ListView) findViewById(R.id.shoplist);
		listView.setDivider(null);
		super.onCreate(savedInstanceState);
		// The from/to arrays go to SimpleAdapter, but getView below fills every row itself from
		// the "city", "name", "address" and "tel" keys that OnGetJson writes.
		adapter = new ListAdapter(this, list, R.layout.shoplist_item, new String[] { "shopname", "shopaddress", "shopphone" }, new int[] {
				R.id.shopname, R.id.shopaddress, R.id.shopphone });
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			}
		});

		// The shop id stored for the current user is sent as the merchant_id query parameter.
		url = DDS.getInstance().getServiceUrl(mthis, R.string.get_poi_list) + "?merchant_id=" + DDUtil.getUserShopid(mthis);
		getJson(url, true);

	}

	// 取得数据调用
	public void OnGetJson() {
		if (rs != null) {
			try {
				// Each OptMap is one city: its key becomes a header row holding only "city", and
				// its values become the shop rows placed right after it. For two cities with two
				// shops and one shop, five rows are added: header, shop, shop, header, shop.
				for (CommonProtoBufResult.OptMap rmap : rs.getOptResultListList()) {
					// 城市
					String city = rmap.getKey();
					HashMap citymap = new HashMap();
					citymap.put("city", city);
					list.add(citymap);

					for (CommonProtoBufResult.Map map : rmap.getValueList()) {
						HashMap hmp = new HashMap();

						String name, address, tel;
						// Missing fields are stored as empty strings, so a shop row never carries
						// a null value.
						if (map.get("poi_name") == null) {
							name = "";
						} else {
							name = map.get("poi_name").toString();
						}
						if (map.get("poi_address") == null) {
							address = "";
						} else {
							address = map.get("poi_address").toString();
						}
						if (map.get("poi_tel") == null) {
							tel = "";
						} else {
							tel = map.get("poi_tel").toString();
						}

						hmp.put("name", name);
						hmp.put("address", address);
						hmp.put("tel", tel);
						list.add(hmp);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		// Runs whether rs was null or parsing failed part way, so any rows added before an
		// exception stay in list.
		super.OnGetJson();
	}

	/**
	 * Renders both row kinds from shoplist_item: shop rows show name, address and phone, while
	 * header rows reuse the name view for the city and hide the other two.
	 */
	public class ListAdapter extends SimpleAdapter {
		Context context;

		public ListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
			this.context = context;

		}

		public View getView(final int position, View convertView, ViewGroup parent) {

			try {
				HashMap map = new HashMap();
				ViewHolder holder = new ViewHolder();
				// A fresh row is inflated on every call instead of reusing convertView, so views
				// hidden for a header row never carry over to a shop row at another position.
				convertView = LayoutInflater.from(mthis).inflate(R.layout.shoplist_item, null);
				holder.cb = (ImageView) convertView.findViewById(R.id.check);
				holder.btnMap = (Button) convertView.findViewById(R.id.btnMap);
				holder.tvshopname = (TextView) convertView.findViewById(R.id.shopname);
				holder.tvshopaddress = (TextView) convertView.findViewById(R.id.shopaddress);
				holder.tvshopphone = (TextView) convertView.findViewById(R.id.shopphone);
				convertView.setTag(holder);

				// 设置背景颜色
				convertView.setBackgroundResource((position & 1) == 1 ? R.color.beiji : R.color.white);

				// Rows at odd positions get the beiji colour and even ones white, and header rows
				// replace this with more_bg further down. position indexes list directly, the same
				// list OnGetJson fills.
				HashMap<String, Object> listmap = (HashMap<String, Object>) list.get(position);

				// 城市
				String city, shopname, shopaddress, shopphone;
				// The check mark and the map button are hidden on every row of this screen.
				holder.cb.setVisibility(View.GONE);
				holder.btnMap.setVisibility(View.GONE);
				if (listmap.get("city") == null) {
					city = "";
				} else {
					city = listmap.get("city").toString();
				}
				if (listmap.get("name") == null) {
					shopname = "";
				} else {
					shopname = listmap.get("name").toString();
				}
				if (listmap.get("address") == null) {
					shopaddress = "";
				} else {
					shopaddress = listmap.get("address").toString();
				}
				if (listmap.get("tel") == null) {
					shopphone = "";
				} else {
					shopphone = listmap.get("tel").toString();
				}

				// An empty city marks a shop row, so a city whose key is itself empty is drawn as
				// a shop row with blank text.
				if ("".equals(city)) {
					holder.tvshopname.setText(shopname);

					holder.tvshopaddress.setText(shopaddress);
					holder.tvshopphone.setText(shopphone);

				} else {
					holder.tvshopname.setText("城市 : " + city);
					holder.tvshopaddress.setVisibility(View.GONE);
					holder.tvshopphone.setVisibility(View.GONE);
					convertView.setBackgroundResource(R.drawable.more_bg);
				}

			} catch (Exception e) {
				// If inflating fails, convertView is still the view passed in and is returned as
				// is; a later failure returns the partly filled new row.
				e.printStackTrace();
			}

			return convertView;
		}

	}

	/**
	 * getView fills one of these for each new row and stores it as that row's tag.
	 */
	class ViewHolder {
		ImageView cb;
		TextView tvshopname, tvshopaddress, tvshopphone;
		Button btnMap;
	}
}
