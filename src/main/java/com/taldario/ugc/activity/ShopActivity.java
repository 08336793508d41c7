/*
 * Lets the user pick one or more shops for the current city from a list loaded from the server,
 * then hands the chosen set to ConfirmShopActivity. Two lists are kept: list holds every loaded
 * row shown by ListAdapter, and shoplist holds the selection, matched on "poi_id". The selection
 * is first filled from ConfirmShopActivity.mylist and, when that held nothing, from rows the
 * server marks with poi_relat "1". The city comes from the stored setting or from a once-a-second
 * location poll. A query URL is then built and sent with getJson, and the rows arrive in
 * OnGetJson.
 */
package com.taldario.ugc.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.taldario.framework.activity.BaseListView;
import com.taldario.framework.activity.BaseWebView;
import com.taldario.framework.entity.CommonProtoBufResult;
import com.taldario.framework.map.LoadMapAsyncTask;
import com.taldario.framework.util.DDUtil;
import com.taldario.framework.util.NetUtil;
import com.taldario.ugc.R;
import com.taldario.ugc.service.DDS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 选择门店
 */
public class ShopActivity extends BaseListView {
	Button btnChange;
	TextView fix;
	TextView fixcity;
	TextView tvSearch;
	LinearLayout llbottom;
	TextView tvBtn;
	Button btnNext;
	/**
	 * The "type" extra from the launching intent, passed on unchanged to ConfirmShopActivity.
	 */
	private String mtype;

	/**
	 * Cleared whenever a non-empty search result comes back.
	 */
	HashMap sdd;
	ArrayList<HashMap<String, String>> data;
	/**
	 * Coordinates read by the location poll; the poll keeps waiting while the first element is "0"
	 * or "-1".
	 */
	String[] xy;
	String keyname = "";
	/**
	 * Must stay a numeric string, because it is parsed with Integer.valueOf whenever it is stored.
	 */
	String cityid = "21";//默认为上海市
	String cityname = "上海";//默认为上海市
	
