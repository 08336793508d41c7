/*
 * Drives the merchant and shop screens end to end under Robolectric against the server held by the
 * base class, checking both what the screens show and what the server stores afterwards. Each test
 * signs in or sets the current city, starts a screen, clicks its views, then hands each child
 * screen's result back to its parent itself with receiveResult. Static screen fields reset before
 * every test, and the brand and shopIntent fields written by openShops, are the only state a test
 * shares with its helpers. Helpers at the end play the camera, gallery and city picker, build JPEG
 * bytes, and read rows and texts out of lists.
 */
package com.taldario.ugc;

import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taldario.framework.controls.MuliItemList;
import com.taldario.framework.image.ImageCache;
import com.taldario.framework.image.ImageDownloader;
import com.taldario.framework.map.IntentOverlayDemo;
import com.taldario.framework.util.DDUtil;
import com.taldario.framework.util.Tools;
import com.taldario.framework.view.MyLetterListView;
import com.taldario.stub.UgcServer;
import com.taldario.ugc.activity.AboutUsActivity;
import com.taldario.ugc.activity.AddShopActivity;
import com.taldario.ugc.activity.BrandActivity;
import com.taldario.ugc.activity.ChangeCityActivity;
import com.taldario.ugc.activity.ConfirmShopActivity;
import com.taldario.ugc.activity.NewShopActivity;
import com.taldario.ugc.activity.NewShopInfoActivity;
import com.taldario.ugc.activity.OnLineShopActivity;
import com.taldario.ugc.activity.ShopActivity;
import com.taldario.ugc.activity.ZhiZhaoActivity;
import com.taldario.ugc.search.SearchUtilActivity;
import com.taldario.ugc.service.DBS;
import com.taldario.ugc.service.DDS;
import com.taldario.ugc.user.UserManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Merchant and shop jobs and the rules they rest on. */
public class MerchantShopJobsTest extends AppTestBase {
	/**
	 * Shared by signIn and relogin, so every login within a test uses the same password.
	 */
	private static final String PWD = "abc&123"; // '&' in the password stays in it when the user data is refreshed
	/**
	 * Written by openShops and read later in the same test, so the picker's result can be passed
	 * back to the brand screen and the request that opened it.
	 */
	private BrandActivity brand;
	private Intent shopIntent;

	@Before
	public void freshStatics() {
		// Both fields are static, so without this reset the ticked shops or picture from one test
		// would carry into the next.
		ConfirmShopActivity.mylist = new ArrayList();
		ZhiZhaoActivity.bmp = null;
	}

