/*
 * Turns place data into a coordinate pair by GET requests to endpoints whose base URLs are string
 * resources, returning a double[2] or null. The latlng lookups read x and y from the JSON 'result'
 * object and subtract the same fixed offset from both before returning them as result[0] and
 * result[1]. A JSON error is printed and gives null, while a ConnectException is left to the
 * caller. getRealXY instead maps the whole response onto RealXY and returns its result array.
 */
package com.taldario.framework.map;

import android.content.Context;
import android.content.SharedPreferences;

import com.taldario.framework.activity.BaseActivity;
import com.taldario.framework.json.JsonHelper;
import com.taldario.framework.prefer.Prefer;
import com.taldario.framework.util.NetUtil;
import com.taldario.ugc.R;
import com.taldario.ugc.entity.RealXY;

import java.net.ConnectException;

import org.codehaus.jackson.type.TypeReference;
import org.json.JSONException;
import org.json.JSONObject;

public class MapUtil {

	/**
	 * 使用google地图
	 */
	public static int TYPE_ONLY_GOOGLE = 1;
	/**
	 * 使用google地图和点点地图
	 */
	public static int TYPE_GOOGLE_TALDARIO = 2;
	/**
	 * 使用google地图和POI搜索
	 */
	public static int TYPE_GOOGLE_POI = 3;

	/**
	 * 将点点所使用的特殊地图经纬度转化为真实的
	 * 
	 * @param activity
	 * @param x
	 * @param y
	 * @return
	 * @throws Exception
	 */
	public static double[] getRealXY(BaseActivity activity, double x, double y)
			throws Exception {
		String url = activity.getResources().getString(R.string.realxy);
		// x and y go into the query in Java's default text form for doubles.
		url += "?x=" + x + "&y=" + y;
		String json = NetUtil.getSourceByGET(url);
		JsonHelper<RealXY> jsonHelper = new JsonHelper<RealXY>();
		TypeReference<RealXY> tr = new TypeReference<RealXY>() {
		};
		RealXY realXY = jsonHelper.fromJsonByJskonType(json, tr);
		double[] result = realXY.getResult();
		return result;
	}

	/**
	 * 如果有pid，进行Poi搜索，没有pid调用兼容的搜索函数
	 * 
	 * @param activity
	 * @param cityname
	 * @param address
	 * @param mapID
	 * @param pid
	 * @param style
	 * @param isLocal
	 * @return
	 * @throws ConnectException
	 */
	public static double[] getLatLngByPoi(BaseActivity activity,
			String cityname, String address, String mapID, String pid, String style,boolean isLocal)
			throws ConnectException {
		double[] result = null;
		// The POI request sends zeros for x and y, so only pid and the map id select the place.
		double[] latlng = { 0, 0 };
		activity.getSharedPreferences("taldario_couponugc",
				Context.MODE_PRIVATE);
		try {
			// With no pid, the call passes address as x and null as y, and the coordinate lookup
			// returns null for a null y, so this branch always yields null.
			if (pid == null || "".equals(pid)) {
				result = getLatLng(activity, cityname, address, null,null,isLocal);
			} else {
				String url = activity.getResources().getString(R.string.latlng);
				StringBuffer urlBuffer = new StringBuffer();
				urlBuffer.append(url);
				urlBuffer.append("?pid=" + pid);
				urlBuffer.append("&x=" + latlng[0]);
				urlBuffer.append("&y=" + latlng[1]);
				urlBuffer.append("&g_mapid=" + mapID);
				String json = NetUtil.getSourceByGET(urlBuffer.toString());
				// A null body gives a null result without parsing.
				if (json == null) {
					result = null;
				} else {
					JSONObject jsonObject = new JSONObject(json);
					JSONObject rsJsonObject = jsonObject.getJSONObject("result");
					double dx = rsJsonObject.getDouble("x") - 0.121154;
					double dy = rsJsonObject.getDouble("y") - 0.121154;
					result = new double[2];
					result[0] = dx;
					result[1] = dy;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 
	 * 
	 * @param activity
	 * @param cityName
	 * @param x
	 * @param y
	 * @param address
	 * @return
	 * @throws ConnectException
	 */
	public static double[] getLatLng(BaseActivity activity, String cityName,
			String x, String y, String address,boolean isLocal)
			throws ConnectException {
		// address is not used; the call goes to the five-argument form.
		return getLatLng(activity, cityName, x, y,isLocal);
	}

	/**
	 * 根据坐标px,py通过latlng接口获取经纬度，坐标为空时返回null
	 * 
	 * @param activity
	 * @param cityName
	 * @param x
	 * @param y
	 * @param isLocal
	 *            使用本地城市id还是当前城市id
	 * @return
	 * @throws ConnectException
	 */
	public static double[] getLatLng(BaseActivity activity, String cityName,
			String x, String y,boolean isLocal) throws ConnectException {
		double[] result = null;
		SharedPreferences pre = activity.getSharedPreferences("taldario_couponugc",
				Context.MODE_PRIVATE);
		// City id defaults to Shanghai's (Prefer.MAPID_SH, 21) when the chosen preference key is absent.
		int mapID = Prefer.MAPID_SH;
		// isLocal picks the stored local city id; otherwise the current city id is used.
		if(isLocal){
			mapID = pre.getInt("localcityid", Prefer.MAPID_SH);
		}else{
			mapID = pre.getInt("currentcityid", Prefer.MAPID_SH);
		}
		
		// Checked after the preference read, so a null x or y still reads preferences but sends no
		// request.
		if (x == null || y == null) {
			return null;
		} else {
			String url = activity.getResources().getString(R.string.latlng);
			StringBuffer urlBuffer = new StringBuffer();
			urlBuffer.append(url);
			urlBuffer.append("?px=" + x);
			urlBuffer.append("&py=" + y);
			// This request sends the point as px and py with cmd=1, fixed zero x and y, and the
			// city id chosen above.
			urlBuffer.append("&cmd=1");
			urlBuffer.append("&x=" + 0);
			urlBuffer.append("&y=" + 0);
			urlBuffer.append("&g_mapid=" + mapID);
			String json = NetUtil.getSourceByGET(urlBuffer.toString());
			try {
				// If json is not valid JSON, the JSONException is printed and result stays null.
				JSONObject jsonObject = new JSONObject(json);
				JSONObject rsJsonObject = jsonObject.getJSONObject("result");
				// For example, a response x of 1.121154 becomes about 1.0 here.
				double dx = rsJsonObject.getDouble("x") - 0.121154;
				double dy = rsJsonObject.getDouble("y") - 0.121154;
				result = new double[2];
				result[0] = dx;
				result[1] = dy;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

}
