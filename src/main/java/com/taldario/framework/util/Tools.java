package com.taldario.framework.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Random;

public class Tools {

	/** Connected or not; says so when there is no network. */
	public static boolean checkNetWork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		boolean connected = info != null && info.isConnected();
		if (!connected) {
			showTip(context, "网络不可用，请检查网络设置");
		}
		return connected;
	}

	public static void showTip(Context context, String msg) {
		ViewUtil.showTip(context, msg);
	}

	/** External storage root when mounted, else the app's files dir. */
	public static String getSysPath(Context context) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return Environment.getExternalStorageDirectory().getPath();
		}
		return context.getFilesDir().getPath();
	}

	public static boolean delFile(String path) {
		return new File(path).delete();
	}

	public static void copyFile(String src, String dir, String name) throws Exception {
		new File(dir).mkdirs();
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(new File(dir, name));
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		out.close();
		in.close();
	}

	/** Free space of the external storage in MB. */
	public static int getFreeSpaceOnSd() {
		return (int) (Environment.getExternalStorageDirectory().getUsableSpace() / (1024 * 1024));
	}

	/** Cache file name of a URL. */
	public static String getFileName(String url) {
		return Integer.toHexString(url.hashCode()) + ".img";
	}

	public static Bitmap bmpFromLocal(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/** Decoded at half size. */
	public static Bitmap bmpFromLocal2(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		dealImgOpt(opts);
		opts.inSampleSize = 2;
		return BitmapFactory.decodeFile(path, opts);
	}

	public static void dealImgOpt(BitmapFactory.Options opts) {
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		opts.inPurgeable = true;
		opts.inInputShareable = true;
	}

	public static Bitmap bmpDownload(String url) {
		try {
			InputStream in = new URL(url).openStream();
			Bitmap bmp = BitmapFactory.decodeStream(in);
			in.close();
			return bmp;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static boolean bmpSave(Context context, String dir, String name, Bitmap bmp) {
		try {
			new File(dir).mkdirs();
			OutputStream out = new FileOutputStream(new File(dir, name));
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/** The bitmap with rounded corners; null gives null. */
	public static Bitmap bmpRounded(Bitmap bmp) {
		if (bmp == null) {
			return null;
		}
		Bitmap out = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawRoundRect(new RectF(0, 0, bmp.getWidth(), bmp.getHeight()), 12, 12, paint);
		paint.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bmp, 0, 0, paint);
		return out;
	}

	public static void setWebView(Activity activity, WebView webView, String url) {
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);
	}

	private static PackageInfo packageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (Exception e) {
			return null;
		}
	}

	public static String getLocalVerName(Context context) {
		PackageInfo info = packageInfo(context);
		return info == null ? "" : info.versionName;
	}

	public static int getLocalVerCode(Context context) {
		PackageInfo info = packageInfo(context);
		return info == null ? 0 : info.versionCode;
	}

	public static String getDeviceID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static int getPreferInt(Context context, String key, int def) {
		return DDUtil.getPreferences(context).getInt(key, def);
	}

	public static void setPreferBoolean(Context context, String key, boolean value) {
		SharedPreferences.Editor editor = DDUtil.getPreferences(context).edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	/** Finishes every activity opened since start. */
	public static void exitApp(Activity activity) {
		if (DDUtil.actset != null) {
			for (Activity act : DDUtil.actset) {
				act.finish();
			}
		}
		activity.finish();
	}

	public static void keyboardOff(Activity activity) {
		View view = activity.getCurrentFocus();
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (view != null && imm != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static String getRandomNbr(int max) {
		return String.valueOf(new Random().nextInt(max));
	}

	/** Spaces as %20. */
	public static String urlFormat(String url) {
		return url.replace(" ", "%20");
	}

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}
}
