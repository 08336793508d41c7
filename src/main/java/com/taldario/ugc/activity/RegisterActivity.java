/*
 * Runs phone-number registration: the user enters a phone number and a password twice, requests an
 * SMS code, then submits all of them. A TextWatcher on the three fields calls CheckPhonePass,
 * whose branch is picked by TYPE, the field whose focus last changed. CheckPhonePass keeps
 * isPhoneCheck and isPassCheck up to date and enables the code button only when both hold and no
 * countdown is running. GetNumAsy asks the server for a code and, on success, locks the fields and
 * starts DownCount's 120-second countdown. UserSetAsycnTask sends the registration and, on
 * success, offers either the main screen or the shop details screen.
 */
package com.taldario.ugc.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.taldario.framework.activity.TaldarioActivity;
import com.taldario.framework.entity.CommonProtoBufResult;
import com.taldario.framework.util.DDUtil;
import com.taldario.framework.util.NetUtil;
import com.taldario.framework.util.Tools;
import com.taldario.ugc.R;
import com.taldario.ugc.service.DDS;
import com.taldario.ugc.user.UserManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * 注册界面
 * 
 */
public class RegisterActivity extends TaldarioActivity {

	Button btnRegister, btnGetNum;
	EditText phone, pass, conpass, etNum;
	ImageView phoneico, passico, conpassico;

	// 电话是否验证通过
	boolean isPhoneCheck = false;
	// 密码是否验证通过
	boolean isPassCheck = false;
	/**
	 * Selects the CheckPhonePass branch; the focus listeners set it to IPHONE, IPASS or ICONPASS.
	 */
	int TYPE = IPHONE;
	// 获取验证码倒数
	TextView tvText;

	/**
	 * Countdown state shared by DownCount's worker thread and the UI thread: second counts elapsed
	 * ticks from 1, numflag keeps the worker looping, and counting stops CheckPhonePass from
	 * re-enabling the code button mid-countdown.
	 */
	int second = 1;
	boolean numflag = true;
	boolean counting = false;

	/**
	 * Values of TYPE, one per input field.
	 */
	static final int IPHONE = 1;
	static final int IPASS = 2;
	static final int ICONPASS = 3;

	/**
	 * A single dialog, shown on each register click and cancelled when UserSetAsycnTask finishes.
	 */
	ProgressDialog progressDialog;

