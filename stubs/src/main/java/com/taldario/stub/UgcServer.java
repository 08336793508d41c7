/*
 * Stand-in for the app's backend (the real server cannot be had), for tests and tries only.
 * Keeps its state in memory and computes every answer from that state and the request.
 * Calls: http://localhost:PORT/ugc/<name> (protobuf `rs`, see Wire), /latlng and /realxy
 * (JSON), /help.html and /contract.html, /files/<name> (stored uploads, update package).
 * Staff work (reviewing merchants and coupons) is offered as Java methods.
 * Start: java -cp <classes>:<resources>:protobuf-java-3.25.5.jar com.taldario.stub.UgcServer [port]
 */
package com.taldario.stub;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.taldario.stub.Wire.Req;
import com.taldario.stub.Wire.Rs;
import com.taldario.stub.Wire.Upload;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UgcServer {
	public static class User {
		public String userId, phone, password, merchantId;
	}

	/** status: "-1" no name yet, "0" named, "1" licence in review, "2" approved. */
	public static class Merchant {
		public String id, userId, name = "", status = "-1", logo = "", licence = "", haveNew = "0";
	}

	/** merchantId null: a shop of no merchant. dataFrom "1" added by a merchant, "0" otherwise. */
	public static class Shop {
		public String id, cityNo, name, address, tel, x, y, merchantId, dataFrom, state = "1";
	}

	/** state: REVIEW, REFUSED, ONLINE or OFFLINE; start/end as yyyy.MM.dd; pois: shop ids. */
	public static class Coupon {
		public String id, merchantId, title, explain, start, end, state, image = "";
		public List<String> pois = new ArrayList<>();
		public int clicks;
	}

	public static final String REVIEW = "review", REFUSED = "refused", ONLINE = "online", OFFLINE = "offline";

	public final Map<String, User> users = new LinkedHashMap<>(); // by phone
	public final Map<String, Merchant> merchants = new LinkedHashMap<>(); // by id
	public final Map<String, Shop> shops = new LinkedHashMap<>(); // by poi id
	public final Map<String, Coupon> coupons = new LinkedHashMap<>(); // by id
	public final Map<String, String> codes = new HashMap<>(); // SMS code by phone
	public final Map<String, byte[]> files = new LinkedHashMap<>(); // stored uploads by name
	public final List<String> feedback = new ArrayList<>();
	public final List<String[]> cities = new ArrayList<>(); // name, g_mapid, pinyin
	/** The newest app version that up_app offers. */
	public volatile String newestVersion = "1.0";

	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy.MM.dd");
	private final Random random = new Random();
	private int seq = 100;
	private HttpServer http;
	private ExecutorService pool;

	public UgcServer() {
		try (BufferedReader r = new BufferedReader(new InputStreamReader(Objects.requireNonNull(
				UgcServer.class.getResourceAsStream("cities.txt"), "cities.txt not on the class path"), UTF_8))) {
			r.lines().map(String::trim).filter(l -> !l.isEmpty() && !l.startsWith("#"))
					.forEach(l -> cities.add(l.split("\\s*,\\s*")));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		cities.sort(Comparator.comparing(c -> c[2]));
	}

	/** Starts a server on localhost:port (0 picks a free port). */
	public static UgcServer start(int port) {
		UgcServer s = new UgcServer();
		try {
			s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		s.pool = Executors.newFixedThreadPool(4);
		s.http.setExecutor(s.pool);
		s.http.createContext("/", s::handle);
		s.http.start();
		return s;
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** The app's server_url for this server: http://localhost:PORT/ugc/ */
	public String url() {
		return "http://localhost:" + port() + "/ugc/";
	}

	public static void main(String[] args) {
		UgcServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
		System.out.println("UGC stand-in listening on " + s.url());
	}

	// ---- state used by tests, staff work ----

	public synchronized String lastCode(String phone) {
		return codes.get(phone);
	}

	public synchronized Merchant merchantOf(String phone) {
		User u = users.get(phone);
		return u == null ? null : merchants.get(u.merchantId);
	}

	/** A new user with its (still nameless) merchant; null when the phone is taken. */
	public synchronized User register(String phone, String password) {
		if (users.containsKey(phone)) {
			return null;
		}
		User u = new User();
		Merchant m = new Merchant();
		u.userId = next();
		m.id = next();
		u.phone = phone;
		u.password = password;
		u.merchantId = m.id;
		m.userId = u.userId;
		users.put(phone, u);
		merchants.put(m.id, m);
		return u;
	}

	/** A new shop; merchantId null makes a shop of no merchant (found by get_shop_list). */
	public synchronized Shop addShop(String cityNo, String name, String address, String tel, String x,
			String y, String merchantId) {
		Shop s = new Shop();
		s.id = next();
		s.cityNo = cityNo;
		s.name = name;
		s.address = address;
		s.tel = tel == null ? "" : tel;
		s.x = x == null || x.isEmpty() ? "0" : x;
		s.y = y == null || y.isEmpty() ? "0" : y;
		s.merchantId = merchantId;
		s.dataFrom = merchantId == null ? "0" : "1";
		shops.put(s.id, s);
		return s;
	}

	public synchronized boolean approveMerchant(String merchantId) {
		return review(merchantId, "2");
	}

	public synchronized boolean refuseMerchant(String merchantId) {
		return review(merchantId, "0");
	}

	public synchronized boolean approveCoupon(String couponId) {
		Coupon c = coupons.get(couponId);
		if (c == null || !REVIEW.equals(c.state)) {
			return false;
		}
		c.state = ONLINE;
		merchants.get(c.merchantId).haveNew = "1";
		return true;
	}

	public synchronized boolean refuseCoupon(String couponId) {
		Coupon c = coupons.get(couponId);
		if (c == null || !REVIEW.equals(c.state)) {
			return false;
		}
		c.state = REFUSED;
		return true;
	}

	private boolean review(String merchantId, String status) {
		Merchant m = merchants.get(merchantId);
		if (m == null || !"1".equals(m.status)) {
			return false;
		}
		m.status = status;
		return true;
	}

	// ---- HTTP ----

	private void handle(HttpExchange x) throws IOException {
		try {
			String host = x.getRequestHeaders().getFirst("Host");
			Req q = Wire.parse(x, "http://" + (host == null ? "localhost:" + port() : host) + "/");
			String path = x.getRequestURI().getRawPath();
			String name = path.substring(path.lastIndexOf('/') + 1);
			byte[] body = null;
			String type = "application/octet-stream";
			if (path.startsWith("/files/")) {
				synchronized (this) {
					body = name.equals("ugc-" + newestVersion + ".apk") ? apk(newestVersion) : files.get(name);
				}
				type = name.endsWith(".jpg") ? "image/jpeg"
						: name.endsWith(".apk") ? "application/vnd.android.package-archive" : type;
			} else if (name.equals("latlng") || name.equals("realxy")) {
				String px = q.p("px"), py = q.p("py");
				if (name.equals("latlng") && !q.p("pid").isEmpty()) {
					synchronized (this) {
						Shop s = shops.get(q.p("pid"));
						px = s == null ? "" : s.x;
						py = s == null ? "" : s.y;
					}
				}
				body = (name.equals("latlng") ? point(px, py, "0.121154", false)
						: point(q.p("x"), q.p("y"), "0", true)).getBytes(UTF_8);
				type = "application/json; charset=utf-8";
			} else if (name.matches("(help|contract|rel_det_contract)(\\.html?)?")) {
				body = html(name.startsWith("help") ? "帮助"
						: "优惠券发布协议", name.startsWith("help")
								? "填写商户信息、添加门店并上传营业执照，审核通过后即可发布优惠券。发布的优惠券经审核后上线。"
								: "商户保证所发布优惠券内容真实有效，并按优惠券说明在有效期内于参与门店兑现。").getBytes(UTF_8);
				type = "text/html; charset=utf-8";
			} else {
				Rs r;
				synchronized (this) {
					r = call(name, q);
				}
				body = r == null ? null : r.bytes();
			}
			if (body == null) {
				body = ("not found: " + path).getBytes(UTF_8);
				x.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
				x.sendResponseHeaders(404, body.length);
			} else {
				x.getResponseHeaders().set("Content-Type", type);
				x.sendResponseHeaders(200, body.length);
			}
			x.getResponseBody().write(body);
		} catch (RuntimeException e) {
			e.printStackTrace();
			x.sendResponseHeaders(500, -1);
		} finally {
			x.close();
		}
	}

	private static String point(String x, String y, String offset, boolean array) {
		try {
			BigDecimal o = new BigDecimal(offset);
			String a = new BigDecimal(x.trim()).add(o).toPlainString(), b = new BigDecimal(y.trim()).add(o).toPlainString();
			return array ? "{\"result\":[" + a + "," + b + "]}" : "{\"result\":{\"x\":" + a + ",\"y\":" + b + "}}";
		} catch (NumberFormatException e) {
			return "{\"error\":\"没有找到坐标\"}";
		}
	}

	private static String html(String title, String text) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>"
				+ title + "</h3><p>" + text + "</p></body></html>";
	}

	/**
	 * The package built here is a zip holding only version.txt. Unlike a real Android package it
	 * has no manifest or code, so an installer cannot install it.
	 */
	private static byte[] apk(String version) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(out)) {
			z.putNextEntry(new ZipEntry("version.txt"));
			z.write(("UGC stand-in update package " + version).getBytes(UTF_8));
		}
		return out.toByteArray();
	}

	// ---- the calls ----

	private Rs call(String op, Req q) {
		User u = users.get(q.p("mobile_number"));
		Merchant m = merchants.get(q.p("merchant_id"));
		Coupon c = coupons.get(q.p("coupon_id"));
		switch (op) {
		case "get_code": {
			String phone = q.p("mobile_number");
			if (!phone.matches("1\\d{10}")) {
				return fail("手机号格式不正确");
			}
			if (u != null) {
				return fail("该手机号已注册");
			}
			String code = String.format("%06d", random.nextInt(1_000_000));
			codes.put(phone, code);
			// The code is only printed to standard output; no text message is sent.
			System.out.println("SMS to " + phone + ": " + code);
			return ok();
		}
		case "user_reg": {
			String pwd = q.p("user_pwd");
			if (u != null) {
				return fail("该手机号已注册");
			}
			if (q.p("code").isEmpty() || !q.p("code").equals(codes.get(q.p("mobile_number")))) {
				return fail("验证码错误");
			}
			if (pwd.length() < 6 || pwd.length() > 12) {
				return fail("密码应为6-12位");
			}
			register(q.p("mobile_number"), pwd);
			return ok().put("reason", "注册成功");
		}
		case "user_login": {
			if (u == null) {
				return fail("该手机号尚未注册");
			}
			if (!u.password.equals(q.p("user_pwd"))) {
				return fail("密码错误");
			}
			m = merchants.get(u.merchantId);
			List<Shop> mine = shopsOf(m.id);
			Rs r = ok().put("reason", "登录成功").put("user_id", u.userId).put("mobile_number", u.phone)
					.put("user_pwd", u.password).put("merchant_id", m.id).put("merchant_name", m.name)
					.put("status", m.status).put("img_url_logo", fileUrl(q, m.logo))
					.put("img_url_busi", fileUrl(q, m.licence)).put("have_new", m.haveNew)
					.put("is_release_coupon", couponsOf(m.id).isEmpty() ? "0" : "1").put("poi_count", mine.size());
			for (Shop s : mine) {
				r.list.add(Wire.row("poi_id", s.id, "poi_name", s.name, "poi_address", s.address, "city_name",
						cityName(s.cityNo), "city_no", s.cityNo, "status", s.state, "tel",
						s.tel.isEmpty() ? "" : "0" + s.cityNo + "-" + s.tel));
			}
			return r;
		}
		case "forget_pass":
			if (u == null) {
				return fail("该手机号尚未注册");
			}
			System.out.println("SMS to " + u.phone + ": 您的密码是 " + u.password);
			return ok().put("reason", "密码已发送到您的手机");
		case "change_pass": {
			String pwd = q.p("new_pwd");
			if (u == null) {
				return fail("该手机号尚未注册");
			}
			if (!u.password.equals(q.p("user_pwd"))) {
				return fail("原密码错误");
			}
			if (pwd.length() < 6 || pwd.length() > 12) {
				return fail("新密码应为6-12位");
			}
			u.password = pwd;
			return ok().put("reason", "修改成功");
		}
		case "app_info":
			return ok().put("merchant_count", merchants.values().stream().filter(x -> !x.name.isEmpty()).count())
					.put("coupon_count", coupons.values().stream().filter(x -> ONLINE.equals(x.state)).count())
					.put("user_count", users.size());
		case "get_city_list": {
			Rs r = ok();
			for (String[] city : cities) {
				r.list.add(Wire.row("name", city[0], "g_mapid", city[1], "pinyin", city[2]));
			}
			return r;
		}
		case "up_app": {
			String v = newestVersion;
			return new Rs().put("flag", newer(v, q.p("app_version")) ? "1" : "0").put("version", v)
					.put("url", q.base + "files/ugc-" + v + ".apk");
		}
		case "mymind":
			if (q.p("content").trim().isEmpty()) {
				return fail("请输入意见后再提交");
			}
			feedback.add(q.p("content").trim());
			return ok().put("reason", "提交成功");
		case "add_shop": {
			String mid = q.p("merchant_id");
			if (m == null && !mid.isEmpty() && !"-1".equals(mid)) {
				return fail("商户不存在");
			}
			if (q.p("poi_name").trim().isEmpty() || q.p("poi_address").trim().isEmpty() || q.p("city_no").isEmpty()) {
				return fail("除电话外所有项目必填");
			}
			if (cityName(q.p("city_no")) == null) {
				return fail("没有这个城市");
			}
			Shop s = addShop(q.p("city_no"), q.p("poi_name").trim(), q.p("poi_address").trim(), q.p("tel").trim(),
					q.p("x"), q.p("y"), m == null ? null : m.id);
			return ok().put("poi_id", s.id).put("city_no", s.cityNo);
		}
		case "updata_shop": {
			Shop s = shops.get(q.p("poi_id"));
			if (s == null) {
				return fail("门店不存在");
			}
			if (q.p("poi_name").trim().isEmpty() || q.p("poi_address").trim().isEmpty()) {
				return fail("门店名称和地址不能为空");
			}
			if (!q.p("city_no").isEmpty() && cityName(q.p("city_no")) == null) {
				return fail("没有这个城市");
			}
			s.cityNo = q.p("city_no").isEmpty() ? s.cityNo : q.p("city_no");
			s.name = q.p("poi_name").trim();
			s.address = q.p("poi_address").trim();
			s.tel = q.p("tel").trim();
			return ok().put("poi_id", s.id).put("city_no", s.cityNo);
		}
		case "del_shop": {
			Shop s = shops.get(q.p("poi_id"));
			if (s == null) {
				return fail("门店不存在");
			}
			if (!q.p("merchant_id").equals(s.merchantId)) {
				return fail("这不是您的门店");
			}
			if ("1".equals(s.dataFrom)) {
				shops.remove(s.id);
			} else {
				s.merchantId = null; // a shop the merchant only linked is unlinked
			}
			return ok();
		}
		case "get_poi_list":
			return m == null ? fail("商户不存在") : byCity(ok(), shopsOf(m.id));
		case "get_shop_list": {
			String word = q.p("keyword").isEmpty() ? q.p("keyname") : q.p("keyword");
			List<Map<String, String>> rows = new ArrayList<>();
			for (Shop s : shops.values()) {
				if (s.cityNo.equals(q.p("g_mapid")) && s.name.contains(word.trim())) {
					Map<String, String> row = shopRow(s);
					row.putAll(Wire.row("data_from", s.dataFrom, "poi_relat", q.p("merchant_id").equals(s.merchantId) ? "1" : "0",
							"poi_state", s.state, "x", s.x, "y", s.y));
					rows.add(row);
				}
			}
			return page(ok(), q, rows);
		}
		case "set_shop":
			return setShop(q, m);
		case "rel_cup": {
			if (m == null) {
				return fail("商户不存在");
			}
			c = new Coupon();
			c.merchantId = m.id;
			String err = fill(c, q);
			if (err != null) {
				return fail(err);
			}
			c.id = next();
			coupons.put(c.id, c);
			return ok().put("coupon_list", c.id);
		}
		case "rel_det_edit": {
			if (c == null) {
				return fail("优惠券不存在");
			}
			if (!q.p("merchant_id").isEmpty() && !q.p("merchant_id").equals(c.merchantId)) {
				return fail("这不是您的优惠券");
			}
			String err = fill(c, q);
			return err == null ? ok().put("coupon_list", c.id) : fail(err);
		}
		case "manage_det_update": {
			if (c == null) {
				return fail("优惠券不存在");
			}
			String t = q.p("type");
			if ("0".equals(t) && ONLINE.equals(c.state)) {
				c.state = OFFLINE; // take offline
			} else if ("1".equals(t) && (REVIEW.equals(c.state) || REFUSED.equals(c.state))) {
				c.state = OFFLINE; // withdrawn: kept with the offline ones, can be sent to review again
			} else if ("2".equals(t) && OFFLINE.equals(c.state)) {
				c.state = REVIEW; // back online, after review
			} else {
				return fail("0".equals(t) ? "只有在线的优惠券可以下线" : "1".equals(t) ? "只有审核中的优惠券可以撤销"
						: "2".equals(t) ? "只有已下线的优惠券可以重新上线" : "操作类型不正确");
			}
			return ok();
		}
		case "manage_list_online":
		case "manage_list_draft": {
			if (m == null) {
				return fail("商户不存在");
			}
			if (op.equals("manage_list_online") && "yes".equals(q.p("flag"))) {
				m.haveNew = "0";
			}
			List<String> states = op.equals("manage_list_draft") ? List.of(REVIEW, REFUSED)
					: List.of("0".equals(q.p("type")) ? OFFLINE : ONLINE);
			List<Map<String, String>> rows = new ArrayList<>();
			List<Coupon> mine = couponsOf(m.id);
			for (int i = mine.size() - 1; i >= 0; i--) { // newest first
				if (states.contains(mine.get(i).state)) {
					rows.add(couponRow(mine.get(i), q));
				}
			}
			return page(ok(), q, rows);
		}
		case "manage_det_poi": {
			if (c == null) {
				return fail("优惠券不存在");
			}
			List<Shop> list = new ArrayList<>();
			for (String id : c.pois) {
				if (shops.containsKey(id)) {
					list.add(shops.get(id));
				}
			}
			return byCity(ok(), list);
		}
		case "rel_img_update": {
			c = coupons.get(q.p("coupon_list"));
			if (c == null) {
				return fail("优惠券不存在");
			}
			if (q.files.isEmpty()) {
				return fail("没有收到图片");
			}
			c.image = store(q.files.get(0), "coupon" + c.id);
			return ok().put("img_url", fileUrl(q, c.image));
		}
		default:
			return null;
		}
	}

	/** set_shop: name, logo (upload1), licence (upload2, puts the merchant in review), poi_ids "id-from,...". */
	private Rs setShop(Req q, Merchant m) {
		for (User u : users.values()) {
			if (m == null && u.userId.equals(q.p("user_id"))) {
				m = merchants.get(u.merchantId);
			}
		}
		if (m == null) {
			return fail("商户不存在");
		}
		String name = q.p("merchant_name").trim();
		Upload logo = null, licence = null;
		for (Upload f : q.files) {
			if (f.filename.contains("upload2") || !f.filename.contains("upload1") && "file2".equals(f.field)) {
				licence = f;
			} else {
				logo = f;
			}
		}
		if (name.isEmpty()) {
			return fail("商户名不能为空");
		}
		if ("2".equals(m.status) && (licence != null || !name.equals(m.name))) {
			return fail("商户名称和营业执照已通过认证，不能修改");
		}
		m.name = name;
		if ("-1".equals(m.status)) {
			m.status = "0";
		}
		if (logo != null) {
			m.logo = store(logo, "logo" + m.id);
		}
		if (licence != null) {
			m.licence = store(licence, "licence" + m.id);
			m.status = "1";
		}
		for (String p : q.p("poi_ids").split(",")) {
			Shop s = shops.get(p.split("-")[0].trim());
			if (s != null && s.merchantId == null) {
				s.merchantId = m.id;
			}
		}
		return ok().put("status", m.status).put("img_url_logo", fileUrl(q, m.logo))
				.put("img_url_busi", fileUrl(q, m.licence));
	}

	/** Checks then sets a coupon's fields from rel_cup / rel_det_edit; the coupon goes to review. */
	private String fill(Coupon c, Req q) {
		String info = q.p("coupon_info").trim(), explain = q.p("explain").trim();
		String start = day(q.p("start_date")), end = day(q.p("end_date"));
		if (info.isEmpty()) {
			return "优惠标题不能为空";
		}
		if (explain.isEmpty()) {
			return "优惠内容不能为空";
		}
		if (start == null || end == null) {
			return "起止日期不正确";
		}
		if (end.compareTo(start) < 0) {
			return "结束日期不能早于起始日期";
		}
		List<String> ids = new ArrayList<>();
		for (String p : q.p("choose_poi_list").split(",")) {
			Shop s = shops.get(p.split("[_-]")[0].trim()); // "poiid_cityno" as ManageCupPoiAct keys them
			if (s != null && c.merchantId.equals(s.merchantId) && !ids.contains(s.id)) {
				ids.add(s.id);
			}
		}
		if (ids.isEmpty()) {
			return "请选择参与门店";
		}
		String name = merchants.get(c.merchantId).name;
		name = name.isEmpty() ? q.p("merchant_name").trim() : name;
		c.title = name.isEmpty() || "-1".equals(name) ? info : "[" + name + "]" + info;
		c.explain = explain;
		c.start = start;
		c.end = end;
		c.pois = ids;
		c.state = REVIEW;
		return null;
	}

	/** "yyyy-M-d" (or with dots) as yyyy.MM.dd, null when not a date. */
	private static String day(String s) {
		String[] p = s.trim().split("[-.]");
		try {
			return LocalDate.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2])).format(DAY);
		} catch (RuntimeException e) {
			return null;
		}
	}

	private Map<String, String> couponRow(Coupon c, Req q) {
		StringBuilder pois = new StringBuilder();
		for (String id : c.pois) {
			Shop s = shops.get(id);
			if (s != null) {
				pois.append(pois.length() > 0 ? "," : "").append(s.id).append('_').append(s.cityNo);
			}
		}
		int st = List.of(REVIEW, REFUSED, ONLINE, OFFLINE).indexOf(c.state);
		return Wire.row("coupon_id", c.id, "title", c.title, "isvaild_date", c.start + "-" + c.end, "clicks", c.clicks,
				"dis_detailInfo", c.explain, "poi_list", pois, "dis_state", st + 1,
				"finish_rate", new String[] { "审核中", "审核未通过，请修改后重新提交", "已上线", "已下线" }[st],
				"img_url", fileUrl(q, c.image));
	}

	private Rs byCity(Rs r, List<Shop> list) {
		for (String[] city : cities) {
			for (Shop s : list) {
				if (s.cityNo.equals(city[1])) {
					r.opt.computeIfAbsent(city[0], k -> new ArrayList<>()).add(shopRow(s));
				}
			}
		}
		return r;
	}

	private static Map<String, String> shopRow(Shop s) {
		return Wire.row("poi_id", s.id, "poi_name", s.name, "poi_address", s.address, "poi_tel", s.tel, "city_no", s.cityNo);
	}

	/** One page of rows (pagesize, default 10; topage from 1), with nextPage ("-1" at the end) and totalRecords. */
	private static Rs page(Rs r, Req q, List<Map<String, String>> rows) {
		int size = positive(q.p("pagesize"), 10), p = positive(q.p("topage"), 1);
		int from = (int) Math.min((long) (p - 1) * size, rows.size()), to = Math.min(from + size, rows.size());
		r.list.addAll(rows.subList(from, to));
		return r.put("nextPage", to < rows.size() ? p + 1 : -1).put("totalRecords", rows.size());
	}

	private static int positive(String s, int otherwise) {
		try {
			int v = Integer.parseInt(s.trim());
			return v > 0 ? v : otherwise;
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	/** Whether dotted version a is newer than b ("1.10" > "1.9"; missing parts count 0). */
	static boolean newer(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Long.compare(part(x, i), part(y, i));
			if (d != 0) {
				return d > 0;
			}
		}
		return false;
	}

	private static long part(String[] s, int i) {
		String d = i < s.length ? s[i].replaceAll("\\D", "") : "";
		return d.isEmpty() ? 0 : Long.parseLong(d.length() > 18 ? d.substring(0, 18) : d);
	}

	private List<Shop> shopsOf(String merchantId) {
		return shops.values().stream().filter(s -> merchantId.equals(s.merchantId)).toList();
	}

	private List<Coupon> couponsOf(String merchantId) {
		return coupons.values().stream().filter(c -> merchantId.equals(c.merchantId)).toList();
	}

	private String cityName(String cityNo) {
		return cities.stream().filter(c -> c[1].equals(cityNo)).map(c -> c[0]).findFirst().orElse(null);
	}

	private String store(Upload f, String prefix) {
		String ext = f.filename.replaceAll("^.*?(\\.[A-Za-z0-9]{1,5})?$", "$1");
		String name = prefix + "-" + next() + (ext.isEmpty() ? ".jpg" : ext);
		files.put(name, f.data);
		return name;
	}

	private static String fileUrl(Req q, String name) {
		return name.isEmpty() ? "" : q.base + "files/" + name;
	}

	private String next() {
		return String.valueOf(++seq);
	}

	private static Rs ok() {
		return new Rs().put("flag", "1");
	}

	private static Rs fail(String reason) {
		return new Rs().put("flag", "0").put("reason", reason);
	}
}
