/*
 * Keeps a process-wide trail of visited pages. A static table maps page class names to fixed index
 * strings. Each getIndex or addIndex call appends the mapped index to a comma-separated string,
 * and the name to a parallel buffer. Callers read the index trail back through
 * getCurrent_last_index.
 */
package com.taldario.framework.analytics;

import com.taldario.framework.activity.BaseActivity;
import com.taldario.framework.util.DDUtil;

import java.util.HashMap;

public class ClassIndex{
	
	/**
	 * A comma-separated trail of page indexes that only grows; nothing in the app clears it.
	 */
	public static StringBuffer current_last_index = new StringBuffer("");
	public static StringBuffer current_last_index_name = new StringBuffer("");
	/**
	 * Index values must stay unique; 17 and 18 are unused, and keys index_0 to index_9 map to 1000
	 * to 1009.
	 */
	public static HashMap<String, String> ActIndexMap = new HashMap<String, String>();
	static{
		//请将Act的index写在这里  不要写在代码里
		//防止出现重复Index
		ActIndexMap.put("AgreementAct", "1");
		ActIndexMap.put("ReleaseCupAct", "2");
		ActIndexMap.put("ReleaseCupDetAct", "3");
		ActIndexMap.put("ReleaseCupPoiAct", "4");
		ActIndexMap.put("ManageCupPoiAct", "5");
		ActIndexMap.put("ManageCupTabAct", "6");
		ActIndexMap.put("ManageCupListAct", "7");
		ActIndexMap.put("ManageCupDetAct", "8");
		ActIndexMap.put("ReleaseCupImgAct", "9");
		ActIndexMap.put("ReleaseCupImgOKAct", "10");
		ActIndexMap.put("BaseWebView", "11");
		ActIndexMap.put("ReleaseCupSucAct", "12");
		ActIndexMap.put("RegisterActivity", "13");
		ActIndexMap.put("MainActivity", "14");
		ActIndexMap.put("GuideActivity", "15");
		ActIndexMap.put("AddShopActivity", "16");
		
		ActIndexMap.put("LoginActivity", "19");
		ActIndexMap.put("ChangeCityActivity", "20");
		ActIndexMap.put("SettingActivity", "21");
		ActIndexMap.put("AboutUsActivity", "22");
		ActIndexMap.put("IHaveMindActivity", "23");
		ActIndexMap.put("NewShopInfoActivity", "24");
		ActIndexMap.put("NewShopActivity", "25");
		ActIndexMap.put("ForgetPassActivity", "26");
		ActIndexMap.put("ChangePassActivity", "27");
		ActIndexMap.put("LogoActivity", "28");
		for(int i=0;i<10;i++)
			ActIndexMap.put("index_"+i, (1000+i)+"");
	}
	public ClassIndex(){
		
	}
	
	/**
	 * 根据页面的类名
	 * 将该页面对应的类index加入栈序列
	 * @param clsname
	 * 页面的类名
	 * @return
	 * 当前栈的页面类index字符串
	 * 以逗号（，）分隔
	 */
	public static String getIndex(String clsname) {
		// Names not in the table leave both trails untouched, and the call just returns the
		// current trail.
		if(ActIndexMap.containsKey(clsname)){
			// The comma goes before every entry after the first, so LoginActivity then
			// SettingActivity gives "19,21".
			if(current_last_index.length() == 0){
				current_last_index.append(ActIndexMap.get(clsname));
				current_last_index_name.append(clsname);
			}
			else{
				current_last_index.append("," + ActIndexMap.get(clsname));
				current_last_index_name.append("," + clsname);
			}
		}
		
		return getCurrent_last_index();
	}
	
	/**
	 * 将页面对应的类index加入栈序列
	 * @param mthis
	 * 页面
	 * @return
	 * 当前栈的页面类index字符串
	 * 以逗号（，）分隔
	 */

	public static String addIndex(BaseActivity mthis){
		// Appends under whatever name DDUtil.getClassName returns, so that name must match a table
		// key to be recorded.
		getIndex(DDUtil.getClassName(mthis));
		return getCurrent_last_index();  
	}
	/**
	 * 得到当前的状态
	 */
	public static String getCurrent_last_index() {
		return current_last_index.toString();
	}


}
