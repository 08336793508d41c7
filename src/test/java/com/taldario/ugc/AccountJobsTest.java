package com.taldario.ugc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.taldario.framework.activity.BaseWebView;
import com.taldario.framework.util.DDUtil;
import com.taldario.framework.util.ILoginCallBack;
import com.taldario.stub.UgcServer;
import com.taldario.ugc.activity.*;
import com.taldario.ugc.user.UserManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Start and account jobs driven through their screens against the stand-in. */
public class AccountJobsTest extends AppTestBase {

	private static <T extends Activity> T next(Activity from, Class<T> cls) throws Exception {
		return open(waitForNext(from), cls);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
	}

	private static void login(Activity a, String phone, String pass) {
		type(a, R.id.etPhone, phone);
		type(a, R.id.etPass, pass);
		click(a, R.id.btnOk);
	}

	private static String newPhone(String pass) {
		String phone = "139" + (10000000 + (int) (Math.random() * 89999999));
		server.register(phone, pass);
		return phone;
	}

	private static int bg(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	private static String pref(Activity a, String key) {
		return DDUtil.readPreferences(a, key, "");
	}

	@Test
	public void startLeadsToGuideThenHomeOrLogin() throws Exception {
		DDUtil.actset = null;
		LogoActivity logo = start(LogoActivity.class);
		next(logo, GuideActivity.class);
		idleUntil(() -> ChangeCityActivity.list != null && !pref(logo, "ac3").isEmpty());
		assertEquals(server.cities.size(), ChangeCityActivity.list.size());
		assertEquals(String.valueOf(server.users.size()), pref(logo, "ac3"));
		signIn("secret1");
		DDUtil.actset = null;
		next(start(LogoActivity.class), MainActivity.class);
		drainTasks(); // the home screen's background login ends before the user quits
		UserManager.getInstance(logo).userQuit(logo);
		DDUtil.actset = null;
		next(start(LogoActivity.class), LoginActivity.class);
	}

	private static Intent fling(Activity a, float dx) throws Exception {
		View body = a.findViewById(R.id.body);
		long t = SystemClock.uptimeMillis();
		body.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
		body.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 300 + dx / 2, 300, 0));
		body.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 300 + dx, 300, 0));
		return waitForNext(a);
	}

	@Test
	public void guidePagesLeadToLoginThenHome() throws Exception {
		GuideActivity page1 = start(GuideActivity.class);
		Intent toPage2 = fling(page1, -200);
		assertEquals(2, toPage2.getIntExtra("num", 0));
		GuideActivity page2 = Robolectric.buildActivity(GuideActivity.class, toPage2).setup().get();
		assertEquals(1, fling(page2, 200).getIntExtra("num", 0));
		GuideActivity page3 = start(GuideActivity.class, new Intent().putExtra("num", 3));
		Intent toPage4 = fling(page3, -200);
		GuideActivity page4 = Robolectric.buildActivity(GuideActivity.class, toPage4).setup().get();
		assertEquals(View.VISIBLE, page4.findViewById(R.id.button_yd).getVisibility());
		click(page4, R.id.button_yd);
		LoginActivity login = next(page4, LoginActivity.class);
		login(login, newPhone("secret1"), "secret1");
		next(page4, MainActivity.class);
	}

	@Test
	public void loginStoresUserOrShowsReason() throws Exception {
		String phone = newPhone("se&cret%1");
		LoginActivity a = start(LoginActivity.class);
		click(a, R.id.btnOk);
		assertEquals("手机号不能为空", toast());
		type(a, R.id.etPhone, phone);
		click(a, R.id.btnOk);
		assertEquals("密码不能为空", toast());
		login(a, phone, "wrong1");
		waitDialog("密码错误");
		login(a, phone, "se&cret%1");
		next(a, MainActivity.class);
		assertEquals("登录成功!", toast());
		assertEquals(phone, DDUtil.getUserPhone(a));
		assertEquals(server.users.get(phone).userId, DDUtil.getUserId(a));
		idleUntil(() -> String.valueOf(server.users.size()).equals(text(a, R.id.tvmuchuser)));
	}

	private RegisterActivity registered(String phone) throws Exception {
		RegisterActivity a = start(RegisterActivity.class);
		a.findViewById(R.id.phone).requestFocus();
		type(a, R.id.phone, phone);
		a.findViewById(R.id.pass).requestFocus();
		type(a, R.id.pass, "secret1");
		a.findViewById(R.id.conpass).requestFocus();
		type(a, R.id.conpass, "secret1");
		click(a, R.id.btnGetNum);
		idleUntil(() -> server.lastCode(phone) != null);
		type(a, R.id.etNum, server.lastCode(phone));
		click(a, R.id.btnRegister);
		waitDialog("注册成功!\n完善信息方能随意发布管理");
		return a;
	}

	@Test
	public void registerChecksFieldsGetsCodeAndRegisters() throws Exception {
		RegisterActivity a = start(RegisterActivity.class);
		View getCode = a.findViewById(R.id.btnGetNum);
		a.findViewById(R.id.phone).requestFocus();
		type(a, R.id.phone, "1381234");
		assertEquals(R.drawable.x, bg(a.findViewById(R.id.phoneico)));
		String phone = "158" + (10000000 + (int) (Math.random() * 89999999));
		type(a, R.id.phone, phone);
		assertEquals(R.drawable.check, bg(a.findViewById(R.id.phoneico)));
		a.findViewById(R.id.pass).requestFocus();
		type(a, R.id.pass, "abc12");
		assertEquals(R.drawable.x, bg(a.findViewById(R.id.passico)));
		type(a, R.id.pass, "se&cret1");
		a.findViewById(R.id.conpass).requestFocus();
		type(a, R.id.conpass, "secret2");
		assertEquals(R.drawable.x, bg(a.findViewById(R.id.conpassico)));
		assertFalse(getCode.isClickable());
		type(a, R.id.conpass, "se&cret1");
		assertEquals(R.drawable.check, bg(a.findViewById(R.id.conpassico)));
		assertTrue(getCode.isClickable());
		a.findViewById(R.id.pass).requestFocus();
		type(a, R.id.pass, "se&cr"); // cut to five, the pair no longer holds
		assertFalse(getCode.isClickable());
		type(a, R.id.pass, "se&cret1");
		click(a, R.id.btnRegister);
		assertEquals("请填写完成所有项目", dialogMessage());
		click(a, R.id.btnGetNum);
		idleUntil(() -> server.lastCode(phone) != null && text(a, R.id.btnGetNum).startsWith("获取验证码(11"));
		assertFalse(getCode.isClickable() || a.findViewById(R.id.phone).isEnabled());
		type(a, R.id.etNum, server.lastCode(phone));
		click(a, R.id.btnRegister);
		waitDialog("注册成功!\n完善信息方能随意发布管理");
		assertEquals("se&cret1", server.users.get(phone).password);
		assertEquals(phone, DDUtil.getUserPhone(a));
		press(AlertDialog.BUTTON_NEGATIVE);
		next(a, MainActivity.class);
		String other = "189" + (10000000 + (int) (Math.random() * 89999999));
		RegisterActivity b = registered(other);
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(waitForNext(b).getBooleanExtra("from", false));
		// Both two-minute countdowns end here, as their last tick would end them.
		Field numflag = RegisterActivity.class.getDeclaredField("numflag");
		numflag.setAccessible(true);
		numflag.set(a, false);
		numflag.set(b, false);
	}

	@Test
	public void forgotPasswordAnswersInDialog() throws Exception {
		ForgetPassActivity a = start(ForgetPassActivity.class);
		click(a, R.id.btnok);
		assertEquals("手机号不能为空", dialogMessage());
		type(a, R.id.etNum, newPhone("secret1"));
		click(a, R.id.btnok);
		waitDialog("您的密码已经发送到您注册时的手机上");
		ForgetPassActivity b = start(ForgetPassActivity.class);
		type(b, R.id.etNum, "13700000000");
		click(b, R.id.btnok);
		waitDialog("该手机号尚未注册");
		assertTrue(b.findViewById(R.id.btnok).isEnabled());
	}

	@Test
	public void changePasswordChecksOldThenLogsInWithNew() throws Exception {
		String phone = signIn("secret1");
		ChangePassActivity a = start(ChangePassActivity.class);
		type(a, R.id.pass, "secret1");
		type(a, R.id.conpass, "abc");
		click(a, R.id.btnRegister);
		assertEquals("密码必须大于等于6位，小于12位", dialogMessage());
		type(a, R.id.pass, "wrong1");
		type(a, R.id.conpass, "new&pass1");
		click(a, R.id.btnRegister);
		waitDialog("原密码错误");
		type(a, R.id.pass, "secret1");
		click(a, R.id.btnRegister);
		waitDialog("修改成功!");
		assertEquals("new&pass1", server.users.get(phone).password);
		assertEquals("new&pass1", DDUtil.getUserPass(a));
	}

	@Test
	public void settingsLogsOutAndInAndOpensRows() throws Exception {
		String phone = signIn("secret1");
		SettingActivity a = start(SettingActivity.class);
		assertEquals(phone, text(a, R.id.tvUp));
		ListView rows = a.findViewById(R.id.list_view);
		rows.performItemClick(null, 0, 0);
		assertEquals(IHaveMindActivity.class.getName(), waitForNext(a).getComponent().getClassName());
		rows.performItemClick(null, 1, 0);
		assertEquals("tel:400-000-0000", waitForNext(a).getDataString());
		rows.performItemClick(null, 2, 0);
		assertEquals(AboutUsActivity.class.getName(), waitForNext(a).getComponent().getClassName());
		View update = rows.getAdapter().getView(3, null, rows);
		assertEquals("检查更新 1.0", text(update, R.id.tvtitle) + " " + text(update, R.id.tvver));
		rows.performItemClick(null, 3, 0);
		waitDialog("已是最新版本");
		click(a, R.id.g_head_top_but);
		Intent help = waitForNext(a);
		assertEquals(a.getString(R.string.help), help.getStringExtra("url"));
		BaseWebView web = Robolectric.buildActivity(BaseWebView.class, help).setup().get();
		assertEquals("帮助", text(web, R.id.g_head_top_tv));
		assertEquals(help.getStringExtra("url"), shadowOf(web.gWebView).getLastLoadedUrl());
		click(a, R.id.rlpass);
		assertEquals(ChangePassActivity.class.getName(), waitForNext(a).getComponent().getClassName());
		click(a, R.id.rlexit);
		assertEquals("你确认要注销吗?", dialogMessage());
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(next(a, LoginActivity.class).getIntent().getBooleanExtra("exit", false));
		assertEquals("-1", DDUtil.getUserId(a));
		SettingActivity out = start(SettingActivity.class);
		assertEquals("登录", text(out, R.id.tvzhizhao));
		assertEquals(View.GONE, out.findViewById(R.id.rlpass).getVisibility());
		click(out, R.id.rlexit);
		login(next(out, LoginActivity.class), phone, "secret1");
		next(out, MainActivity.class);
	}

	@Test
	public void feedbackReachesServer() throws Exception {
		IHaveMindActivity a = start(IHaveMindActivity.class);
		click(a, R.id.btnok);
		assertEquals("请输入意见后再提交", dialogMessage());
		String words = "希望增加更多城市+商户&门店 " + System.nanoTime(); // '+' arrives as typed
		type(a, R.id.etContent, words);
		click(a, R.id.btnok);
		waitDialog("提交成功");
		assertTrue(server.feedback.contains(words));
		assertEquals("", text(a, R.id.etContent));
	}

	@Test
	public void aboutUsOpensFromSettings() throws Exception {
		SettingActivity a = start(SettingActivity.class);
		((ListView) a.findViewById(R.id.list_view)).performItemClick(null, 2, 0);
		assertEquals("关于我们", text(next(a, AboutUsActivity.class), R.id.g_head_top_tv));
	}

	@Test
	public void updateOfferedDownloadedAndInstalled() throws Exception {
		signIn("secret1");
		MainActivity quiet = start(MainActivity.class);
		for (int i = 0; i < 50; i++) {
			shadowOf(android.os.Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		server.newestVersion = "9.9";
		try {
			MainActivity a = start(MainActivity.class);
			waitDialog("发现新版本9.9，是否下载更新?");
			press(AlertDialog.BUTTON_POSITIVE);
			Intent install = waitForNext(a);
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			try (ZipFile apk = new ZipFile(install.getData().getPath())) {
				assertTrue(new String(apk.getInputStream(apk.getEntry("version.txt")).readAllBytes(), "UTF-8")
						.endsWith("9.9"));
			}
			assertEquals("下载成功!", toast());
		} finally {
			server.newestVersion = "1.0";
		}
	}

	@Test
	public void homeShowsStatusAndLeadsOn() throws Exception {
		String phone = signIn("secret1");
		UgcServer.Merchant m = server.merchantOf(phone);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = c.get();
		assertEquals("商户信息不完整", text(a, R.id.tvTitle));
		assertEquals(R.drawable.mode_1, bg(a.findViewById(R.id.imgState)));
		idleUntil(() -> String.valueOf(server.users.size()).equals(text(a, R.id.tvmuchuser)));
		assertEquals("发布优惠券", ((TextView) ((ViewGroup) a.findViewById(R.id.llfabu)).getChildAt(0)).getText().toString());
		assertEquals("管理优惠券", ((TextView) ((ViewGroup) a.findViewById(R.id.llguanli)).getChildAt(0)).getText().toString());
		click(a, R.id.llfabu);
		assertEquals("请及时完善您的商户信息，以便您发布优惠券", dialogMessage());
		press(AlertDialog.BUTTON_POSITIVE);
		click(a, R.id.llguanli);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("请及时完善您的商户信息，以便您发布优惠券", dialogMessage());
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(NewShopInfoActivity.class.getName(), waitForNext(a).getComponent().getClassName());
		String[][] states = { { "0", "mode_2" }, { "1", "mode_4" }, { "2", "mode_3" } };
		for (String[] s : states) {
			synchronized (server) {
				m.status = s[0];
				m.name = "老王面馆";
				m.haveNew = s[0].equals("2") ? "1" : "0";
			}
			c.pause().resume();
			int icon = a.getResources().getIdentifier(s[1], "drawable", a.getPackageName());
			idleUntil(() -> bg(a.findViewById(R.id.imgState)) == icon);
			assertEquals(s[0].equals("0") ? "商户信息不完整" : "老王面馆", text(a, R.id.tvTitle));
		}
		assertEquals(View.VISIBLE, a.findViewById(R.id.ivnew).getVisibility());
		click(a, R.id.llguanli);
		assertEquals("尚未有优惠券信息，请先发布一张优惠券", dialogMessage());
		click(a, R.id.llfabu);
		assertEquals(ReleaseCupAct.class.getName(), waitForNext(a).getComponent().getClassName());
		click(a, R.id.rltop);
		assertEquals(NewShopInfoActivity.class.getName(), waitForNext(a).getComponent().getClassName());
		click(a, R.id.g_head_top_but);
		assertEquals(SettingActivity.class.getName(), waitForNext(a).getComponent().getClassName());
		UgcServer.Coupon cup = new UgcServer.Coupon();
		cup.id = "c" + phone;
		cup.merchantId = m.id;
		cup.state = UgcServer.REVIEW;
		synchronized (server) {
			server.coupons.put(cup.id, cup);
		}
		c.pause().resume();
		idleUntil(() -> DDUtil.getUserReleaseCoupon(a));
		click(a, R.id.llguanli);
		assertEquals(ManageCupTabAct.class.getName(), waitForNext(a).getComponent().getClassName());
	}

	@Test
	public void registerRulesPhoneAndPassword() throws Exception {
		RegisterActivity a = start(RegisterActivity.class);
		for (String ok : Arrays.asList("13012345678", "15912345678", "18800000000")) {
			assertTrue(ok, a.isMobileNO(ok));
		}
		for (String bad : Arrays.asList("14712345678", "1381234567", "138123456789", "1381234567a", "")) {
			assertFalse(bad, a.isMobileNO(bad));
		}
		Method equal = RegisterActivity.class.getDeclaredMethod("equalPass", EditText.class, EditText.class);
		equal.setAccessible(true);
		String[][] pairs = { { "abc123", "abc123", "true" }, { "abcdefghijkl", "abcdefghijkl", "true" },
				{ "abc12", "abc12", "false" }, { "abcdefghijklm", "abcdefghijklm", "false" },
				{ "abc123", "abc124", "false" } };
		for (String[] p : pairs) {
			EditText x = new EditText(a), y = new EditText(a);
			x.setText(p[0]);
			y.setText(p[1]);
			assertEquals(p[0], Boolean.valueOf(p[2]), equal.invoke(a, x, y));
		}
	}

	@Test
	public void storedUserStringRoundTrips() throws Exception {
		AboutUsActivity a = start(AboutUsActivity.class);
		UserManager.getInstance(a).initialUserByJson("7&13811112222&pw1234&面馆&2&logo.jpg&1&0&m9&3&busi.jpg");
		java.lang.reflect.Field f = UserManager.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		assertEquals("7", DDUtil.getUserId(a));
		assertEquals("13811112222", DDUtil.getUserPhone(a));
		assertEquals("pw1234", DDUtil.getUserPass(a));
		assertEquals("面馆", DDUtil.getUserName(a));
		assertEquals("2", DDUtil.getUserStatus(a));
		assertEquals("logo.jpg", DDUtil.getUserImglog(a));
		assertTrue(DDUtil.getUserHasNewCoupon(a));
		assertFalse(DDUtil.getUserReleaseCoupon(a));
		assertEquals("m9", DDUtil.getUserShopid(a));
		assertEquals("3", DDUtil.getUserShopNum(a));
		assertEquals("busi.jpg", DDUtil.getUserZhizhao(a));
		String phone = signIn("secret1");
		f.set(null, null);
		assertEquals(server.merchantOf(phone).id, DDUtil.getUserShopid(a));
		assertEquals("-1", DDUtil.getUserName(a));
		synchronized (server) {
			server.merchantOf(phone).name = "张记&李记";
		}
		UserManager.getInstance(a).loginUser(phone, "secret1", a);
		f.set(null, null);
		assertEquals("张记&李记", DDUtil.getUserName(a));
		assertEquals("-1", DDUtil.getUserStatus(a)); // the fields after the name stay in place
		UserManager.getInstance(a).userQuit(a);
		assertEquals("-1", DDUtil.getUserId(a));
	}

	@Test
	public void userLoginRunsCallbackOrOpensLogin() throws Exception {
		Activity a = start(AboutUsActivity.class);
		boolean[] ran = new boolean[1];
		ILoginCallBack back = () -> ran[0] = true;
		DDUtil.userLogin(a, back);
		assertFalse(ran[0]);
		assertEquals(back, DDUtil.iLoginCallBack);
		assertEquals(LoginActivity.class.getName(), waitForNext(a).getComponent().getClassName());
		signIn("secret1");
		DDUtil.userLogin(a, back);
		assertTrue(ran[0]);
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
