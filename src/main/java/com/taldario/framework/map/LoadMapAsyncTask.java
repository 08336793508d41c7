/*
 * Finds coordinates for a place through MapUtil on a background thread, then opens them in a map,
 * falling back through several activities when one cannot be started. doInBackground picks the
 * MapUtil call by the number of string parameters and turns the outcome into a status code;
 * onPostExecute turns that code into either goMap or a toast. The constructor taking x and y skips
 * the lookup and opens the map at once. result holds the coordinates, with result[0] sent as
 * longitude and result[1] as latitude.
 */
package com.taldario.framework.map;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.taldario.framework.activity.BaseActivity;
import com.taldario.framework.util.DDUtil;

import java.net.ConnectException;

public class LoadMapAsyncTask extends AsyncTask<String, Void, Integer> {
	double result[] = null;
	BaseActivity mActivity;
	AlertDialog.Builder mBuilder;
	ProgressDialog mProgressDialog;
	boolean isShowLocation = false;
	boolean isShowLineInfo = false;
	/**
	 * Passed to MapUtil to choose which stored city id is used.
	 */
	boolean isLocal;
	String pname = "";

	public LoadMapAsyncTask(BaseActivity activity) {
		mActivity = activity;
		mBuilder = new AlertDialog.Builder(mActivity);
		mProgressDialog = new ProgressDialog(mActivity);
		mProgressDialog.setMessage("正在解析...");
	}

	public LoadMapAsyncTask(BaseActivity activity, boolean isShowLocation) {
		this(activity);
		this.isShowLocation = isShowLocation;
	}

	public LoadMapAsyncTask(BaseActivity activity, boolean isShowLocation,
			String pname) {
		this(activity);
		this.isShowLocation = isShowLocation;
		this.isShowLineInfo = true;
		// '到达' is replaced before '到' is removed; in the other order it would lose its first
		// character. For example, '从A到B' becomes 'AB' and '到达B' becomes '目的地B'.
		this.pname = pname.trim().replace("从", "").trim().replace("至", "")
				.trim().replace("到达", "目的地").trim().replace("到", "");
	}

	public LoadMapAsyncTask(BaseActivity activity, boolean isShowLocation,
			String pname, boolean isLocal) {
		this(activity);
		this.isShowLocation = isShowLocation;
		this.isShowLineInfo = true;
		this.pname = pname.trim().replace("从", "").trim().replace("至", "")
				.trim().replace("到达", "目的地").trim().replace("到", "");
		this.isLocal = isLocal;
	}

	public LoadMapAsyncTask(BaseActivity activity, String pname, String x,
			String y) {
		this(activity);
		this.pname = pname.trim().replace("从", "").trim().replace("至", "")
				.trim().replace("到达", "目的地").trim().replace("到", "");
		result = new double[2];
		if (x != null && y != null) {
			try {
				result[0] = Double.parseDouble(x);
				result[1] = Double.parseDouble(y);
				// Opens the map from the constructor, on the calling thread; a parse failure
				// leaves no map shown.
				goMap();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected void onPostExecute(Integer ret) {
		mProgressDialog.dismiss();
		// 1 is success. 2 is a connection failure and 7 is any other failure; both say so in a
		// toast.
		switch (ret) {
		case 1:
			// A null result comes from MapUtil finding nothing or hitting a JSON error, or from a
			// parameter count that matched no branch.
			if (result != null) {
				goMap();
			} else {
				Toast.makeText(mActivity,
						"对不起,没有数据", Toast.LENGTH_SHORT).show();
			}
			break;
		case 2:
		case 7:
			Toast.makeText(mActivity,
					"操作失败，请稍后再试!", Toast.LENGTH_SHORT).show();
			break;
		}
		this.cancel(true);
	}

	private void goMap() {
		String disAdd = "";
		double memory = 0;
		String url = "http://ditu.google.cn/maps?hl=zh&mrt=loc&q="
				+ this.result[1] + "," + this.result[0];
		if (pname != null && pname.length() > 0) {
			// Quotes, brackets and parentheses, both half- and full-width, are stripped because
			// the name is wrapped in parentheses as the label, and '&' becomes '$' so it does not
			// end the query parameter.
			disAdd = pname.replaceAll("[\"(){}（）\\[\\]]", "").replace("&",
					"$");
			url = url + "(" + disAdd + ")";
		}
		Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri
				.parse(url));
		i.addFlags(0);

		try {
			// The reported available memory is read as a number after its unit suffix is dropped;
			// if parsing fails, memory stays 0, which selects the built-in map page.
			memory = Double.parseDouble(DDUtil.getAvailMemory(mActivity).replace("MB", "")
					.replace("mb", ""));
			System.out.println(memory);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 可用内存不足时使用内置地图页面
		if (memory < 50) {
			goMapbar(disAdd);
		} else {
			try {
				// Failures fall through in order: the built-in map page, then three browser
				// activity names; a failure of the last one is not caught.
				i.setClassName("com.google.android.apps.maps",
						"com.google.android.maps.MapsActivity");
				mActivity.startActivity(i);
			} catch (Exception e) {
				try {
					goMapbar(disAdd);
				} catch (Exception e1) {
					try {
						i = new Intent(android.content.Intent.ACTION_VIEW, Uri
								.parse(url));
						i.addFlags(0);
						i.setClassName("com.android.browser",
								"com.android.browser.ui.BrowserActivity");
						mActivity.startActivity(i);
					} catch (Exception e2) {
						try {
							i = new Intent(android.content.Intent.ACTION_VIEW, Uri
									.parse(url));
							i.addFlags(0);
							i.setClassName("com.android.browser",
									"com.android.browser.ui.MiRenBrowserActivity");
							mActivity.startActivity(i);
						} catch (Exception e3) {
							i = new Intent(android.content.Intent.ACTION_VIEW, Uri
									.parse(url));
							i.addFlags(0);
							i.setClassName("com.android.browser",
									"com.android.browser.BrowserActivity");
							mActivity.startActivity(i);
						}
					}

				}

			}
		}
	}

	private void goMapbar(String disAdd) {
		Intent intent = new Intent();
		// Latitude comes from result[1] and longitude from result[0], the same order as goMap's
		// query.
		intent.putExtra("lat", String.valueOf(this.result[1]));
		intent.putExtra("lon", String.valueOf(this.result[0]));
		intent.putExtra("address", disAdd);
		intent.setClass(mActivity, IntentOverlayDemo.class);
		mActivity.startActivity(intent);
	}

	@Override
	protected Integer doInBackground(String... params) {
		try {
			// With three or four parameters, params[1] and params[2] are the x and y sent to
			// MapUtil. With two, y is null, so MapUtil returns null. Five go to the POI lookup as
			// city, address, map id, pid and style. Any other count leaves result unchanged but
			// still reports 1.
			if (params.length == 2) {
				result = MapUtil.getLatLng(mActivity, params[0], params[1],
						null,null,isLocal);
			} else if (params.length == 5) {
				result = MapUtil.getLatLngByPoi(mActivity, params[0],
						params[1], params[2], params[3], params[4],isLocal);
			} else if (params.length == 4) {
				result = MapUtil.getLatLng(mActivity, params[0], params[1],
						params[2], params[3],isLocal);
			} else if (params.length == 3) {
				result = MapUtil.getLatLng(mActivity, params[0], params[1],
						params[2],isLocal);
			}
			return 1;
		} catch (ConnectException e) {
			// Connection failures get their own code; a JSON error inside MapUtil is caught there
			// and shows up here as a null result instead.
			return 2;
		} catch (Exception e) {
			return 7;
		}
	}

}
