/*
 * Keeps the logged-in user's profile for the app. loginUser posts the credentials to the login
 * service and parses the protobuf reply; when the reply's flag is "1", setUserLoginJson fills the
 * in-memory currUser map and saves an eleven-field, '&'-joined string under LOGIN_JSON in a
 * private SharedPreferences file. getCurrentUser rebuilds currUser from that saved string through
 * initialUserInfoFromLocal and initialUserByJson whenever currUser is null. setNewUserData
 * rewrites one saved field and clears currUser so the next read reloads it, and userQuit empties
 * the saved string. Every caller shares one instance, so currUser, userInfo and the preferences
 * handle are shared state.
 */
package com.taldario.ugc.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;

import com.taldario.framework.activity.BaseActivity;
import com.taldario.framework.entity.CommonProtoBufResult;
import com.taldario.framework.json.JsonHelper;
import com.taldario.framework.prefer.Prefer;
import com.taldario.framework.util.NetUtil;
import com.taldario.ugc.R;
import com.taldario.ugc.service.DDS;

import java.util.HashMap;
import java.util.Map;

public class UserManager {
	private static UserManager instance;
	Context context = null;
	private String jsondataVersion;
	SharedPreferences preferences;
	/**
	 * Uses the keys userphone, password, userid, username, status, imglog, hasnewcoupon,
	 * havereleasecoupon, merchant_id, poi_count and imglog2; null means not yet loaded or logged
	 * out.
	 */
	public Map currUser = null;
	/**
	 * Holds the info map of the most recent login or register reply; each call overwrites it.
	 */
	CommonProtoBufResult.Map userInfo;
			
	/**
	 * Name of the SharedPreferences file that holds the saved login string.
	 */
	public static final String DDUGC_USER_LOGIN_JSON = "taldario_couponugc";
	private UserManager(Context context) {
		this.context = context;
		preferences = context.getSharedPreferences(DDUGC_USER_LOGIN_JSON, Context.MODE_PRIVATE);		
	}
	
	/**
	 * Only the Context from the first call is kept; once instance exists, later arguments are
	 * ignored.
	 */
	public static UserManager getInstance(Context context){
		// 通过单例模式，来控制
		if(instance==null){
			instance = new UserManager(context);
		}
		return instance;
	}
	
