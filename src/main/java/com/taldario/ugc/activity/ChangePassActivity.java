/*
 * Changes the user's password. The button handler checks the two fields and sends the old and new
 * passwords with the stored phone number, and OnGetJson then reads the flag in the reply. On flag
 * "1" the RefUser task logs in again with the new password in the background. If that login does
 * not return "1", refFailed is set, and both the dialog button and the back key send the user to
 * LoginActivity.
 */
package com.taldario.ugc.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.taldario.framework.activity.TaldarioActivity;
import com.taldario.framework.entity.CommonProtoBufResult;
import com.taldario.framework.util.DDUtil;
import com.taldario.framework.util.NetUtil;
import com.taldario.ugc.R;
import com.taldario.ugc.service.DDS;
import com.taldario.ugc.user.UserManager;

/**
 * 修改密码
 * 
 * 
 */
public class ChangePassActivity extends TaldarioActivity {
	EditText pass;
	EditText conpass;

	/**
	 * Kept in a field because RefUser logs in with it after the reply arrives.
	 */
	String newpass;

	Button btnok;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.forgetpass);
		pass = (EditText) findViewById(R.id.pass);
		conpass = (EditText) findViewById(R.id.conpass);
		btnok = (Button) findViewById(R.id.btnRegister);
		btnok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String oldpass = pass.getText().toString();
				newpass = conpass.getText().toString();
				// The length bounds are inclusive on the second field: 6 to 12 characters pass,
				// while 5 or 13 show the dialog.
				int count = newpass.length();
				String phone = DDUtil.getUserPhone(mthis);

				if ("".equals(oldpass)) {
					DDUtil.showDialog(mthis, "请输入原始密码", null);
				} else if (count < 6 || count > 12) {
					DDUtil.showDialog(mthis, "密码必须大于等于6位，小于12位", null);
				} else if ("".equals(newpass)) {
					DDUtil.showDialog(mthis, "请输入新密码", null);
				} else {
					// Both passwords go through NetUtil.encodeParam; the phone number is appended
					// as stored.
					getJson(DDS.getInstance().getServiceUrl(mthis, R.string.change_pass) + "?mobile_number=" + phone
							+ "&user_pwd=" + NetUtil.encodeParam(oldpass) + "&new_pwd=" + NetUtil.encodeParam(newpass), true, true);
				}
			}
		});

	}

	/**
	 * Set when the re-login fails; onKeyDown then redirects to LoginActivity instead of going
	 * back.
	 */
	boolean refFailed = false;

	@Override
	public void OnGetJson() {
		try {
			if (rs_2 != null) {
				CommonProtoBufResult.Map infoMap = this.rs_2.getInfoMap();
				String flag = infoMap.get("flag");
				// Flag "1" means the change went through; any other value shows the server's
				// reason, or an empty dialog when none is given.
				if ("1".equals(flag)) {
					// 用新密码重新登录
					loadingOn("刷新中...");
					RefUser refuser = new RefUser();
					refuser.execute();
				} else {
					String reason = "";
					if (infoMap.get("reason") == null) {
						reason = "";
					} else {
						reason = infoMap.get("reason").toString();
					}
					DDUtil.showDialog(mthis, reason, null);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	class RefUser extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {

			// 发送登陆请求
			UserManager usermanager = UserManager.getInstance(mthis);
			// Runs off the main thread; onPostExecute compares the returned string with "1".
			String result = usermanager.loginUser(DDUtil.getUserPhone(mthis), newpass, mthis);

			return result;

		}

		@Override
		protected void onPostExecute(String result) {
			loadingOff();
			if ("1".equals(result)) {
				DDUtil.showDialog(mthis, "修改成功!", null);
			} else {

				refFailed = true;
				DDUtil.showDialog(mthis, "刷新失败，请重新登陆!", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent(mthis, LoginActivity.class);
						// Passes exit=true to LoginActivity, the same extra the back-key path
						// sends.
						i.putExtra("exit", true);
						startActivity(i);
						finish();
					}
				});
			}

		}
	}

	/************************************
	 * 返回键单独处理 如果刷新失败 ，返回到登陆页面
	 ************************************/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// setPageRef runs for every key, before the back-key check.
		setPageRef();
		// Only the first back press after a failed re-login redirects; clearing refFailed makes
		// this happen once.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && refFailed) {
			refFailed = false;
			Intent i = new Intent(mthis, LoginActivity.class);
			i.putExtra("exit", true);
			startActivity(i);
			finish();
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
}