	// 12
	@Test
	public void merchantInfoAddsShopAndLicenceThenLocks() throws Exception {
		String phone = signIn(PWD);
		NewShopInfoActivity info = start(NewShopInfoActivity.class);
		// The header and first submit are checked only after the first load has filled rs_2.
		idleUntil(() -> info.rs_2 != null);
		assertEquals("完善商户信息", text(info, R.id.g_head_top_tv));
		// Submitting with nothing filled in must stop at a dialog that names all three required
		// parts.
		info.findViewById(R.id.btnOk).performClick();
		assertEquals("商户名、营业执照、分店信息必须全部填写", dialogMessage());
		type(info, R.id.etShopname, "鲜果坊");
		// ll4 opens the add-shop form. The intent is kept so the form's result can be delivered
		// for that same request.
		info.findViewById(R.id.ll4).performClick();
		Intent add = shadowOf(info).getNextStartedActivity();
		AddShopActivity shop = open(add, AddShopActivity.class);
		shop.findViewById(R.id.rlcity).performClick();
		// Picking the city also fills the area-code prefix, here 021- for 上海.
		pickCity(shop, "上海");
		assertEquals("021-", text(shop, R.id.tvqu));
		// The name carries '&' so the test can check that it reaches the list row below whole.
		type(shop, R.id.etmendian, "鲜果坊&南京路店");
		type(shop, R.id.etaddress, "南京路1号");
		shop.findViewById(R.id.btnok).performClick();
		waitDialog("添加成功,是否要继续添加门店");
		// The positive answer to "continue adding?" closes the form with code 999, which is then
		// passed to the info screen by hand.
		press();
		assertEquals(999, shadowOf(shop).getResultCode());
		shadowOf(info).receiveResult(add, 999, shadowOf(shop).getResultIntent());
		View muli = info.findViewById(R.id.mulilist1);
		// Each row of the multi-item list joins city and shop name with '-'.
		idleUntil(() -> texts(muli).contains("上海-鲜果坊&南京路店"));
		// The licence photo is taken through rlmendian, and tvStatus then reads as selected.
		camera(info, info.findViewById(R.id.rlmendian));
		assertEquals("已选择", text(info, R.id.tvStatus));
		info.findViewById(R.id.btnOk).performClick();
		waitDialog("已提交认证……");
		// After submit, the server holds the name and status "1", and the licence file is stored
		// under the key in m.licence.
		UgcServer.Merchant m = server.merchantOf(phone);
		assertEquals("鲜果坊", m.name);
		assertEquals("1", m.status);
		assertTrue(server.files.containsKey(m.licence));
		// Once the merchant is on record, the header loses its prefix and the status shows as
		// under review.
		idleUntil(() -> "商户信息".equals(text(info, R.id.g_head_top_tv)));
		assertEquals("认证中", text(info, R.id.tvStatus));
		// Renaming while under review is still sent. drainTasks lets the background request run
		// before the server's name is polled.
		type(info, R.id.etShopname, "鲜果坊&果汁");
		info.findViewById(R.id.btnOk).performClick();
		drainTasks();
		idleUntil(() -> "鲜果坊&果汁".equals(m.name));
		// After approval, a freshly started screen shows the verified status, and tapping the
		// licence row only shows a dialog saying name and licence can no longer change.
		server.approveMerchant(m.id);
		NewShopInfoActivity locked = start(NewShopInfoActivity.class);
		idleUntil(() -> "已认证".equals(text(locked, R.id.tvStatus)));
		locked.findViewById(R.id.rlmendian).performClick();
		assertTrue(dialogMessage().startsWith("商户名称，营业执照已通过认证不能修改"));
	}

	// 13
	@Test
	public void shopNeedsItsFieldsAndIsEditedAndDeleted() throws Exception {
		String phone = signIn(PWD);
		// The shop already belongs to this merchant, so the info screen lists it with no add step.
		UgcServer.Shop s = server.addShop("21", "老店", "淮海路2号", "5555", "0", "0", server.merchantOf(phone).id);
		NewShopInfoActivity info = start(NewShopInfoActivity.class);
		idleUntil(() -> texts(info.findViewById(R.id.mulilist1)).contains("上海-老店"));
		type(info, R.id.etShopname, "老字号");
		info.findViewById(R.id.ll4).performClick();
		AddShopActivity blank = open(shadowOf(info).getNextStartedActivity(), AddShopActivity.class);
		// A form with only the shop name filled is refused. Every field except the phone is
		// required.
		type(blank, R.id.etmendian, "新店");
		blank.findViewById(R.id.btnok).performClick();
		assertEquals("除电话外所有项目必填", dialogMessage());
		// The first child of the list holds the item rows. Clicking row 0 opens the form in edit
		// mode with the stored shop's fields loaded.
		ViewGroup rows = (ViewGroup) ((ViewGroup) info.findViewById(R.id.mulilist1)).getChildAt(0);
		rows.getChildAt(0).performClick();
		Intent edit = shadowOf(info).getNextStartedActivity();
		AddShopActivity shop = open(edit, AddShopActivity.class);
		assertEquals("021-", text(shop, R.id.tvqu));
		assertEquals("5555", text(shop, R.id.ettel));
		type(shop, R.id.etmendian, "老店&新址");
		shop.findViewById(R.id.btnok).performClick();
		waitDialog("修改成功");
		// Only the name changes on the server. The phone keeps its stored value.
		assertEquals("老店&新址", s.name);
		assertEquals("5555", s.tel);
		press();
		assertEquals(999, shadowOf(shop).getResultCode());
		// Starting the same edit intent again gives a new form for the same shop, whose lldel row
		// deletes it.
		AddShopActivity del = open(edit, AddShopActivity.class);
		del.findViewById(R.id.lldel).performClick();
		waitDialog("删除成功");
		assertFalse(server.shops.containsKey(s.id));
	}

