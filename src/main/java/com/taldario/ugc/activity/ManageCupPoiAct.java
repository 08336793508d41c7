/*
 * Lets a merchant pick stores, grouped by city, for a coupon; in "cymd" mode it only lists a
 * coupon's stores, with no selection. onCreate builds the URL with getUrl and calls getJson, and
 * OnGetJson turns rs_2 into one flat list where each city header row is followed by that city's
 * store rows, then binds the list to ListAdapter. Taps on store and city checkboxes go through
 * setItemCheckBox and setCityCheckBox. These share itemCheckboxKey, cityCheckboxKey and
 * countCheckboxMap, and they copy every change into the store history through addPoi and delPoi.
 * The OK button hands itemCheckboxKey back, wrapped in a one-element list, as result 11.
 */
package com.taldario.ugc.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.taldario.framework.activity.TaldarioActivity;
import com.taldario.framework.entity.CommonProtoBufResult;
import com.taldario.framework.util.DDUtil;
import com.taldario.ugc.R;
import com.taldario.ugc.service.DBS;
import com.taldario.ugc.service.DDS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <b>功能描述：创建团购券选择门店Activity</b><br>
 */
public class ManageCupPoiAct extends TaldarioActivity {
	/**
	 * Maps a store key to the CheckBox of the row last bound for it in getView, so only stores
	 * whose rows have been shown have an entry.
	 */
	private HashMap<String, CheckBox> itemCheckboxMap = new HashMap<String, CheckBox>();
	/**
	 * Maps a city name to the header CheckBox last bound in getView; setItemCheckBox updates it
	 * after recounting.
	 */
	private HashMap<String, CheckBox> cityCheckboxMap = new HashMap<String, CheckBox>();
	/**
	 * Selection state keyed by store key, which is poi_id plus "_" plus city number, e.g. "12_21"
	 * -> true. This is the map sent to AddShopActivity and returned to the caller.
	 */
	private HashMap<String, Boolean> itemCheckboxKey = new HashMap<String, Boolean>();
	/**
	 * City name to whether all of that city's stores are selected; getView reads it to set the
	 * header checkbox.
	 */
	private HashMap<String, Boolean> cityCheckboxKey = new HashMap<String, Boolean>();
	/**
	 * City name to the number of selected stores in it. OnGetJson resets it to 0 per city, and the
	 * click handlers keep it between 0 and the city's store count.
	 */
	private HashMap<String, Integer> countCheckboxMap = new HashMap<String, Integer>();
	/**
	 * Holds only the store rows, without headers, so setCityCheckBox can walk a city's stores.
	 */
	private ArrayList<HashMap> cbItemList;
	private ListView listView;
	private BaseAdapter adapter;
	/**
	 * Rows in display order: a city header map (keys city, city_count), then that city's store
	 * maps.
	 */
	private ArrayList list;
	/**
	 * A one-element list whose element is the selection map, read from the launching intent or
	 * from a child result.
	 */
	private ArrayList itArray;
	private View footer;
	private String poiList;
	private String mtype;
	private String url;
	/**
	 * Tab number from the intent; in "cymd" mode getUrl turns it into a type parameter.
	 */
	private int tabId;
	private String cupId;
	/**
	 * Key under which addPoi records stores in the history.
	 */
	private String cupKey;

