/*
 * Builds and caches a device identifier from fixed markers, the Android release, the app version
 * code and the device model, with each part padded to a fixed width. The first call builds the id
 * and later calls return the cached string.
 */
package com.taldario.framework.util;

import android.os.Build;

import com.taldario.framework.prefer.Prefer;

public class AndroidUtil {
	/**
	 * Caches the built id and is empty until the first build; getAppId appends each part to it
	 * directly.
	 */
	static String appId = "";
	
	/**
	 * 获取appID，依次拼接：
	 * 系统信息：A（Android）
	 * 手机系统版本：4位数字（不足4位以0补齐）
	 * 应用信息：UG
	 * 应用版本："0" + 版本号
	 * 其它说明：MAKT
	 * 机器型号：13位（不足13位以0补齐）
	 * 预留位：00
	 * 其中的空格替换为下划线
	 * @return
	 */
	public static String getAppId(){
		try {
			
			if(appId!=null && !appId.equals(""))
				return appId;//返回保留appId，解决每次返回都要生成一个新的
			
			String sys = "A";
			appId += sys;
			// Dots are removed, then the last four digits are kept or zeros prepended. For
			// example, release 4.4.2 becomes 442 and then 0442.
			String sys_version = Build.VERSION.RELEASE.replaceAll("\\.", "");//android版本
			//保留四位，少位补0
			int l = 0;
			try {
				if(sys_version.length()>4)
					sys_version = sys_version.substring(sys_version.length()-4);
				else{
					l = 4 - sys_version.length();
					for(int i=0;i<l;i++)
						sys_version = "0" + sys_version;
				}
			} catch (Exception e) {
				sys_version = "0000";
			}
			appId += sys_version;//android版本
			
			String apptype = "UG";
			appId += apptype;
			
			// With the default code 100 this adds 0100, so with a three-digit code the whole id is
			// 30 characters.
			appId += "0" + Prefer.APP_VERSION_CODE;
			
			String preserver = "MAKT";//保留位
			appId += preserver;
			
			String machineType = Build.MODEL;
			//保留13位，少位补0
			try {
				// A model longer than 13 characters keeps its first 13, and a shorter one gets
				// leading zeros, e.g. a 6-character model gets seven. A null model throws inside
				// this try and becomes thirteen zeros.
				if(machineType!=null && machineType.length()>13)
					machineType = machineType.substring(0, 13);
				else{
					l = 13 - machineType.length();
					for(int i=0;i<l;i++)
						machineType = "0" + machineType;
				}
			} catch (Exception e) {
				machineType = "0000000000000";
			}
			appId += machineType;//手机型号
			
			preserver = "00";//保留位
			appId += preserver;
			
			//去空格
			appId = appId.replaceAll(" ", "_");
		} catch (Exception e) {
		}
		
		return appId;
	}
}
