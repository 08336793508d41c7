/*
 * Holds app-wide settings as static fields: the shared-preferences file name and its key strings,
 * an image cache path, and mutable globals such as the login user id, app id, version code and
 * list page size. No code here sets or reads them, so their values depend on whoever assigns them
 * at run time.
 */
package com.taldario.framework.prefer;

public class Prefer {
	public static boolean DEBUG=false;
	public static final int MAPID_SH=21;
	public static final String SHAREDPREFERENCDSNAME = "taldario_couponugc";
	public static final String VER = "ver";
	public static final String ISFIRSTLOGIN="isfirstlogin";
	public static final String LOCALCITYID="localcityid";//当前所在城市ID
	public static final String CITY_ID_CURRENT = "city_id_current";
	public static final String CURRCITYNAME="currcityname";
	public static final String KEY_CUP_REL="key_cup_rel";
	public static final String CURRENTCITYID="currentcityid";

	public static final String CITY_ID_LOCAL = "city_id_local";
	public static final String TEMPNAME = "tempname";
	public static final String ISLOGIN="islogin";
	public static final String AC1="ac1";
	public static final String AC3="ac3";
	public static final String UPSHOP="upshop";
	public static final String AC2="ac2";
	public static final String CACHEDIR_DDCOUPONUGC="/taldario/cache/ddcouponugc/images/";
	public static String LOGIN_USER_ID;
	public static String PRIMARYKEY;
	public static String APP_ID;
	/**
	 * AndroidUtil.getAppId reads this and prefixes it with "0". Because that id is cached after
	 * its first build, any change must come before the first call.
	 */
	public static String APP_VERSION_CODE = "100";
	public static String APP_VERSION;
	public static int LIST_PAGE_SIZE = 10;
}
