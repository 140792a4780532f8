/*
 * Drives MainActivity's four tabs, their lists, grid, gallery, More screen and subscription banner
 * under Robolectric. Each test writes the feed files it needs into the local site folder through
 * Host. The site serves them to the app. Navigation goes through start and tab, which wait on the
 * main looper until the shown screen has its messages, is the More screen or has raised a new
 * toast. started pulls the next started activity's intent and checks its class. A feed file that
 * is absent makes its tab show "Errore di connessione", which several tests rely on.
 */
package net.melvono.konolab.appaandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.ComponentName;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import tv.rentefen.utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {

	/**
	 * The hosts whose feeds the app reads; Host.feed writes them under root/host/feed/name.xml.
	 */
	static final String NEWS = "www.newsportal.example", FEEDS = "www.feedhost.example";
	Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by start, so subscriptionHidesBanner can pause and resume the last MainActivity it
	 * built.
	 */
	ActivityController<MainActivity> controller;
	String pkg = app.getPackageName();

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		// The site folder outlives each test, so the four feed files are deleted here, after
		// Host.setUp has fixed Host.root; a test that writes none sees every feed as unreadable.
		for (String f : new String[] { NEWS + "/feed/appHome", "www.video-feed.example/feed/appVideo",
				FEEDS + "/feed/iosimmagini", FEEDS + "/feed/appFatti" })
			new File(Host.root, f + ".xml").delete();
	}

	static String[] items(String title, int n) {
		String[] items = new String[n];
		for (int i = 0; i < n; i++)
			items[i] = Host.item(title + i, "c", "s");
		return items;
	}

	static void feeds(int n) throws Exception {
		Host.feed(NEWS, "appHome", items("H", n));
		Host.feed("www.video-feed.example", "appVideo", items("V", n));
		Host.feed(FEEDS, "iosimmagini", items("I", n));
		Host.feed(FEEDS, "appFatti", items("F", n));
	}

	/** Starts MainActivity as the launcher does and waits for the Home feed. */
	MainActivity start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The toast count is taken before the activity is built, so loaded can tell an error toast
		// raised by this start from earlier ones.
		int n = ShadowToast.shownToastCount();
		controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
		loaded(shown(controller.get()), n);
		return controller.get();
	}

	/** Chooses a tab by its indicator; waits for its feed (or its error). */
	static Activity tab(MainActivity main, int index) throws Exception {
		int n = ShadowToast.shownToastCount();
		main.getTabWidget().getChildTabViewAt(index).performClick();
		return loaded(shown(main), n);
	}

	static Activity shown(MainActivity main) {
		// Tab screens live in the LocalActivityManager under their tab tag; this works because
		// Host's shadows leave TabHost real.
		return main.getLocalActivityManager().getActivity(main.getTabHost().getCurrentTabTag());
	}

	static Activity loaded(Activity a, int n) throws Exception {
		// Stops at the first of: the More screen, which loads no feed, a non-null messages list,
		// or a new toast. If none comes, waitFor gives up after 500 rounds and the screen is
		// returned without any assertion.
		Host.waitFor(() -> a instanceof MoreActivity || messages(a) != null || ShadowToast.shownToastCount() > n);
		return a;
	}

	static List<?> messages(Activity a) {
		try {
			// getDeclaredField finds only fields declared on the activity's own class, not
			// inherited ones, and without setAccessible a private field throws. Either failure
			// becomes an AssertionError.
			return (List<?>) a.getClass().getDeclaredField("messages").get(a);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The intent of the next started activity, which must be of the given class (null: no class). */
	Intent started(Class<?> screen) throws Exception {
		// A one-slot array lets the lambda hand out the intent it polled.
		Intent[] next = new Intent[1];
		// getNextStartedActivity consumes one start per call; if the wait times out, next[0] stays
		// null and the next line fails with a NullPointerException.
		Host.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		// With a null class the intent must have no component, as the share chooser has.
		assertEquals(screen == null ? null : new ComponentName(app, screen), next[0].getComponent());
		return next[0];
	}

	ConnectivityManager net() {
		return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/** Taps the image at a position of the Immagini grid; answers the intent it starts. */
	Intent tapImage(Activity images, int position) throws Exception {
		AbsListView grid = (AbsListView) ((PullToRefreshBase<?>) images.findViewById(R.id.gridView1)).getRefreshableView();
		// getChildAt counts only visible children, so the adapter position is shifted by the first
		// visible one; position 2 with first visible 0 is child 2.
		grid.getChildAt(position - grid.getFirstVisiblePosition()).performClick();
		return started(GalleryOnlineActivity.class);
	}

	/** cos of the angle the view's animation ends at: -1 turned down, 1 up. */
	static float endCos(View view) {
		Transformation t = new Transformation();
		// Starting at 0 and sampling at 1000 ms takes the animation's end, assuming it has
		// finished by then. m[0] is the matrix's x-scale, which for a pure rotation is its cosine;
		// a 180 degree turn gives -1.
		view.getAnimation().setStartTime(0);
		view.getAnimation().getTransformation(1000, t);
		float[] m = new float[9];
		t.getMatrix().getValues(m);
		return m[0];
	}

	/** Tabs, marker, More arrow, analytics. */
	@Test
	public void tabsShowTheirScreens() throws Exception {
		feeds(1);
		MainActivity main = start();
		assertTrue(shown(main) instanceof NewsActivity);
		assertEquals("screenview Home", ShadowLog.getLogsForTag("GoogleAnalytics").get(0).msg);
		Class<?>[] screens = { NewsActivity.class, VideoActivity.class, ImagesActivity.class, MoreActivity.class };
		View arrow = main.getTabWidget().getChildTabViewAt(3).findViewById(R.id.imageView2);
		// Home comes last so the final check sees the arrow after leaving More.
		for (int i : new int[] { 1, 2, 3, 0 }) {
			assertEquals(screens[i], tab(main, i).getClass());
			for (int j = 0; j < 4; j++)
				assertEquals(i == j, main.getTabWidget().getChildTabViewAt(j).findViewById(R.id.imageView1).getVisibility() == View.VISIBLE);
			if (i == 3)
				assertEquals(-1, endCos(arrow), 0.01);
		}
		assertEquals(1, endCos(arrow), 0.01);
	}

	/** The random button opens an item of Home or Video; info opens InfoActivity. */
	@Test
	public void randomAndInfo() throws Exception {
		feeds(3);
		MainActivity main = start();
		tab(main, 1);
		Intent web = null;
		// Four presses, since each pick may come from either feed; the pattern admits H0 to H2 and
		// V0 to V2.
		for (int k = 0; k < 4; k++) {
			main.findViewById(R.id.imageButton2).performClick();
			web = started(WebViewActivity.class);
			String link = web.getStringExtra(pkg + "/link");
			assertTrue(link, link.matches("http://www.notiziario.example/[HV][0-2]/"));
			assertEquals("<p>" + link.substring(30, 32) + " testo</p>", web.getStringExtra(pkg + "/html"));
		}
		Robolectric.buildActivity(WebViewActivity.class, web).setup();
		main.findViewById(R.id.imageButton1).performClick();
		Robolectric.buildActivity(InfoActivity.class, started(InfoActivity.class)).setup();
	}

	/** Only a vip12mesi purchase's token is kept; with it the banner hides. */
	@Test
	public void subscriptionHidesBanner() throws Exception {
		feeds(1);
		// A vip1mese purchase keeps the banner shown and stores no token.
		Host.store.own("vip1mese", "x");
		assertEquals(View.VISIBLE, start().findViewById(R.id.linearLayout).getVisibility());
		assertNull(Utils.getToken(app));
		Host.store.own("vip12mesi", "tok");
		MainActivity main = start();
		assertEquals("tok", Utils.getToken(app));
		// The banner is checked only after a pause and resume, so the hide is expected by the time
		// the activity resumes.
		controller.pause().resume();
		assertEquals(View.GONE, main.findViewById(R.id.linearLayout).getVisibility());
	}

	/** Home and Video list, page on pulls and open an item. */
	@Test
	public void listsPageAndOpen() throws Exception {
		// Twelve items per feed: the first page holds 10, and the pull from the end adds the other
		// 2, as pages asserts.
		feeds(12);
		MainActivity main = start();
		for (int t = 0; t < 2; t++) {
			Activity list = t == 0 ? shown(main) : tab(main, 1);
			AbsListView lv = pages(list, list.findViewById(R.id.listView1));
			View row = lv.getChildAt(2 - lv.getFirstVisiblePosition());
			String title = "HV".charAt(t) + "1";
			assertEquals(title, ((TextView) row.findViewById(R.id.textView1)).getText());
			// The imageView2 marker shows only on Video rows.
			assertEquals(t == 1, row.findViewById(R.id.imageView2).getVisibility() == View.VISIBLE);
			row.performClick();
			Intent web = started(WebViewActivity.class);
			assertEquals("http://www.notiziario.example/" + title + "/", web.getStringExtra(pkg + "/link"));
			assertEquals("<p>" + title + " testo</p>", web.getStringExtra(pkg + "/html"));
			Robolectric.buildActivity(WebViewActivity.class, web).setup();
		}
	}

	/** Pulls from the end (next page: 12 items), then from the start (page 1 again). */
	static AbsListView pages(Activity a, PullToRefreshBase<?> ptr) throws Exception {
		AbsListView lv = (AbsListView) ptr.getRefreshableView();
		// n is the list's row count, which pages compares with n + 2 after the next page, apart
		// from the messages size.
		int n = lv.getCount(), h = ptr.getHeight();
		assertEquals(10, messages(a).size());
		// Scrolling near the end first makes the upward drag from h - 10 to h - 610 a pull from
		// the end; the idle lets the selection take effect before the touches.
		lv.setSelection(n - 2);
		shadowOf(Looper.getMainLooper()).idle();
		Host.drag(ptr, h - 10, h - 610);
		Host.waitFor(() -> lv.getCount() == n + 2);
		assertEquals(12, messages(a).size());
		lv.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		// A downward drag from the top reloads page 1 and drops the two extra items.
		Host.drag(ptr, 10, 610);
		Host.waitFor(() -> lv.getCount() == n);
		assertEquals(10, messages(a).size());
		return lv;
	}

	/** An unreadable next page adds nothing and isn't counted; after an unreadable reload a pull loads page 1. */
	@Test
	public void unreadablePages() throws Exception {
		feeds(12);
		MainActivity main = start();
		String[] feeds = { NEWS + "/feed/appHome", "www.video-feed.example/feed/appVideo", FEEDS + "/feed/iosimmagini" };
		for (int t = 0; t < 3; t++) {
			// Home is already shown after start; the other two screens are reached through their
			// tabs.
			Activity a = t == 0 ? shown(main) : tab(main, t);
			PullToRefreshBase<?> ptr = a.findViewById(t < 2 ? R.id.listView1 : R.id.gridView1);
			File feed = new File(Host.root, feeds[t] + ".xml"), away = new File(feed + ".away");
			// With the file renamed away the server can't serve it: a pull from the end adds
			// nothing and the list keeps 10.
			feed.renameTo(away);
			refresh(a, ptr, true, 10);
			away.renameTo(feed);
			refresh(a, ptr, true, 12);
			feed.renameTo(away);
			// An unreadable reload from the start leaves messages null (-1) and raises the error
			// toast.
			refresh(a, ptr, false, -1);
			assertEquals("Errore di connessione", ShadowToast.getTextOfLatestToast());
			away.renameTo(feed);
			// After that failed reload, a pull from the end loads page 1, so the list holds 10
			// again.
			refresh(a, ptr, true, 10);
		}
	}

	/** Pulls from the end (or the start) and waits for the refresh; then the list holds n messages (-1: none). */
	static void refresh(Activity a, PullToRefreshBase<?> ptr, boolean end, int n) throws Exception {
		AbsListView lv = (AbsListView) ptr.getRefreshableView();
		int h = ptr.getHeight();
		// Math.max keeps the selection at 0 when the list has fewer than two rows.
		lv.setSelection(end ? Math.max(0, lv.getCount() - 2) : 0);
		shadowOf(Looper.getMainLooper()).idle();
		// Host.refresh asserts the drag started a refresh and waits until it ends.
		Host.refresh(ptr, end ? h - 10 : 10, end ? h - 610 : 610);
		assertEquals(n, messages(a) == null ? -1 : messages(a).size());
		assertEquals(lv.getAdapter().getCount(), lv.getCount()); // the list was told of the change
	}

	/** Immagini shows and pages the images, opens the gallery at one. */
	@Test
	public void imagesPageAndOpenGallery() throws Exception {
		feeds(12);
		// This path is the image URL that Host.item writes, served through the proxy;
		// REPLACE_EXISTING is needed because the site folder persists between tests.
		File png = new File(Host.root, "www.notiziario.example/img/1.png");
		png.getParentFile().mkdirs();
		Files.copy(new File("src/main/res/drawable/ic_launcher.png").toPath(), png.toPath(), StandardCopyOption.REPLACE_EXISTING);
		Activity images = tab(start(), 2);
		AbsListView grid = pages(images, images.findViewById(R.id.gridView1));
		ImageView first = (ImageView) grid.getChildAt(0);
		// Images load off the main thread, so the test waits for the first cell's drawable.
		Host.waitFor(() -> first.getDrawable() != null);
		assertNotNull(first.getDrawable());
		Intent open = tapImage(images, 2);
		assertEquals(2, open.getIntExtra(pkg + "/selected", -1));
		assertEquals(messages(images), open.getSerializableExtra(pkg + "/galleries"));
	}

	/** Gallery left/right, share, comments, back; offline it says so. */
	@Test
	public void gallery() throws Exception {
		feeds(3);
		// Position 1 is item I1, whose link the comments intent is checked against below.
		Intent open = tapImage(tab(start(), 2), 1);
		GalleryOnlineActivity g = Robolectric.buildActivity(GalleryOnlineActivity.class, open).setup().get();
		Gallery gallery = g.findViewById(R.id.gallery1);
		// The gallery gets its adapter only once its data is in.
		Host.waitFor(() -> gallery.getAdapter() != null);
		assertEquals(1, gallery.getSelectedItemPosition());
		// From 1 among three items, two moves one way reach an end and one move back returns to 1,
		// provided each press moves one item and stops at the ends.
		for (int b : new int[] { R.id.imageButton4, R.id.imageButton4, R.id.imageButton3 })
			g.findViewById(b).performClick();
		assertEquals(1, gallery.getSelectedItemPosition());
		g.findViewById(R.id.imageButton2).performClick();
		// The share goes through a chooser, which has no component.
		Intent chooser = started(null);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
		g.findViewById(R.id.imageButton12).performClick();
		Intent comments = started(CommentsActivity.class);
		assertEquals("http://www.notiziario.example/I1/", comments.getStringExtra(pkg + "/link"));
		Robolectric.buildActivity(CommentsActivity.class, comments).setup();
		g.findViewById(R.id.imageButton1).performClick();
		assertTrue(g.isFinishing());
		// With no active network, a fresh gallery start must toast instead of loading.
		shadowOf(net()).setActiveNetworkInfo(null);
		Robolectric.buildActivity(GalleryOnlineActivity.class, open).setup();
		assertEquals("Connessione non disponibile", ShadowToast.getTextOfLatestToast());
	}

	/** Fatti (offline, unreadable, loaded behind a dialog) and VIP. */
	@Test
	public void moreFattiAndVip() throws Exception {
		// Only Home is written; appFatti was deleted by setUp, so the first online press of Fatti
		// fails.
		Host.feed(NEWS, "appHome", items("H", 1));
		Activity more = tab(start(), 3);
		View fatti = more.findViewById(R.id.imageButton1);
		NetworkInfo online = net().getActiveNetworkInfo();
		shadowOf(net()).setActiveNetworkInfo(null);
		fatti.performClick();
		assertEquals("Connessione assente", ShadowToast.getTextOfLatestToast());
		shadowOf(net()).setActiveNetworkInfo(online);
		fatti.performClick();
		// Two toasts: the offline one and this connection error.
		Host.waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("Errore di connessione", ShadowToast.getTextOfLatestToast());
		Host.feed(FEEDS, "appFatti", items("F", 2));
		fatti.performClick();
		// The dialog shows while Fatti loads and must be gone once FattiAssurdiActivity is
		// started.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		Intent open = started(FattiAssurdiActivity.class);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(2, ((List<?>) open.getSerializableExtra(pkg + "fatti")).size());
		more.findViewById(R.id.imageButton2).performClick();
		started(VIPActivity.class);
	}

	/** Error paths: each tab says "Errore di connessione" for an unreadable feed. */
	@Test
	public void unreadableFeeds() throws Exception {
		// No feeds are written, so Home, Video and Immagini each raise the error toast, three in
		// all.
		MainActivity main = start();
		tab(main, 1);
		tab(main, 2);
		assertEquals(3, ShadowToast.shownToastCount());
		assertEquals("Errore di connessione", ShadowToast.getTextOfLatestToast());
	}
}