	UserManager userManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);

		initAllControls();

		DDS.getInstance().setTitle(mthis, "注册");
		// 用户管理器
		userManager = UserManager.getInstance(mthis);

		progressDialog = new ProgressDialog(mthis);
		progressDialog.setMessage("正在注册...");
	}

	// 初始化控件
	private void initAllControls() {
		// 倒数计时
		tvText = (TextView) findViewById(R.id.tvText);
		// 手机图标验证
		phoneico = (ImageView) findViewById(R.id.phoneico);
		conpassico = (ImageView) findViewById(R.id.conpassico);
		passico = (ImageView) findViewById(R.id.passico);

		btnGetNum = (Button) findViewById(R.id.btnGetNum);
		phone = (EditText) findViewById(R.id.phone);
		pass = (EditText) findViewById(R.id.pass);
		conpass = (EditText) findViewById(R.id.conpass);
		etNum = (EditText) findViewById(R.id.etNum);
		btnRegister = (Button) findViewById(R.id.btnRegister);

		// All three fields share one watcher, which after every edit validates only the branch
		// named by TYPE.
		phone.addTextChangedListener(watcher);
		pass.addTextChangedListener(watcher);
		conpass.addTextChangedListener(watcher);

		phone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				// Fires on both gaining and losing focus because the boolean is ignored, so TYPE
				// ends up naming whichever field's focus changed last.
				TYPE = IPHONE;
			}
		});

		pass.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				TYPE = IPASS;
			}
		});

		conpass.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				TYPE = ICONPASS;
			}
		});
		// The code button starts greyed until both the phone and the passwords pass.
		btnGetNum.setClickable(false);
		// 获取验证码
		btnGetNum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				btnGetNum.setFocusable(true);
				// Attaching a click listener makes a view clickable again, so this handler
				// rechecks both flags itself before requesting a code.
				if (isPhoneCheck && isPassCheck) {
					loadingOn("验证中...");
					GetNumAsy getnumAsy = new GetNumAsy();
					getnumAsy.execute();
				}
			}
		});

		// 注册
		btnRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Registration needs both validation flags and a code that is non-blank after
				// trimming; the code's content is not checked here.
				if (isPassCheck && isPhoneCheck && !"".equals(etNum.getText().toString().trim())) {
					progressDialog.show();
					UserSetAsycnTask userAsyntask = new UserSetAsycnTask();
					userAsyntask.execute();
				} else {
					DDUtil.showDialog(mthis, "请填写完成所有项目", null);
				}

			}
		});
	}

	// 倒计时方法
	protected void DownCount() {
		// Runs only after the server confirms a code was sent; it greys the button and resets the
		// counter before the worker starts.
		btnGetNum.setClickable(false);
		btnGetNum.setBackgroundResource(R.drawable.but_g1);
		counting = true;
		numflag = true;
		second = 1;
		tvText.setText("若2分钟后仍未收到短信，请重新获取");
		new Thread() {
			public void run() {
				try {
					// Each loop posts one label update, sleeps a second, then increments second.
					// The label shows 120 - second, so it runs from 119 down to 1. Once a posted
					// runnable sees second above 119, about 120 seconds in, it restores the button
					// and fields and clears numflag, which ends the loop after its current sleep.
					while (numflag) {

						mthis.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (second > 119) {
									tvText.setText("点击获取验证码，我们将以短信形式发送到手机");
									counting = false;
									numflag = false;
									btnGetNum.setClickable(true);
									btnGetNum.setText("获取验证码");
									btnGetNum.setBackgroundResource(R.drawable.but_r1);
									// Fields locked when the code was sent are unlocked again once
									// the countdown ends.
									phone.setEnabled(true);
									pass.setEnabled(true);
									conpass.setEnabled(true);
								} else {
									btnGetNum.setText("获取验证码(" + (120 - second) + ")");
								}
							}
						});
						Thread.sleep(1000);
						second += 1;
					}
				} catch (Exception e) {
				}
			}
		}.start();
	}

	// 判断手机和密码
	protected void CheckPhonePass(int type, EditText myphone, EditText mypass, EditText myconpass) {
		// Trimmed text is used for the emptiness checks, while the IPASS length check and
		// equalPass read the untrimmed text.
		String strPhone = myphone.getText().toString().trim();
		String strPass = mypass.getText().toString().trim();
		String strConpass = myconpass.getText().toString().trim();
		switch (type) {
		case IPHONE:
			if (!"".equals(strPhone)) {
				phoneico.setVisibility(View.VISIBLE);
				// Only a full mobile-number match sets isPhoneCheck; an empty field hides the icon
				// and clears the flag.
				if (isMobileNO(strPhone)) {
					phoneico.setBackgroundResource(R.drawable.check);
					isPhoneCheck = true;
				} else {
					phoneico.setBackgroundResource(R.drawable.x);
					isPhoneCheck = false;
				}
			} else {
				phoneico.setVisibility(View.GONE);
				isPhoneCheck = false;
			}

			// 验证码按钮
			if (isPhoneCheck && isPassCheck && !counting) {
				btnGetNum.setBackgroundResource(R.drawable.but_r1);
				btnGetNum.setClickable(true);
			} else {
				btnGetNum.setBackgroundResource(R.drawable.but_g1);
				btnGetNum.setClickable(false);
			}

			break;
		case IPASS:
			String temppass = pass.getText().toString();
			// A password of 1 to 5 characters shows the cross, clears isPassCheck, greys the code
			// button and leaves early.
			if (temppass.length() < 6 && temppass.length() > 0) {
				passico.setVisibility(View.VISIBLE);
				passico.setBackgroundResource(R.drawable.x);
				isPassCheck = false;
				btnGetNum.setBackgroundResource(R.drawable.but_g1);
				btnGetNum.setClickable(false);
				break;
			} else {
				// Lengths 0 and 6 or more show the check mark here; equalPass below decides
				// whether the password actually passes.
				passico.setBackgroundResource(R.drawable.check);

			}
			// 判断两个控件
			if ("".equals(strPass) && "".equals(strConpass)) {
				// With both fields blank, the icons are hidden and isPassCheck and the code button
				// are left as they were.
				passico.setVisibility(View.GONE);
				conpassico.setVisibility(View.GONE);
				break;
			} else {
				// Example: "abc123" typed in both fields gives true; "abc12" in both fails on
				// length, and so does a matching 13-character pair.
				isPassCheck = equalPass(mypass, myconpass);
				// 验证通过
				if (isPassCheck) {

					conpassico.setBackgroundResource(R.drawable.check);
					passico.setBackgroundResource(R.drawable.check);
					conpassico.setVisibility(View.VISIBLE);
				} else {
					// 确认密码
					conpassico.setBackgroundResource(R.drawable.x);

				}
				// 新密码
				passico.setVisibility(View.VISIBLE);
				// An empty password with a filled confirmation keeps the password icon hidden.
				if (temppass.length() == 0) {
					passico.setVisibility(View.GONE);
				}

			}

			// 验证码按钮
			if (isPassCheck && isPhoneCheck && !counting) {
				btnGetNum.setBackgroundResource(R.drawable.but_r1);
				btnGetNum.setClickable(true);
			} else {
				btnGetNum.setBackgroundResource(R.drawable.but_g1);
				btnGetNum.setClickable(false);
			}
			break;
		case ICONPASS:
			// 判断两个控件
			if ("".equals(strConpass) && "".equals(strPass)) {
				passico.setVisibility(View.GONE);
				conpassico.setVisibility(View.GONE);
				break;
			} else {
				isPassCheck = equalPass(mypass, myconpass);
				if (isPassCheck) {
					conpassico.setBackgroundResource(R.drawable.check);
					passico.setBackgroundResource(R.drawable.check);
					passico.setVisibility(View.VISIBLE);
				} else {

					// The cross appears only when both fields have text; otherwise the
					// confirmation icon keeps its previous image.
					if (!"".equals(strPass) && !"".equals(strConpass))
						conpassico.setBackgroundResource(R.drawable.x);
				}
				conpassico.setVisibility(View.VISIBLE);

			}

			// 验证码按钮
			if (isPassCheck && isPhoneCheck && !counting) {
				btnGetNum.setBackgroundResource(R.drawable.but_r1);
				btnGetNum.setClickable(true);
			} else {
				btnGetNum.setBackgroundResource(R.drawable.but_g1);
				btnGetNum.setClickable(false);
			}
			break;
		}

	}

	/**
	 * 
	 * 检查两个密码是否一致
	 */
	private boolean equalPass(EditText et, EditText conet) {
		String strPass = et.getText().toString();
		String strconPass = conet.getText().toString();
		// Both strings must be 6 to 12 characters long, counted untrimmed, and equal.
		if (strPass.length() < 6 || strPass.length() > 12
				|| strconPass.length() < 6 || strconPass.length() > 12
				|| !strPass.equals(strconPass) || "".equals(strPass)) {
			return false;
		}
		return true;
	}

	// 注册提交异步类
	class UserSetAsycnTask extends AsyncTask<Object, Object, Object> {

		/**
		 * Message for a failed registration, filled in doInBackground and shown by onPostExecute.
		 */
		StringBuffer sb = null;

		@Override
		protected void onPostExecute(Object result) {
			// Runs for success and failure alike: the dialog closes and the three fields are
			// unlocked.
			progressDialog.cancel();
			phone.setEnabled(true);
			pass.setEnabled(true);
			conpass.setEnabled(true);
			// "-1" covers both a null reply and a server refusal, so sb holds either the network
			// message or the server's reason.
			if (result.toString().equals("-1")) {
				Toast.makeText(mthis, sb.toString(), Toast.LENGTH_LONG).show();
			} else {
				// Both buttons start the next screen and finish this one, so going back does not
				// return to the form.
				new AlertDialog.Builder(mthis)
						.setTitle("提示")
						.setMessage("注册成功!\n完善信息方能随意发布管理")
						.setNegativeButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// 成功回调
										Intent i = new Intent(mthis,
												MainActivity.class);
										startActivity(i);
										mthis.finish();
									}

								})
						.setPositiveButton("完善商户信息",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
										Intent i = new Intent(mthis,
												NewShopInfoActivity.class);
										i.putExtra("from", true);
										startActivity(i);
										mthis.finish();
									}
								}).create().show();
			}
		}

		@Override
		protected Object doInBackground(Object... param) {
			String strphone = phone.getText().toString();
			String strpass = pass.getText().toString();
			String strNum = etNum.getText().toString();
			// The phone number is passed both before and after the password, followed by the SMS
			// code.
			CommonProtoBufResult.Map map = userManager.rigisterUser(mthis,
					strphone, strpass, strphone, strNum);
			if (map == null) {
				sb = new StringBuffer();
				sb.append("网络异常");
				return "-1";
			}
			sb = new StringBuffer();
			// A missing flag counts as "-1", so only an explicit "1" means success.
			if ("1".equals(map.get("flag") == null ? "-1" : map.get("flag"))) {
				return "1";
			} else {
				sb.append(map.get("reason"));
			}
			return "-1";
		}

	}

	// 获取验证码异步类
	class GetNumAsy extends AsyncTask<Void, Void, String> {
		String flag = "";
		/**
		 * Server reason from the last reply, shown by onPostExecute when the result is "0".
		 */
		String reason = "";

		@Override
		protected void onPostExecute(String result) {
			loadingOff();
			// Results: "3" means no network, and "0" means the server declined, with its reason
			// shown. "1" means the code was sent. Anything else, including "4" after an exception
			// or a reply without a flag, shows a generic error.
			if (result.equals("3")) {
				AlertDialog.Builder b = new AlertDialog.Builder(mthis).setTitle("提示：").setMessage("请先检查你的网络设备，然后重试!");
				b.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
					}
				}).create();
				b.show();
			} else if (result.equals("0")) {
				AlertDialog.Builder b = new AlertDialog.Builder(mthis).setTitle("提示：").setMessage(reason);
				b.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
					}
				}).create();
				b.show();

			} else if (result.equals("1")) {

				// Freezes the phone and passwords the code was sent for until the countdown ends
				// or a registration attempt finishes.
				phone.setEnabled(false);
				pass.setEnabled(false);
				conpass.setEnabled(false);

				DownCount();
			} else {
				AlertDialog.Builder b = new AlertDialog.Builder(mthis).setTitle("提示：").setMessage("数据出错，请稍后重试!");
				b.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
					}
				}).create();
				b.show();
			}
		}

		@Override
		protected String doInBackground(Void... arg0) {
			String flag = "0";
			// The code is requested for the number currently in the phone field, sent as
			// mobile_number.
			String getCodeUrl = DDS.getInstance().getServiceUrl(mthis, R.string.get_code) + "?mobile_number=" + phone.getText();
			// Without a network the request is skipped and "3" is returned.
			boolean network = Tools.checkNetWork(mthis);
			if (network) {
				try {
					CommonProtoBufResult.rs rs = NetUtil.getCommonJsonResult(mthis, getCodeUrl);
					CommonProtoBufResult.Map map = rs.getInfoMap();
					// flag comes straight from the reply's info map, so the server chooses between
					// "0", "1" or any other value; a null flag becomes "4" on return.
					flag = map.get("flag");
					this.flag = flag;
					reason = map.get("reason");
				} catch (Exception e) {
					loadingOff();
					e.printStackTrace();
					// Any exception during the request or while reading the reply maps to "4", the
					// generic error.
					flag = "4";
				}
			} else {
				flag = "3";
			}
			return flag == null ? "4" : flag;
		}

	}

	/**
	 * Only afterTextChanged does work, so validation runs once per edit, on the final text.
	 */
	private TextWatcher watcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void afterTextChanged(Editable s) {
			CheckPhonePass(TYPE, phone, pass, conpass);
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

	};

	// 判断电话号码
	public boolean isMobileNO(String mobiles) {
		// Accepts exactly 11 digits beginning with 13, 15 or 18: "13812345678" passes, while
		// "14712345678" and any 10-digit number fail.
		Pattern p = Pattern.compile("^((13[0-9])|(15[0-9])|(18[0-9]))\\d{8}$");
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}

}
