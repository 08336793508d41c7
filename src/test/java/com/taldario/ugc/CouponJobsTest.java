/*
 * Tests the coupon flows end to end against the shared UgcServer: filling the release form,
 * choosing shops, previewing and submitting, cropping and uploading an image, and managing coupons
 * by tab in the list and detail screens. Robolectric does not chain activities, so a click records
 * the next intent on the shadow, next or open builds that target, and receiveResult hands results
 * back. Server answers arrive on other threads, so the tests wait with idleUntil. The last tests
 * call DDS and DBS directly to check the date rules, the shop check box maps and the draft
 * completion rules.
 */
package com.taldario.ugc;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.taldario.framework.util.Tools;
import com.taldario.stub.UgcServer;
import com.taldario.ugc.activity.AboutUsActivity;
import com.taldario.ugc.activity.AddShopActivity;
import com.taldario.ugc.activity.ManageCupDetAct;
import com.taldario.ugc.activity.ManageCupListAct;
import com.taldario.ugc.activity.ManageCupPoiAct;
import com.taldario.ugc.activity.ReleaseCupAct;
import com.taldario.ugc.activity.ReleaseCupDetAct;
import com.taldario.ugc.activity.ReleaseCupImgAct;
import com.taldario.ugc.activity.ReleaseCupPoiAct;
import com.taldario.ugc.activity.ReleaseCupSucAct;
import com.taldario.ugc.service.DBS;
import com.taldario.ugc.service.DDS;
import com.taldario.ugc.user.UserManager;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Coupon jobs against the stand-in, and the rules they rest on. */
public class CouponJobsTest extends AppTestBase {
	/**
	 * Set by merchant(); coupon() reads its id, so merchant() must run before any coupon is made.
	 */
	private UgcServer.Merchant m;
	/**
	 * Counter for coupon(): ids and titles end in its value, so the third coupon of a test is
	 * titled [乐园]券3.
	 */
	private int n;

	/** A merchant named 乐园 with shops 一店, 二店 in 上海 (21) and 京店 in 北京 (10), logged in. */
	private void merchant() {
		String phone = signIn("123456");
		m = server.merchantOf(phone);
		m.name = "乐园";
		server.addShop("21", "一店", "路1", "12345678", "0", "0", m.id);
		server.addShop("21", "二店", "路2", "", "0", "0", m.id);
		server.addShop("10", "京店", "路3", "", "0", "0", m.id);
		AboutUsActivity a = Robolectric.buildActivity(AboutUsActivity.class).create().get();
		// Logs in again, after the server record has been renamed and given its shops.
		UserManager.getInstance(a).loginUser(phone, "123456", a);
	}