	/*
	 * 1: 登录成功 5: 登录连接失败 -1: 登录出错，其他为服务器返回的原因
	 * 
	 */
	public String loginUser(String userName, String password, BaseActivity context) { 
		
		String result = "";
		try {
			StringBuffer url = new StringBuffer();
			url.append(DDS.getInstance().getServiceUrl(context, R.string.user_login));
			url.append("?mobile_number=");
			url.append(NetUtil.encodeParam(userName));
			url.append("&user_pwd=");
			url.append(NetUtil.encodeParam(password));
			// POST, so the password goes in the body and not in the address
			CommonProtoBufResult.rs resultRs = CommonProtoBufResult.rs.parseFrom(NetUtil.getSourceByPOST(context, url.toString(), null));
			userInfo = getUserInfo(context, resultRs);
			// A null map or any flag other than "1" or "0" falls through to "5", the same code as
			// a failed connection.
			if (userInfo != null && "1".equals(userInfo.get("flag"))) {
				getInstance(context).setUserLoginJson(userInfo);
				result = "1";
			} else if (userInfo != null && "0".equals(userInfo.get("flag"))){
				if (userInfo.get("reason") == null) {
					result = "-1";
				} else {
					result = userInfo.get("reason").toString();
				}
			} else {
				return "5";
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			// Network and parse failures both end here and return "5".
			result = "5";
		}

		return result;
	}
	
	// 格式: userid&userphone&password&username&status&imglog&hasnewcoupon&havereleasecoupon&merchant_id&poi_count&imglog2
	// ('%' and '&' inside a field are stored as %25 and %26, see escape)
	public void  initialUserByJson(String login_json){
		
		try {
			if(login_json==null || login_json.length()==0){
				currUser = null;
				return ;
			}
			// Saved fields are never empty because empty values are stored as "-1", so split keeps
			// all eleven parts. For example, "7&555&p%26w&Shop&1&-1&0&1&9&2&-1" gives the password
			// "p&w". With fewer parts an index throws and the catch leaves currUser null.
			String[] userinfo = login_json.split("&");
		    int i = userinfo.length;
			if(userinfo!=null){
		    	Map userMap = new HashMap();
				userMap.put("userphone", userinfo[1]);
				// Only the fields written through escape are unescaped here; the id, phone,
				// status, flags and counts are stored raw.
				userMap.put("password", unescape(userinfo[2]));
				userMap.put("userid",  userinfo[0]);
				userMap.put("username", unescape(userinfo[3]));
				userMap.put("status",userinfo[4]);
				userMap.put("imglog", unescape(userinfo[5]));
				userMap.put("hasnewcoupon", userinfo[6]);
				userMap.put("havereleasecoupon", userinfo[7]);
				userMap.put("merchant_id", userinfo[8]);
				userMap.put("poi_count", userinfo[9]);
				userMap.put("imglog2", unescape(userinfo[10]));
				currUser = userMap;
				// Writes the same string back under LOGIN_JSON, even when it was just read from
				// there.
				preferences = context.getSharedPreferences(DDUGC_USER_LOGIN_JSON, Context.MODE_PRIVATE);		
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("LOGIN_JSON", login_json);	
		
				// Sets the global user id so that other code sees the loaded user.
				Prefer.LOGIN_USER_ID = (String)userMap.get("userid");
				editor.commit();
					
		}else {
			currUser = null;
		}
      } catch (Exception e) {
			currUser = null;
			e.printStackTrace();
		}
		
	
	}
	
	/**
	 * 解析json，设置用户数据
	 * @param userInfo
	 */
	public void setUserData(CommonProtoBufResult.Map userInfo){
		// Maps server keys to currUser keys, for example merchant_name to username and
		// img_url_busi to imglog2, and turns each missing or empty value into "-1". Values stay
		// unescaped because this map lives only in memory.
		if(userInfo != null){
			currUser = new HashMap();
			String userphone = userInfo.get("mobile_number") == null ? "-1" : userInfo.get("mobile_number").toString();
			if("".equals(userphone)){
				currUser.put("userphone", "-1");
			}else{
				currUser.put("userphone", userphone);
			}
			
			String password = userInfo.get("user_pwd") == null ? "-1" : userInfo.get("user_pwd").toString();
			if("".equals(password)){
				currUser.put("password", "-1");
			}else{
				currUser.put("password", password);
			}
			
			String userid = userInfo.get("user_id") == null ? "-1" : userInfo.get("user_id").toString();
			if("".equals(userid)){
				currUser.put("userid", "-1");
			}else{
				currUser.put("userid",  userid);
			}
			
			String status = userInfo.get("status") == null ? "-1" : userInfo.get("status").toString();
			if("".equals(status)){
				currUser.put("status", "-1");
			}else{
				currUser.put("status",  status);
			}
			
			String username = userInfo.get("merchant_name") == null ? "-1" : userInfo.get("merchant_name").toString();
			if("".equals(username)){
				currUser.put("username", "-1");
			}else{
				currUser.put("username",  username);
			}
			
			String imglog = userInfo.get("img_url_logo") == null ? "-1" : userInfo.get("img_url_logo").toString();
			if("".equals(imglog)){
				currUser.put("imglog", "-1");
			}else{
				currUser.put("imglog",  imglog);
			}
			
			String hasnewcoupon = userInfo.get("have_new") == null ? "-1" : userInfo.get("have_new").toString();
			if("".equals(hasnewcoupon)){
				currUser.put("hasnewcoupon", "-1");
			}else{
				currUser.put("hasnewcoupon",  hasnewcoupon);
			}
			
			String havereleasecoupon = userInfo.get("is_release_coupon") == null ? "-1" : userInfo.get("is_release_coupon").toString();
			if("".equals(havereleasecoupon)){
				currUser.put("havereleasecoupon", "-1");
			}else{
				currUser.put("havereleasecoupon",  havereleasecoupon);
			}
			
			String merchant_id = userInfo.get("merchant_id") == null ? "-1" : userInfo.get("merchant_id").toString();
			if("".equals(merchant_id)){
				currUser.put("merchant_id", "-1");
			}else{
				currUser.put("merchant_id",  merchant_id);
			}
			
			String poi_count = userInfo.get("poi_count") == null ? "-1" : userInfo.get("poi_count").toString();
			if("".equals(poi_count)){
				currUser.put("poi_count", "-1");
			}else{
				currUser.put("poi_count",  poi_count);
			}
			
			String imglog2 = userInfo.get("img_url_busi") == null ? "-1" : userInfo.get("img_url_busi").toString();
			if("".equals(imglog2)){
				currUser.put("imglog2", "-1");
			}else{
				currUser.put("imglog2",  imglog2);
			}
		}
		
	}
	
	private UserInfo fromJsonUserDD(String json) {
		UserInfo resultt = null;
		UserBean user = null;
		try {

			user=null;
			if (user!=null){
				resultt = user.getUserInfo();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultt;
	}
	/**
	 * Posts the phone, password and code. When the reply's flag is "1", it logs in with the same
	 * phone and password, which saves the session. loginUser then replaces userInfo with the login
	 * reply if that reply parsed, so the returned map can be the login map rather than the
	 * register map. Any exception returns null.
	 */
	public CommonProtoBufResult.Map rigisterUser(BaseActivity context, String userName, String password, String phone, String code){
		StringBuffer url = new StringBuffer();
		url.append(DDS.getInstance().getServiceUrl(context, R.string.user_reg));
		url.append("?mobile_number=");
		url.append(NetUtil.encodeParam(phone));
		url.append("&user_pwd=");
		url.append(NetUtil.encodeParam(password));
		url.append("&code=");
		url.append(NetUtil.encodeParam(code));
		try {
			jsondataVersion = "";
			if(jsondataVersion != null){
				CommonProtoBufResult.rs resultRs = CommonProtoBufResult.rs.parseFrom(NetUtil.getSourceByPOST(context, url.toString(), null));
				userInfo = resultRs.getInfoMap();
				if (userInfo != null && "1".equals(userInfo.get("flag"))) {
					loginUser(phone, password, context);
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
			userInfo = null;
		}
		return userInfo;
	}
	/**
	 * Reads the "errorlist" entry as a string array and returns null if parsing throws.
	 */
	private String[] fromJsonString(String json){
		String[] result;
		try{
			JsonHelper<String[]> jspm = new JsonHelper<String[]>();
			result = jspm.fromJsonByString(json,"errorlist");
		}catch(Exception e){
			e.printStackTrace();
			result = null;
		}
		return result;
	}
	public String[] rigistgetError(){
		String[] error = null;
		try{
			error = fromJsonString(jsondataVersion);
		}catch(Exception e){
			e.printStackTrace();
		}
		return error;
	}
	/**
	 * type is a field index in the saved format (0 is userid, 3 is username, 10 is imglog2), and
	 * value is always escaped. An index outside 0 to 10 throws here, because nothing catches it.
	 * When nothing is saved, the call does nothing.
	 */
	public void setNewUserData(int type,String value){
		preferences = context.getSharedPreferences(DDUGC_USER_LOGIN_JSON, Context.MODE_PRIVATE);		
		String json = preferences.getString("LOGIN_JSON", "");		 
			
		
		if(!"".equals(json)){			
			String[] temp = json.split("&");
			temp[type] = escape(value);
			SharedPreferences.Editor editor = preferences.edit();
			// Joins the parts with '&' again so that the field positions stay unchanged.
			editor.putString("LOGIN_JSON", TextUtils.join("&", temp));
			editor.commit();
			// Clearing currUser makes the next getCurrentUser call reload from the rewritten
			// string.
			currUser = null;
	
		}
		
		
	}
	
	//保存登录返回的用户信息
	public void setUserLoginJson(CommonProtoBufResult.Map userInfo){
		try{
			StringBuilder sb = new StringBuilder();
			    // Each field becomes "-1" when it is null or empty, so no stored field is ever
			    // empty. The order here must match the indices that initialUserByJson reads.
			    sb.append(userInfo.get("user_id") == null ? "-1" : userInfo.get("user_id").toString().equals("") ? "-1" :userInfo.get("user_id").toString());
			    sb.append("&");
			    sb.append(userInfo.get("mobile_number") == null ? "-1" : userInfo.get("mobile_number").toString().equals("") ? "-1" : userInfo.get("mobile_number").toString());  
				sb.append("&");
			    // Only the free-text fields (password, name and image addresses) are escaped,
			    // because they may contain '&'.
			    sb.append(userInfo.get("user_pwd") == null ? "-1" : userInfo.get("user_pwd").toString().equals("") ? "-1" : escape(userInfo.get("user_pwd").toString()));
			    sb.append("&");
			    sb.append(userInfo.get("merchant_name") == null ? "-1" : userInfo.get("merchant_name").toString().equals("") ? "-1" : escape(userInfo.get("merchant_name").toString()));  
				sb.append("&");
			    sb.append(userInfo.get("status") == null ? "-1" : userInfo.get("status").toString().equals("") ? "-1" : userInfo.get("status").toString()); 
			    sb.append("&");
			    sb.append(userInfo.get("img_url_logo") == null ? "-1" : userInfo.get("img_url_logo").toString().equals("") ? "-1" : escape(userInfo.get("img_url_logo").toString()));  
				sb.append("&");
			    sb.append(userInfo.get("have_new") == null ? "-1" : userInfo.get("have_new").toString().equals("") ? "-1" : userInfo.get("have_new").toString());  
				sb.append("&");
			    sb.append(userInfo.get("is_release_coupon") == null ? "-1" : userInfo.get("is_release_coupon").toString().equals("") ? "-1" :userInfo.get("is_release_coupon").toString());
			    sb.append("&");
			    sb.append(userInfo.get("merchant_id") == null ? "-1" : userInfo.get("merchant_id").toString().equals("") ? "-1" : userInfo.get("merchant_id").toString());
			    sb.append("&");
			    sb.append(userInfo.get("poi_count") == null ? "-1" : userInfo.get("poi_count").toString().equals("") ? "-1" : userInfo.get("poi_count").toString());  
				sb.append("&");
			    sb.append(userInfo.get("img_url_busi") == null ? "-1" : userInfo.get("img_url_busi").toString().equals("") ? "-1" : escape(userInfo.get("img_url_busi").toString()));  
					
			    String userId = userInfo.get("user_id") == null ? "" : userInfo.get("user_id").toString();
				// Fills currUser directly from the reply, so no reload from storage is needed
				// after login.
				this.setUserData(userInfo);
				preferences = context.getSharedPreferences(DDUGC_USER_LOGIN_JSON, Context.MODE_PRIVATE);		
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("LOGIN_JSON", sb.toString());
				Prefer.LOGIN_USER_ID = userId;
				editor.commit();
			}catch (Exception e) {
				e.printStackTrace();
			}
	}
	/*
	 * 用户退出
	 * 设置回复到初始状态
	 */
	public Boolean userQuit(Context context){
		// Stores an empty string instead of removing the key; initialUserByJson treats an empty
		// string as logged out. This method uses the Context passed in, not the stored one, and
		// always returns true.
		preferences = context.getSharedPreferences(DDUGC_USER_LOGIN_JSON, Context.MODE_PRIVATE);		
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("LOGIN_JSON", "");	
		editor.commit();
		
		currUser = null;
		return true;
	}
	
	public void initialUserInfoFromLocal(){
		preferences = context.getSharedPreferences(DDUGC_USER_LOGIN_JSON, Context.MODE_PRIVATE);		
		String login_json = preferences.getString("LOGIN_JSON", "");
        this.initialUserByJson(login_json);
		
	}
	
	/**
	 * Always rereads storage, unlike getCurrentUser, which reads it only when currUser is null.
	 */
	public Map getUserFromLocal(){
		this.initialUserInfoFromLocal();
		return this.currUser;
		
	}
	

	public Map getCurrentUser() {
		
		if(currUser==null){
			this.initialUserInfoFromLocal();
		}
		return this.currUser;
	}

	/** A stored field with '%' and '&' percent-encoded, so that '&' in a name, password or address keeps the fields apart. */
	private static String escape(String field) {
		// '%' is replaced first so that the "%26" produced for '&' is not encoded again. For
		// example, "a&b%" becomes "a%26b%25".
		return field.replace("%", "%25").replace("&", "%26");
	}

	private static String unescape(String field) {
		// Reverses escape in the opposite order. For example, a literal "%26" was saved as
		// "%2526", which contains no "%26", so only "%25" is replaced and "%26" comes back.
		return field.replace("%26", "&").replace("%25", "%");
	}

    /**
     * Returns the reply's info map, or null if reading it throws.
     */
    private CommonProtoBufResult.Map getUserInfo(Context context, CommonProtoBufResult.rs jsonObject) {
		CommonProtoBufResult.Map infomap = null;
		try {

			infomap = jsonObject.getInfoMap();

		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return infomap;
	}

}
