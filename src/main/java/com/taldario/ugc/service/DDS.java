/*
 * Shared helper reached through a lazily created singleton, though most of its state lives in
 * public static fields that any caller can read directly. sysInit fills version and device globals
 * in Prefer and loads the current city into curCityId, and setCurrentCityId persists a new city
 * and keeps that field in step. Other methods build server URLs from string resources, fill the
 * screen header, and regroup shop rows by city. They also forward shop and record changes to DBS,
 * and validate coupon dates through picker dialogs and checkDate, which report rejections as
 * on-screen tips.
 */
package com.taldario.ugc.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.taldario.framework.prefer.Prefer;
import com.taldario.framework.util.DDUtil;
import com.taldario.framework.util.Tools;
import com.taldario.ugc.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class DDS {
	private static DDS mSys = null;

	public static boolean isTest = false; // 是否是测试机

	/**
	 * Synchronized so that two threads making the first call cannot create two instances; DDS has
	 * no instance fields, so every instance behaves alike anyway.
	 */
	public static synchronized DDS getInstance() {
		if (mSys == null) {
			mSys = new DDS();
		}
		return mSys;
	}

	/**
	 * Prints to standard output only while Prefer.DEBUG is true; otherwise the argument is
	 * ignored.
	 */
	public static  void log(Object cont){
		if(Prefer.DEBUG)System.out.println(cont);
	}
	
	
	/**
	 * Always returns a fresh {"0","0"} pair and resets gpsX and gpsY to "0"; the context is never
	 * read.
	 */
	public static String[] getXy(Context context) {
		String[] xy = new String[] { "0", "0" };
		gpsX = "0";
		gpsY = "0";
		return xy;
	}

	/**
	 * Joins the base server address with the path resource named by urlid; isTest switches the
	 * base to R.string.server_url_test while the path part stays the same.
	 */
	public String getServiceUrl(Context context, int urlid) {
		return !DDS.isTest ? context.getResources().getString(R.string.server_url)
				+ context.getResources().getString(urlid)
				: context.getResources().getString(R.string.server_url_test)
						+ context.getResources().getString(urlid);
	}

	public void setTitle(Activity activity, String title) {
		setTitle(activity, title, null, null);
	}

	/**
	 * Does nothing when the current layout lacks g_head_top_tv. The header button is shown and
	 * wired only when a listener is given, so the two-argument overload leaves it as the layout
	 * declared it.
	 */
	public void setTitle(Activity activity, String title, String butStr,
			View.OnClickListener onClickListion) {
		if (activity.findViewById(R.id.g_head_top_tv) != null) {
			TextView topTitle = (TextView) activity
					.findViewById(R.id.g_head_top_tv);
			topTitle.setText(title);
			if (onClickListion != null) {
				Button titBut = (Button) activity
						.findViewById(R.id.g_head_top_but);
				titBut.setVisibility(View.VISIBLE);
				titBut.setText(butStr);
				titBut.setOnClickListener(onClickListion);
			}
		}
	}

	/**
	 * Stores version name, version code and device id in Prefer's globals, then loads curCityId
	 * from preferences so later readers of that field see a value.
	 */
	public void sysInit(Activity activity) {
		Prefer.APP_VERSION = Tools.getLocalVerName(activity);// 版本号
		Prefer.APP_VERSION_CODE = String.valueOf(Tools
				.getLocalVerCode(activity));// 版本号Code
		Prefer.PRIMARYKEY = Tools.getDeviceID(activity);// 获取设备编号
		getCurrentCityId(activity);
	}

	/**
	 * Both stay null until getXy sets them to "0".
	 */
	public static String gpsX;
	public static String gpsY;

	// 定位数据区域
	public static String locCityId;
	/**
	 * Null until getCurrentCityId or setCurrentCityId runs; sysInit calls the former.
	 */
	public static String curCityId;

	// 缓存用户信息
	public static String userid;
	

	/**
	 * 获取当前城市信息
	 * 
	 * @param activity
	 * @return
	 */
	public String getCurrentCityId(Activity activity) {
		// Falls back to Shanghai (Prefer.MAPID_SH, 21) when "city_id_current" was never stored.
		curCityId = String.valueOf(Tools.getPreferInt(activity,
				"city_id_current", Prefer.MAPID_SH));
		return curCityId;
	}

	/**
	 * Writes under the same key that getCurrentCityId reads, using commit so the write finishes
	 * before returning, then updates curCityId so it matches without a reread; commit's boolean
	 * result is ignored.
	 */
	public void setCurrentCityId(Activity activity, int cityid) {
		SharedPreferences prefer = DDUtil.getPreferences(activity);
		SharedPreferences.Editor editor = prefer.edit();
		editor.putInt("city_id_current", cityid);
		editor.commit();
		curCityId = String.valueOf(cityid);
	}

	/**
	 * 获取用户定位城市ID
	 * 
	 * @param activity
	 * @return
	 */
	public String getLocationCityId(Activity activity) {
		// The default -1 means no location city was ever stored, and it comes back as the string
		// "-1".
		int cityid = Tools.getPreferInt(activity, "city_id_local",
				-1);
		locCityId = String.valueOf(cityid);
		return locCityId;
	}

	/**
	 * 按城市分组整理Poi列表
	 * 
	 * @param activity
	 * @param poi
	 * @return
	 */
	public ArrayList<HashMap<String, String>> setPoiListDB(Activity activity,
			ArrayList<HashMap<String, String>> poi) {
		// Assumes rows arrive sorted by city. A header map holding only "city" is inserted
		// whenever a row's city differs from the previous row's, followed by the row itself
		// without its city key. Cities A, A, B yield [A header, row, row, B header, row], and a
		// city that reappears later gets a second header.
		ArrayList<HashMap<String, String>> relPoiList = new ArrayList<HashMap<String, String>>();
		String poi_id, name, address, tel, city;
		String city_name = "";

		for (HashMap<String, String> map : poi) {
			// A missing key throws NullPointerException at toString, which aborts the whole
			// conversion.
			poi_id = map.get("poi_id").toString();
			name = map.get("shopname").toString();
			address = map.get("shopaddress").toString();
			tel = map.get("shopphone").toString();
			city = map.get("city").toString();
			if (!city_name.equals(city)) {
				city_name = city;
				HashMap<String, String> hmap1 = new HashMap<String, String>();
				hmap1.put("city", city);
				relPoiList.add(hmap1);
			}
			HashMap<String, String> hmap2 = new HashMap<String, String>();
			hmap2.put("poi_id", poi_id);
			hmap2.put("shopname", name);
			hmap2.put("shopaddress", address);
			hmap2.put("shopphone", tel);
			relPoiList.add(hmap2);
		}
		return relPoiList;
	}

	/**
	 * 添加店铺历史记录
	 * 
	 * @param activity
	 * @param hmap
	 * @param cupKey
	 */
	public void addPoi(Activity activity, HashMap hmap, String cupKey) {
		// All five keys must be present, or toString throws before anything reaches DBS.
		String poiid = hmap.get("poi_id").toString();
		String name = hmap.get("shopname").toString();
		String address = hmap.get("shopaddress").toString();
		String tel = hmap.get("shopphone").toString();
		String city = hmap.get("city").toString();
		DBS.getInstance(activity).addPoiHistory(cupKey, poiid, name, address,
				tel, city);
	}

	public void delPoi(Activity activity, String poiid) {
		DBS.getInstance(activity).delPoiHistory(poiid);
	}

	/**
	 * Receives the picked date only when the dialog's checks accept it; monthOfYear is zero-based,
	 * as DatePicker reports it.
	 */
	public interface IDialogCallBack {
		public void IDateCallBack(int year, int monthOfYear, int dayOfMonth);
	}

	/***
	 * 获取开始日期对话框
	 * 
	 * @param activity
	 * @param mYear
	 * @param mMonth
	 * @param mDay
	 * @param dCallBack
	 */
	public void showSDateDialog(final Activity activity, final int mYear,
			final int mMonth, final int mDay, final IDialogCallBack dCallBack) {
		// The values passed in only seed the picker. Inside the listener, mYear, mMonth and mDay
		// are shadowed by today's date, so the choice is compared with today.
		final DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				Calendar startCal = Calendar.getInstance();
				int mYear = startCal.get(Calendar.YEAR);
				int mMonth = startCal.get(Calendar.MONTH);
				int mDay = startCal.get(Calendar.DAY_OF_MONTH);
				// Accepts any date on or after today. With today at month index 4, day 10: month 4
				// day 10 or month 5 day 1 passes, while month 4 day 9 or month 3 shows the tip and
				// the callback is not called.
				if (year > mYear) {
					dCallBack.IDateCallBack(year, monthOfYear, dayOfMonth);
				} else if (year == mYear) {
					if (monthOfYear == mMonth) {
						if (dayOfMonth >= mDay) {
							dCallBack.IDateCallBack(year, monthOfYear,
									dayOfMonth);
						} else {
							Tools.showTip(activity, "日期不能早于今天");
						}
					} else if (monthOfYear > mMonth) {
						dCallBack.IDateCallBack(year, monthOfYear, dayOfMonth);
					} else {
						Tools.showTip(activity, "日期不能早于今天");
					}
				} else {
					Tools.showTip(activity, "日期不能早于今天");
				}
			}
		};
		final DatePickerDialog dateDialog = new DatePickerDialog(activity,
				mDateSetListener, mYear, mMonth, mDay);
		dateDialog.show();
	}

	/***
	 * 获取结束日期对话框
	 * 
	 * @param activity
	 * @param mYear
	 * @param mMonth
	 * @param mDay
	 * @param dCallBack
	 */
	public void showEDateDialog(final Activity activity, final int mYear,
			final int mMonth, final int mDay, final IDialogCallBack dCallBack) {
		// Unlike the start dialog, this listener compares against the mYear, mMonth and mDay
		// passed in, which also seed the picker.
		final DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				// Accepts any date on or after the given one, including the same day; the
				// seven-day gap named in the tip is checked only by checkDate.
				if (year > mYear) {
					dCallBack.IDateCallBack(year, monthOfYear, dayOfMonth);
				} else if (year == mYear) {
					if (monthOfYear == mMonth) {
						if (dayOfMonth >= mDay) {
							dCallBack.IDateCallBack(year, monthOfYear,
									dayOfMonth);
						} else {
							Tools.showTip(activity, "优惠券结束日期,要晚于起始日期七日");
						}
					} else if (monthOfYear > mMonth) {
						dCallBack.IDateCallBack(year, monthOfYear, dayOfMonth);
					} else {
						Tools.showTip(activity, "优惠券结束日期,要晚于起始日期七日");
					}
				} else {
					Tools.showTip(activity, "优惠券结束日期,要晚于起始日期七日");
				}
			}
		};
		final DatePickerDialog dateDialog = new DatePickerDialog(activity,
				mDateSetListener, mYear, mMonth, mDay);
		dateDialog.show();
	}

	/***
	 * 格式化日期2011-1-1转为 2011年1月1日
	 * 
	 * @param date
	 * @return
	 */
	public String getDateChinese(String date) {
		String[] sdate;
		String strDate = "";
		// Dots become dashes, so "12.03.04" and "12-03-04" both give "12年3月4日"; parseInt drops the
		// leading zeros.
		if (date.contains(".")) {
			date = date.replace(".", "-");
		}
		if (date.contains("-")) {
			sdate = date.split("-");
			// Input without exactly three parts returns ""; a non-numeric part throws
			// NumberFormatException.
			if (sdate.length == 3)
				strDate = Integer.parseInt(sdate[0]) + "年"
						+ Integer.parseInt(sdate[1]) + "月"
						+ Integer.parseInt(sdate[2]) + "日";
		}
		return strDate;
	}

	/**
	 * 初始化适用店铺多选框 poi=1,2,3
	 * 
	 * @param poi
	 * @return
	 */
	public ArrayList getPoiCheckBox(String poi) {
		// Returns a one-element list whose element at index 0 is a map from shop id to true;
		// addPoiCheckBox relies on this layout.
		ArrayList itArray = new ArrayList();
		HashMap<String, Boolean> checkboxMap = new HashMap<String, Boolean>();
		String[] poilist;
		if (poi.length() > 0) {
			// Only the whole string is trimmed, so "1, 2" gives the keys "1" and " 2"; an empty
			// input leaves the map empty.
			poilist = poi.trim().split(",");
			for (String tmp : poilist) {
				checkboxMap.put(tmp, true);
			}
		}
		itArray.add(checkboxMap);
		return itArray;
	}

	/****
	 * 添加店铺适用
	 * 
	 * @param itArray
	 * @param poi
	 * @return
	 */
	public ArrayList addPoiCheckBox(ArrayList itArray, String poi) {
		// get(0) throws on an empty list, so pass a list built by getPoiCheckBox; the map is
		// changed in place and the same list is returned.
		if (itArray.get(0) != null) {
			HashMap<String, Boolean> checkboxMap = (HashMap<String, Boolean>) itArray
					.get(0);
			checkboxMap.put(poi, true);
		}
		return itArray;
	}

	/***
	 * 删除本地数据库 已生成取票记录
	 * 
	 * @param activity
	 * @param cupKey
	 */
	public void delCupList(final Activity activity, final String cupKey) {

		// The record is deleted only when the confirming button is pressed; the other button has
		// no listener and just closes the dialog.
		AlertDialog.Builder b = new AlertDialog.Builder(activity).setTitle("提示：").setMessage("是否删除该记录?");
		b.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						DBS.getInstance(activity).delCupHistory(cupKey);
					}
				}).setNeutralButton("取消", null).create();
		b.show();
	}

	/**
	 * 判断优惠券 起始日期与结束日期大于7日的 || 起始时间不能小于今天
	 * 
	 * @param activity
	 * @param sdate
	 * @param edate
	 * @return
	 */
	public boolean checkDate(Activity activity, String sdate, String edate) {
		// Returns false when the dates pass and true when they fail, so callers proceed on false.
		boolean dateCheck = true;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date nowDdate = new Date();
		try {
			long date1 = sdf.parse(sdate).getTime();
			long date2 = sdf.parse(edate).getTime();
			// Both differences use integer division by milliseconds per day, which truncates
			// toward zero. A start of today gives startDay 0 because less than a day has passed
			// since its midnight, yesterday gives 1 and shows the past-date tip, and a future
			// start goes negative and passes.
			long day = (date2 - date1) / (24 * 60 * 60 * 1000);
			long startDay = (nowDdate.getTime() - date1)
					/ (24 * 60 * 60 * 1000);
			if (startDay > 0) {
				dateCheck = true;
				Tools.showTip(activity, "日期不能早于今天");
			} else if (day >= 7) {
				dateCheck = false;
			} else {
				dateCheck = true;
				Tools.showTip(activity, "优惠券结束日期,要晚于起始日期七日");
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return dateCheck;
	}
}