	/**
	 * The current time shifted by plus days; Calendar.add rolls over into the next month and year
	 * when needed.
	 */
	private static Calendar day(int plus) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, plus);
		return c;
	}

	private static String ymd(int plus, String f) {
		// The pattern is passed in because the code under test takes both yyyy-MM-dd and
		// yyyy.MM.dd dates.
		return new SimpleDateFormat(f).format(day(plus).getTime());
	}

	/** Opens a date row's picker and sets the day today + plus. */
	private static void pick(Activity a, int row, int plus) {
		pick(a, row, day(plus));
	}

	private static DatePickerDialog picker(Activity a, int row) {
		a.findViewById(row).performClick();
		// The latest dialog is cast without a check, so if the row opens any other kind of dialog
		// the cast throws ClassCastException.
		return (DatePickerDialog) ShadowDialog.getLatestDialog();
	}

	private static void pick(Activity a, int row, Calendar c) {
		DatePickerDialog d = picker(a, row);
		// Calendar months count from 0, as updateDate expects, so no shift is needed.
		d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
		d.getButton(BUTTON_POSITIVE).performClick();
		// Idling lets the toast and text updates of the date callback land before the caller
		// checks them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View row(ListView lv, int i) {
		// Asks the adapter for a new view with no convertView, so each call shows the adapter's
		// current state for position i.
		return lv.getAdapter().getView(i, null, lv);
	}

	private static String rowText(ListView lv, int i, int id) {
		return ((TextView) row(lv, i).findViewById(id)).getText().toString();
	}

	private static CheckBox box(ListView lv, int i, int id) {
		return (CheckBox) row(lv, i).findViewById(id);
	}

	private static <T extends Activity> T next(Activity from, Class<T> cls) {
		// Takes the next started intent off the queue, unlike peekNextStartedActivity, so a second
		// call sees the one after it.
		return open(shadowOf(from).getNextStartedActivity(), cls);
	}

	/** Clicks and waits for a new alert dialog. */
	private static AlertDialog dialogAfter(View v) throws Exception {
		// Compared by identity, so an older dialog still on record does not end the wait; only one
		// shown after the click does.
		AlertDialog prev = ShadowAlertDialog.getLatestAlertDialog();
		v.performClick();
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != prev);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The shop chooser opened from the form, its shops loaded. */
	private static ManageCupPoiAct chooser(ReleaseCupAct f) throws Exception {
		f.findViewById(R.id.rel_rl_but3).performClick();
		// Uses peek, not get, so the intent stays queued and confirm can later pair the chooser's
		// result with it.
		ManageCupPoiAct p = start(ManageCupPoiAct.class, shadowOf(f).peekNextStartedActivity());
		ListView lv = p.findViewById(R.id.rel_poi_list);
		idleUntil(() -> lv.getAdapter() != null);
		return p;
	}

	/** Confirms the chooser and hands its answer to the form. */
	private static void confirm(ReleaseCupAct f, ManageCupPoiAct p) {
		p.findViewById(R.id.rel_poi_but).performClick();
		// Hands the chooser's result code and intent to the form, as its onActivityResult would
		// receive them for that request.
		shadowOf(f).receiveResult(shadowOf(f).getNextStartedActivity(), shadowOf(p).getResultCode(),
				shadowOf(p).getResultIntent());
	}

	/** The form filled as a user does, the cities at the given rows of the chooser ticked. */
	private static ReleaseCupAct form(int... cityRows) throws Exception {
		ReleaseCupAct f = start(ReleaseCupAct.class);
		type(f, R.id.rel_edit2, "满百减二十");
		type(f, R.id.rel_edit3, "全场通用&堂食"); // '&' reaches the server as typed
		type(f, R.id.rel_edit4, "周末除外");
		pick(f, R.id.rel_rl_but1, 1);
		pick(f, R.id.rel_rl_but2, 11);
		ManageCupPoiAct p = chooser(f);
		// A city header's rel_poi_cb2 ticks all of that city's shops, so form(2) ticks the two 上海
		// shops and form(0, 2) ticks all three.
		for (int r : cityRows) {
			box(p.findViewById(R.id.rel_poi_list), r, R.id.rel_poi_cb2).performClick();
		}
		confirm(f, p);
		return f;
	}

	/** Next on the form: the preview. */
	private static ReleaseCupDetAct preview(ReleaseCupAct f) {
		f.findViewById(R.id.rel_btn).performClick();
		return next(f, ReleaseCupDetAct.class);
	}

	/** Agreement ticked, submitted, the success dialog shown. */
	private static ReleaseCupDetAct submit(ReleaseCupDetAct d) throws Exception {
		((CheckBox) d.findViewById(R.id.rel_det_cb)).setChecked(true);
		dialogAfter(d.findViewById(R.id.rel_det_btn2));
		return d;
	}

	private static UgcServer.Coupon newest() {
		UgcServer.Coupon c = null;
		// Keeps the last value the map gives while iterating; returns null when there are no
		// coupons.
		for (UgcServer.Coupon x : server.coupons.values()) {
			c = x;
		}
		return c;
	}

	private UgcServer.Coupon coupon(String state) {
		UgcServer.Coupon c = new UgcServer.Coupon();
		// The id joins the merchant id and the counter, for example k + id + x1 for a test's first
		// coupon.
		c.id = "k" + m.id + "x" + (++n);
		c.merchantId = m.id;
		c.title = "[乐园]券" + n;
		c.explain = "全场通用##周末除外";
		c.start = ymd(1, "yyyy.MM.dd");
		c.end = ymd(11, "yyyy.MM.dd");
		c.state = UgcServer.REVIEW;
		// Takes only this merchant's shops in city 21, so a merchant() merchant gets 一店 and 二店.
		for (UgcServer.Shop s : server.shops.values()) {
			if (m.id.equals(s.merchantId) && s.cityNo.equals("21")) {
				c.pois.add(s.id);
			}
		}
		server.coupons.put(c.id, c);
		// Each coupon starts in review; refusing or approving goes through the server's own calls,
		// and any other state, such as OFFLINE, is set directly after approval.
		if (state.equals(UgcServer.REFUSED)) {
			server.refuseCoupon(c.id);
		} else if (!state.equals(UgcServer.REVIEW)) {
			server.approveCoupon(c.id);
			c.state = state;
		}
		return c;
	}

	private static ManageCupListAct list(int tab) throws Exception {
		ManageCupListAct l = start(ManageCupListAct.class, new Intent().putExtra("tab", tab));
		ListView lv = l.findViewById(R.id.man_det_list);
		// && binds tighter than ||, so tab 3 returns at once and other tabs wait until rows arrive
		// or the no-data panel shows.
		idleUntil(() -> tab == 3 || lv.getAdapter() != null && !lv.getAdapter().isEmpty()
				|| l.findViewById(R.id.manage_rl_nodate).getVisibility() == View.VISIBLE);
		return l;
	}

	/** Holds a finger on the list's first row past the long-press time, then lifts it. */
	private static void longPress(View v) {
		long t = SystemClock.uptimeMillis();
		// Touches at (5, 5) inside the list, so the first row receives the press.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// Moves the looper clock past the long-press timeout, so the pending long-press callback
		// runs before the finger lifts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
		t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int rows(ManageCupListAct l) {
		ListView lv = l.findViewById(R.id.man_det_list);
		// Leaves out footer views: a footer shows while more pages can load, and the paging test
		// checks it is gone after all 12 rows.
		return lv.getCount() - lv.getFooterViewsCount();
	}

	@Test
	public void couponFormTipsEachFaultAndSavesDraft() throws Exception {
		merchant();
		ReleaseCupAct f = start(ReleaseCupAct.class);
		assertEquals("商户名:乐园", text(f, R.id.rel_txt1));
		View next = f.findViewById(R.id.rel_btn);
		// Each pair is a title and the toast expected after Next; only the third title, 5 + 10 + 3
		// = 18 characters, is over 17.
		String[][] steps = { { "", "优惠标题不能为空" }, { "满百#减", "优惠标题中不能为出现#或者%字符" },
				{ "满百减二十一二三四五六七八九十一二三", "输入内容文字超过最大长度" }, { "满百减二十", "优惠内容不能为空" } };
		for (String[] s : steps) {
			type(f, R.id.rel_edit2, s[0]);
			next.performClick();
			assertEquals(s[1], toast());
			// The over-length label must show exactly when the title passes 17 characters.
			assertEquals(s[0].length() > 17, text(f, R.id.rel_et2size_tv).equals("超1字"));
		}
		type(f, R.id.rel_edit3, "全场%通用");
		next.performClick();
		assertEquals("优惠内容中不能为出现#或者%字符", toast());
		type(f, R.id.rel_edit3, "全场通用");
		type(f, R.id.rel_edit4, "周末除外");
		next.performClick();
		assertEquals("起始时间不能为空", toast());
		// A start before today is refused with a toast; picking tomorrow next replaces it.
		pick(f, R.id.rel_rl_but1, -1);
		assertEquals("日期不能早于今天", toast());
		pick(f, R.id.rel_rl_but1, 1);
		assertEquals(DDS.getInstance().getDateChinese(ymd(1, "yyyy-MM-dd")), text(f, R.id.rel_txt_start));
		next.performClick();
		assertEquals("结束时间不能为空", toast());
		// Five days from today is only four after the start, short of the week rule; eleven gives
		// ten days and passes.
		pick(f, R.id.rel_rl_but2, 5);
		assertEquals("优惠券结束日期,要晚于起始日期七日", toast());
		pick(f, R.id.rel_rl_but2, 11);
		next.performClick();
		assertEquals("门店不能为空", toast());
		// The draft is already saved when the shop check fails; four of five parts at 20 each give
		// 80%.
		assertEquals("完成度80%", DBS.getInstance(f).getCupList("乐园").get(0).get("text2"));
		ManageCupPoiAct p = chooser(f);
		ListView lv = p.findViewById(R.id.rel_poi_list);
		assertEquals("上海 (2家)", rowText(lv, 2, R.id.rel_poi_city));
		// Clicking shop row 3, the first 上海 shop, ticks only that shop.
		lv.performItemClick(row(lv, 3), 3, 3);
		confirm(f, p);
		assertEquals("(1家)", text(f, R.id.rel_txt_poi));
		HashMap<String, String> draft = DBS.getInstance(f).getCupList("乐园").get(0);
		assertEquals("满百减二十", draft.get("text1"));
		assertEquals("完成度100%", draft.get("text2"));
		next.performClick();
		// With every part valid, Next starts the preview.
		assertEquals(ReleaseCupDetAct.class.getName(), shadowOf(f).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void chooseShopsTicksCityAndAddedShop() throws Exception {
		merchant();
		ReleaseCupAct f = start(ReleaseCupAct.class);
		ManageCupPoiAct p = chooser(f);
		ListView lv = p.findViewById(R.id.rel_poi_list);
		assertEquals("上海 (2家)", rowText(lv, 2, R.id.rel_poi_city));
		lv.performItemClick(row(lv, 2), 2, 2); // a city's header row is no shop: nothing happens
		assertFalse(box(lv, 3, R.id.rel_poi_cb).isChecked());
		box(lv, 2, R.id.rel_poi_cb2).performClick();
		assertTrue(box(lv, 3, R.id.rel_poi_cb).isChecked() && box(lv, 4, R.id.rel_poi_cb).isChecked());
		assertFalse(box(lv, 1, R.id.rel_poi_cb).isChecked());
		// The last row of the chooser holds the add-shop button.
		row(lv, lv.getCount() - 1).findViewById(R.id.rel_poi_add).performClick();
		// Peeked so the add screen's result can later be paired with this request.
		Intent addIt = shadowOf(p).peekNextStartedActivity();
		AddShopActivity add = next(p, AddShopActivity.class);
		add.findViewById(R.id.rlcity).performClick();
		// Gives the add screen the city choice (北京, 10) with result code 98.
		shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivity(), 98,
				new Intent().putExtra("city", "北京").putExtra("cityid", "10"));
		type(add, R.id.etmendian, "新店");
		type(add, R.id.etaddress, "路4");
		press(dialogAfter(add.findViewById(R.id.btnok)), BUTTON_POSITIVE);
		shadowOf(p).receiveResult(addIt, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		// Six rows before (two city headers, three shops, the add row); the new shop makes seven,
		// sitting under 北京 at row 2 and already ticked.
		idleUntil(() -> lv.getCount() == 7);
		assertEquals("北京-新店", rowText(lv, 2, R.id.shopname));
		assertTrue(box(lv, 2, R.id.rel_poi_cb).isChecked());
		confirm(f, p);
		// The two 上海 shops ticked earlier plus the new one.
		assertEquals("(3家)", text(f, R.id.rel_txt_poi));
	}

	@Test
	public void previewSubmitsCouponToReview() throws Exception {
		merchant();
		// Runs the whole submit twice and answers the follow-up dialog with each button in turn.
		for (int button : new int[] { BUTTON_POSITIVE, BUTTON_NEGATIVE }) {
			ReleaseCupAct f = form(2);
			ReleaseCupDetAct d = preview(f);
			assertEquals("参与门店 (2家)", text(d, R.id.rel_det_poilist));
			d.findViewById(R.id.rel_det_btn2).performClick();
			assertEquals("请先接受优惠券发布协议", toast());
			submit(d);
			assertEquals("您还可以制作一张优惠券展示图即有机会被推荐到首页", dialogMessage());
			UgcServer.Coupon c = newest();
			assertEquals("[乐园]满百减二十", c.title);
			// Content and notes reach the server joined by ##, with the & kept as typed.
			assertEquals("全场通用&堂食##周末除外", c.explain);
			assertEquals(UgcServer.REVIEW, c.state);
			assertEquals(2, c.pois.size());
			// Success removes the local draft and finishes the form behind the preview.
			assertTrue(DBS.getInstance(d).getCupList("乐园").isEmpty());
			assertTrue(f.isFinishing());
			press(ShadowAlertDialog.getLatestAlertDialog(), button);
			assertTrue(d.isFinishing());
			Intent after = shadowOf(d).getNextStartedActivity();
			// The positive button leads to the success screen; the negative opens the image screen
			// with the new coupon id and sets result 12 on the preview.
			if (button == BUTTON_POSITIVE) {
				assertEquals(ReleaseCupSucAct.class.getName(), after.getComponent().getClassName());
			} else {
				assertEquals(ReleaseCupImgAct.class.getName(), after.getComponent().getClassName());
				assertEquals(c.id, after.getStringExtra("cupId"));
				assertEquals(12, shadowOf(d).getResultCode());
			}
		}
	}

	@Test
	public void draftShopsListedByCity() throws Exception {
		merchant();
		ReleaseCupDetAct d = preview(form(0, 2));
		d.findViewById(R.id.rel_rl_poi).performClick();
		ListView lv = next(d, ReleaseCupPoiAct.class).findViewById(R.id.rel_poi_list);
		// All three shops under two city headers give five rows, with 北京 first.
		assertEquals(5, lv.getCount());
		assertEquals("北京", rowText(lv, 0, R.id.rel_poi_city));
		assertEquals("京店", rowText(lv, 1, R.id.shopname));
		assertEquals("上海", rowText(lv, 2, R.id.rel_poi_city));
		// Only 一店 has a phone; joining both 上海 rows shows it with the 021 prefix beside an empty
		// one.
		assertEquals("021-12345678", rowText(lv, 3, R.id.shopphone) + rowText(lv, 4, R.id.shopphone));
	}

	private static Bitmap jpeg(String path) throws Exception {
		// A 60x60 bitmap written to path as JPEG and also returned, so it can serve as the crop
		// result.
		Bitmap b = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(path)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return b;
	}

	/** Answers the crop the screen asked for with a bitmap. */
	private static void crop(ReleaseCupImgAct img, Bitmap b) {
		Intent crop = shadowOf(img).getNextStartedActivity();
		// The screen asks for the crop action; the answer carries the bitmap in the data extra.
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		shadowOf(img).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", b));
	}

	@Test
	public void couponImageChosenCroppedAndUploaded() throws Exception {
		merchant();
		ReleaseCupDetAct d = submit(preview(form(2)));
		UgcServer.Coupon c = newest();
		press(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_NEGATIVE);
		ReleaseCupImgAct img = next(d, ReleaseCupImgAct.class);
		img.findViewById(R.id.rel_img_btn1).performClick();
		Intent cam = shadowOf(img).getNextStartedActivity();
		// The camera result carries no data, so the file is written first at upload.jpg under the
		// app's system path.
		Bitmap b = jpeg(Tools.getSysPath(img) + "/upload.jpg");
		shadowOf(img).receiveResult(cam, Activity.RESULT_OK, null);
		crop(img, b);
		assertEquals(View.VISIBLE, img.findViewById(R.id.rel_img_up).getVisibility());
		assertEquals("预览优惠券图片", text(img, R.id.g_head_top_tv));
		// Back on the preview returns to the choice panel instead of closing the screen.
		assertTrue(img.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(View.VISIBLE, img.findViewById(R.id.rel_img_ll1).getVisibility());
		assertFalse(img.isFinishing());
		String picked = img.getCacheDir() + "/pick.jpg";
		jpeg(picked);
		// The gallery result is a content URI that the app resolves through a query, so the cursor
		// gives the picked file's path for any column.
		shadowOf(img.getContentResolver()).setCursor(new BaseCursor() {
			public int getColumnIndexOrThrow(String c) {
				return 0;
			}

			public boolean moveToFirst() {
				return true;
			}

			public String getString(int i) {
				return picked;
			}
		});
		img.findViewById(R.id.rel_img_btn2).performClick();
		shadowOf(img).receiveResult(shadowOf(img).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://pick/7")));
		crop(img, b);
		img.findViewById(R.id.rel_img_btn4).performClick();
		// Waits until the server has recorded an image name on the coupon and the next screen has
		// been started.
		idleUntil(() -> !c.image.isEmpty() && shadowOf(img).peekNextStartedActivity() != null);
		assertTrue(server.files.containsKey(c.image));
		assertEquals(ReleaseCupSucAct.class.getName(), shadowOf(img).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void publishedDoneClosesFlowOrOpensNewForm() {
		ReleaseCupSucAct s = start(ReleaseCupSucAct.class);
		s.findViewById(R.id.rel_img_btn5).performClick();
		// btn5 closes with result 12; btn6 below closes and opens a blank form.
		assertEquals(12, shadowOf(s).getResultCode());
		assertTrue(s.isFinishing());
		s = start(ReleaseCupSucAct.class);
		s.findViewById(R.id.rel_img_btn6).performClick();
		assertTrue(s.isFinishing());
		assertEquals("", text(next(s, ReleaseCupAct.class), R.id.rel_edit2));
	}

	@Test
	public void manageTabsListPagesAndDrafts() throws Exception {
		merchant();
		ManageCupListAct l = list(4);
		assertEquals(View.VISIBLE, l.findViewById(R.id.manage_rl_nodate).getVisibility());
		assertEquals("加载成功，没有已下线的优惠券", text(l, R.id.txtLoading));
		assertEquals("加载成功，草稿中没有数据", text(list(3), R.id.txtLoading));
		// Twelve online coupons are more than the first page of ten, so tab 1 needs a second page.
		for (int i = 0; i < 12; i++) {
			coupon(UgcServer.ONLINE);
		}
		coupon(UgcServer.REFUSED);
		coupon(UgcServer.REVIEW);
		coupon(UgcServer.OFFLINE);
		l = list(1);
		ListView lv = l.findViewById(R.id.man_det_list);
		assertEquals(10, rows(l));
		assertEquals("[乐园]券12", rowText(lv, 0, R.id.man_det_tv1));
		// Rows 5 to 10 of 11 visible puts the last row on screen, so the idle state that follows
		// asks for the next page.
		l.onScroll(lv, 5, 6, 11);
		l.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		ManageCupListAct online = l;
		idleUntil(() -> rows(online) == 12);
		assertEquals(0, lv.getFooterViewsCount());
		lv = list(2).findViewById(R.id.man_det_list);
		// Tab 2 holds coupons in review and refused ones, newest first as in tab 1.
		assertEquals("审核中", rowText(lv, 0, R.id.man_det_tv2));
		assertEquals("审核未通过，请修改后重新提交", rowText(lv, 1, R.id.man_det_tv2));
		// Tab 4 now holds the one offline coupon.
		assertEquals("历史浏览量：0", rowText(list(4).findViewById(R.id.man_det_list), 0, R.id.man_det_tv2));
		// Saves a draft with two shops; form() does not submit it.
		form(2);
		l = list(3);
		lv = l.findViewById(R.id.man_det_list);
		assertEquals(1, rows(l));
		// Clicking a draft finishes the list and opens the form with that draft loaded.
		lv.performItemClick(row(lv, 0), 0, 0);
		assertTrue(l.isFinishing());
		Intent it = shadowOf(l).getNextStartedActivity();
		ReleaseCupAct f = start(ReleaseCupAct.class, it);
		assertEquals("满百减二十", text(f, R.id.rel_edit2));
		assertEquals("全场通用&堂食", text(f, R.id.rel_edit3));
		assertEquals("周末除外", text(f, R.id.rel_edit4));
		assertEquals("(2家)", text(f, R.id.rel_txt_poi));
		l = list(3);
		lv = l.findViewById(R.id.man_det_list);
		// A long press on the first draft asks in a dialog; confirming deletes the draft from the
		// database and from the list.
		longPress(lv);
		assertFalse(l.isFinishing()); // the long press is not also a click
		press(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_POSITIVE);
		assertTrue(DBS.getInstance(l).getCupList("乐园").isEmpty());
		assertEquals(0, rows(l));
	}

	/** A second fling before the next page arrives asks for it once: no row comes twice. */
	@Test
	public void listPageAskedOnceWhileOnItsWay() throws Exception {
		merchant();
		for (int i = 0; i < 12; i++) {
			coupon(UgcServer.ONLINE);
		}
		ManageCupListAct l = list(1);
		ListView lv = l.findViewById(R.id.man_det_list);
		l.onScroll(lv, 5, 6, 11);
		l.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		l.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
		Thread.sleep(500); // a second answer, if asked for, is in before the first is shown
		idleUntil(() -> rows(l) >= 12);
		// Exactly 12: a page asked for twice would add duplicate rows.
		assertEquals(12, rows(l));
	}

	@Test
	public void couponDetailChangesStateEditsAndShowsShops() throws Exception {
		merchant();
		// The online and review coupons go offline and the offline one returns to review; tab 4
		// keeps 2 rows, since the first two moved there before the third left.
		UgcServer.Coupon[] c = { coupon(UgcServer.ONLINE), coupon(UgcServer.REVIEW), coupon(UgcServer.OFFLINE) };
		int[] tabs = { 1, 2, 4 };
		String[] after = { UgcServer.OFFLINE, UgcServer.OFFLINE, UgcServer.REVIEW };
		int[] left = { 0, 0, 2 };
		for (int i = 0; i < 3; i++) {
			ManageCupListAct l = list(tabs[i]);
			ListView lv = l.findViewById(R.id.man_det_list);
			lv.performItemClick(row(lv, 0), 0, 0);
			Intent it = shadowOf(l).getNextStartedActivity();
			ManageCupDetAct d = start(ManageCupDetAct.class, it);
			press(dialogAfter(d.findViewById(R.id.rel_det_btn2)), BUTTON_POSITIVE);
			assertEquals(after[i], c[i].state);
			// The result code is 20 plus the tab, for example 21 from tab 1, and receiving it
			// makes the list reload.
			assertEquals(20 + tabs[i], shadowOf(d).getResultCode());
			shadowOf(l).receiveResult(it, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
			int want = left[i];
			// When nothing is left, the test also waits for the no-data panel, so an emptied list
			// is told apart from one not yet loaded.
			idleUntil(() -> rows(l) == want
					&& (want > 0 || l.findViewById(R.id.manage_rl_nodate).getVisibility() == View.VISIBLE));
		}
		// Tab 2 now holds only c[2], back in review.
		ManageCupListAct l = list(2);
		ListView lv = l.findViewById(R.id.man_det_list);
		lv.performItemClick(row(lv, 0), 0, 0);
		ManageCupDetAct d = next(l, ManageCupDetAct.class);
		d.findViewById(R.id.rel_rl_poi).performClick();
		ManageCupPoiAct p = next(d, ManageCupPoiAct.class);
		ListView plv = p.findViewById(R.id.rel_poi_list);
		idleUntil(() -> plv.getAdapter() != null);
		// One coupon's shops, shown read-only: one city header and its two shops, with check boxes
		// hidden.
		assertEquals(3, plv.getCount());
		assertEquals(View.GONE, box(plv, 1, R.id.rel_poi_cb).getVisibility());
		d.findViewById(R.id.rel_det_btn1).performClick();
		ReleaseCupAct f = next(d, ReleaseCupAct.class);
		f.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse(f.isFinishing()); // only Back closes an edit
		// The title loads without the [乐园] prefix, which the server adds again on submit.
		assertEquals("券3", text(f, R.id.rel_edit2));
		assertEquals("周末除外", text(f, R.id.rel_edit4));
		assertEquals(DDS.getInstance().getDateChinese(ymd(1, "yyyy-MM-dd")), text(f, R.id.rel_txt_start));
		assertEquals("(2家)", text(f, R.id.rel_txt_poi));
		type(f, R.id.rel_edit2, "满二百减五十");
		// The edit resubmits the same coupon instead of creating one, so c[2] takes the new title
		// and goes back to review.
		submit(preview(f));
		assertEquals("[乐园]满二百减五十", c[2].title);
		assertEquals(UgcServer.REVIEW, c[2].state);
	}

	// rules: dates, shop check boxes
	@Test
	public void dateAndShopCheckBoxRules() {
		Activity a = start(AboutUsActivity.class);
		DDS dds = DDS.getInstance();
		// checkDate returns true with a toast when a rule fails and false when both pass: exactly
		// seven days after today passes, six fails.
		assertTrue(dds.checkDate(a, ymd(-1, "yyyy-MM-dd"), ymd(10, "yyyy-MM-dd")));
		assertEquals("日期不能早于今天", toast());
		assertTrue(dds.checkDate(a, ymd(0, "yyyy-MM-dd"), ymd(6, "yyyy-MM-dd")));
		assertEquals("优惠券结束日期,要晚于起始日期七日", toast());
		assertFalse(dds.checkDate(a, ymd(0, "yyyy-MM-dd"), ymd(7, "yyyy-MM-dd")));
		assertEquals("2011年1月5日", dds.getDateChinese("2011.01.05"));
		assertEquals("2011年12月25日", dds.getDateChinese("2011-12-25"));
		// A date with no day part gives an empty string.
		assertEquals("", dds.getDateChinese("2011-12"));
		// Turns comma-separated keys into a list whose first element maps each key to true;
		// addPoiCheckBox adds keys to that map.
		ArrayList it = dds.getPoiCheckBox("1_21,2_10");
		dds.addPoiCheckBox(it, "3_21");
		assertEquals(Map.of("1_21", true, "2_10", true, "3_21", true), it.get(0));
		// Empty input still gives a list whose first map is empty.
		assertTrue(((Map) dds.getPoiCheckBox("").get(0)).isEmpty());
	}

	// rules: the end picker opens a week after the start, a start in January too
	@Test
	public void endPickerOpensWeekAfterStart() {
		ReleaseCupAct f = start(ReleaseCupAct.class);
		Calendar jan = day(0);
		// January 10 of next year; the end picker must open on January 17, a week on.
		jan.set(jan.get(Calendar.YEAR) + 1, Calendar.JANUARY, 10);
		pick(f, R.id.rel_rl_but1, jan);
		// Reopening and cancelling the start picker must leave the chosen start unchanged.
		picker(f, R.id.rel_rl_but1).cancel();
		DatePicker end = picker(f, R.id.rel_rl_but2).getDatePicker();
		assertEquals(Calendar.JANUARY, end.getMonth());
		assertEquals(17, end.getDayOfMonth());
	}

	// rules: a draft's completion counts 20 for each filled part, "null" as empty
	@Test
	public void draftCompletionPercentages() {
		DBS db = DBS.getInstance(start(AboutUsActivity.class));
		db.setCupHistory("u", null, "乐园", "标题", "", "", "", "", "k1");
		db.setCupHistory("u", null, "乐园", "标题", "内容", "2030-01-01", "null", "", "k2");
		db.setCupHistory("u", null, "乐园", "标题", "内容", "2030-01-01", "2030-01-09", "1_21", "k3");
		// The key k1 again replaces the first draft instead of adding one, so k1 ends up listed
		// last.
		db.setCupHistory("u", null, "乐园", "标题", "内容", "", "", "", "k1");
		db.setCupHistory("v", null, "乐园", "别人", "", "", "", "", "k4");
		// The list holds only drafts saved under the name passed in, so the draft saved under v is
		// left out.
		List<HashMap<String, String>> l = db.getCupList("u");
		assertEquals(3, l.size());
		assertEquals("完成度100%", l.get(0).get("text2"));
		assertEquals("完成度60%", l.get(1).get("text2"));
		assertEquals("完成度60%", l.get(2).get("text2"));
		assertEquals("k1", l.get(2).get("cupKey"));
	}
}
