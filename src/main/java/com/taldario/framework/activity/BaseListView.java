/*
 * Paged list screen in which a subclass supplies url, listView and adapter. getJson fetches a page
 * through NetUtil.getBin and stores the reply in rs, and OnGetJson reads "nextPage" and
 * "totalRecords" from its info map. OnGetJson then advances topage, removes the loading footer
 * once no pages remain and refreshes the adapter. onScroll tracks the last visible row and where
 * to scroll after a load. onScrollStateChanged asks for the next page, appending "&topage=" to
 * url, when the user reaches the footer.
 */
package com.taldario.framework.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.taldario.framework.entity.CommonProtoBufResult;
import com.taldario.framework.listener.OnGetBinListener;
import com.taldario.framework.util.NetUtil;
import com.taldario.ugc.R;

import java.util.ArrayList;

/**
 * 列表基类
 *
 */
public class BaseListView extends BaseActivity implements AbsListView.OnScrollListener {
	protected String url;
	protected ListView listView;
	protected BaseAdapter adapter;
	protected ArrayList list;
	/**
	 * Number of the next page to request; it starts at 1 and grows each time a reply carries a
	 * nextPage other than -1.
	 */
	protected int topage = 1; // 页数
	/**
	 * -1 means no further page, and onScrollStateChanged then never fetches.
	 */
	protected int nextPage = -1;
	protected int visibleLastIndex = 0; // 最后的可视项索引
	protected int totalRecords = 0; // 总记录数
	protected int lastItem = 0;
	protected int fromItem = 0;
	protected Handler handler = new Handler();
	/**
	 * Hides BaseActivity's field of the same name; both refer to this instance.
	 */
	public final BaseActivity mthis = this;
	public CommonProtoBufResult.rs rs;
	public String json;
	private Dialog mloadingDialog;
	// 加载等待对话框

