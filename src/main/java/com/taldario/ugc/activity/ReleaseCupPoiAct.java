/*
 * Shows a read-only list of the stores taking part in the coupon draft named by cupKey. The rows
 * come from the local history through DBS.getPoiHistory and are shaped into maps by
 * DDS.setPoiListDB. The custom adapter draws each row either as a city header or as a shop with
 * name, address and phone, with the selection checkboxes and arrow always hidden. The OK button
 * only closes the screen, and the rel_poi_rl area is hidden for good.
 */
package com.taldario.ugc.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.taldario.framework.activity.TaldarioActivity;
import com.taldario.ugc.R;
import com.taldario.ugc.service.DBS;
import com.taldario.ugc.service.DDS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 优惠券列表
 * 
 */
public class ReleaseCupPoiAct extends TaldarioActivity {

	/**
	 * Holds the row maps; getView reads this field, not the adapter's own data, which works only
	 * because this same list is passed to the adapter.
	 */
	private ArrayList list;
	private String cupKey;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.release_cup_poi);
		this.cupKey = this.getIntent().getStringExtra("cupKey");
		Button btnOk = (Button) this.findViewById(R.id.rel_poi_but);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ReleaseCupPoiAct.this.finish();
			}
		});

		// 从数据对象中得到列表对象
		list = DDS.getInstance().setPoiListDB(mthis, DBS.getInstance(mthis).getPoiHistory(cupKey));
		ListView listView = (ListView) this.findViewById(R.id.rel_poi_list);
		// The from/to mapping is handed to SimpleAdapter, but the getView override does all the
		// binding itself.
		ListAdapter adapter = new ListAdapter(this, list, R.layout.release_cup_poi_item, new String[] { "shopname", "shopaddress", "shopphone" }, new int[] { R.id.shopname, R.id.shopaddress, R.id.shopphone });
		listView.setAdapter(adapter);

		RelativeLayout rl = (RelativeLayout) this.findViewById(R.id.rel_poi_rl);
		rl.setVisibility(View.GONE);
	}

	public class ListAdapter extends SimpleAdapter {
		private LayoutInflater factory = LayoutInflater.from(mthis);

		public ListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			String city, shopname, shopaddress, shopphone;
			if (convertView == null) {
				holder = new ViewHolder();
				// Inflated with a null parent, so the row keeps only its own layout; a holder is
				// built once per new row and reused through the tag.
				convertView = factory.inflate(R.layout.release_cup_poi_item, null);
				holder.tvCity = (TextView) convertView.findViewById(R.id.rel_poi_city);
				holder.tvshopname = (TextView) convertView.findViewById(R.id.shopname);
				holder.tvshopaddress = (TextView) convertView.findViewById(R.id.shopaddress);
				holder.tvshopphone = (TextView) convertView.findViewById(R.id.shopphone);
				holder.rl1 = (RelativeLayout) convertView.findViewById(R.id.rel_poi_rl1);
				holder.rl2 = (RelativeLayout) convertView.findViewById(R.id.rel_poi_rl2);
				holder.cb = (CheckBox) convertView.findViewById(R.id.rel_poi_cb);
				holder.cb2 = (CheckBox) convertView.findViewById(R.id.rel_poi_cb2);
				holder.imgArrow = (ImageView) convertView.findViewById(R.id.img_arrow);
				// The arrow is hidden when the row is created, and no bind shows it again, so
				// recycled rows keep it hidden.
				holder.imgArrow.setVisibility(View.GONE);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Set on every bind because recycled views keep their old color: odd positions such as
			// 3 get beiji and even ones such as 4 get white.
			convertView.setBackgroundResource((position & 1) == 1 ? R.color.beiji : R.color.white);
			// Each row must be a HashMap, or this cast fails; a missing field becomes an empty
			// string.
			HashMap<String, Object> itemDate = (HashMap) list.get(position);
			city = itemDate.get("city") == null ? "" : itemDate.get("city").toString();
			shopname = itemDate.get("shopname") == null ? "" : itemDate.get("shopname").toString();
			shopaddress = itemDate.get("shopaddress") == null ? "" : itemDate.get("shopaddress").toString();
			shopphone = itemDate.get("shopphone") == null ? "" : itemDate.get("shopphone").toString();

			// Both checkboxes are hidden on every bind, so this list never allows selection.
			holder.cb.setVisibility(View.GONE);
			holder.cb2.setVisibility(View.GONE);
			holder.tvshopphone.setVisibility(View.VISIBLE);
			// A row without a city is a shop entry; a row with a city is shown as a header with
			// only the city, and its old shop text stays hidden inside rl2.
			if ("".equals(city)) {
				holder.tvshopname.setText(shopname);
				holder.tvshopaddress.setText(shopaddress);
				holder.tvshopphone.setText(shopphone);
				holder.rl1.setVisibility(View.GONE);
				holder.rl2.setVisibility(View.VISIBLE);
			} else {
				holder.tvCity.setText(city);
				holder.rl1.setVisibility(View.VISIBLE);
				holder.rl2.setVisibility(View.GONE);
			}

			return convertView;
		}

		/**
		 * Caches the row's child views so recycled rows skip findViewById.
		 */
		class ViewHolder {
			TextView tvshopname, tvshopaddress, tvshopphone, tvCity;
			CheckBox cb, cb2;
			ImageView imgArrow;
			RelativeLayout rl1, rl2;
		}
	}
}
