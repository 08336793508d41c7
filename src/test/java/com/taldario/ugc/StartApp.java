/*
 * Launches the app from its manifest launcher entry and reports where it leads. The launcher
 * activity is found through the package manager and built with Robolectric. The test waits for the
 * intent it starts, then builds that next screen itself and prints the text of its visible views.
 * In between it prints the city list size and three stored totals, so a run shows what the first
 * screen loaded.
 */
package com.taldario.ugc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taldario.framework.util.DDUtil;
import com.taldario.ugc.activity.ChangeCityActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (README): resolves the launcher activity of the manifest, starts it under
 * Robolectric with the server's stand-in running, lets it move on and prints the screen it leads to.
 */
public class StartApp extends AppTestBase {
	@Test
	public void start() throws Exception {
		// DDUtil.actset is cleared before launch, so the run does not start from a value set
		// before it.
		DDUtil.actset = null;
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(main, 0).get(0);
		Class<? extends Activity> cls = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
		Activity first = Robolectric.buildActivity(cls, main).setup().get();
		System.out.println("started " + cls.getSimpleName());
		Intent next = waitForNext(first);
		// The totals are read from the preferences ac1, ac2 and ac3 with "" as the default, so an
		// empty value means nothing was stored.
		System.out.println("cities loaded: " + (ChangeCityActivity.list == null ? 0 : ChangeCityActivity.list.size())
				+ "; totals: merchants " + DDUtil.readPreferences(first, "ac1", "") + ", coupons "
				+ DDUtil.readPreferences(first, "ac2", "") + ", users " + DDUtil.readPreferences(first, "ac3", ""));
		Activity screen = Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		StringBuilder texts = new StringBuilder();
		collect(screen.getWindow().getDecorView(), texts);
		System.out.println("screen " + screen.getClass().getSimpleName() + ":" + texts);
	}

	private static void collect(View view, StringBuilder texts) {
		// A view that is not visible hides its whole subtree, so the recursion stops here. Buttons
		// are TextViews too, so their labels are collected.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(" [").append(((TextView) view).getText()).append(']');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