	/**
	 * 用于子Activity之间传递参数及返回
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 999 means the child sent back a selection. The rows and the city states are cleared
		// first so the reload does not add them a second time.
		switch (resultCode) {
		case 999:
			itArray = data.getParcelableArrayListExtra("itArray");
			list.clear();
			cbItemList.clear();
			cityCheckboxKey.clear();
			// countCheckboxMap needs no clearing here because OnGetJson resets each city's count
			// to 0 before it counts again.
			getJson(getUrl(), true);
			break;
		default:
			break;
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.release_cup_poi);
		DDS.getInstance().setTitle(mthis, "选择门店");
		cbItemList = new ArrayList<HashMap>();
		// A missing extra leaves itArray null, which OnGetJson treats as no earlier selection.
		itArray = getIntent().getParcelableArrayListExtra("itArray");
		mtype = getIntent().getStringExtra("mtype");
		// Defaults to 0, for which getUrl adds no type parameter.
		tabId = getIntent().getIntExtra("tab", 0);
		cupId = getIntent().getStringExtra("cupId");
		cupKey = getIntent().getStringExtra("cupKey");
		Button btnOk = (Button) findViewById(R.id.rel_poi_but);// 确定
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backActivity();
			}
		});
		list = new ArrayList();
		listView = (ListView) findViewById(R.id.rel_poi_list);
		// 底部
		footer = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.release_cup_poi_footer, null);
		TextView poiAdd = (TextView) footer.findViewById(R.id.rel_poi_add);// 添加门店
		poiAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(mthis, AddShopActivity.class);
				// The selection goes to AddShopActivity in the same one-element wrapping that
				// backActivity returns. A reply with result 999 reloads the list in
				// onActivityResult.
				itArray = new ArrayList();
				itArray.add(itemCheckboxKey);
				it.putParcelableArrayListExtra("itArray", itArray);
				startActivityForResult(it, 31);
			}
		});
		// In "cymd" mode no footer is added, so the add-store entry is not offered.
		if (!"cymd".equals(mtype))
			listView.addFooterView(footer);
		url = getUrl();
		// The response is handled in OnGetJson, which reads it from rs_2.
		getJson(url, true);
	}

	/**
	 * Also stores the URL in the url field. In "cymd" mode it asks for the coupon's stores in the
	 * current city, ten per page. It adds type=1 for tabs 1 and 4, type=0 for tab 2 and nothing
	 * for other tabs, and it hides rel_poi_rl. Otherwise it asks for the merchant's own store
	 * list.
	 */
	private String getUrl() {
		if ("cymd".equals(mtype)) {
			url = DDS.getInstance().getServiceUrl(mthis,
					R.string.manage_det_poi)
					+ "?coupon_id="
					+ cupId
					+ "&g_mapid="
					+ DDS.getInstance().getCurrentCityId(mthis) + "&pagesize=10";
			if (tabId == 1)
				url += "&type=1";
			if (tabId == 2)
				url += "&type=0";
			if (tabId == 4)
				url += "&type=1";
			RelativeLayout rrl = (RelativeLayout) findViewById(R.id.rel_poi_rl);
			rrl.setVisibility(View.GONE);
		} else {
			url = DDS.getInstance().getServiceUrl(mthis, R.string.get_poi_list)
					+ "?merchant_id=" + DDUtil.getUserShopid(mthis);
		}
		return url;
	}

	/**
	 * 返回上一Activity
	 */
	private void backActivity() {
		itArray = new ArrayList();
		itArray.add(itemCheckboxKey);
		Intent it = new Intent();
		it.putParcelableArrayListExtra("itArray", itArray);
		// Returns the same shape this activity reads from its own intent: the map wrapped in a
		// list under "itArray".
		setResult(11, it);
		finish();
	}

	/**
	 * 门店复选框点击事件
	 * 
	 * @param cb
	 */
	private void setItemCheckBox(CheckBox cb, String city, String poi_id,
			HashMap<String, Object> itemDate) {
		// Runs after the checkbox already holds its new state. The city count moves one step,
		// bounded by 0 and city_count, and the header is checked only when all stores are
		// selected. E.g. with count 3, a third check makes num 3 and checks the header; unchecking
		// one gives 2 and clears it.
		itemCheckboxKey.put(poi_id, cb.isChecked());
		// 获取城市门店总数量和城市已选择门店数量
		int count = (Integer) itemDate.get("city_count");
		int num = countCheckboxMap.get(city);
		// 设置城市复选框选中或非选中
		if (cb.isChecked()) {
			if (num < count)
				num++;
			addPoi(itemDate);
		} else {
			if (num > 0)
				num--;
			delPoi(poi_id);
		}
		countCheckboxMap.put(city, num);
		// count > 0 keeps a city with no stores, where 0 equals 0, from being marked fully
		// selected.
		if (count == num && count > 0) {
			cityCheckboxKey.put(city, true);
			cityCheckboxMap.get(city).setChecked(true);
		} else {
			cityCheckboxKey.put(city, false);
			cityCheckboxMap.get(city).setChecked(false);
		}
	}

