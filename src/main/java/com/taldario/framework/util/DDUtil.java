package com.taldario.framework.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.Display;
import android.widget.LinearLayout;

import com.taldario.framework.entity.CommonProtoBufResult;
import com.taldario.framework.image.ImageDownloader;
import com.taldario.framework.prefer.Prefer;
import com.taldario.ugc.activity.LoginActivity;
import com.taldario.ugc.user.UserManager;

import java.util.ArrayList;
import java.util.Map;

/**
 * App-wide state and helpers; "-1" stands for unset.
 */
public class DDUtil {
	/** Activities opened since start; null until the first one. */
	public static ArrayList<Activity> actset;
	public static Display display;
	public static LinearLayout.LayoutParams FFlayoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
	/** Run by LoginActivity after a login. */
	public static ILoginCallBack iLoginCallBack;

	public static void addActivity(Activity activity) {
		if (actset == null) {
			actset = new ArrayList<Activity>();
		}
		actset.add(activity);
	}

	public static void setHeightWidth(Activity activity) {
		display = activity.getWindowManager().getDefaultDisplay();
	}

	/** With a stored user runs the callback, else keeps it and opens LoginActivity. */
	public static void userLogin(Activity activity, ILoginCallBack callBack) {
		if (!"-1".equals(getUserId(activity))) {
			callBack.OnLogin();
		} else {
			iLoginCallBack = callBack;
			activity.startActivity(new Intent(activity, LoginActivity.class));
		}
	}

	private static String userField(Context context, String key) {
		Map user = UserManager.getInstance(context).getCurrentUser();
		Object value = user == null ? null : user.get(key);
		return value == null ? "-1" : value.toString();
	}

	public static String getUserId(Context context) {
		return userField(context, "userid");
	}

	public static String getUserPhone(Context context) {
		return userField(context, "userphone");
	}

	public static String getUserPass(Context context) {
		return userField(context, "password");
	}

	public static String getUserName(Context context) {
		return userField(context, "username");
	}

	public static String getUserStatus(Context context) {
		return userField(context, "status");
	}

	public static String getUserImglog(Context context) {
		return userField(context, "imglog");
	}

	public static String getUserZhizhao(Context context) {
		return userField(context, "imglog2");
	}

	public static String getUserShopid(Context context) {
		return userField(context, "merchant_id");
	}

	public static String getUserShopNum(Context context) {
		return userField(context, "poi_count");
	}

	public static boolean getUserHasNewCoupon(Context context) {
		return "1".equals(userField(context, "hasnewcoupon"));
	}

	public static boolean getUserReleaseCoupon(Context context) {
		return "1".equals(userField(context, "havereleasecoupon"));
	}

	public static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(Prefer.SHAREDPREFERENCDSNAME, Context.MODE_PRIVATE);
	}

	public static String readPreferences(Context context, String key, String def) {
		return getPreferences(context).getString(key, def);
	}

	public static void writePreferences(Context context, String key, String value) {
		getPreferences(context).edit().putString(key, value).commit();
	}

	public static String getCurrentCityId(Context context) {
		return String.valueOf(getPreferences(context).getInt(Prefer.CURRENTCITYID, -1));
	}

	public static void setCurrentCityId(Context context, int cityid) {
		getPreferences(context).edit().putInt(Prefer.CURRENTCITYID, cityid).commit();
	}

	public static String getCurrentCityName(Context context) {
		return readPreferences(context, Prefer.CURRCITYNAME, "");
	}

	public static void setCurrentCityName(Context context, String name) {
		writePreferences(context, Prefer.CURRCITYNAME, name);
	}

	public static String getLocationCityId(Context context) {
		return String.valueOf(getPreferences(context).getInt(Prefer.LOCALCITYID, -1));
	}

	public static String getClassName(Activity activity) {
		return activity.getClass().getSimpleName();
	}

	/** Available memory as "<n>MB". */
	public static String getAvailMemory(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(info);
		return (info.availMem / (1024 * 1024)) + "MB";
	}

	public static String getLocalVerName(Context context) {
		return Tools.getLocalVerName(context);
	}

	public static void showTip(Context context, String msg) {
		ViewUtil.showTip(context, msg);
	}

	/** The message with one OK button running the listener, or just closing. */
	public static void showDialog(Context context, String msg, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(context).setTitle("提示：").setMessage(msg)
				.setPositiveButton("确定", listener).create().show();
	}

	public static void hideInput(Activity activity) {
		Tools.keyboardOff(activity);
	}

	public static ImageDownloader getImageDownloader(Activity activity, String dir) {
		return new ImageDownloader(activity, dir);
	}

	/** Offers a newer version for download; says up to date only when asked by the user. */
	public static void checkAppUpdate(final Activity activity, final boolean askedByUser, final String url) {
		new AsyncTask<Void, Void, CommonProtoBufResult.Map>() {
			@Override
			protected CommonProtoBufResult.Map doInBackground(Void... params) {
				CommonProtoBufResult.rs rs = NetUtil.getCommonJsonResult(activity, url);
				return rs == null ? null : rs.getInfoMap();
			}

			@Override
			protected void onPostExecute(final CommonProtoBufResult.Map map) {
				if (activity.isFinishing()) {
					return;
				}
				if (map != null && "1".equals(map.get("flag"))) {
					new AlertDialog.Builder(activity).setTitle("提示：")
							.setMessage("发现新版本" + map.get("version") + "，是否下载更新?")
							.setPositiveButton("下载", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									DownloadFileUtil.download(activity, map.get("url"),
											Tools.getSysPath(activity) + "/download/", "ugc.apk", true);
								}
							}).setNegativeButton("以后再说", null).create().show();
				} else if (askedByUser) {
					showDialog(activity, map == null ? "检查更新失败，请稍后再试" : "已是最新版本", null);
				}
			}
		}.execute();
	}
}
