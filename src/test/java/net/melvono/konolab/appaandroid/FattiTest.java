/*
 * Robolectric tests that drive FattiAssurdiActivity and VIPActivity through clicks and started
 * intents. Feeds are written under Host.root and parsed with the app's own DOM parser. The result
 * goes to the screen as a serialized Message list under the package name plus "fatti". Every
 * screen change is read from the next started intent, and background work is awaited with
 * Host.waitFor. Preferences are set through Utils to reach a given state.
 */
package net.melvono.konolab.appaandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.facebook.Session;
import com.peltevel.android.model.OISmodel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tv.rentefen.feedparser.FeedParserFactory;
import tv.rentefen.feedparser.Message;
import tv.rentefen.feedparser.ParserType;
import tv.rentefen.utils.Utils;

/** FattiAssurdiActivity (items, next page, preroll, sharing) and VIPActivity (subscriptions). */
@RunWith(RobolectricTestRunner.class)
public class FattiTest {

	/**
	 * Site whose feed files the tests write, and delete to make a fetch fail.
	 */
	static final String HOST = "www.mirabilia.example";
	Application app;
	/**
	 * Package name with "fatti" appended, no separator: the key of the Message list extra.
	 */
	String extra;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		app = RuntimeEnvironment.getApplication();
		extra = app.getPackageName() + "fatti";
		// Clears any Facebook session a previous test left open, so sharing starts logged out.
		Session.setActiveSession(null);
	}

	/** Writes the feed appFatti with one item a title and reads page 1 through the app's parser. */
	@SuppressWarnings("unchecked")
	private ArrayList<Message> fatti(String... titles) throws Exception {
		String[] items = new String[titles.length];
		for (int i = 0; i < titles.length; i++)
			items[i] = Host.item(titles[i], "fatti", "fatti");
		Host.feed(HOST, "appFatti", items);
		FeedParserFactory.setFeedUrl("http://" + HOST + "/feed/appFatti/?paged=1");
		// The cast relies on parse returning an ArrayList, as the FeedParser interface states;
		// null would mean the feed could not be read.
		return (ArrayList<Message>) FeedParserFactory.getParser(app, ParserType.DOM).parse();
	}

	private FattiAssurdiActivity start(Intent intent) {
		return Robolectric.buildActivity(FattiAssurdiActivity.class, intent).setup().get();
	}

	private FattiAssurdiActivity start(ArrayList<Message> messages) {
		return start(new Intent(app, FattiAssurdiActivity.class).putExtra(extra, messages));
	}

	private static String shown(Activity activity) {
		// The HTML last passed to the WebView's loadData, used as the identity of the item on
		// screen.
		return shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadData().data;
	}

	@SuppressWarnings("unchecked")
	private List<String> contents(Intent intent) {
		// Turns an intent's Message list into its contents, so two intents can be compared by the
		// items they carry.
		return ((List<Message>) intent.getSerializableExtra(extra)).stream().map(Message::getContent)
				.collect(Collectors.toList());
	}

	/** VIPActivity as the More tab opens it: its VIP button's intent. */
	private VIPActivity vip() {
		Activity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		more.findViewById(R.id.imageButton2).performClick();
		VIPActivity vip = Robolectric.buildActivity(VIPActivity.class, shadowOf(more).getNextStartedActivity())
				.setup().get();
		// Drains the main looper so VIPActivity's startup work is done before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
		return vip;
	}

	/** A random item shows; next drops it and keeps the page; with one left the next page loads; back closes. */
	@Test
	public void nextDropsTheItemAndLoadsTheNextPage() throws Exception {
		// Twelve items make two pages: the loop below starts from ten on page 1, and page 2 holds
		// k and l.
		ArrayList<Message> page1 = fatti("a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l");
		Intent intent = new Intent(app, FattiAssurdiActivity.class).putExtra(extra, page1);
		// Each pass starts from the latest intent, presses next and expects the same list minus
		// the item shown; nine passes take ten items down to one.
		for (int left = 10; left > 1; left--) {
			List<String> list = contents(intent);
			FattiAssurdiActivity fatti = start(intent);
			String shown = shown(fatti);
			assertTrue(list.contains(shown));
			fatti.findViewById(R.id.button1).performClick();
			assertTrue(fatti.isFinishing());
			intent = shadowOf(app).getNextStartedActivity();
			// Removal by value works because every content carries its own title.
			list.remove(shown);
			assertEquals(list, contents(intent));
		}
		FattiAssurdiActivity last = start(intent);
		// With one item left, that item shows and page 2 is fetched in the background.
		assertEquals(contents(intent).get(0), shown(last));
		Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent page2 = shadowOf(app).getNextStartedActivity();
		assertTrue(last.isFinishing());
		// The page number travels as an int extra under package name plus /page.
		assertEquals(2, page2.getIntExtra(app.getPackageName() + "/page", 0));
		assertEquals(List.of("<p>k testo</p>", "<p>l testo</p>"), contents(page2));
		FattiAssurdiActivity next = start(page2);
		next.findViewById(R.id.button1).performClick();
		// Next on page 2's two items leaves one, and the intent still says page 2.
		Intent one = shadowOf(app).getNextStartedActivity();
		assertEquals(2, one.getIntExtra(app.getPackageName() + "/page", 0));
		next.findViewById(R.id.imageButton1).performClick();
		assertTrue(next.isFinishing());

		new File(Host.root, HOST + "/feed/appFatti.xml").delete(); // page 3 can't be read: the screen stays
		// One item left starts the page 3 fetch, which now fails.
		last = start(one);
		Host.waitFor(() -> ShadowToast.shownToastCount() == 1);
		assertEquals("Errore di connessione", ShadowToast.getTextOfLatestToast());
		// After the failure nothing starts and the last item stays on screen.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(last.isFinishing());
		assertEquals(contents(one).get(0), shown(last));
	}

	/** Visits 0..2 show the item at once; at the limit the ad SDK's proceedStart shows it, visit back to 0. */
	@Test
	public void prerollAtTheLimit() throws Exception {
		ArrayList<Message> messages = fatti("a", "b");
		// Four starts at the default limit 3: visits 0, 1 and 2 show the item directly, and the
		// fourth takes the preroll path.
		for (int visit = 0; visit <= 3; visit++) {
			assertEquals(visit, Utils.getVisit(app));
			FattiAssurdiActivity fatti = start(messages);
			// OISmodel.getContext() is the activity only when the preroll ran, and then the next
			// button is disabled.
			assertEquals(visit == 3, OISmodel.getContext() == fatti);
			assertEquals(visit != 3, fatti.findViewById(R.id.button1).isEnabled());
			assertTrue(shown(fatti).contains("testo"));
			assertEquals(visit == 3 ? 0 : visit + 1, Utils.getVisit(app));
		}
	}

	/** With a VIP token the visit at the limit shows the item with no preroll. */
	@Test
	public void noPrerollWithToken() throws Exception {
		// The token and three visits put this start exactly at the limit.
		Utils.saveToken(app, "tok");
		for (int i = 0; i < 3; i++)
			Utils.addVisit(app);
		FattiAssurdiActivity fatti = start(fatti("a", "b"));
		assertFalse(OISmodel.getContext() == fatti);
		assertTrue(fatti.findViewById(R.id.button1).isEnabled());
		assertTrue(shown(fatti).contains("testo"));
		// The counter still wraps to 0 although no preroll ran.
		assertEquals(0, Utils.getVisit(app));
	}

	/** Facebook dialog and post (offline, it fails), the tweet URL, the share chooser with the link. */
	@Test
	public void sharing() throws Exception {
		FattiAssurdiActivity fatti = start(fatti("a", "b"));
		// For content "<p>a testo</p>" the text is "a testo", and its first word gives the link
		// path /a/.
		String text = Html.fromHtml(shown(fatti)).toString().trim();
		String link = "http://www.notiziario.example/" + text.split(" ")[0] + "/";

		fatti.findViewById(R.id.imageButton2).performClick();
		assertTrue(Session.getActiveSession().isOpened());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Condividi...", shadowOf(dialog).getTitle().toString());
		assertEquals(text, ((EditText) shadowOf(dialog).getView()).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The post finishes off the main thread and reports through a toast.
		Host.waitFor(() -> ShadowToast.shownToastCount() == 1);
		assertEquals("Condivisione effettuata", ShadowToast.getTextOfLatestToast());
		// Removing the network makes the second post fail with the retry toast.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		fatti.findViewById(R.id.imageButton2).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("Errore.Riprovare", ShadowToast.getTextOfLatestToast());

		fatti.findViewById(R.id.imageButton3).performClick();
		Uri tweet = shadowOf(app).getNextStartedActivity().getData();
		assertEquals("www.twitter.com/intent/tweet", tweet.getHost() + tweet.getPath());
		// The tweet intent carries the link and the text as URL query parameters.
		assertEquals(link, tweet.getQueryParameter("url"));
		assertEquals(text, tweet.getQueryParameter("text"));

		fatti.findViewById(R.id.imageView1).performClick();
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps a send intent whose text is the item's link.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(link, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** Unpaid, both subscriptions stay on sale and a saved token goes; buying gets no intent, starts nothing. */
	@Test
	public void vipUnpaid() {
		Utils.saveToken(app, "old");
		VIPActivity vip = vip();
		assertTrue(Host.texts(vip.getWindow().getDecorView()).contains("12 MESI\nAbbonamento annuale\n3 MESI"));
		View vip1 = vip.findViewById(R.id.imageButton3), vip2 = vip.findViewById(R.id.imageButton13);
		assertTrue(vip1.isEnabled() && vip2.isEnabled());
		assertNull(Utils.getToken(app));
		vip1.performClick();
		vip2.performClick();
		assertNull(shadowOf(vip).getLastIntentSenderRequest());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** An owned subscription disables both buttons and saves its token. */
	@Test
	public void vipOwned() {
		// Marks new12mesi as owned with purchase token tok before the screen loads.
		Host.store.own("new12mesi", "tok");
		VIPActivity vip = vip();
		assertFalse(vip.findViewById(R.id.imageButton3).isEnabled());
		assertFalse(vip.findViewById(R.id.imageButton13).isEnabled());
		assertEquals("tok", Utils.getToken(app));
	}

	/** The store's answer to the buy request (RC_BUY) saves the purchase token. */
	@Test
	public void purchaseSavesToken() {
		VIPActivity vip = vip();
		// Calls onActivityResult directly with a purchase JSON under INAPP_PURCHASE_DATA_LIST; its
		// purchaseToken is what gets saved.
		vip.onActivityResult(VIPActivity.RC_BUY, Activity.RESULT_OK, new Intent().putExtra(
				"INAPP_PURCHASE_DATA_LIST", "{\"productId\":\"new12mesi\",\"purchaseToken\":\"tok\"}"));
		assertEquals("tok", Utils.getToken(app));
	}
}