	// 设置城市复选框被选中或非选中
	private void setCityCheckBox(CheckBox cb2, String city) {
		// Applies the header's new state to every store of that city. Each store steps the count
		// once, with limits at both ends, so checking ends at city_count and unchecking ends at 0
		// whatever was selected before. E.g. count 3 with 1 selected steps to 2, 3, 3.
		for (HashMap<String, Object> cbItem : cbItemList) {
			if (cbItem.get("city_name") != null
					&& city.equals(cbItem.get("city_name").toString())) {
				String pid = cbItem.get("poi_id").toString();
				int count = (Integer) cbItem.get("city_count");
				int num = countCheckboxMap.get(city);
				if (cb2.isChecked()) {
					if (count > num)
						num++;
					// Stores whose rows are not bound have no CheckBox here; getView picks their
					// state up from itemCheckboxKey when it binds them.
					if (itemCheckboxMap.get(pid) != null)
						itemCheckboxMap.get(pid).setChecked(true);
					itemCheckboxKey.put(pid, true);
					cityCheckboxKey.put(city, true);
					addPoi(cbItem);
				} else {
					if (num > 0)
						num--;
					if (itemCheckboxMap.get(pid) != null)
						itemCheckboxMap.get(pid).setChecked(false);
					itemCheckboxKey.put(pid, false);
					cityCheckboxKey.put(city, false);
					delPoi(pid);
				}
				countCheckboxMap.put(city, num);
			}
		}
	}

