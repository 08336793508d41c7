/*
 * Shows a merchant's coupon list for the tab given by the "tab" intent extra: 1 is online coupons,
 * 2 is coupons under review, 3 is local drafts and 4 is offline coupons. Tabs 1, 2 and 4 request a
 * URL built by getUrl through getJson. Tab 3 reads drafts from DBS instead. OnGetJson turns each
 * result row into a HashMap in the shared list, and showList binds that list to the ListView.
 * Tapping a row opens ReleaseCupAct for drafts or ManageCupDetAct otherwise, and result codes from
 * those screens either finish this screen or reset paging with changeVar and reload page 1.
 */
package com.taldario.ugc.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.taldario.framework.activity.BaseListView;
import com.taldario.framework.entity.CommonProtoBufResult;
import com.taldario.framework.prefer.Prefer;
import com.taldario.framework.util.DDUtil;
import com.taldario.ugc.R;
import com.taldario.ugc.service.DBS;
import com.taldario.ugc.service.DDS;

import java.util.HashMap;

public class ManageCupListAct extends BaseListView {
	/**
	 * Fixed for the life of the screen once onCreate reads the extra, and every branch in
	 * OnGetJson, showList and the click handler switches on it.
	 */
	private int tabId = 1;
	/**
	 * Two-step reload flag: result code 24 sets needReload, the onResume that follows turns it
	 * into needReloadYes, and a later onResume on tab 2 does the actual reload of the review list.
	 */
	private boolean needReload = false;
	private boolean needReloadYes = false;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The switch is on resultCode, not requestCode. 12 closes this screen, while 21, 22 and 24
		// clear the rows, reset paging and fetch page 1 of the tab 1, 2 or 4 URL.
		switch (resultCode) {
		case 12:
			finish();
			break;
		case 21:
			// 重刷在线中的数据
			list.clear();
			changeVar();
			getJson(getUrl(1) + "&topage=1", true);
			break;
		case 22:
			//重刷
			list.clear();
			changeVar();
			getJson(getUrl(2) + "&topage=1", true);
			break;
		case 24:
			// 重刷已下线的数据
			list.clear();
			changeVar();
			getJson(getUrl(4) + "&topage=1", true);
			needReload = true;
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.manage_det);
		listView = (ListView) findViewById(R.id.man_det_list);
		super.onCreate(savedInstanceState);
		tabId = getIntent().getIntExtra("tab", 1);
		// 为数据库加载显示预留
		if (tabId == 3) {
			url = null;
			OnGetJson();
		} else {
			url = getUrl(tabId);
			getJson(url, true);
		}
	}
	
	@Override
    protected void onResume() {
		super.onResume();
		if (needReloadYes && tabId == 2) {
			needReloadYes = false;
			list.clear();
			changeVar();
			getJson(getUrl(2) + "&topage=1",true);
		}
		if (needReload) {
			needReloadYes = true;
			needReload = false;
		}
	}

	/**
	 * Rebuilds the adapter and re-registers the click and scroll listeners on every call. The map
	 * keys text1 to text3 must match the keys OnGetJson puts into each row; tab 1 uses a
	 * three-field item layout and all other tabs use a two-field one.
	 */
	private void showList() {
		if (tabId == 1) {
			adapter = new SimpleAdapter(this, list, R.layout.manage_det_item1,
					new String[] { "text1", "text2", "text3" }, new int[] {
							R.id.man_det_tv1, R.id.man_det_tv2, R.id.man_det_tv3 });
		} 
		else {
			adapter = new SimpleAdapter(this, list, R.layout.manage_det_item2,
					new String[] { "text1", "text2" }, new int[] { R.id.man_det_tv1,
							R.id.man_det_tv2 });
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> itemDate = (HashMap<String, Object>) list
						.get(position);
				switch (tabId) {
				// A draft is opened for editing with isDB set and its database key, under request
				// code 12, and this screen finishes right away.
				case 3:// 本地草稿
					String cupInfo = itemDate.get("text1").toString();
					String cupKey = itemDate.get("cupKey").toString();
					Intent it = new Intent(mthis, ReleaseCupAct.class);
					it.putExtra("tab", tabId);
					it.putExtra("isDB", true);
					it.putExtra("cupInfo", cupInfo);
					it.putExtra("cupKey", cupKey);
					startActivityForResult(it, 12);
					finish();
					break;
				default:
					cupInfo = itemDate.get("text1").toString();
					// Drops everything up to and including the first "]", so a title such as
					// "[x]Coffee" is passed on as "Coffee".
					if (cupInfo.contains("]")) {
						cupInfo = cupInfo.substring(cupInfo.indexOf("]") + 1, cupInfo.length());
					}
					String cupId = itemDate.get("cupId").toString();
					String explain = itemDate.get("explain").toString().trim();
					String date = itemDate.get("date").toString();
					String poiList = itemDate.get("poiList").toString().trim();
					String clicks = "";
					String dis_state = "";
					// Only tabs 1 and 4 store clicks and only tab 2 stores dis_state, so whichever
					// is missing is sent as an empty string.
					if (itemDate.get("clicks") != null) {
						clicks = itemDate.get("clicks").toString().trim();
					}
					if (itemDate.get("dis_state") != null) {
						dis_state = itemDate.get("dis_state").toString().trim();
					}
					it = new Intent(mthis, ManageCupDetAct.class);
					it.putExtra("tab", tabId);
					it.putExtra("cupId", cupId);
					it.putExtra("cupInfo", cupInfo);
					it.putExtra("explain", explain);
					it.putExtra("clicks", clicks);
					it.putExtra("date", date);
					it.putExtra("poiList",poiList);
					it.putExtra("dis_state", dis_state);
					startActivityForResult(it, 13);
					break;
				}
			}
		});
		loadingLayout.setVisibility(View.GONE);

		// Adds the loading footer only when none is attached yet; changeVar clears
		// isFirstAddFooter so a reload can add it again.
		if (!isFirstAddFooter && listView.getFooterViewsCount() <= 0) {
			listView.addFooterView(loadingLayout);
		}
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		listView.setOnScrollListener(this);
	}

	/**
	 * Tabs 1 and 4 share the online endpoint and differ only by type=1 versus type=0, while tab 2
	 * uses the draft endpoint. Any other tab, including 3, yields an empty string. Callers that
	 * reload append "&topage=1" to ask for the first page.
	 */
	private String getUrl(int tabId) {
		String url = "";
		switch (tabId) {
		case 1:
			url = DDS.getInstance().getServiceUrl(mthis, R.string.manage_list_online);
			url += "?merchant_id=" + DDUtil.getUserShopid(mthis) 
				+ "&g_mapid=" + DDS.getInstance().getCurrentCityId(mthis) 
				+ "&type=1&pagesize=" + Prefer.LIST_PAGE_SIZE;
			// The extra flag is added only to the online list, and only when the user has a new
			// coupon.
			if (DDUtil.getUserHasNewCoupon(mthis)) {
				url += "&flag=yes";
			}
			break;
		case 2:
			url = DDS.getInstance().getServiceUrl(mthis, R.string.manage_list_draft);
			url += "?merchant_id=" + DDUtil.getUserShopid(mthis) 
				+ "&g_mapid=" + DDS.getInstance().getCurrentCityId(mthis)
				+ "&type=1&pagesize=" + Prefer.LIST_PAGE_SIZE;
			break;
		case 4:
			url = DDS.getInstance().getServiceUrl(mthis, R.string.manage_list_online);
			url += "?merchant_id=" + DDUtil.getUserShopid(mthis) + "&g_mapid="
					+ DDS.getInstance().getCurrentCityId(mthis) + "&type=0&pagesize="
					+ Prefer.LIST_PAGE_SIZE;
			break;

		default:
			break;
		}

		return url;
	}

	@Override
	public void OnGetJson() {
		RelativeLayout noDate = (RelativeLayout) findViewById(R.id.manage_rl_nodate);
		TextView txtlog = (TextView) findViewById(R.id.txtLoading);
		switch (tabId) {
		case 1:
			// Each server row is appended to the list. For example, a row with clicks "15" shows
			// text3 as "浏览量：15" and also keeps the raw "15" under clicks for the detail screen.
			for (CommonProtoBufResult.Map rmap : rs.getResultListList()) {
				String clicks = rmap.get("clicks");
				String name = rmap.get("title");
				String date = rmap.get("isvaild_date");
				String poiList = rmap.get("poi_list");
				HashMap<String, Object> hmp = new HashMap<String, Object>();
				hmp.put("text1", name);
				hmp.put("text2", "有效期：" + rmap.get("isvaild_date"));
				hmp.put("text3", "浏览量：" + clicks);
				hmp.put("cupId", rmap.get("coupon_id"));
				hmp.put("clicks", clicks);
				hmp.put("explain", rmap.get("dis_detailInfo"));
				hmp.put("date", date);
				hmp.put("poiList",poiList);
				list.add(hmp);
			}
			showList();
			txtlog.setText("加载成功，没有在线中的优惠券");
			break;
		case 2:
			for (CommonProtoBufResult.Map rmap : rs.getResultListList()) {
				String title = rmap.get("title");
				String date = rmap.get("isvaild_date");
				String poiList = rmap.get("poi_list");
				String dis_state = rmap.get("dis_state");
				HashMap<String, Object> hmp = new HashMap<String, Object>();
				hmp.put("text1", title);
				hmp.put("text2", rmap.get("finish_rate"));
				hmp.put("cupId", rmap.get("coupon_id"));
				hmp.put("explain", rmap.get("dis_detailInfo"));
				hmp.put("date",date);
				hmp.put("poiList",poiList);
				hmp.put("dis_state", dis_state);
				list.add(hmp);
			}
			showList();
			txtlog.setText("加载成功，没有审核中的优惠券");
			break;
		case 3:
			// Unlike the server tabs, this replaces the list with the current user's drafts rather
			// than appending. The list is bound only when it is not empty.
			this.list = DBS.getInstance(mthis).getCupList(DDUtil.getUserName(mthis));
			if (list.size() > 0) {
				showList();
			} 
			txtlog.setText("加载成功，草稿中没有数据");
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> arg0,
						View view, int position, long arg3) {
					@SuppressWarnings("unchecked")
					final String cupKey = ((HashMap<String, Object>) list.get(position)).get("cupKey").toString();
					AlertDialog.Builder b = new AlertDialog.Builder(mthis).setTitle("提示：")
							.setMessage("是否删除该记录?");
					b.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// After deleting by key, the full draft list is reloaded from
									// the database and rebound, so the rows shown always match
									// what is stored.
									DBS.getInstance(mthis).delCupHistory(cupKey);
									list.clear();
									list = DBS.getInstance(mthis).getCupList(DDUtil.getUserName(mthis));
									showList();
								}
							}).setNeutralButton("取消", null).create();
					b.show();
					return true;
				}
			});
			break;
		case 4:
			for (CommonProtoBufResult.Map rmap : rs.getResultListList()) {
				String name = rmap.get("title");
				String date = rmap.get("isvaild_date");
				String poiList = rmap.get("poi_list");
				HashMap<String, Object> hmp = new HashMap<String, Object>();
				hmp.put("text1", name);
				hmp.put("text2", "历史浏览量：" + rmap.get("clicks"));
				hmp.put("cupId", rmap.get("coupon_id"));
				hmp.put("clicks", rmap.get("clicks"));
				hmp.put("explain", rmap.get("dis_detailInfo"));
				hmp.put("date",date);
				hmp.put("poiList",poiList);
				list.add(hmp);
			}
			showList();
			txtlog.setText("加载成功，没有已下线的优惠券");
			break;
		default:
			break;
		}
		super.OnGetJson();
		// Runs after all rows are added, so the no-data panel shows only when the final list is
		// empty, for example when a tab returns zero rows.
		noDate.setVisibility(list.size() == 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Resets the inherited paging and scroll state to a first load of page 1, with nextPage at -1
	 * and all counters at zero, so the reload that follows starts over instead of continuing from
	 * the old position.
	 */
	private void changeVar() {
		this.listEnd = false;
		this.listStop = false;
		this.listRefresh = false;
		this.haveScroll = false;
		this.isFirstLoadData = true;
		this.isFirstAddFooter = false;
		this.currentItemCount = 0;
		this.loadItemNum = 0;
		this.topage = 1;
		this.nextPage = -1;
		this.visibleLastIndex = 0;
		this.totalRecords = 0;
		this.lastItem = 0;
		this.fromItem = 0;
	}
}
