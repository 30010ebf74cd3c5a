package com.eltera.weplay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.net.BindException;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.eltera.weplay.util.AsyncHttpUtil;
import com.eltera.weplay.util.SharedPreferenceUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import apistub.ApiServer;

/** Test helper: the stubs/ API replacement on loopback, and the app's main looper run until a condition holds. */
public final class Run {
	private static ApiServer api;

	/**
	 * The API replacement, started once for this JVM (another sandbox's copy may already hold the
	 * port), and the device as the app expects it: storage mounted, the chat socket's setting
	 * pointing at this machine.
	 */
	public static synchronized ApiServer api() throws Exception {
		if (api == null) {
			try {
				api = ApiServer.start();
			} catch (BindException e) {
				api = ApiServer.running;
			}
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		context().getSharedPreferences("loginState", 0).edit().putString("socketip", "127.0.0.1").commit();
		return api;
	}

	/**
	 * A user in the API's store, logged in as Login leaves the app (its prefs hold the user).
	 * Returns the user's id.
	 */
	public static String login(String name) throws Exception {
		JSONObject u = api().insert("user", ApiServer.obj("email", name + "@mail.example", "password", "secret1",
				"name", name, "phone", "139" + (10000000 + api.table("user").size()), "state", "normal"));
		SharedPreferenceUtil sp = new SharedPreferenceUtil(context(), "loginState");
		sp.setUserId(u.getString("id"));
		sp.setPassword("secret1");
		sp.setUserName(name);
		sp.setShopId("0");
		return u.getString("id");
	}

	/** Welcome from the launcher on a first run: the local tables made, the guide shown. */
	public static Welcome welcome() throws Exception {
		api();
		Intent launch = context().getPackageManager().getLaunchIntentForPackage("com.eltera.weplay");
		Welcome w = Robolectric.buildActivity(Welcome.class, launch).setup().get();
		ViewPager guide = (ViewPager) w.findViewById(R.id.vp_welcome);
		until(() -> guide.isShown() && guide.getAdapter() != null);
		return w;
	}

	/** The app from its launcher through the first run's guide to the home screen. */
	public static MainKaqi home() throws Exception {
		Welcome w = welcome();
		ViewPager guide = (ViewPager) w.findViewById(R.id.vp_welcome);
		guide.setCurrentItem(guide.getAdapter().getCount() - 1);
		until(() -> enter(guide) != null);
		enter(guide).performClick();
		return (MainKaqi) next(w);
	}

	/** The guide's enter button, once its last page is shown. */
	public static View enter(ViewGroup guide) {
		for (int i = 0; i < guide.getChildCount(); i++) {
			View bt = guide.getChildAt(i).findViewById(R.id.iv_image_bt);
			if (bt != null && bt.getVisibility() == View.VISIBLE)
				return bt;
		}
		return null;
	}

	/** The API replacement's routes by lower-case name, for a test to swap one and put it back. */
	@SuppressWarnings("unchecked")
	public static Map<String, ApiServer.Api> routes() throws Exception {
		Field f = ApiServer.class.getDeclaredField("routes");
		f.setAccessible(true);
		return (Map<String, ApiServer.Api>) f.get(api());
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper, its delayed tasks included, until cond holds; fails after 30 s. */
	public static void until(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 30000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not reached");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Runs the main looper until the app's requests still on their way have answered, so that their
	 * callbacks reach this test's screens and not the next test's (for each test's @After).
	 */
	public static void drain() throws Exception {
		Field f = AsyncHttpUtil.class.getDeclaredField("client");
		f.setAccessible(true);
		Field p = AsyncHttpClient.class.getDeclaredField("threadPool");
		p.setAccessible(true);
		final ThreadPoolExecutor pool = (ThreadPoolExecutor) p.get(f.get(null));
		BooleanSupplier quiet = () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && !parsing();
		do {
			until(quiet);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		} while (!quiet.getAsBoolean());
	}

	/** Whether a JSON answer is being parsed (async-http parses on a thread of its own, outside its pool). */
	private static boolean parsing() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement e : stack)
				if (e.getClassName().startsWith(JsonHttpResponseHandler.class.getName()))
					return true;
		return false;
	}

	/**
	 * Forgets the instance that each screen keeps of itself (its static mActivity), as in a process
	 * where it has not been opened: the test JVM keeps the app's statics from earlier tests.
	 */
	public static void notOpened(Class<?>... screens) throws Exception {
		for (Class<?> c : screens) {
			Field f = c.getDeclaredField("mActivity");
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/** Starts the activity that the last one asked for, as the system would. */
	public static Activity next(Activity from) {
		Intent i = shadowOf(from).getNextStartedActivity();
		if (i == null)
			throw new AssertionError("no activity started from " + from);
		try {
			return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(i.getComponent().getClassName()), i).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The text of the latest toast (Common.createToastDialog's view), "" when none was shown. */
	public static String toast() {
		Toast t = ShadowToast.getLatestToast();
		return t == null ? "" : ((TextView) t.getView().findViewById(R.id.dialog_toast_tv)).getText().toString();
	}

	/** All the texts a view tree shows, one per line. */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v.getVisibility() != View.VISIBLE)
			return "";
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}
}