	/**
	 * Each OptMap key in rs_2 is a city and its values are that city's stores. A header row is
	 * added per city and a row per store, and stores marked true in itemCheckboxKey are counted
	 * toward their city.
	 */
	public void OnGetJson() {
		if (itArray != null && itArray.get(0) != null)
			itemCheckboxKey = (HashMap<String, Boolean>) itArray.get(0);
		String city;
		int count;
		if (rs_2 != null) {
			try {
				for (CommonProtoBufResult.OptMap oMap : rs_2.getOptResultListList()) {
					city = oMap.getKey();
					count = oMap.getValueCount();
					HashMap citymap = new HashMap();
					citymap.put("city", city);
					citymap.put("city_count", count);
					list.add(citymap);
					countCheckboxMap.put(city, 0);
					for (CommonProtoBufResult.Map bMap : oMap.getValueList()) {
						String name, address, tel, poi_id, cityNo;
						HashMap hmp = new HashMap();
						name = bMap.get("poi_name") == null ? "" : bMap.get(
								"poi_name").toString();
						address = bMap.get("poi_address") == null ? "" : bMap
								.get("poi_address").toString();
						tel = bMap.get("poi_tel") == null ? "" : bMap.get(
								"poi_tel").toString();
						// With two or more dashes, only the part after the first dash is kept,
						// e.g. "0571-8888-1234" becomes "8888-1234". With one dash or none, the
						// value is kept as it is.
						if (tel.indexOf("-") != tel.lastIndexOf("-"))
							tel = tel.substring(tel.indexOf("-") + 1);
						poi_id = bMap.get("poi_id") == null ? "" : bMap.get(
								"poi_id").toString();
						cityNo = bMap.get("city_no") == null ? "" : bMap.get(
								"city_no").toString();
						// A non-empty phone gets "0", the city number and a dash in front, e.g.
						// city_no "21" and "8888-1234" give "021-8888-1234".
						if (!TextUtils.isEmpty(tel))
							tel = "0" + cityNo + "-" + tel;
						// This key, e.g. "12" and "21" giving "12_21", is used in every map and in
						// the history.
						String newKey = poi_id + "_" + cityNo;
						hmp.put("name", name);
						hmp.put("address", address);
						hmp.put("tel", tel);
						hmp.put("poi_id", newKey);
						hmp.put("city_name", city);
						hmp.put("city_no", cityNo);
						// Each store row carries its city's store count, so the click handlers can
						// compare against it without finding the header row.
						hmp.put("city_count", count);
						list.add(hmp);
						cbItemList.add(hmp);
						if (null != itemCheckboxKey
								&& itemCheckboxKey.size() > 0) {
							for (String key : itemCheckboxKey.keySet()) {
								// 初始化城市已选择门店数量
								if (newKey.equals(key)
										&& itemCheckboxKey.get(key)) {
									int num = countCheckboxMap.get(city) + 1;
									countCheckboxMap.put(city, num);
									if (count == num && count > 0)
										cityCheckboxKey.put(city, true);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				// A parse failure stops the walk, but the rows added so far are still shown by the
				// adapter built below.
				e.printStackTrace();
			}
			// 门店List
			adapter = new ListAdapter(
					this,
					list,
					R.layout.release_cup_poi_item,
					new String[] { "name", "address", "tel" },
					new int[] { R.id.shopname,
							R.id.shopaddress,
							R.id.shopphone });
			// The from/to columns go to SimpleAdapter, but ListAdapter.getView fills every view
			// itself.
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Positions at or beyond list.size() belong to the footer; city header rows
					// (key "city") are not stores.
					if (position < list.size() && !"cymd".equals(mtype)
							&& ((HashMap) list.get(position)).get("city") == null) {
						CheckBox cb = (CheckBox) view
								.findViewById(R.id.rel_poi_cb);
						HashMap<String, Object> itemDate = (HashMap<String, Object>) list
								.get(position);
						String poi_id = itemDate.get("poi_id") == null ? ""
								: itemDate.get("poi_id").toString();
						String city = itemDate.get("city_name") == null ? ""
								: itemDate.get("city_name").toString();
						// A row tap flips the checkbox by hand first, because setItemCheckBox
						// reads the new state from it.
						if (cb.isChecked()) {
							cb.setChecked(false);
							setItemCheckBox(cb, city, poi_id, itemDate);
						} else {
							cb.setChecked(true);
							setItemCheckBox(cb, city, poi_id, itemDate);
						}
						itemCheckboxKey.put(poi_id, cb.isChecked());
					}
				}
			});
		}
		// The inherited OnGetJson runs last, after the list is bound.
		super.OnGetJson();
	}

	// 保存门店至门店历史
	private void addPoi(HashMap hmap) {
		// Uses the same phone trimming as OnGetJson, so a stored "021-8888-1234" is saved as
		// "8888-1234". Any exception, such as a missing key, is printed and ignored.
		try {
			String poiid = hmap.get("poi_id").toString();
			String name = hmap.get("name").toString();
			String address = hmap.get("address").toString();

			String tel = hmap.get("tel").toString();
			if (tel.indexOf("-") != tel.lastIndexOf("-"))
				tel = tel.substring(tel.indexOf("-") + 1);

			String city = hmap.get("city_name").toString();
			DBS.getInstance(mthis).addPoiHistory(cupKey, poiid, name, address,
					tel, city);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 从门店历史删除门店
	private void delPoi(String poiid) {
		// Deletes by store key alone, without cupKey.
		DBS.getInstance(mthis).delPoiHistory(poiid);
	}

	/**
	 * <b>功能描述：list适配器</b><br>
	 */
	public class ListAdapter extends SimpleAdapter {

		private LayoutInflater factory;

		public ListAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
			factory = LayoutInflater.from(mthis);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Every inflated row holds both a header part (rl1, cb2) and a store part (rl2, cb). A
			// map with a city key shows the header part and hides the store part, and any other
			// map does the opposite.
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = factory.inflate(R.layout.release_cup_poi_item,
						null);
				holder.cb = (CheckBox) convertView
						.findViewById(R.id.rel_poi_cb);
				holder.cb2 = (CheckBox) convertView
						.findViewById(R.id.rel_poi_cb2);
				holder.tvCity = (TextView) convertView
						.findViewById(R.id.rel_poi_city);
				holder.tvshopname = (TextView) convertView
						.findViewById(R.id.shopname);
				holder.tvshopaddress = (TextView) convertView
						.findViewById(R.id.shopaddress);
				holder.tvshopphone = (TextView) convertView
						.findViewById(R.id.shopphone);
				holder.rl1 = (RelativeLayout) convertView
						.findViewById(R.id.rel_poi_rl1);
				holder.rl2 = (RelativeLayout) convertView
						.findViewById(R.id.rel_poi_rl2);
				holder.imgArrow = (ImageView) convertView
						.findViewById(R.id.img_arrow);
				// The holder kept in the tag lets reused rows skip the findViewById calls.
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Odd positions use beiji and even ones use white, e.g. position 3 gets beiji.
			convertView.setBackgroundResource((position & 1) == 1 ? R.color.beiji
					: R.color.white);
			HashMap<String, Object> itemDate = (HashMap<String, Object>) list
					.get(position);
			String city = itemDate.get("city") == null ? "" : itemDate.get(
					"city").toString();// 城市名
			String city_count = itemDate.get("city_count") == null ? ""
					: itemDate.get("city_count").toString();// 城市门店数量
			String cname = itemDate.get("city_name") == null ? "" : itemDate
					.get("city_name").toString();// 门店所属城市
			String shopname = itemDate.get("name") == null ? "" : itemDate.get(
					"name").toString();
			String shopaddress = itemDate.get("address") == null ? ""
					: itemDate.get("address").toString();
			String shopphone = itemDate.get("tel") == null ? "" : itemDate.get(
					"tel").toString();
			// Repeats the trimming, so the phone shown drops the prefix added in OnGetJson.
			if (shopphone.indexOf("-") != shopphone.lastIndexOf("-"))
				shopphone = shopphone.substring(shopphone.indexOf("-") + 1);
			String poi_id = itemDate.get("poi_id") == null ? "" : itemDate.get(
					"poi_id").toString();
			// 城市显示为一行记录
			if ("".equals(city)) {
				// 门店
				ManageCupPoiAct.this.itemCheckboxMap.put(poi_id, holder.cb);
				holder.tvshopname.setText(cname + "-" + shopname);
				holder.tvshopaddress.setText(shopaddress);
				holder.tvshopphone.setText(shopphone);
				// A selected store is added to the history again each time its row is bound.
				if (itemCheckboxKey.get(poi_id) != null) {
					holder.cb.setChecked(itemCheckboxKey.get(poi_id));
					if (itemCheckboxKey.get(poi_id)) {
						addPoi(itemDate);
					}
				} else {
					holder.cb.setChecked(false);
				}
				// Making the checkbox unfocusable lets the row still receive the ListView's item
				// clicks.
				holder.cb.setFocusable(false);
				holder.cb.setFocusableInTouchMode(false);
				holder.cb.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						CheckBox cb = (CheckBox) v
								.findViewById(R.id.rel_poi_cb);
						// Tapping the box has already flipped it; cname is the store's city.
						setItemCheckBox(cb, cname, poi_id, itemDate);
					}
				});
				holder.rl1.setVisibility(View.GONE);
				holder.rl2.setVisibility(View.VISIBLE);
			} else {
				// 城市
				ManageCupPoiAct.this.cityCheckboxMap.put(city, holder.cb2);
				holder.tvCity.setText(city + " (" + city_count + "家)");
				holder.rl1.setVisibility(View.VISIBLE);
				holder.rl2.setVisibility(View.GONE);
				if (cityCheckboxKey.get(city) != null) {
					// A city with no entry in cityCheckboxKey shows as unchecked.
					holder.cb2.setChecked(cityCheckboxKey.get(city));
				} else {
					holder.cb2.setChecked(false);
				}
				holder.cb2.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						CheckBox cb2 = (CheckBox) v
								.findViewById(R.id.rel_poi_cb2);
						setCityCheckBox(cb2, city);
					}
				});
			}
			// In "cymd" mode both checkboxes and the arrow are hidden, which matches onItemClick
			// ignoring taps in this mode.
			if ("cymd".equals(mtype)) {
				holder.tvshopphone.setVisibility(View.VISIBLE);
				holder.cb.setVisibility(View.GONE);
				holder.cb2.setVisibility(View.GONE);
				holder.imgArrow.setVisibility(View.GONE);
			}
			return convertView;
		}

		class ViewHolder {
			TextView tvCity;
			CheckBox cb;
			CheckBox cb2;
			RelativeLayout rl1, rl2;
			TextView tvshopname, tvshopaddress, tvshopphone;
			ImageView imgArrow;
		}
	}
}
