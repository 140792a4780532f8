package net.melvono.konolab.appaandroid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.vending.billing.PlayStore;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

import standin.SiteServer;

/** The host's part that Robolectric doesn't play by itself (PLAN.md): the site, the Play Store, the tabs. */
public class Host {

	/** Robolectric's own shadows of these never start a tab's activity: these leave them real. */
	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}

	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ShadowActivityGroup {
	}

	/**
	 * Stays null until the first site() call, and is then kept for the whole JVM run, across
	 * tests.
	 */
	static SiteServer server;
	public static File root;
	public static PlayStore store;

	/** Starts the site stand-in on a folder (once per run), points the JVM's HTTP proxy at it, and opens https URLs as http. */
	public static File site(File folder) throws IOException {
		// URL.setURLStreamHandlerFactory throws an Error on a second call in the same JVM, so this
		// block may run only once. Later calls keep the first folder.
		if (server == null) {
			root = folder;
			server = new SiteServer(folder);
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", "" + server.getPort());
			// Returning null leaves the JVM's own handler for every protocol but https. An https
			// URL is reopened as http with the same host, port and file, so it also goes through
			// the proxy, with no TLS.
			URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
				protected URLConnection openConnection(URL url) throws IOException {
					return new URL("http", url.getHost(), url.getPort(), url.getFile()).openConnection();
				}
			});
		}
		// This is the first folder ever given, not necessarily the argument.
		return root;
	}

	/** The host's part for the running test: a test-made site, the Play Store, tab activities. */
	public static void setUp() throws Exception {
		// A test that never called site() gets a fresh temp folder. It is then shared by every
		// later test in the run.
		if (server == null)
			site(Files.createTempDirectory("site").toFile());
		Application app = RuntimeEnvironment.getApplication();
		// A new store for each test, so purchases from one test don't show in the next.
		store = new PlayStore();
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		bind.setPackage("com.android.vending");
		// Binding to this intent hands the app the store object as the billing service.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), store);

		Class<?> flags = Class.forName("com.android.sdksandbox.flags.Flags");
		Class<?> featureFlags = Class.forName("com.android.sdksandbox.flags.FeatureFlags");
		Field field = flags.getDeclaredField("FEATURE_FLAGS");
		field.setAccessible(true);
		// Every FeatureFlags method answers false. The field is static, so this holds for the rest
		// of the run.
		field.set(null, Proxy.newProxyInstance(featureFlags.getClassLoader(), new Class<?>[] { featureFlags },
				(proxy, method, args) -> false));
		Field system = ActivityThread.class.getDeclaredField("mSystemContext");
		system.setAccessible(true);
		// The activity thread's system context becomes the application's base context.
		system.set(ActivityThread.currentActivityThread(), ((ContextWrapper) app).getBaseContext());
		Field parent = Activity.class.getDeclaredField("mParent");
		parent.setAccessible(true);
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityPreCreated(Activity activity, Bundle state) {
				try {
					shadowOf(activity).setParent((Activity) parent.get(activity));
				} catch (IllegalAccessException e) {
					// setAccessible(true) was called above. The callback can't throw checked
					// exceptions, so the exception is wrapped.
					throw new IllegalStateException(e);
				}
			}
			public void onActivityCreated(Activity activity, Bundle state) {}
			public void onActivityStarted(Activity activity) {}
			public void onActivityResumed(Activity activity) {}
			public void onActivityPaused(Activity activity) {}
			public void onActivityStopped(Activity activity) {}
			public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
			public void onActivityDestroyed(Activity activity) {}
		});
	}

	/** Writes the feed NAME of HOST with items made by {@link #item}. */
	public static void feed(String host, String name, String... items) throws IOException {
		// The file is root/HOST/feed/NAME.xml. Items are written as raw XML, not escaped.
		File file = new File(root, host + "/feed/" + name + ".xml");
		file.getParentFile().mkdirs();
		try (FileWriter out = new FileWriter(file)) {
			out.write("<rss xmlns:content=\"http://purl.org/rss/1.0/modules/content/\"><channel>"
					+ String.join("", items) + "</channel></rss>");
		}
	}

	public static String item(String title, String cat, String sez) {
		return "<item><title>" + title + "</title><link>http://www.notiziario.example/" + title
				+ "/</link><content:encoded><![CDATA[<p>" + title + " testo</p>]]></content:encoded><image>"
				+ "http://www.notiziario.example/img/1.png</image><cat>" + cat + "</cat><sez>" + sez + "</sez></item>";
	}

	/** Runs the main looper until the feed threads have done what the condition waits for. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds of 20 ms, about 10 s. It then returns without failing, so callers
		// assert the outcome themselves.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// Runs whatever the last round posted, even when the condition was already true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Drags a pull-to-refresh view from y0 through y1 as a finger does (down, moves, up). */
	public static void drag(View view, int y0, int y1) {
		long t = SystemClock.uptimeMillis();
		// Small steps first, then the full jump. For y0 = h-10 and y1 = h-610 this gives h-10,
		// h-70, h-85, h-610, h-610. Integer division rounds toward zero.
		int[] ys = { y0, y0 + (y1 - y0) / 10, y0 + (y1 - y0) / 8, y1, y1 };
		for (int i = 0; i < ys.length; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 20, ys[i], 0));
	}

	/** Drags as above; the drag must start the view's refresh, which then runs to its end. */
	public static void refresh(PullToRefreshBase<?> view, int y0, int y1) throws InterruptedException {
		drag(view, y0, y1);
		// The refresh must already be running once UP is dispatched.
		assertTrue(view.isRefreshing());
		waitFor(() -> !view.isRefreshing());
	}

	/** The texts that a view shows, one line each. */
	public static String texts(View view) {
		// GONE and INVISIBLE subtrees contribute nothing. A TextView with empty text still gives
		// one empty line.
		if (view.getVisibility() != View.VISIBLE)
			return "";
		if (view instanceof TextView)
			return ((TextView) view).getText() + "\n";
		String texts = "";
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts += texts(((ViewGroup) view).getChildAt(i));
		return texts;
	}
}