	public boolean listEnd = false; // 列表是否已结束
	public boolean listStop = false; // 列表是否已停止
	public boolean listRefresh = false; // 列表刷新
	public boolean haveScroll = false; // 列表
	public boolean isFirstLoadData = true;
	public boolean isFirstAddFooter = false;// 是否是第一次加载footer
	public int currentItemCount = 0;
	public int loadItemNum = 0;// 每次滚动刷新载入的条数
	private static final int CONNECTION_EXCEPTION = 2;
	private static LinearLayout.LayoutParams wLayoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); // wrap
	private static LinearLayout.LayoutParams fLayoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT); // fill

	public LinearLayout loadingLayout;
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		list = new ArrayList();
		loadingLayout = new LinearLayout(this);
		View loading = getLayoutInflater()
				.inflate(R.layout.g_list_more, null);

		// The footer holds the g_list_more view and stays hidden until a page is being fetched.
		loadingLayout.addView(loading, fLayoutParams);
		loadingLayout.setVisibility(View.GONE);
		// The listener is only attached when listView and url are already set when this onCreate
		// runs.
		if (listView != null && !TextUtils.isEmpty(url)) {
			listView.setOnScrollListener(this);
		}

	}

	// 加载提示
	public void loadingOn(final String str) {
		mthis.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				View vLoading = LayoutInflater.from(mthis).inflate(
						R.layout.g_loading_text, null);
				if (vLoading != null) {
					// Cancels any earlier dialog first, so at most one loading dialog is shown;
					// null or empty text shows the default message.
					if (mloadingDialog != null) {
						mloadingDialog.cancel();
					}
					mloadingDialog = new Dialog(mthis, R.style.dialog);
					mloadingDialog.setContentView(vLoading);
					TextView  txtLoading =
							(TextView) vLoading.findViewById(R.id.txtLoading);
					if (!TextUtils.isEmpty(str)) {
						txtLoading.setText(str);
					} else {
						txtLoading.setText("加载中,请稍候...");
					}

					mloadingDialog.show();

				}
			}
		});

	}

	public void loadingOff() {
		mthis.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mloadingDialog != null) {
					mloadingDialog.cancel();
				}
			}
		});
	}

	public void reload() {
		// Starts again from page 1 and clears listEnd before refetching url with the dialog shown.
		listView.removeAllViewsInLayout();
		listEnd = false;
		topage = 1;
		getJson(url, true);
	}

	public void getJson(String url, boolean ishow) {
		if (ishow) {
			loadingOn(null);
		}

		NetUtil.getBin(mthis, url, new OnGetBinListener() {

			@Override
			public void onGet(int percent) {

			}

			// Both outcomes hide the dialog and the footer; only success stores rs and runs
			// OnGetJson, so an error leaves the previous rs in place.
			@Override
			public void onGetFinish(CommonProtoBufResult.rs bin,
					byte[] bt) {
				loadingOff();
				loadingOffBottom(listView, loadingLayout);
				rs = bin;
				OnGetJson();
			}

			@Override
			public void onGetBinError(String msg) {
				loadingOff();
				loadingOffBottom(listView, loadingLayout);

			}
		});
	}

	// 加载列表
	public void loadingOnBottom(final ListView listView,
			final LinearLayout loadingLayout) {
		mthis.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (listView.getFooterViewsCount() > 0) {
					loadingLayout.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	public void loadingOffBottom(final ListView listView,
			final LinearLayout loadingLayout) {
		mthis.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (listView.getFooterViewsCount() > 0) {
					loadingLayout.setVisibility(View.GONE);
				}
			}
		});
	}

	public void OnGetJson() {
		if (rs != null) {
			if (rs.getInfoMap() != null) {
				if (listView.getAdapter() == null) {
					listView.setAdapter(adapter);
				}
				CommonProtoBufResult.Map bMap = rs.getInfoMap();
				String _nextPage = bMap.get("nextPage");
				String _totalRecords = bMap.get("totalRecords");

				// Example: nextPage "3" and totalRecords "40" set nextPage=3 and totalRecords=40
				// and move topage from 1 to 2. A null entry keeps the earlier value, and a
				// non-numeric one makes Integer.parseInt throw NumberFormatException.
				if(!"-1".equals(_nextPage)){
					if (_nextPage != null) {
						nextPage = Integer.parseInt(_nextPage);
					}
					if (_totalRecords != null) {
						totalRecords = Integer.parseInt(_totalRecords);
					}
					if (nextPage != -1) {
						topage++;
					}
					// Warns when the reply names a next page but reports zero records.
					if (!TextUtils.isEmpty(_nextPage) && totalRecords == 0) {
						Toast.makeText(this, "对不起,暂无数据!", Toast.LENGTH_LONG).show();
					}
					// Example: the first reply has no nextPage, so nextPage stays -1 and topage
					// stays 1; the footer is removed and the list is marked ended.
					if (topage == 1 && nextPage == -1) {
						listView.removeFooterView(loadingLayout);
						listEnd = true;
					}
				}else{
					 listView.removeFooterView(loadingLayout);
					 listEnd = true;
				}
				

				loadingLayout.setVisibility(View.GONE);

				adapter.notifyDataSetChanged();

				// Scrolls to the row worked out in onScroll, so the view stays near where the user
				// was after new rows appear.
				listView.setSelection(fromItem);
				listView.invalidate();

				if (!listStop) {
					listStop = true;
				}
			}
		}
	}

	@Override
	public void onScroll(AbsListView v, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// loadItemNum is how many rows the last load added. Example: the count goes from 20 to 40
		// with 8 rows visible from row 12, so lastItem=19 and loadItemNum=20 > 8, giving fromItem
		// 19. With 5 rows added, fromItem=5+12-1=16. Equal counts leave fromItem unchanged.
		lastItem = firstVisibleItem + visibleItemCount - 1;
		if (totalItemCount != currentItemCount) {
			loadItemNum = totalItemCount - currentItemCount;
			currentItemCount = totalItemCount;

		}

		if (!haveScroll) {
			fromItem = 0;
		} else if (lastItem != -1 && loadItemNum > visibleItemCount) {
			fromItem = lastItem;
		} else if (lastItem != -1 && loadItemNum < visibleItemCount) {
			fromItem = loadItemNum + firstVisibleItem - 1;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Fetches the next page when scrolling stops or flings with the footer as the last visible
		// row, because the footer is counted in lastItem but not in adapter.getCount(). It also
		// needs a next page, fewer rows than totalRecords, and no page on its way: the footer's
		// loading row shows from the request until its answer or error.
		if ((scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				|| scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
				&& lastItem == adapter.getCount() && nextPage != -1
				&& lastItem < totalRecords && loadingLayout.getVisibility() != View.VISIBLE) {
			loadingLayout.setVisibility(View.VISIBLE);
			getJson((url + "&topage=" + topage), false);
			haveScroll = true;
			isFirstLoadData = false;
			isFirstAddFooter = true;
		} else {
			// 已到最后一条数据
			if (haveScroll && lastItem == totalRecords) {
				haveScroll = false;
			}
		}
	}
}
