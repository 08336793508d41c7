/*
 * Robolectric tests for the framework helpers that the app's screens rely on: web pages, coupon
 * image capture, map lookups, text and date formatting, the app id, the page trail, the image
 * cache, the SQLite helper, input limits and downloads. Pages and files come from the local HTTP
 * server at PAGES, and several expectations follow from answers that UgcServer computes.
 * Robolectric only records the intents a screen starts. Tests that follow a screen therefore take
 * the next started intent and build that activity themselves. Several tests set static fields
 * first, so that the result does not depend on what ran before.
 */
package com.taldario.ugc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.taldario.framework.activity.BaseWebView;
import com.taldario.framework.activity.WebViewDemo;
import com.taldario.framework.analytics.ClassIndex;
import com.taldario.framework.image.ImageFile;
import com.taldario.framework.map.IntentOverlayDemo;
import com.taldario.framework.map.LoadMapAsyncTask;
import com.taldario.framework.map.MapUtil;
import com.taldario.framework.prefer.Prefer;
import com.taldario.framework.sql.SqlQueryHelper;
import com.taldario.framework.util.AndroidUtil;
import com.taldario.framework.util.DownloadFileUtil;
import com.taldario.framework.util.NetUtil;
import com.taldario.framework.util.StrUtil;
import com.taldario.framework.util.Tools;
import com.taldario.framework.util.ViewUtil;
import com.taldario.ugc.activity.AboutUsActivity;
import com.taldario.ugc.activity.AgreementAct;
import com.taldario.ugc.activity.ReleaseCupDetAct;
import com.taldario.ugc.activity.ReleaseCupImgAct;
import com.taldario.ugc.activity.SettingActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class PagesFrameworkTest extends AppTestBase {
	/**
	 * Base of every page URL the app is expected to load. 18080 is the port UgcServer.main listens
	 * on when given no argument, so the app's page address must point here for the URL equality
	 * checks to hold.
	 */
	private static final String PAGES = "http://localhost:18080/";

	/**
	 * ShadowWebView only records the URL handed to the WebView and fetches nothing. Tests that
	 * care about the content fetch the same URL again with NetUtil.getSourceByGET.
	 */
	private static String loaded(Activity page) {
		return shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
	}

	/**
	 * setClassName aims the intent at cls, so a bare intent carrying only extras can start that
	 * screen. The intent passed in is changed, not copied.
	 */
	private static <T extends Activity> T openAs(Class<T> cls, Intent intent) throws Exception {
		return start(cls, intent.setClassName(RuntimeEnvironment.getApplication(), cls.getName()));
	}

	/** Settings' help button opens BaseWebView with the help page and its title. */
	@Test
	public void helpPageOpensInBaseWebView() throws Exception {
		SettingActivity setting = start(SettingActivity.class);
		setting.findViewById(R.id.g_head_top_but).performClick();
		Intent next = shadowOf(setting).getNextStartedActivity();
		// The target class is resolved by name from the recorded intent, so the test holds
		// whichever screen the help button chooses, as long as that screen shows the help page.
		Activity page = Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		assertEquals("帮助", text(page, R.id.g_head_top_tv));
		assertEquals(PAGES + "help.html", loaded(page));
		// UgcServer answers help.html with a page whose title element is 帮助, so this proves the
		// loaded URL really reaches the server.
		assertTrue(NetUtil.getSourceByGET(loaded(page)).contains("<title>帮助</title>"));
	}

	/** AgreementAct from the coupon preview (title, page, close button); WebViewDemo's own title. */
	@Test
	public void agreementAndDemoPages() throws Exception {
		Intent form = new Intent().putExtra("name", "店").putExtra("poiList", "1_21").putExtra("url", "x");
		ReleaseCupDetAct det = openAs(ReleaseCupDetAct.class, form);
		det.findViewById(R.id.rel_det_contract).performClick();
		AgreementAct agr = Robolectric.buildActivity(AgreementAct.class,
				shadowOf(det).getNextStartedActivity()).setup().get();
		assertEquals("优惠券协议", text(agr, R.id.g_head_top_tv));
		assertEquals(PAGES + "contract.html", loaded(agr));
		// The server's contract page uses 优惠券发布协议 as its title and heading, while the screen's
		// header shows its own shorter 优惠券协议. Both are checked.
		assertTrue(NetUtil.getSourceByGET(loaded(agr)).contains("优惠券发布协议"));
		agr.findViewById(R.id.agr_btn).performClick();
		assertTrue(agr.isFinishing());
		// WebViewDemo is given the help page but must keep its own header title rather than take
		// the page's.
		WebViewDemo demo = openAs(WebViewDemo.class, new Intent().putExtra("url", PAGES + "help.html"));
		assertEquals("Web页面", text(demo, R.id.g_head_top_tv));
		assertEquals(PAGES + "help.html", loaded(demo));
	}

	/** An https page given as the url extra is loaded. */
	@Test
	public void httpsPageLoads() throws Exception {
		// No HTTPS server listens here. The test passes because the shadow WebView records the URL
		// without connecting, so it only proves that an https URL is neither rewritten nor
		// rejected before loading.
		BaseWebView page = openAs(BaseWebView.class, new Intent().putExtra("url", "https://localhost/help.html"));
		assertEquals("https://localhost/help.html", loaded(page));
	}

	/** A second loading prompt opened before the first request ends leaves none on screen. */
	@Test
	public void overlappingLoadingPromptsAllClose() {
		AboutUsActivity act = start(AboutUsActivity.class);
		// Two prompts are opened before either is closed, once with a null message and once with a
		// text.
		act.loadingOn(null);
		act.loadingOn("b");
		act.loadingOff();
		act.loadingOff();
		// getShownDialogs lists every dialog shown during the test, so a prompt that neither
		// loadingOff call reaches stays showing and fails this loop.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse(d.isShowing());
		}
	}

	/** A coupon image screen after the camera wrote its photo; the crop is asked next. */
	private static ReleaseCupImgAct photo() throws Exception {
		ReleaseCupImgAct img = start(ReleaseCupImgAct.class);
		img.findViewById(R.id.rel_img_btn1).performClick();
		// The camera intent is kept to answer later. Robolectric runs no camera, so the test
		// writes the 60 by 60 JPEG itself at the path from Tools.getSysPath and then returns
		// RESULT_OK with no data. After that the screen's crop request is the next started intent.
		Intent cam = shadowOf(img).getNextStartedActivity();
		try (FileOutputStream out = new FileOutputStream(Tools.getSysPath(img) + "/upload.jpg")) {
			Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(img).receiveResult(cam, Activity.RESULT_OK, null);
		return img;
	}

	/** The crop's picture stays drawable for getB's users. */
	@Test
	public void croppedPictureStaysDrawable() throws Exception {
		ReleaseCupImgAct img = photo();
		Bitmap crop = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
		// The crop result carries the 30 by 30 bitmap in the data extra. getB must hand back a
		// bitmap that is not recycled once the screen has processed that result.
		shadowOf(img).receiveResult(shadowOf(img).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("data", crop));
		assertFalse(img.getB().isRecycled());
	}

	/** A gallery pick that finds no picture after a photo crops nothing. */
	@Test
	public void emptyPickAfterPhotoCropsNothing() throws Exception {
		ReleaseCupImgAct img = photo();
		// Discards the crop request left by photo(), so the final check sees only what the gallery
		// pick starts.
		shadowOf(img).getNextStartedActivity();
		img.findViewById(R.id.rel_img_btn2).performClick();
		shadowOf(img).receiveResult(shadowOf(img).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://none/1")));
		// Null means no crop, or any other activity, was started after the empty pick.
		assertNull(shadowOf(img).getNextStartedActivity());
	}

	private static Intent map(String... args) throws Exception {
		AboutUsActivity act = start(AboutUsActivity.class);
		// execute runs the lookup asynchronously, so the started intent is read through
		// waitForNext rather than straight away.
		new LoadMapAsyncTask(act).execute(args);
		return waitForNext(act);
	}

	/** LoadMapAsyncTask with 3 (point) and 5 (shop id) arguments opens the map there. */
	@Test
	public void loadMapOpensThePointFound() throws Exception {
		// Three arguments are a city and a point given as longitude then latitude, and the intent
		// carries them back as the lon and lat strings.
		Intent it = map("上海", "121.47", "31.23");
		assertEquals(121.47, Double.parseDouble(it.getStringExtra("lon")), 1e-6);
		assertEquals(31.23, Double.parseDouble(it.getStringExtra("lat")), 1e-6);
		// The shop is stored in city 21 with x 121.5 and y 31.1 and linked to no merchant. Its
		// generated id is passed as the fourth argument, so the intent's lat must be that shop's
		// y, 31.1.
		String pid = server.addShop("21", "老店", "南京路1号", "", "121.5", "31.1", null).id;
		it = map("上海", "南京路1号", "21", pid, "1");
		IntentOverlayDemo page = Robolectric.buildActivity(IntentOverlayDemo.class, it).setup().get();
		assertEquals(31.1, Double.parseDouble(it.getStringExtra("lat")), 1e-6);
		// The overlay popup is expected to show the point as latitude then longitude, for example
		// "31.1, 121.5".
		assertTrue(text(page, R.id.overlay_popup).contains(it.getStringExtra("lat") + ", 121.5"));
	}

	/** A missing coordinate or an unknown shop gives null; realxy gives the real point. */
	@Test
	public void mapLookupsMissingAndReal() throws Exception {
		AboutUsActivity act = start(AboutUsActivity.class);
		// With y null there is no complete point to look up.
		assertNull(MapUtil.getLatLng(act, "上海", "121.4", null, false));
		// An empty or unknown shop id yields null. On the server, latlng with an unknown pid
		// leaves px and py empty, and point answers with an error object instead of a result.
		assertNull(MapUtil.getLatLngByPoi(act, "上海", "", "21", "", "1", false));
		assertNull(MapUtil.getLatLngByPoi(act, "上海", "", "21", "nope", "1", false));
		// Two arguments fit neither the three-argument point form nor the five-argument shop form.
		// The task is expected to report no data by toast rather than open a map.
		new LoadMapAsyncTask(act).execute("上海", "121.4");
		idleUntil(() -> "对不起,没有数据".equals(toast()));
		// realxy adds an offset of 0 and answers with an array, so the server echoes the point and
		// getRealXY must return it unchanged.
		assertArrayEquals(new double[] { 121.5, 31.25 }, MapUtil.getRealXY(act, 121.5, 31.25), 1e-9);
	}

	/** A place name with & opens the map. */
	@Test
	public void mapOfPlaceWithAmpersandOpens() throws Exception {
		AboutUsActivity act = start(AboutUsActivity.class);
		// There is no execute call, and the next intent is read straight after construction, so
		// this constructor form must start the map by itself. The brackets are dropped and &
		// becomes $, so "[一店&二店]" arrives as "一店$二店".
		new LoadMapAsyncTask(act, "[一店&二店]", "121.5", "31.2");
		assertEquals("一店$二店", shadowOf(act).getNextStartedActivity().getStringExtra("address"));
	}

	/** StrUtil's dates, distances, counts and full-width digits. */
	@Test
	public void strUtilRules() {
		// A dotted date gets a zero-padded month and day. In the three-number form the month
		// counts from 0, so 11 gives 12月.
		assertEquals("2024年03月05日", StrUtil.getDateChinese("2024.3.5"));
		assertEquals("2024年12月31日", StrUtil.getDateChinese(2024, 11, 31));
		assertEquals("07", StrUtil.formatDate(7));
		assertEquals("10", StrUtil.formatDate(10));
		// Distances are in metres: 999.8 is cut down, not rounded, to 999米, and 1500 switches to
		// the kilometre form as 1.5公里. Use counts switch to 万, so 12000 gives 1.2万.
		assertEquals("999米", StrUtil.getDistance("999.8"));
		assertEquals("1.5公里", StrUtil.getDistance("1500"));
		assertEquals("1.2万人使用", StrUtil.getUseNbr("12000"));
		assertEquals("35人使用", StrUtil.getUseNbr("35"));
		// Digits, colon, comma and semicolon become their full-width forms, and the space after
		// the comma is dropped.
		assertEquals("１２：３０，５；６", StrUtil.bqChange("12:30, 5;6"));
		// Occurrences do not overlap, so "abab" holds "ab" twice. An empty search text counts 0.
		assertEquals(2, StrUtil.countStr("abab", "ab"));
		assertEquals(2, StrUtil.countStr("xabyab1", "ab"));
		assertEquals(0, StrUtil.countStr("abc", ""));
		// The relative-time strings differ in spacing: minutes and hours carry a space before the
		// unit, days and months none. 61 days gives 2月前. Date(120, 0, 2) counts years from 1900
		// and months from 0, so it is 2020-01-02, old enough to be shown as a plain date.
		long now = System.currentTimeMillis(), day = 86400000L;
		assertEquals("5 分钟前", StrUtil.getCompareTime(new Date(now), new Date(now - 300000)));
		assertEquals("3 小时前", StrUtil.getCompareTime(new Date(now), new Date(now - 3 * 3600000)));
		assertEquals("3天前", StrUtil.getCompareTime(new Date(now), new Date(now - 3 * day)));
		assertEquals("2月前", StrUtil.getCompareTime(new Date(now), new Date(now - 61 * day)));
		assertEquals("2020/01/02", StrUtil.getCompareTime(new Date(now), new Date(120, 0, 2)));
		// Two hours ahead still counts as 1 day, three days and two hours count 3, and any time
		// already past gives 0.
		assertEquals(3, StrUtil.getSurplusDay(new Date(now + 3 * day + 7200000)));
		assertEquals(1, StrUtil.getSurplusDay(new Date(now + 7200000)));
		assertEquals(0, StrUtil.getSurplusDay(new Date(now - 7200000)));
	}

	/** countStr counts the text as written, not as a pattern. */
	@Test
	public void countStrTakesTextAsIs() {
		// As a regular expression, "." would match every character and give 5, so 2 proves the
		// search text is matched literally.
		assertEquals(2, StrUtil.countStr("a.b.c", "."));
	}

	/** The app id's fixed parts, padding and cut, spaces as _, and kept once made. */
	@Test
	public void appIdLayout() {
		// getAppId keeps the id it builds in the static appId and builds a new one only after that
		// field is cleared, so each layout case starts by clearing it.
		ReflectionHelpers.setStaticField(AndroidUtil.class, "appId", "");
		ShadowBuild.setVersionRelease("4.0.3");
		ShadowBuild.setModel("Nexus One");
		Prefer.APP_VERSION_CODE = "3";
		// The model fills a 13-character field. "Nexus One" becomes "Nexus_One", padded on the
		// left with 0 to "0000Nexus_One", and "Galaxy Nexus Prime X" is cut to "Galaxy_Nexus_".
		// Version code 3 shows as 03, and both ids are 28 characters long.
		assertEquals("A0403UG03MAKT0000Nexus_One00", AndroidUtil.getAppId());
		ShadowBuild.setModel("Galaxy Nexus Prime X");
		// The model changed but the id did not, so the cached value is returned.
		assertEquals("A0403UG03MAKT0000Nexus_One00", AndroidUtil.getAppId());
		ReflectionHelpers.setStaticField(AndroidUtil.class, "appId", "");
		ShadowBuild.setVersionRelease("10.0.0.1");
		assertEquals("A0001UG03MAKTGalaxy_Nexus_00", AndroidUtil.getAppId());
	}

	/** The page trail: known pages appended in order, unknown ones ignored. */
	@Test
	public void pageTrail() {
		// ClassIndex keeps the trail in static StringBuilders, so they are emptied first to make
		// the expected strings independent of earlier tests.
		ClassIndex.current_last_index.setLength(0);
		ClassIndex.current_last_index_name.setLength(0);
		ClassIndex.getIndex("MainActivity");
		ClassIndex.getIndex("Nowhere");
		ClassIndex.getIndex("index_3");
		// Each call returns the whole trail so far as comma-joined indexes. "Nowhere" adds neither
		// an index nor a name, so three known pages give three entries.
		assertEquals("14,1003,19", ClassIndex.getIndex("LoginActivity"));
		assertEquals("MainActivity,index_3,LoginActivity", ClassIndex.current_last_index_name.toString());
	}

	private static File file(File dir, String name, int size, long modified) throws Exception {
		File f = new File(dir, name);
		try (RandomAccessFile out = new RandomAccessFile(f, "rw")) {
			// setLength makes a file of exactly size bytes without writing any content.
			out.setLength(size);
		}
		// The modification time is set after the file is closed, and the cleanup expectations
		// below depend on it.
		f.setLastModified(modified);
		return f;
	}

	/** Image cache cleanup: a missing folder made; over 5 MB the oldest 40%+1 go; expired files go. */
	@Test
	public void imageCacheCleanup() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "img");
		// The first ImageFile only has to create the missing folder.
		new ImageFile(dir.getPath());
		assertTrue(dir.isDirectory());
		long now = System.currentTimeMillis();
		for (int i = 0; i < 6; i++) {
			// Six 1 MB files, from f0, the oldest at ten minutes back, to f5 at five minutes back,
			// total 6 MB and so exceed the 5 MB limit.
			file(dir, "f" + i, 1 << 20, now - (10 - i) * 60000L);
		}
		ImageFile cache = new ImageFile(dir.getPath());
		assertEquals(6, cache.mFileNameSet.size());
		// 40% of 6 is 2.4, truncated to 2, plus 1 gives 3 removed: f0, f1 and f2, the oldest.
		// File.list gives no order, so the names are sorted through a TreeSet before comparing.
		assertArrayEquals(new String[] { "f3", "f4", "f5" }, new java.util.TreeSet<>(java.util.Arrays.asList(dir.list())).toArray());
		// "old" was last changed six days ago and must go as expired, while f5, only minutes old,
		// must stay.
		file(dir, "old", 1, now - 6 * 86400000L);
		cache.removeExpiredCache(dir.getPath(), "old");
		cache.removeExpiredCache(dir.getPath(), "f5");
		assertFalse(new File(dir, "old").exists());
		assertTrue(new File(dir, "f5").exists());
	}

	/** Local tables: statements, counts, reading and deleting with arguments. */
	@Test
	public void sqlQueryHelperTables() {
		SqlQueryHelper sql = SqlQueryHelper.getinstance(RuntimeEnvironment.getApplication());
		sql.execute("insert into search_list(type, value) values('t', 'v1')");
		sql.execute("insert into search_list(type, value) values('t', 'v2')");
		assertEquals(2, sql.selectCount("select * from search_list where type = 't'"));
		Cursor cs = sql.executeQuery("select value from search_list order by _id");
		// Rows are read in _id order, so the last row is the later insert, v2.
		assertTrue(cs.moveToLast());
		assertEquals("v2", cs.getString(0));
		cs.close();
		// The database is closed before the delete, so deleteTableDate must still work after
		// closeDB. The count then shows that only v2 remains.
		sql.closeDB();
		sql.deleteTableDate("search_list", "value = ?", new String[] { "v1" });
		assertEquals(1, sql.selectCount("select * from search_list"));
	}

	/** selectAll's cursor can be read. */
	@Test
	public void selectAllCursorReads() {
		SqlQueryHelper sql = SqlQueryHelper.getinstance(RuntimeEnvironment.getApplication());
		sql.execute("insert into search_list(type, value) values('t', 'v1')");
		Cursor cs = sql.selectAll("search_list");
		assertTrue(cs.moveToFirst());
		// The column is looked up by name, so the test holds whatever column order selectAll
		// returns.
		assertEquals("v1", cs.getString(cs.getColumnIndex("value")));
		cs.close();
	}

	/** queryData maps each column asked for to the row's value. */
	@Test
	public void queryDataReadsColumns() {
		SqlQueryHelper sql = SqlQueryHelper.getinstance(RuntimeEnvironment.getApplication());
		sql.execute("insert into search_list(type, value) values('t', 'v1')");
		assertEquals("v1", sql.queryData("search_list", new String[] { "value" }).get("value"));
	}

	/** A field limited by editMaxSize counts down and stops at the limit. */
	@Test
	public void editMaxSizeCountsAndCuts() {
		Activity act = start(AboutUsActivity.class);
		EditText edit = new EditText(act);
		TextView tip = new TextView(act);
		ViewUtil.editMaxSize(act, edit, 4, tip);
		edit.append("a");
		edit.append("b");
		// After two characters the tip shows what remains of the limit: 4 − 2 = 2.
		assertEquals("剩2字", tip.getText().toString());
		for (String c : new String[] { "c", "d", "e" }) {
			edit.append(c);
		}
		// "e" would be the fifth character, so it is cut off and the text stays at the limit of 4,
		// with the tip switched to the over-limit message.
		assertEquals("abcd", edit.getText().toString());
		assertEquals("已超过字数限制", tip.getText().toString());
	}

	/** A download is saved, said "下载成功!" and handed to the installer; a missing file fails. */
	@Test
	public void downloadFile() throws Exception {
		Activity act = start(AboutUsActivity.class);
		String dir = act.getFilesDir() + "/dl/";
		// The server builds ugc-<newestVersion>.apk on request, so the URL must use the server's
		// current newestVersion, or the answer is 404.
		DownloadFileUtil.download(act, PAGES + "files/ugc-" + server.newestVersion + ".apk", dir, "u.apk", true);
		Intent install = waitForNext(act);
		assertEquals("下载成功!", toast());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent must point at the saved file itself, compared as File paths.
		assertEquals(new File(dir, "u.apk"), new File(install.getData().getPath()));
		assertTrue(new File(dir, "u.apk").length() > 0);
		// The server holds no file named none.apk and answers 404, so this download must end in
		// the failure toast.
		DownloadFileUtil.download(act, PAGES + "files/none.apk", dir, "n.apk");
		idleUntil(() -> "下载失败!".equals(toast()));
	}
}