	// 14
	@Test
	public void cityListRetriesThenIndexesAndReturnsThePick() throws Exception {
		// The current city decides which row gets the check mark.
		DDUtil.setCurrentCityName(app(), "上海");
		String[] broken = { "坏城" };
		// An entry with a single field makes the first load end in the retry dialog. Removing it
		// before pressing lets the retry succeed.
		server.cities.add(broken);
		ActivityController<ChangeCityActivity> cc = Robolectric.buildActivity(ChangeCityActivity.class).setup();
		ChangeCityActivity c = cc.get();
		waitDialog("网络异常，现在重试?");
		server.cities.remove(broken);
		press();
		ListView lv = c.findViewById(R.id.list_view);
		idleUntil(() -> lv.getAdapter() != null);
		assertEquals("目前已开通12个城市,更多城市正在开通中", text(c, R.id.tvkaitong));
		// Row 6 is 上海, shown with its letter header "S" and checked. Row 7 has its letter header
		// hidden and no check mark.
		View sh = row(lv, 6), sz = row(lv, 7);
		assertEquals("上海", ((TextView) sh.findViewById(R.id.name)).getText().toString());
		assertEquals("S", ((TextView) sh.findViewById(R.id.alpha)).getText().toString());
		assertEquals(View.VISIBLE, sh.findViewById(R.id.ivcheck).getVisibility());
		assertEquals(View.GONE, sz.findViewById(R.id.alpha).getVisibility());
		assertEquals(View.GONE, sz.findViewById(R.id.ivcheck).getVisibility());
		MyLetterListView letters = c.findViewById(R.id.MyLetterListView01);
		// The letter bar needs a real height before touches map to letters. A touch at y=195 of
		// 270 lands on "S", which shows the overlay and selects row 6.
		letters.layout(0, 0, 30, 270);
		letters.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 195, 0));
		TextView overlay = (TextView) field(c, "overlay");
		assertEquals("S", overlay.getText().toString());
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertEquals(6, lv.getSelectedItemPosition());
		// Picking a city finishes the picker with code 98 and puts the city id and name in the
		// result extras.
		lv.performItemClick(null, 6, 6);
		assertEquals(98, shadowOf(c).getResultCode());
		assertEquals("21", shadowOf(c).getResultIntent().getStringExtra("cityid"));
		assertEquals("上海", shadowOf(c).getResultIntent().getStringExtra("city"));
		assertTrue(c.isFinishing());
		cc.destroy();
		// Running the looper lets work posted during destroy finish before attachment is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(overlay.isAttachedToWindow()); // the letter overlay goes with the screen
	}

	// 15
	@Test
	public void brandSubmitsPlainThenPicturesAsMultipart() throws Exception {
		String phone = signIn(PWD);
		BrandActivity b = start(BrandActivity.class);
		assertEquals("品牌信息", text(b, R.id.g_head_top_tv));
		type(b, R.id.etShopName, "鲜果坊&果汁");
		// A phone other than the signed-in one is typed. After the first submit the field shows
		// the signed-in phone again.
		type(b, R.id.etPhone, "13900000001");
		((CheckBox) b.findViewById(R.id.brand_det_cb)).setChecked(true);
		b.findViewById(R.id.btnOk).performClick();
		// Without pictures the submit is plain: the name is stored and the licence stays empty.
		waitDialog("提交成功");
		UgcServer.Merchant m = server.merchantOf(phone);
		assertEquals("鲜果坊&果汁", m.name);
		assertEquals("", m.licence);
		press();
		// The form reloads, so a second submit with nothing changed is refused by a dialog.
		idleUntil(() -> phone.equals(text(b, R.id.etPhone)));
		b.findViewById(R.id.btnOk).performClick();
		assertEquals("你没有做任何修改！", dialogMessage());
		// Camera pictures go to logo and licence. The licence preview then shows the very same
		// static bitmap object, not a copy.
		camera(b, b.findViewById(R.id.ivIco));
		camera(b, b.findViewById(R.id.poizhe));
		b.findViewById(R.id.tvUp).performClick();
		ZhiZhaoActivity z = open(shadowOf(b).getNextStartedActivity(), ZhiZhaoActivity.class);
		assertSame(ZhiZhaoActivity.bmp, bitmap(z.findViewById(R.id.ivzhizhao)));
		// With pictures attached, the submit uploads files: both keys exist on the server and
		// status is "1".
		b.findViewById(R.id.btnOk).performClick();
		waitDialog("提交成功");
		assertEquals("1", m.status);
		assertTrue(server.files.containsKey(m.logo));
		assertTrue(server.files.containsKey(m.licence));
		// Album pictures of 60×20 and 20×60 are written by the app as upload1.jpg and upload2.jpg
		// under its system path. The server's bytes must equal those files.
		album(b, b.findViewById(R.id.ivIco), jpeg(60, 20));
		album(b, b.findViewById(R.id.poizhe), jpeg(20, 60));
		b.findViewById(R.id.btnOk).performClick();
		waitDialog("提交成功");
		String dir = Tools.getSysPath(b) + "/";
		assertArrayEquals(Files.readAllBytes(new File(dir + "upload1.jpg").toPath()), server.files.get(m.logo));
		assertArrayEquals(Files.readAllBytes(new File(dir + "upload2.jpg").toPath()), server.files.get(m.licence));
		assertEquals("1", m.status);
	}

	// 16-17 (and the paging of get_shop_list)
	@Test
	public void shopPickerPagesSearchesAndConfirmsByCity() throws Exception {
		String phone = signIn(PWD);
		// Name and phone together make the shops of this run unique, so a search by name finds
		// only them.
		UgcServer.Merchant m = named(phone, "京果&" + phone);
		List<UgcServer.Shop> bj = new ArrayList<>();
		// Twelve shops in city 10 are two more than a first page of 10, so a second page must be
		// fetched.
		for (int i = 0; i < 12; i++) {
			bj.add(server.addShop("10", m.name + i, "长安街" + i, "", "0", "0", null));
		}
		UgcServer.Shop sh = server.addShop("21", m.name + "沪店", "南京路9号", "", "0", "0", null);
		server.addShop("21", "京果铺", "南京路8号", "", "0", "0", null); // matched only by a keyword cut at '&'
		// The picker opens in city 10, listing only the twelve shops there.
		setCity(10, "北京");
		ShopActivity shops = openShops();
		ListView lv = shops.findViewById(R.id.shoplist);
		idleUntil(() -> count(lv) == 10);
		AbsListView.OnScrollListener scroll = shadowOf(lv).getOnScrollListener();
		int rows = lv.getAdapter().getCount(); // the footer counts: the last row seen is the footer
		// Reporting the footer as the last visible row and then going idle triggers the next page,
		// taking the count from 10 to 12.
		scroll.onScroll(lv, 0, rows, rows);
		scroll.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		idleUntil(() -> count(lv) == 12);
		// Ticks the first Beijing shop before the city changes.
		lv.performItemClick(row(lv, 0), 0, 0);
		shops.findViewById(R.id.btnChange).performClick();
		// The tick made in 北京 survives the change of city, as the confirm list later shows.
		pickCity(shops, "上海");
		assertEquals("上海", text(shops, R.id.fixcity));
		shops.findViewById(R.id.tvSearch).performClick();
		Intent si = shadowOf(shops).getNextStartedActivity();
		SearchUtilActivity search = open(si, SearchUtilActivity.class);
		// The name plus '沪' matches only the Shanghai shop. The search result goes back to the
		// picker with code 99.
		type(search, R.id.edit_head_search, m.name + "沪");
		search.findViewById(R.id.but_head_search).performClick();
		shadowOf(shops).receiveResult(si, 99, shadowOf(search).getResultIntent());
		idleUntil(() -> count(lv) == 1);
		lv.performItemClick(row(lv, 0), 0, 0);
		shops.findViewById(R.id.btnNext).performClick();
		Intent ci = shadowOf(shops).getNextStartedActivity();
		ConfirmShopActivity confirm = open(ci, ConfirmShopActivity.class);
		ListView cl = confirm.findViewById(R.id.shoplist);
		// The confirm list puts a city header row before each city's ticked shops.
		assertEquals(Arrays.asList("城市 : 北京", m.name + "0", "城市 : 上海", m.name + "沪店"),
				Arrays.asList(rowName(cl, 0), rowName(cl, 1), rowName(cl, 2), rowName(cl, 3)));
		confirm.findViewById(R.id.btnNext).performClick();
		assertEquals(1000, shadowOf(confirm).getResultCode());
		Intent data = shadowOf(confirm).getResultIntent();
		// The result lists each ticked shop as its id followed by "-0", in list order.
		assertEquals(Arrays.asList(bj.get(0).id + "-0", sh.id + "-0"), data.getStringArrayListExtra("data"));
		shadowOf(shops).receiveResult(ci, 1000, data);
		assertTrue(shops.isFinishing());
		// The brand screen counts the two shops from the picker's result.
		shadowOf(brand).receiveResult(shopIntent, 1000, shadowOf(shops).getResultIntent());
		assertEquals("2家", text(brand, R.id.tvNum));
		((CheckBox) brand.findViewById(R.id.brand_det_cb)).setChecked(true);
		brand.findViewById(R.id.btnOk).performClick();
		waitDialog("提交成功");
		// The shops are bound to the merchant only by the brand submit, not by the picker.
		assertEquals(m.id, bj.get(0).merchantId);
		assertEquals(m.id, sh.merchantId);
	}

	// 18
	@Test
	public void onlineShopsListedByCityAndAddOpensTheForm() throws Exception {
		String phone = signIn(PWD);
		UgcServer.Merchant m = server.merchantOf(phone);
		server.addShop("21", "沪店", "南京路1号", "5555", "0", "0", m.id);
		server.addShop("10", "京店", "长安街2号", "6666", "0", "0", m.id);
		// With status "2", and the user data refreshed by relogin, the shops row opens the online
		// list rather than the picker.
		m.status = "2";
		relogin(phone);
		BrandActivity b = start(BrandActivity.class);
		b.findViewById(R.id.rlmendian).performClick();
		OnLineShopActivity online = open(shadowOf(b).getNextStartedActivity(), OnLineShopActivity.class);
		ListView lv = online.findViewById(R.id.shoplist);
		// Four rows: a city header and a shop for each city, with 北京 first.
		idleUntil(() -> count(lv) == 4);
		assertEquals(Arrays.asList("城市 : 北京", "京店", "城市 : 上海", "沪店"),
				Arrays.asList(rowName(lv, 0), rowName(lv, 1), rowName(lv, 2), rowName(lv, 3)));
		assertEquals("6666", ((TextView) row(lv, 1).findViewById(R.id.shopphone)).getText().toString());
		online.findViewById(R.id.tvBtn).performClick();
		assertEquals(AddShopActivity.class.getName(),
				shadowOf(online).getNextStartedActivity().getComponent().getClassName());
	}

	// 19
	@Test
	public void searchHistoryIsSavedFilteredAndCleared() throws Exception {
		// History is kept per stype, here POI_SEARCH.
		Intent in = new Intent(app(), SearchUtilActivity.class).putExtra("stype", "POI_SEARCH");
		for (String word : new String[] { "南京路", "淮海路" }) {
			SearchUtilActivity s = start(SearchUtilActivity.class, in);
			type(s, R.id.edit_head_search, word);
			s.findViewById(R.id.but_head_search).performClick();
			// Each search finishes with code 99 and the word in "stext", and the word is saved to
			// history.
			assertEquals(99, shadowOf(s).getResultCode());
			assertEquals(word, shadowOf(s).getResultIntent().getStringExtra("stext"));
		}
		SearchUtilActivity s = start(SearchUtilActivity.class, in);
		ListView lv = s.findViewById(R.id.headSearch_list);
		// Two saved words plus one extra row, the clear-history row.
		assertEquals(3, lv.getAdapter().getCount());
		// Typing filters the list as the text changes. Only 淮海路 and the clear row remain.
		type(s, R.id.edit_head_search, "淮");
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("淮海路", ((TextView) row(lv, 0).findViewById(R.id.search_item_tv1)).getText().toString());
		assertEquals(View.VISIBLE, row(lv, 1).findViewById(R.id.clear_history).getVisibility());
		// Clicking a history row copies its text into the search box.
		lv.performItemClick(null, 0, 0);
		assertEquals("淮海路", text(s, R.id.edit_head_search));
		// The clear row asks first. Confirming empties both the list and the stored history.
		lv.performItemClick(null, 1, 1);
		assertEquals("确定要清除搜索记录吗？", dialogMessage());
		press();
		assertEquals(0, lv.getAdapter().getCount());
		assertTrue(DBS.getInstance(s).getSearchHistory("POI_SEARCH", null).isEmpty());
	}

	// 20
	@Test
	public void licencePreviewDownloadsTheServedImage() throws Exception {
		String phone = signIn(PWD);
		UgcServer.Merchant m = server.merchantOf(phone);
		// relogin refreshes the user data so the app picks up the licence name set here.
		m.licence = "lic" + m.id + ".jpg";
		server.files.put(m.licence, jpeg(37, 23));
		relogin(phone);
		BrandActivity b = start(BrandActivity.class);
		b.findViewById(R.id.tvUp).performClick();
		ZhiZhaoActivity z = open(shadowOf(b).getNextStartedActivity(), ZhiZhaoActivity.class);
		idleUntil(() -> bitmap(z.findViewById(R.id.ivzhizhao)) != null);
		// A width of 37 shows the picture came from the server, not from the camera helper's
		// 40×30.
		assertEquals(37, bitmap(z.findViewById(R.id.ivzhizhao)).getWidth());
	}

	// 21
	@Test
	public void mapButtonUsesBuiltInMapOnlyWhenMemoryIsLow() throws Exception {
		String phone = signIn(PWD);
		UgcServer.Merchant m = named(phone, "图店" + phone);
		server.addShop("21", m.name, "南京路1号", "", "121.47", "31.23", null);
		setCity(21, "上海");
		ShopActivity shops = openShops();
		ListView lv = shops.findViewById(R.id.shoplist);
		idleUntil(() -> count(lv) == 1);
		// With 10 MB available the map button opens the built-in map screen. With 200 MB it hands
		// off to the external maps app.
		memory(shops, 10);
		row(lv, 0).findViewById(R.id.btnMap).performClick();
		IntentOverlayDemo map = open(shadowOf(shops).getNextStartedActivity(), IntentOverlayDemo.class);
		// The popup lists 31.23 before 121.47, the reverse of the order given to addShop.
		assertEquals("南京路1号\n31.23, 121.47", text(map, R.id.overlay_popup));
		memory(shops, 200);
		row(lv, 0).findViewById(R.id.btnMap).performClick();
		Intent maps = shadowOf(shops).getNextStartedActivity();
		assertEquals("com.google.android.apps.maps", maps.getComponent().getPackageName());
		// The query holds the same pair in that order, with the address in parentheses.
		assertEquals("http://ditu.google.cn/maps?hl=zh&mrt=loc&q=31.23,121.47(南京路1号)", maps.getDataString());
	}

	// 22
	@Test
	public void selectStoreShowsItsTitle() {
		assertEquals("选择门店", text(start(NewShopActivity.class), R.id.g_head_top_tv));
	}

	@Test
	public void shopsAreGroupedByCity() throws Exception {
		ArrayList<HashMap<String, String>> db = new ArrayList<>();
		db.add(shop("a", "上海"));
		db.add(shop("b", "上海"));
		db.add(shop("c", "北京"));
		// setPoiListDB puts a header row holding only the city before each run of one city. Shop
		// rows read null for city.
		ArrayList<HashMap<String, String>> rel = DDS.getInstance().setPoiListDB(null, db);
		assertEquals(Arrays.asList("上海", null, null, "北京", null), column(rel, "city"));
		assertEquals(Arrays.asList(null, "a", "b", null, "c"), column(rel, "shopname"));
		ArrayList<HashMap<String, String>> ticked = new ArrayList<>();
		ticked.add(shop("a", "上海"));
		ticked.add(shop("b", "北京"));
		ticked.add(shop("c", "上海"));
		// splitCityData is private, so it is called by reflection on a bare ShopActivity. Ticked
		// a(上海), b(北京), c(上海) regroup into first-seen city order: header, a, c, header, b. Every
		// row, headers included, keeps its city.
		Method split = ShopActivity.class.getDeclaredMethod("splitCityData", ArrayList.class);
		split.setAccessible(true);
		ArrayList<HashMap<String, String>> grouped = (ArrayList) split.invoke(new ShopActivity(), ticked);
		assertEquals(Arrays.asList(null, "a", "c", null, "b"), column(grouped, "shopname"));
		assertEquals(Arrays.asList("上海", "上海", "上海", "北京", "北京"), column(grouped, "city"));
	}

	@Test
	public void muliItemListJoinsCityAndNameAndCutsLongTexts() {
		// The activity is started only to supply a context.
		Activity a = start(AboutUsActivity.class);
		MuliItemList muli = new MuliItemList(a, null);
		ArrayList<HashMap<String, String>> items = new ArrayList<>();
		items.add(item("上海", "短店", "南京路1号"));
		items.add(item("北京", "一二三四五六七八九十甲乙丙丁戊己", "一二三四五六七八九十甲乙丙丁戊己庚辛壬"));
		muli.addItem(items);
		int[] clicked = { -1 };
		muli.setOnMuliItemClick((ll, position) -> clicked[0] = position);
		ViewGroup rows = (ViewGroup) muli.getChildAt(0);
		// The two items give three children: item rows at 0 and 2 with one child between them.
		assertEquals(3, rows.getChildCount());
		assertEquals("[上海-短店][南京路1号]", texts(rows.getChildAt(0)));
		// The joined name "北京-" plus 16 characters is cut to 16 characters plus "...". The
		// 19-character address is also cut to 16 plus "...".
		assertEquals("[北京-一二三四五六七八九十甲乙丙...][一二三四五六七八九十甲乙丙丁戊己...]", texts(rows.getChildAt(2)));
		rows.getChildAt(2).performClick();
		// Clicking child 2 reports item position 1, not the child index.
		assertEquals(1, clicked[0]);
	}

	@Test
	public void imageDownloaderReadsMemoryThenDiskThenNetwork() throws Exception {
		Activity a = start(AboutUsActivity.class);
		String name = "img" + System.nanoTime() + ".jpg", dir = "/taldario/test/";
		server.files.put(name, jpeg(21, 13));
		// The URL points at the server's files path instead of ugc.
		String url = server.url().replace("ugc/", "files/") + name;
		ImageDownloader net = new ImageDownloader(a, dir);
		// With readCache false the first load goes to the network, and nothing is put in the
		// memory cache.
		net.readCache = false;
		ImageView fromNet = new ImageView(a);
		net.downloadAsync(url, fromNet);
		idleUntil(() -> bitmap(fromNet) != null);
		assertEquals(21, bitmap(fromNet).getWidth());
		assertNull(ImageCache.getInstance().getBitmapFromCache(url));
		// With the file gone from the server, the next load can only come from disk.
		server.files.remove(name);
		ImageDownloader disk = new ImageDownloader(a, dir);
		disk.isRelease = false;
		ImageView fromDisk = new ImageView(a);
		disk.downloadAsync(url, fromDisk);
		// The disk load has set the bitmap by the time downloadAsync returns, with no idling.
		assertTrue(bitmap(fromDisk) != null);
		// Deleting the disk file leaves only memory, so the third view must get the same Bitmap
		// object.
		assertTrue(new File(Tools.getSysPath(a) + dir, Tools.getFileName(url)).delete());
		ImageView fromMemory = new ImageView(a);
		new ImageDownloader(a, dir).downloadAsync(url, fromMemory);
		assertSame(bitmap(fromDisk), bitmap(fromMemory));
	}

	// ---- helpers ----

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static void press() {
		// Runs the main looper so the click's work finishes before the test goes on.
		ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void relogin(String phone) {
		// The screen is only created, never started. It exists just to give loginUser an activity.
		AboutUsActivity a = Robolectric.buildActivity(AboutUsActivity.class).create().get();
		UserManager.getInstance(a).loginUser(phone, PWD, a);
	}

	private static UgcServer.Merchant named(String phone, String name) {
		// Renames on the server and logs in again so the app sees the new name.
		UgcServer.Merchant m = server.merchantOf(phone);
		m.name = name;
		relogin(phone);
		return m;
	}

	private static void setCity(int id, String name) {
		DDUtil.setCurrentCityId(app(), id);
		DDUtil.setCurrentCityName(app(), name);
	}

	/** Brand info's shops row, as the merchant opens the shop picker. */
	private ShopActivity openShops() {
		brand = start(BrandActivity.class);
		brand.findViewById(R.id.rlmendian).performClick();
		// Kept in shopIntent so the picker's result can later be delivered for this exact request.
		shopIntent = shadowOf(brand).getNextStartedActivity();
		return open(shopIntent, ShopActivity.class);
	}

	/** Answers the ChangeCityActivity the caller just started with the city picked there. */
	private static void pickCity(Activity from, String city) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		ChangeCityActivity c = open(intent, ChangeCityActivity.class);
		ListView lv = c.findViewById(R.id.list_view);
		idleUntil(() -> lv.getAdapter() != null);
		// Clicks every row whose name matches. The picker's code and intent are read after the
		// loop and handed to the caller.
		for (int p = 0; p < lv.getAdapter().getCount(); p++) {
			if (city.equals(((TextView) row(lv, p).findViewById(R.id.name)).getText().toString())) {
				lv.performItemClick(null, p, p);
			}
		}
		shadowOf(from).receiveResult(intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
	}

	/** Plays the camera app: writes a JPEG where the app asked for it and answers. */
	private static void camera(Activity activity, View trigger) throws Exception {
		trigger.performClick();
		// Item 1 of the choice dialog starts the camera. The 40×30 JPEG is written to the
		// EXTRA_OUTPUT path before RESULT_OK, which carries no data, so the app must read the file
		// it named.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent cam = shadowOf(activity).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
		Uri out = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Files.write(new File(out.getPath()).toPath(), jpeg(40, 30));
		shadowOf(activity).receiveResult(cam, Activity.RESULT_OK, null);
	}

	/** Plays the gallery: answers with a picture kept in a folder of its own. */
	private static void album(Activity activity, View trigger, byte[] picture) throws Exception {
		// Registers Gallery under the authority "gallery" so the content URI below resolves.
		Robolectric.setupContentProvider(Gallery.class, "gallery");
		trigger.performClick();
		// Item 0 of the choice dialog starts the album.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent pick = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File photo = new File(app().getCacheDir(), "DCIM/photo.jpg");
		photo.getParentFile().mkdirs();
		Files.write(photo.toPath(), picture);
		// The URI's path is the file's own path, which Gallery.query returns.
		Uri uri = Uri.parse("content://gallery" + photo.getPath());
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
	}

	/** The gallery's provider: a picture's file path in the column MediaStore gives it. */
	public static class Gallery extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			// Fills one value per row, so the projection must have exactly one column.
			// MatrixCursor rejects a row of another length.
			MatrixCursor cursor = new MatrixCursor(columns);
			cursor.addRow(new Object[] { uri.getPath() });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Writes change nothing and report no rows.
			return null;
		}

		@Override
		public int delete(Uri uri, String where, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String where, String[] args) {
			return 0;
		}
	}

	private static byte[] jpeg(int w, int h) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The BufferedImage starts all black. Only its size varies, which lets tests tell pictures
		// apart after decoding.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	private static void memory(Activity activity, long mb) {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		// Converts megabytes to bytes: 10 gives 10485760.
		info.availMem = mb * 1024 * 1024;
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
	}

	private static Bitmap bitmap(View view) {
		Object d = ((ImageView) view).getDrawable();
		// Gives null when there is no drawable or the drawable isn't a bitmap, which idleUntil
		// checks read as not yet loaded.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	private static int count(ListView lv) {
		ListAdapter a = lv.getAdapter();
		// Gives -1 before any adapter is set. When a footer wraps the adapter, only data rows
		// count, so twelve shops read 12, not 13.
		return a == null ? -1 : a instanceof HeaderViewListAdapter
				? ((HeaderViewListAdapter) a).getWrappedAdapter().getCount() : a.getCount();
	}

	private static View row(ListView lv, int position) {
		// Builds a fresh row from the adapter instead of reading on-screen children, so the
		// position need not be visible.
		return lv.getAdapter().getView(position, null, lv);
	}

	private static String rowName(ListView lv, int position) {
		return ((TextView) row(lv, position).findViewById(R.id.shopname)).getText().toString();
	}

	/** The texts of the visible TextViews under a view, each in brackets. */
	private static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		// Walks depth first, a view before its children. A hidden TextView adds nothing.
		if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
			sb.append('[').append(((TextView) view).getText()).append(']');
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			sb.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return sb.toString();
	}

	private static Object field(Object owner, String name) throws Exception {
		// Looks only at fields declared on the owner's own class, not inherited ones.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	private static HashMap<String, String> shop(String name, String city) {
		HashMap<String, String> m = new HashMap<>();
		// The name doubles as poi_id, so rows stay distinct per name.
		m.put("poi_id", name);
		m.put("shopname", name);
		m.put("shopaddress", name + "路");
		m.put("shopphone", "");
		m.put("city", city);
		return m;
	}

	private static HashMap<String, String> item(String city, String name, String address) {
		HashMap<String, String> m = new HashMap<>();
		m.put("city_name", city);
		m.put("name", name);
		m.put("address", address);
		return m;
	}

	private static List<String> column(List<HashMap<String, String>> rows, String key) {
		List<String> out = new ArrayList<>();
		for (HashMap<String, String> r : rows) {
			// Adds null where a row lacks the key, keeping one entry per row.
			out.add(r.get(key));
		}
		return out;
	}
}
