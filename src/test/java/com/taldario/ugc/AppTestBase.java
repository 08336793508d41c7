/*
 * Runs app activities under Robolectric against one UgcServer, started on port 18080 at the first
 * set-up and kept for the whole run. Before each test, resetApp clears the app's static state: the
 * activity set, the login callback, the city list, the database handle and two singletons cleared
 * by reflection. After each test, drainTasks waits for queued AsyncTasks and the app's threads,
 * then idles the main looper. Helpers between these hooks drive the looper until a condition
 * holds, build activities, read dialogs, toasts and text views, and register and log in a fresh
 * merchant.
 */
package com.taldario.ugc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;

import com.taldario.framework.util.DDUtil;
import com.taldario.stub.UgcServer;
import com.taldario.ugc.activity.AboutUsActivity;
import com.taldario.ugc.activity.ChangeCityActivity;
import com.taldario.ugc.service.DBS;
import com.taldario.ugc.user.UserManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Runs the app under Robolectric against the server's stand-in (stubs/) on server_url's port. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * Shared by every test and never stopped here, so later tests reuse the same server and the
	 * data earlier tests left in it.
	 */
	protected static UgcServer server;

	@Before
	public void resetApp() throws Exception {
		if (server == null) {
			server = UgcServer.start(18080);
		}
		DDUtil.actset = new ArrayList<Activity>();
		DDUtil.iLoginCallBack = null;
		ChangeCityActivity.list = null;
		DBS.db = null;
		// These singleton fields are private, so clear resets them by reflection; the next
		// getInstance call then builds a new instance for this test.
		clear(UserManager.class, "instance");
		clear(com.taldario.framework.sql.SqlQueryHelper.class, "instance");
	}

	/** Lets background tasks of a test end before the next one, whose stored user they could overwrite. */
	@After
	public void drainTasks() throws Exception {
		// A task on the serial executor runs only after every AsyncTask queued before it, so its
		// countDown marks that earlier work done; after 30 seconds the wait gives up without
		// failing.
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await(30, TimeUnit.SECONDS);
		// The app's own threads post to the UI thread: their last posts land while this test's app
		// is up, and not in the next test's set-up.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Threads are chosen by the package of their class, so only Thread subclasses from the
			// app's code are joined, each for at most 30 seconds.
			if (t.getClass().getName().startsWith("com.taldario.")) {
				t.join(30000);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void clear(Class<?> cls, String name) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		// The target is null because the field is static; a wrong name throws NoSuchFieldException
		// and fails set-up.
		field.set(null, null);
	}

	/** Idles the main looper until the condition holds (the server answers on other threads). */
	protected static void idleUntil(Callable<Boolean> condition) throws Exception {
		// At most 500 rounds with a 20 ms sleep each, so about ten seconds plus idle time before
		// the test fails.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting");
	}

	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	protected static <T extends Activity> T start(Class<T> cls) {
		return Robolectric.buildActivity(cls).setup().get();
	}

	/** Builds the activity that the intent names, checking it is the class expected. */
	protected static <T extends Activity> T open(Intent intent, Class<T> cls) {
		// The intent must name an explicit component, or getComponent gives null and this line
		// throws.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return start(cls, intent);
	}

	protected static void waitDialog(String message) throws Exception {
		idleUntil(() -> message.equals(dialogMessage()));
	}

	/** Waits for the activity to start another and returns that intent. */
	protected static Intent waitForNext(final Activity activity) throws Exception {
		idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	protected static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// String.valueOf turns a null message into the text "null", which no expected message
		// matches.
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static void type(Activity activity, int id, String value) {
		((TextView) activity.findViewById(id)).setText(value);
	}

	/** A new merchant registered at the stand-in and logged in on the app. */
	protected static String signIn(String password) {
		// Gives 138 followed by an 8-digit number from 10000000 to 99999998, so each call almost
		// always registers a new phone.
		String phone = "138" + (10000000 + (int) (Math.random() * 89999999));
		server.register(phone, password);
		// loginUser takes an AboutUsActivity as its callback, so one is created but never resumed.
		Activity context = Robolectric.buildActivity(AboutUsActivity.class).create().get();
		UserManager.getInstance(context).loginUser(phone, password, (AboutUsActivity) context);
		return phone;
	}
}
