/*
 * Holds user profile values as static strings shared across the process, so every UserBean
 * instance sees the same values. Only the UserInfo reference is per instance, set and read through
 * its accessor pair. Nothing in this class fills the static fields.
 */
package com.taldario.ugc.user;

public class UserBean {

	public static String userid;
	public static String username;
	public static String phone;
	public static String nickname;
	public static String password;
	public static String sex;
	public static String fortune;
	public static String birthday;
	public static String job;
	public static String citydesc;
	public static String mapid;
	public static String focusnums;
	public static String fansnums;
	public static String new_fannums;
	public static String bbshead;
	public static String selfdesc;
	public static String badgenums;
	public static String landlordnums;
	public static String signupnums;
	public static String messagenums;
	
	private UserInfo userInfo;
	
    
	public UserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}
}