	/**
	 * Stays true unless initSaveData found preloaded shops; while true, OnGetJson auto-selects
	 * rows the server marks with poi_relat "1".
	 */
	Boolean isExit = true;
	/**
	 * Set once a city is known, either by location or by a manual pick; it is read on the timer
	 * thread and written on the UI thread.
	 */
	boolean isFinish = false;
	/**
	 * A Timer cannot be rescheduled after cancel, so polling can be stopped only once per screen.
	 */
	final Timer timer = new Timer();
	/**
	 * Selected shop maps with the same keys as list rows; a "poi_id" appears at most once because
	 * every add first checks for it.
	 */
	ArrayList shoplist;
	
	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent data) {
		
		// 搜索回调
		if (responseCode == 99) {
			Bundle b = data.getExtras(); // data为回传的Intent
			String text = b.getString("stext");
			// Empty search text leaves the current results untouched.
			if (!"".equals(text)) {
				sdd.clear();
				tvSearch.setText(text);
				// The search sends "keyword", while the initial load sends "keyname"; both use the
				// current cityid and the merchant id, with the text URL-encoded.
				url = DDS.getInstance().getServiceUrl(mthis, R.string.get_shop_list) + "?g_mapid=" + cityid + "&keyword=" + NetUtil.encodeParam(text)+"&merchant_id="+DDUtil.getUserShopid(mthis);
				// Old rows are cleared first so the new results replace them instead of being
				// appended.
				if(list.size()>0){
					list.clear();
				}
				reload();
			}
		}
		
		// 城市切换回调
		if (responseCode == 98) {
			// Marks the city as known and stops the poll, so a later location fix cannot override
			// the city the user picked.
			isFinish=true;
			if(timer!=null){
				timer.cancel();
			}
			cityname = data.getExtras().getString("city");
			cityid = data.getExtras().getString("cityid");
			DDUtil.setCurrentCityName(mthis, cityname);
			DDUtil.setCurrentCityId(mthis, Integer.valueOf(cityid));
			DDS.getInstance().setCurrentCityId(mthis, Integer.valueOf(cityid));
			// Only the labels change here; rows for the new city come with the next search, which
			// reads cityid.
			if (!"".equals(cityname)) {
				fix.setText("当前选择城市: ");
				fixcity.setText(cityname);
			}
		}
		// 从确认商家页返回，结果码1000
		if (responseCode == 1000) {
			// Forwards the confirm page's result code and intent to this screen's caller and
			// closes, so both screens unwind together.
			setResult(1000, data);
			finish();
		}
		// 从确认商家页返回，结果码10
		if (responseCode == 10) {
			setResult(10, data);
			finish();
		}
		super.onActivityResult(requestCode, responseCode, data);
	}
 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.needLoactioninit();
		mtype = getIntent().getStringExtra("type");
	    sdd=new HashMap();

		data = new ArrayList<HashMap<String, String>>();
		super.setNeedsearch("POI_SEARCH");
		setContentView(R.layout.shoplist);
		DDS.getInstance().setTitle(mthis, "门店地址", "帮助",
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 创建帮助页面
						Intent it1 = new Intent(mthis,
								BaseWebView.class);
						// 直接传递参数给浏览页面，URL页面的地址
						it1.putExtra("url","http://mobile.shopguide.example/ugc/help/relationpoi.html");
						// 给浏览页面传递显示的标题
						it1.putExtra("title", "门店帮助");
						startActivity(it1);
					}
				});
		btnChange = (Button) findViewById(R.id.btnChange);
		btnChange.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(mthis, ChangeCityActivity.class);
				// onActivityResult branches on the result code, not on this request code.
				startActivityForResult(i, 98);
			}

		});
		fix = (TextView) findViewById(R.id.fix);
		fixcity = (TextView) findViewById(R.id.fixcity);
		tvSearch = (TextView) findViewById(R.id.tvSearch);
		tvBtn = (TextView) findViewById(R.id.tvBtn);
		tvBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(mthis, AddShopActivity.class);
				startActivity(i);
			}
		});
		tvSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toSearch();
			}
		});
		// Must exist before initSaveData fills it.
		shoplist = new ArrayList();
		//预先赋上原有的数据。
		initSaveData();
		btnNext = (Button) findViewById(R.id.btnNext);
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The grouped selection is handed over through a static field, not the intent.
				ConfirmShopActivity.mylist = splitCityData(shoplist);
				Intent i = new Intent(mthis, ConfirmShopActivity.class);
				i.putExtra("type", mtype);
				startActivityForResult(i, 1000);
			}

		});
		llbottom = (LinearLayout) findViewById(R.id.rlbottom2);
		//键盘不自动弹出
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		listView = (ListView) findViewById(R.id.shoplist);
		listView.setDivider(null);
		// Base onCreate runs only after the layout and listView are set, and the footer and scroll
		// listener are attached after it.
		super.onCreate(savedInstanceState);
		listView.addFooterView(loadingLayout);
		listView.setOnScrollListener(this);
		adapter = new ListAdapter(this, list, R.layout.shoplist_item,

				new String[] { "shopname", "shopaddress", "shopphone" },

				new int[] { R.id.shopname, R.id.shopaddress, R.id.shopphone

				});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position,
					long arg3) {
				try {
					// Tapping toggles the row. If its poi_id is already selected, it is removed
					// and the check shows rel_det_cb10; otherwise it is added and shows
					// rel_det_cb11. Tapping the same row twice therefore adds it and then removes
					// it.
					HashMap listmap = (HashMap) list.get(position);
					// A row without "poi_id" throws here, and the catch below swallows it, so the
					// tap changes nothing.
					String myid = listmap.get("poi_id").toString();
					if(shoplist.size()!=0){
						int count = shoplist.size();
						boolean falg = true;
						for (int i = 0; i < count; i++) {
							HashMap map = (HashMap) shoplist.get(i);
							if (myid.equals(map.get("poi_id"))) {
								falg = false;
								// Removing inside the loop is safe only because the loop breaks
								// right after.
								shoplist.remove(i);
								break;
							}
						}
						if(falg){
							view.findViewById(R.id.check).setBackgroundResource(
									R.drawable.rel_det_cb11);
							shoplist.add(listmap);
						}else{
							view.findViewById(R.id.check).setBackgroundResource(
									R.drawable.rel_det_cb10);
						}
					}else{
						shoplist.add(listmap);
						view.findViewById(R.id.check).setBackgroundResource(
								R.drawable.rel_det_cb11);
					}
				} catch (Exception e) {

					e.printStackTrace();
				}
			}
		});
		
		
		fixcity.setText("定位中..");
		// A stored current city id of "-1" means no city has been chosen yet.
		if ("-1".equals(DDUtil.getCurrentCityId(mthis))) {// 未设置当前城市时，每秒检查定位结果
			// Runs on the Timer's own thread; it only reads location there and moves all view and
			// field updates onto the UI thread.
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					try {
						if (!isFinish) {
							xy = DDS.getXy(mthis);
							// Proceeds only with a usable coordinate and a known location city id.
							if (!"0".equals(xy[0]) && !"-1".equals(xy[0])
									&& !"-1".equals(DDUtil.getLocationCityId(mthis))) {
								mthis.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (isFinish) {// an earlier check or a picked city came first
											return;
										}
										isFinish = true;
										timer.cancel();
										// 定位成功
										cityid = DDUtil.getLocationCityId(mthis);
										DDUtil.setCurrentCityId(mthis,
												Integer.valueOf(cityid));
										DDS.getInstance().setCurrentCityId(mthis,
												Integer.valueOf(cityid));
										fixcity.setText(cityname);
										String shopname = DDUtil.getUserName(mthis);
										// Rows are requested only when a user name is stored,
										// meaning it is neither "-1" nor empty; the name goes out
										// as "keyname" with the merchant id.
										if(!"-1".equals(shopname)&&!"".equals(shopname)){
											tvSearch.setText(shopname);
											String shop_id = DDUtil.getUserShopid(mthis);
											url = DDS.getInstance().getServiceUrl(mthis,
													R.string.get_shop_list)
													+ "?g_mapid=" + cityid +"&keyname="+NetUtil.encodeParam(shopname)+"&merchant_id="+shop_id;
											// 获取门店列表
											getJson(url, true);
										}
									}
								});
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};

			// Starts at once and repeats every 1000 ms until a fix is handled or the screen
			// closes.
			timer.schedule(task, 0, 1000);
		} else {
			// A city is already stored, so it is used at once and no polling starts.
			fix.setText("当前选择城市: ");
			fixcity.setText(DDUtil.getCurrentCityName(mthis));
			cityname = DDUtil.getCurrentCityName(mthis);
			cityid = DDUtil.getCurrentCityId(mthis);
			String shop_id = DDUtil.getUserShopid(mthis);
			String shopname = DDUtil.getUserName(mthis);
			tvSearch.setText(shopname);
			if(!"-1".equals(shopname)&&!"".equals(shopname)){
				url = DDS.getInstance()
						.getServiceUrl(mthis, R.string.get_shop_list)
						+ "?g_mapid=" + cityid +"&keyname="+NetUtil.encodeParam(shopname)+"&merchant_id="+shop_id;
				getJson(url, true);
			}
		}
		
	}
	@Override
	protected void onDestroy() {
		timer.cancel();// location polling ends with the screen
		super.onDestroy();
	}

	/**
	 * 初始装载原有的数据信息 装入 内存中。
	 */
	private void initSaveData() {
		// Entries without a shopname are skipped. This drops the header maps that splitCityData
		// inserts, which hold only "city", so reopening the screen turns the grouped list back
		// into a flat selection.
		if (ConfirmShopActivity.mylist.size() > 0) {
			// Turns off auto-selection in OnGetJson, so the preloaded selection is the one kept.
			isExit = false;
			for (int i = 0; i < ConfirmShopActivity.mylist.size(); i++) {
				HashMap hmp = new HashMap();
				HashMap rmap = (HashMap) ConfirmShopActivity.mylist.get(i);
				String shopname = rmap.get("shopname") == null ? ""
						: rmap.get("shopname").toString();
				if ("".equals(shopname)) {
					continue;
				}
				hmp.put("shopname", rmap.get("shopname"));
				hmp.put("shopaddress", rmap.get("shopaddress"));
				hmp.put("shopphone", rmap.get("shopphone"));
				hmp.put("poi_id", rmap.get("poi_id"));
				hmp.put("data_from", rmap.get("data_from"));
				hmp.put("poi_relat", rmap.get("poi_relat"));
				hmp.put("poi_state", rmap.get("poi_state"));
				hmp.put("x", rmap.get("x"));
				hmp.put("y", rmap.get("y"));
				hmp.put("city", rmap.get("city"));
				shoplist.add(hmp);
			}
		}
	}
	
	/**
	 * Groups the selection by city in two passes. The first pass collects distinct city names in
	 * first-seen order. The second pass emits, for each city, a header map holding only "city",
	 * followed by copies of that city's shops. For example, A(Shanghai), B(Beijing), C(Shanghai)
	 * becomes [{city:Shanghai}, A, C, {city:Beijing}, B]. Every map needs a non-null "city", or
	 * toString throws.
	 */
	protected ArrayList splitCityData(ArrayList myshoplist) {
		ArrayList citylist = new ArrayList();
		ArrayList<HashMap<String,String>> arraylist = new ArrayList<HashMap<String,String>>() ;
		for (int i = 0; i < myshoplist.size(); i++) {
			HashMap<String, String> hm = (HashMap) myshoplist.get(i);
			String city = hm.get("city").toString();
			if (!citylist.contains(city)) {
				citylist.add(city);// 记录不重复的城市
			}
		}
		
		for (int i = 0; i < citylist.size(); i++) {
			String city = citylist.get(i).toString();
			HashMap<String, String> qmap = new HashMap<String, String>();
			qmap.put("city", city);
			arraylist.add(qmap);
			for (int j = 0; j < myshoplist.size(); j++) {
				HashMap bmap = new HashMap();
				HashMap youmap = (HashMap) myshoplist.get(j);
				String name = youmap.get("city").toString();
				if (city.equals(name)) {
					bmap.put("shopname", youmap.get("shopname"));
					bmap.put("shopphone", youmap.get("shopphone"));
					bmap.put("shopaddress", youmap.get("shopaddress"));
					bmap.put("poi_id", youmap.get("poi_id"));
					bmap.put("poi_relat", youmap.get("poi_relat"));
					bmap.put("data_from", youmap.get("data_from"));
					bmap.put("poi_state", youmap.get("poi_state"));
					bmap.put("x", youmap.get("x"));
					bmap.put("y", youmap.get("y"));
					bmap.put("city", city);
					arraylist.add(bmap);
				}
			}
		}
		return arraylist;
	}

	@Override
	public void OnGetJson() {
		
		// A null rs adds nothing; the base callback still runs.
		if(rs!=null){
			for(CommonProtoBufResult.Map rmap:rs.getResultListList()){
				try {
					HashMap hmp = new HashMap();
					hmp.put("shopname", rmap.get("poi_name"));
					hmp.put("shopaddress", rmap.get("poi_address"));
					hmp.put("shopphone", rmap.get("poi_tel"));
					hmp.put("poi_id", rmap.get("poi_id"));
					hmp.put("data_from", rmap.get("data_from"));
					hmp.put("poi_relat", rmap.get("poi_relat"));
					hmp.put("poi_state", rmap.get("poi_state"));
					hmp.put("x", rmap.get("x"));
					hmp.put("y", rmap.get("y"));
					// The city is taken from the current cityname, not from the response, so
					// splitCityData groups rows by the city shown when they loaded.
					hmp.put("city", cityname);
					
					String poi_relat = rmap.get("poi_relat") == null ? ""
							: rmap.get("poi_relat").toString();
					// On a row marked "1" with a non-empty selection, a null id throws at equals
					// below. The catch then skips that row, so it is never added to list.
					String id = rmap.get("poi_id");
					
					if (isExit) {
						if ("1".equals(poi_relat)) {
							int count = shoplist.size();
							if (shoplist != null && count > 0) {
								boolean flag = true;
								for (int i = 0; i < count; i++) {
									HashMap map = (HashMap) shoplist.get(i);
									Object one = map.get("poi_id");
									if (id.equals(one)) {
										flag = false;
										break;
									}
								}
								if (flag) {
									shoplist.add(hmp);
								}
							} else {
								shoplist.add(hmp);
							}
						}
					}
					// Every converted row is shown, whether or not it is selected.
					list.add(hmp);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		super.OnGetJson();
	}

	/**
	 * Extends SimpleAdapter only for its constructor; getView builds and fills each row itself.
	 */
	public class ListAdapter extends SimpleAdapter {
		Context context;

		public ListAdapter(Context context, List<? extends Map<String, ?>> data,
				int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
			this.context = context;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			try {
				// A fresh row is inflated on every call and convertView is ignored, so each row
				// starts from the layout's default check image.
				ViewHolder holder = new ViewHolder();
				LayoutInflater factory = LayoutInflater.from(mthis);
				convertView = factory.inflate(R.layout.shoplist_item,null);
				holder.cb = (ImageView) convertView.findViewById(R.id.check);
				holder.btnMap = (Button) convertView.findViewById(R.id.btnMap);
				holder.tvshopname = (TextView) convertView.findViewById(R.id.shopname);
				holder.tvshopaddress = (TextView) convertView.findViewById(R.id.shopaddress);
				holder.tvshopphone = (TextView) convertView.findViewById(R.id.shopphone);
				
				convertView.setTag(holder);
				// Odd positions get beiji and even positions get white; for example, position 3 &
				// 1 is 1, so that row gets beiji.
				convertView.setBackgroundResource((position & 1) == 1 ? R.color.beiji : R.color.white);
				HashMap<String, Object> listmap = (HashMap<String, Object>) list.get(position);
				final String address = listmap.get("shopaddress") == null ? "" : listmap.get("shopaddress").toString();
				holder.tvshopname.setText(listmap.get("shopname") == null ? "": listmap.get("shopname").toString());
				holder.tvshopaddress.setText(address);
				holder.tvshopphone.setText(listmap.get("shopphone") == null ? "": listmap.get("shopphone").toString());
				String poid = listmap.get("poi_id") == null ? "" : listmap.get("poi_id").toString();
				final String x = listmap.get("x") == null ? "" : listmap.get("x").toString();
				final String y = listmap.get("y") == null ? "" : listmap.get("y").toString();
				holder.btnMap.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Missing coordinates reach the map task as empty strings.
						new LoadMapAsyncTask(mthis, "[" + address + "]", x, y);
					}
				});
				String poi_state = listmap.get("poi_state") == null ? "" : listmap.get("poi_state").toString();
				String poi_relat = listmap.get("poi_relat") == null ? ""
								: listmap.get("poi_relat").toString();

				// Related rows are always set explicitly: checked if their poi_id is in shoplist,
				// unchecked otherwise.
				if ("1".equals(poi_relat)) {// 已被关联的门店
					boolean flag = false;
					for (int j = 0; j < shoplist.size(); j++) {
						HashMap map = new HashMap();
						map = (HashMap) shoplist.get(j);
						Object one = map.get("poi_id");
						if (poid.equals(one)) {
							 flag = true;
							 break;
						}
					}
					if (flag) {
						holder.cb.setBackgroundResource(R.drawable.rel_det_cb11);
					} else {
						holder.cb.setBackgroundResource(R.drawable.rel_det_cb10);
					}
				} else {// poi_relat 不为1 的时候。自己处理
					// Other rows are only ever switched to checked; otherwise they keep the
					// freshly inflated default.
					if (shoplist != null && shoplist.size() > 0) {
						boolean myflag = false;
						for (int i = 0; i < shoplist.size(); i++) {
							HashMap map = (HashMap) shoplist.get(i);
							// A null poi_id in the selection becomes "-1" while a null row id
							// becomes "", so rows without ids never match.
							String one = map.get("poi_id") == null ? "-1"
									: map.get("poi_id").toString();
							if (poid.equals(one)) {
								myflag = true;
							}
						}
						if (myflag) {
							holder.cb.setBackgroundResource(R.drawable.rel_det_cb11);
						}
					}
				}
				holder.cb.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
			} catch (Exception e) {
				// Any failure returns the row as far as it was built.
				e.printStackTrace();
			}
			return convertView;
		}
	}

	/**
	 * Child views of one row, attached to it as its tag.
	 */
	class ViewHolder {
		ImageView cb;
		Button btnMap;
		TextView tvshopname;
		TextView tvshopaddress;
		TextView tvshopphone;
	}

	class UpShop extends AsyncTask<String, String, String> {

		@Override
		protected void onPostExecute(String result) {
			result.equals("1");
		}

		@Override
		protected String doInBackground(String... urls) {
			// Runs the request for the first URL on a background thread; the reply is not
			// returned.
			NetUtil.getCommonJsonResult(mthis, urls[0]);
			return null;
		}
	}
}
