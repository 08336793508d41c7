/*
 * Splash screen that starts three background jobs and then routes the user. A getJson request
 * loads the city list, which OnGetJson stores in ChangeCityActivity.list. DataTask fetches the
 * app_info counts into the ac1 to ac3 preferences that LoginActivity shows. StopTask waits about
 * one second and then calls toMain, which does not wait for the other two jobs, so their results
 * may arrive after navigation.
 */
package com.taldario.ugc.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.taldario.framework.activity.TaldarioActivity;
import com.taldario.framework.entity.CommonProtoBufResult;
import com.taldario.framework.util.DDUtil;
import com.taldario.framework.util.ILoginCallBack;
import com.taldario.framework.util.NetUtil;
import com.taldario.ugc.R;
import com.taldario.ugc.service.DDS;

public class LogoActivity extends TaldarioActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logo);
		
		// 获取城市列表
		this.getJson(
				DDS.getInstance().getServiceUrl(mthis,R.string.get_city_list)
						+ "?dataversion=0.0.0", false);
		DDS.getInstance().sysInit(mthis);
		DDUtil.setHeightWidth(mthis);
		initControls();
		DataTask data=new DataTask();
		data.execute();
		DDS.getInstance().sysInit(mthis);
		StopTask stopTask = new StopTask();
		stopTask.execute();
	}

	private void initControls() {
	}

	@Override
	public void OnGetJson() {
		if (rs_2 != null) {
			try {
				// Kept in a static field of ChangeCityActivity, where it stays after this screen
				// finishes.
				ChangeCityActivity.list = rs_2.getResultListList();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	class StopTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPostExecute(String result) {
			if (result.equals("1")) {
				toMain();
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				// This fixed one-second sleep is the whole splash delay; the task always returns
				// "1", so toMain always runs afterwards.
				Thread.sleep(1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "1";
		}
	}
	/**加载当前数据显示到控件*/
	class DataTask extends AsyncTask<String, Void, CommonProtoBufResult.Map>{
		
		@Override
		protected void onPostExecute(CommonProtoBufResult.Map map) {
			// Only preferences are written, since this screen shows no counts; a null map leaves
			// the old values.
			if (map != null) {
				try {
					String merchant_count = map.get("merchant_count");
					String coupon_count = map.get("coupon_count");
					String user_count = map.get("user_count");
					DDUtil.writePreferences(mthis, "ac1",merchant_count);
					DDUtil.writePreferences(mthis, "ac2",coupon_count);
					DDUtil.writePreferences(mthis, "ac3",user_count);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected CommonProtoBufResult.Map doInBackground(String... arg0) {
			CommonProtoBufResult.Map map = null;
			try {
				String url=DDS.getInstance().getServiceUrl(mthis, R.string.app_info);
                CommonProtoBufResult.rs result = NetUtil.getCommonJsonResult(mthis, url);
                map = result.getInfoMap();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return map;
		}
		
	}
	
	/**
	 * isfirstlogin is treated as "0" when absent. Example: the first launch reads "0", stores "1"
	 * and opens GuideActivity at page 1; later launches read "1" and call DDUtil.userLogin, whose
	 * callback opens MainActivity.
	 */
	public void toMain() {
		// 跳转到首页 或者 引导页面
		String isFirstLogin = DDUtil.readPreferences(mthis,
				"isfirstlogin", "0");
		if (isFirstLogin != null && isFirstLogin.equals("1")) {
			//自动登录
			DDUtil.userLogin(mthis,new ILoginCallBack() {
				
				@Override
				public void OnLogin() {
					Intent it = new Intent(mthis, MainActivity.class);
					startActivity(it);
					finish();
				}
			});
		} else {
			DDUtil.writePreferences(mthis, "isfirstlogin", "1");
			Intent it = new Intent(mthis, GuideActivity.class);
			startActivity(it);
			finish();
		}
		// Runs in both branches, so the splash closes even while userLogin is still waiting for
		// its callback.
		finish();
	}
}
