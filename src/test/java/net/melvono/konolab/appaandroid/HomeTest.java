/*
 * Robolectric tests for HomeActivity, its side menu and header buttons, and NewsGridActivity,
 * driven through real clicks, pulls and started intents. Feeds are written as files under
 * Host.root and deleted with unreadable, so each step either loads or ends in the "Errore di
 * connessione" toast. Background loads are awaited with Host.waitFor, and idle drains the main
 * looper. The @After hook pauses the home so its pager thread stops between tests.
 */
package net.melvono.konolab.appaandroid;

import static net.melvono.konolab.appaandroid.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.*;

import android.app.*;
import android.content.*;
import android.graphics.drawable.ColorDrawable;
import android.net.*;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.*;
import android.widget.*;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.viewpagerindicator.LinePageIndicator;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import tv.rentefen.feedparser.Message;
import tv.rentefen.utils.Utils;

/** HomeActivity (from the launcher), its side menu and buttons, and NewsGridActivity. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/**
	 * P is the package name, the prefix of the intent extra keys read here.
	 */
	static final String SITE = "www.notiziario.example", URL = "http://" + SITE + "/", P = "net.melvono.konolab.appaandroid";
	ActivityController<HomeActivity> home;
	ConnectivityManager cm;
	/**
	 * The network present at start, saved so tests can remove it and put it back.
	 */
	NetworkInfo network;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		network = cm.getActiveNetworkInfo();
	}

	@After
	public void stopPager() {
		if (home != null)
			home.pause(); // interrupts the PagerThread
	}

	/** n items t0.., the first `liste` of them in sez liste. */
	static void feed(String name, int n, int liste) throws Exception {
		String[] items = new String[n];
		for (int i = 0; i < n; i++)
			items[i] = Host.item("t" + i, "attualita", i < liste ? "liste" : "news");
		Host.feed(SITE, name, items);
	}

	HomeActivity start(int n, int liste) throws Exception {
		feed("appHome2", n, liste);
		home = Robolectric.buildActivity(HomeActivity.class).create();
		// the feed may beat this first resume: no licence check yet
		shadowOf(cm).setActiveNetworkInfo(null);
		HomeActivity a = home.start().postCreate(null).resume().visible().get();
		shadowOf(cm).setActiveNetworkInfo(network);
		// The grid gets its adapter once the home feed has loaded in the background.
		Host.waitFor(() -> ((GridView) a.findViewById(gridView)).getAdapter() != null);
		return a;
	}

	NewsGridActivity grid(Intent intent) throws Exception {
		NewsGridActivity g = Robolectric.buildActivity(NewsGridActivity.class, intent).setup().get();
		Host.waitFor(() -> grid(g).getAdapter() != null);
		return g;
	}

	static GridView grid(Activity g) {
		// In NewsGridActivity the gridView id holds a pull-to-refresh wrapper with the GridView
		// inside, unlike HomeActivity, where it is the GridView itself.
		return ((PullToRefreshBase<GridView>) g.findViewById(gridView)).getRefreshableView();
	}

	/**
	 * Takes and removes the next started intent, so each call sees a later one; null when none is
	 * left.
	 */
	static Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void count(GridView grid, int n) throws Exception {
		// Waits for the count, since pages load in the background.
		Host.waitFor(() -> grid.getCount() == n);
		assertEquals(n, grid.getCount());
	}

	static int color(View v) {
		return ((ColorDrawable) v.getBackground()).getColor();
	}

	static Intent opened(Class<?> screen) {
		Intent intent = next();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** A finger pulls down (dir 1: from the start) or up (-1: from the end). */
	static void pull(View v, int dir) {
		// Example: dir 1 drags from y 300 to 600, and dir -1 from 300 to 0.
		Host.drag(v, 300, 300 + 300 * dir);
	}

	/** A pull that starts a refresh; waits for its end. */
	static void refresh(PullToRefreshBase<?> v, int dir) throws Exception {
		Host.refresh(v, 300, 300 + 300 * dir);
	}

	/** The "moving" dialog; liste items fill the pager, all the grid; both open WebViewActivity. */
	@Test
	public void startShowsDialogPagerAndGrid() throws Exception {
		// Three items, two of them in liste: the pager gets 2 pages and the grid 3 cells.
		HomeActivity a = start(3, 2);
		// The latest dialog at start is the moving dialog, and its positive button opens the store
		// page.
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("https://play.google.com/store/apps/details?id=com.example.notiziario", next().getDataString());
		// Shown again to test the negative button, which only dismisses it.
		d.show();
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(d.isShowing());

		ViewPager pages = a.findViewById(pager);
		assertEquals(2, pages.getAdapter().getCount());
		// Pager fragments are tagged android:switcher:<pager id>:<position>, and position 1 holds
		// item t1.
		View page = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager + ":1").getView();
		assertEquals("attualita\nt1\n", Host.texts(page));
		// The attualita category colour, checked again in newsGridShowsItsType.
		assertEquals(0xFF0087C5, color(page.findViewById(textView7)));
		assertEquals(0xFF888888, ((LinePageIndicator) a.findViewById(lines)).getUnselectedColor());
		pages.setCurrentItem(1);
		page.findViewById(imageView).performClick();
		assertEquals(URL + "t1/", opened(WebViewActivity.class).getStringExtra(P + "/link"));

		GridView grid = a.findViewById(gridView);
		assertEquals("attualita\nt2\n", Host.texts(grid.getChildAt(2)));
		grid.performItemClick(grid.getChildAt(2), 2, 0);
		assertEquals(URL + "t2/", opened(WebViewActivity.class).getStringExtra(P + "/link"));

		home.recreate(); // its pages are made anew, not restored
		HomeActivity b = home.get();
		Host.waitFor(() -> ((GridView) b.findViewById(gridView)).getAdapter() != null);
		assertEquals(2, ((ViewPager) b.findViewById(pager)).getAdapter().getCount());
	}

	/** A pull from the end adds the next page (an unreadable one nothing), from the start reloads grid and pager. */
	@Test
	public void pullPagesAndReloads() throws Exception {
		// Twelve items but 10 cells: one page of the feed holds ten.
		GridView grid = start(12, 2).findViewById(gridView);
		PullToRefreshBase<ScrollView> scroll = home.get().findViewById(scrollView2);
		count(grid, 10);
		// Deleting the feed makes the next-page pull fail, and the grid keeps its ten cells.
		unreadable("appHome2");
		scroll.getRefreshableView().scrollTo(0, 99999); // to the end
		refresh(scroll, -1);
		count(grid, 10);
		// Rewritten with 3 liste items, so the reload shows in the pager's third page.
		feed("appHome2", 12, 3);
		scroll.getRefreshableView().scrollTo(0, 99999);
		pull(scroll, -1);
		// Page 2 adds the remaining two items: 10 + 2 = 12.
		count(grid, 12);
		scroll.getRefreshableView().scrollTo(0, 0);
		pull(scroll, 1);
		// A pull from the top reloads page 1 only, so the grid drops back to ten.
		count(grid, 10);
		View page = home.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager + ":2").getView();
		assertEquals("attualita\nt2\n", Host.texts(page));
	}

	/** The PagerThread's step goes through every page and back to the first. */
	@Test
	public void pagerCyclesThroughAllPages() throws Exception {
		HomeActivity a = start(7, 7);
		home.pause(); // the test runs the step, not the thread
		// Nulled so the @After hook does not pause it a second time.
		home = null;
		// PagerThread$1 is the Runnable step inside PagerThread; reflection builds one bound to a
		// new PagerThread.
		Constructor<?> c = Class.forName(HomeActivity.PagerThread.class.getName() + "$1").getDeclaredConstructors()[0];
		c.setAccessible(true);
		Runnable step = (Runnable) c.newInstance(a.new PagerThread());
		ViewPager pages = a.findViewById(pager);
		String seen = "";
		for (int i = 0; i < 7; i++) {
			step.run();
			idle();
			seen += pages.getCurrentItem();
		}
		// Seven pages starting at 0: each step moves one on, and the seventh wraps to 0.
		assertEquals("1234560", seen);
	}

	/** The side menu opens and closes; it opens the social pages and the mail. */
	@Test
	public void sideMenu() throws Exception {
		HomeActivity a = start(1, 0);
		// Three different buttons toggle the same menu: the first click shows it, the second hides
		// it.
		for (int id : new int[] { imageButton1, imageButton20, imageButton }) {
			click(a, id);
			assertTrue(a.menuV.isShown());
			click(a, id);
			assertFalse(a.menuV.isShown());
		}
		int[] social = { imageButton12, imageButton13, imageButton14 };
		String[] pages = { "https://facebook.com/NotiziarioOfficial", "http://www.twitter.com/notiziariotv", "https://instagram.com/notiziariotv/" };
		for (int i = 0; i < 3; i++) {
			a.menuV.findViewById(social[i]).performClick();
			assertEquals(pages[i], next().getDataString());
		}
		a.menuV.findViewById(imageButton15).performClick();
		// The mail intent sits inside a chooser as EXTRA_INTENT.
		Intent mail = next().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("info@notiziario.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	/** The categories, liste, video, gallery open NewsGridActivity; VIP VIPActivity. */
	@Test
	public void buttonsOpenGridsAndVip() throws Exception {
		HomeActivity a = start(1, 0);
		int[] ids = { imageButton2, imageButton21, imageButton3, imageButton22, imageButton4, imageButton23, button,
				button2, button3, button4, button5, button6, button7 };
		String[] feeds = { "Liste", "Video2", "Gallerie", "Attualita", "Curiosita", "Intrattenimento", "Scienza", "Sesso",
				"Sport", "Storia" };
		for (int i = 0; i < 13; i++) {
			click(a, ids[i]);
			// Buttons come in pairs for the first three types, then one each: i 0 to 5 give types
			// 0, 0, 1, 1, 2, 2, and i 6 to 12 give 3 to 9.
			int type = i < 6 ? i / 2 : i - 3;
			Intent grid = opened(NewsGridActivity.class);
			assertEquals(type, grid.getIntExtra(P + "/type", -1));
			// The type indexes feeds, so type 3 reads feed/appAttualita/.
			assertEquals(URL + "feed/app" + feeds[type] + "/", grid.getStringExtra(P + "/url"));
		}
		click(a, imageButton0);
		opened(VIPActivity.class);
	}

	/** Fatti (SAX) and MDT (DOM) load their feed behind the loading dialog, then open it; unreadable, they say so. */
	@Test
	public void headerLoadsFattiAndMdt() throws Exception {
		HomeActivity a = start(1, 0);
		unreadable("appFatti");
		unreadable("appMDT");
		int[] ids = { imageButton5, imageButton24, imageButton6, imageButton25 };
		// Eight clicks over four buttons: the first round runs with both feeds unreadable, the
		// second after writing them.
		for (int i = 0; i < 8; i++) {
			if (i == 4) {
				Host.feed(SITE, "appFatti", Host.item("fatto", "", ""));
				Host.feed(SITE, "appMDT", Host.item("mdt", "", ""));
			}
			click(a, ids[i % 4]);
			Dialog loading = ShadowDialog.getLatestDialog();
			// The loading dialog is a plain Dialog, told apart from the AlertDialog shown at
			// start.
			assertTrue(loading.isShowing() && !(loading instanceof AlertDialog));
			Host.waitFor(() -> !loading.isShowing());
			assertFalse(loading.isShowing());
			if (i < 4) {
				// Each failed load adds one error toast, so pass i has shown i + 1.
				assertError(i + 1);
				continue;
			}
			List<?> fatti = (List<?>) opened(FattiAssurdiActivity.class).getSerializableExtra(P + "fatti");
			// Passes 4 and 5 press the fatti buttons and 6 and 7 the MDT ones; all of them open
			// FattiAssurdiActivity.
			assertEquals(i < 6 ? "fatto" : "mdt", ((Message) fatti.get(0)).getTitle());
		}
	}

	/** No network: the home loads nothing; fatti and MDT say "Connessione assente". */
	@Test
	public void noNetwork() throws Exception {
		shadowOf(cm).setActiveNetworkInfo(null);
		HomeActivity a = (home = Robolectric.buildActivity(HomeActivity.class).setup()).get();
		// With no network the home starts no load, so the grid never gets an adapter.
		assertNull(((GridView) a.findViewById(gridView)).getAdapter());
		for (int id : new int[] { imageButton5, imageButton24, imageButton6, imageButton25 })
			click(a, id);
		// One toast per button, and no screen opens.
		assertEquals(4, shownToastCount());
		assertEquals("Connessione assente", getTextOfLatestToast());
		assertNull(next());
	}

	/** NewsGridActivity shows its type's title, icon and colours (video, then a category). */
	@Test
	public void newsGridShowsItsType() throws Exception {
		HomeActivity a = start(1, 0);
		Host.feed(SITE, "appVideo2", Host.item("v", "sport", ""));
		click(a, imageButton3);
		NewsGridActivity g = grid(next());
		assertEquals("VIDEO", ((TextView) g.findViewById(textView1)).getText());
		// getCreatedFromResId tells which drawable resource the icon was loaded from.
		assertEquals(R.drawable.button_video, shadowOf(((ImageView) g.findViewById(imageView1)).getDrawable()).getCreatedFromResId());
		View cell = grid(g).getChildAt(0);
		assertEquals("sport\nv\n", Host.texts(cell));
		assertEquals(0xFF00A637, color(cell.findViewById(cat)));

		Host.feed(SITE, "appAttualita", Host.item("n", "sport", ""));
		click(a, button);
		g = grid(next());
		// Category grids hide the type icon.
		assertEquals(View.GONE, g.findViewById(imageView1).getVisibility());
		cell = grid(g).getChildAt(0);
		// Cat sport in the attualita feed still shows as ATTUALITA' in attualita blue: a category
		// grid labels its cells with its own type, unlike the video grid above.
		assertEquals("ATTUALITA'\nn\n", Host.texts(cell));
		assertEquals(0xFF0087C5, color(cell.findViewById(cat)));
	}

	/** NewsGridActivity pages by pulls, opens an item in WebViewActivity; back closes it. */
	@Test
	public void newsGridPagesOpensAndCloses() throws Exception {
		feed("appListe", 12, 0);
		click(start(1, 0), imageButton2);
		NewsGridActivity g = grid(next());
		PullToRefreshBase<?> ptr = g.findViewById(gridView);
		GridView grid = grid(g);
		count(grid, 10);
		// Selecting the last cell scrolls the grid to its end, so the pull from below counts as
		// reaching the end.
		grid.setSelection(9);
		idle();
		unreadable("appListe");
		// The failing next-page pull leaves the ten cells.
		refresh(ptr, -1);
		count(grid, 10);
		feed("appListe", 12, 0);
		pull(ptr, -1);
		count(grid, 12);
		grid.setSelection(0);
		idle();
		pull(ptr, 1);
		count(grid, 10);
		grid.performItemClick(grid.getChildAt(1), 1, 0);
		assertEquals(URL + "t1/", opened(WebViewActivity.class).getStringExtra(P + "/link"));
		click(g, imageButton1);
		assertTrue(g.isFinishing());
	}

	/** Resumed with galleries and network: saves maxVideoEvents, closes on the refused licence. */
	@Test
	public void resumeSavesLimitAndChecksLicence() throws Exception {
		File settings = new File(Host.root, SITE + "/applicazione/appSettings.json");
		settings.getParentFile().mkdirs();
		// The settings file sets maxVideoEvents to 7, distinct from DEFAULT_LIMIT 3.
		Files.write(settings.toPath(), "{\"ads\":{\"maxVideoEvents\":7}}".getBytes());
		HomeActivity a = start(1, 1);
		shadowOf(cm).setActiveNetworkInfo(null);
		// Offline, the resume leaves the home open.
		home.pause().resume();
		idle();
		assertFalse(a.isFinishing());
		shadowOf(cm).setActiveNetworkInfo(network);
		home.pause().resume();
		// Online, the resume saves the limit of 7 and also gets the licence refused, which closes
		// the home.
		Host.waitFor(() -> a.isFinishing() && Utils.getLimit(a) == 7);
		assertEquals("Licenza scaduta", getTextOfLatestToast());
		assertTrue(a.isFinishing() && Utils.getLimit(a) == 7);
	}

	/** HomeActivity and NewsGridActivity send their screen view to the analytics. */
	@Test
	public void screenViews() throws Exception {
		feed("appListe", 1, 0);
		click(start(1, 0), imageButton2);
		grid(next());
		List<ShadowLog.LogItem> hits = ShadowLog.getLogsForTag("GoogleAnalytics");
		// Two screen views, one per screen, and the second entry logged is the home's.
		assertEquals(2, hits.size());
		assertEquals("screenview Home", hits.get(1).msg);
	}

	/** Error path: an unreadable feed, on start and reload, in both screens: "Errore di connessione". */
	@Test
	public void feedUnreadable() throws Exception {
		unreadable("appHome2");
		home = Robolectric.buildActivity(HomeActivity.class).setup();
		assertError(1);
		HomeActivity a = start(3, 0);
		unreadable("appHome2");
		// A pull from the top reloads, fails and empties the grid.
		pull(a.findViewById(scrollView2), 1);
		assertError(2);
		count(a.findViewById(gridView), 0);

		unreadable("appStoria");
		click(a, button7);
		// Built directly, not through grid(), which waits for an adapter.
		Robolectric.buildActivity(NewsGridActivity.class, next()).setup();
		assertError(3);
		Host.feed(SITE, "appStoria", Host.item("s", "", ""));
		click(a, button7);
		NewsGridActivity g = grid(next());
		unreadable("appStoria");
		pull(g.findViewById(gridView), 1);
		assertError(4);
		count(grid(g), 0);
		Host.feed(SITE, "appStoria", Host.item("s", "", ""));
		pull(g.findViewById(gridView), -1); // page 1 again
		count(grid(g), 1);
	}

	static void unreadable(String feed) {
		// Deleting the feed file makes its next fetch fail.
		new File(Host.root, SITE + "/feed/" + feed + ".xml").delete();
	}

	static void assertError(int toasts) throws Exception {
		// Waits for this exact total, since earlier errors in the same test count too.
		Host.waitFor(() -> shownToastCount() == toasts);
		assertEquals(toasts, shownToastCount());
		assertEquals("Errore di connessione", getTextOfLatestToast());
	}
}
