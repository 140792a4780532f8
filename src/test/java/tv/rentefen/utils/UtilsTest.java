package tv.rentefen.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import net.melvono.konolab.appaandroid.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	/** Opens two cycles of "fatti" as FattiAssurdiActivity does: one preroll each, then the count starts at 0. */
	private void twoCycles() {
		int prerolls = 0;
		// One cycle is limit + 1 visits, counting 0 up to the limit; with limit 5 that is 12
		// visits, with prerolls on the 6th and 12th.
		for (int i = 0; i < 2 * (Utils.getLimit(app) + 1); i++) {
			// The limit is read on every visit, so a limit saved between cycles takes effect at
			// once.
			if (Utils.getVisit(app) == Utils.getLimit(app))
				prerolls++;
			Utils.addVisit(app);
		}
		assertEquals(2, prerolls);
		assertEquals(0, Utils.getVisit(app));
	}

	/** The preroll of "fatti": once per cycle with the default limit, and with the server's after saveLimit. */
	@Test
	public void prerollOncePerCycle() {
		twoCycles();
		// The first call leaves the count at 0, so the second call starts a clean cycle with the
		// new limit.
		Utils.saveLimit(app, 5);
		assertEquals(5, Utils.getLimit(app));
		twoCycles();
	}

	/** VIP: the purchase token saved, cleared by a null, deleted. */
	@Test
	public void tokenSavedClearedDeleted() {
		assertNull(Utils.getToken(app));
		Utils.saveToken(app, "t1");
		assertEquals("t1", Utils.getToken(app));
		// Saving null clears the token; it is not stored as text.
		Utils.saveToken(app, null);
		assertNull(Utils.getToken(app));
		Utils.saveToken(app, "t2");
		Utils.deleteToken(app);
		assertNull(Utils.getToken(app));
	}

	/** Settings, licence and sharing: GET and POST answer the body; null when nothing (or a 404) answers. */
	@Test
	public void getAndPostAnswerTheBodyOrNull() throws Exception {
		File file = new File(Host.root, "www.notiziario.example/x.json");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), "{\"a\": 1}".getBytes("UTF-8"));
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("message", "un fatto & altro");
		String url = "http://www.notiziario.example/x.json";
		assertEquals("{\"a\": 1}", Utils.getURL(url));
		// The server answers the file whatever the POST body holds, so this shows only that the
		// body comes back.
		assertEquals("{\"a\": 1}", Utils.sendPOSTRequest(url, params));
		assertNull(Utils.getURL("http://www.notiziario.example/nessuno.json"));
		assertNull(Utils.getURL("http://127.0.0.1:1/"));
		assertNull(Utils.sendPOSTRequest("http://127.0.0.1:1/", params));
	}
}
