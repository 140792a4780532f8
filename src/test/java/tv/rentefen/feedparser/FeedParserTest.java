package tv.rentefen.feedparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import net.melvono.konolab.appaandroid.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeedParserTest {

	/**
	 * The screens' feed base; each test serves its feed under this host and appends NAME/?paged=N.
	 */
	static final String FEEDS = "http://www.notiziario.example/feed/";

	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	/** Parses page N of a feed the way the screens do. */
	private static List<Message> parse(String name, int page, ParserType type) {
		// The URL is static state of the factory, so it has to be set before getParser: a parser
		// keeps the URL that was current when it was made.
		FeedParserFactory.setFeedUrl(FEEDS + name + "/?paged=" + page);
		return FeedParserFactory.getParser(RuntimeEnvironment.getApplication(), type).parse();
	}

	private static String fields(Message m) {
		return String.join("|", m.getTitle(), m.getLink().toString(), m.getContent(), m.getImage(), m.getCat(),
				m.getSez());
	}

	/** Every screen's feed: DOM and SAX read every field; a missing element reads as "". */
	@Test
	public void readsEveryFieldWithBothParsers() throws Exception {
		Host.feed("www.notiziario.example", "campi", Host.item("Uno", "attualita", "liste"),
				"<item><title>Due</title><link>http://www.notiziario.example/Due/</link></item>");
		for (ParserType type : ParserType.values()) {
			List<Message> messages = parse("campi", 1, type);
			// The parser type is the failure message, so a failing run names DOM or SAX.
			assertEquals(type + "", 2, messages.size());
			assertEquals(type + "", "Uno|http://www.notiziario.example/Uno/|<p>Uno testo</p>|"
					+ "http://www.notiziario.example/img/1.png|attualita|liste", fields(messages.get(0)));
			// A missing element must read as an empty string; a null getter would join as "null"
			// and fail here.
			assertEquals(type + "", "Due|http://www.notiziario.example/Due/||||", fields(messages.get(1)));
		}
	}

	/** Pull to load more: page 2 answers the next ten; the parser keeps the URL set before it was made. */
	@Test
	public void secondPageAnswersTheNextItems() throws Exception {
		// Twelve items in pages of ten: page 1 gives T0 to T9, and page 2 gives only T10 and T11.
		String[] items = new String[12];
		for (int i = 0; i < items.length; i++)
			items[i] = Host.item("T" + i, "attualita", "");
		Host.feed("www.notiziario.example", "pagine", items);
		List<Message> first = parse("pagine", 1, ParserType.DOM);
		assertEquals(10, first.size());
		assertEquals("T9", first.get(9).getTitle());
		FeedParserFactory.setFeedUrl(FEEDS + "pagine/?paged=2");
		FeedParser parser = FeedParserFactory.getParser(RuntimeEnvironment.getApplication(), ParserType.DOM);
		// Setting page 1 again after the parser was made shows that it still reads page 2.
		FeedParserFactory.setFeedUrl(FEEDS + "pagine/?paged=1");
		List<Message> second = parser.parse();
		assertEquals(2, second.size());
		assertEquals("T10", second.get(0).getTitle());
	}

	/** "Errore di connessione": a feed that isn't there gives null. */
	@Test
	public void missingFeedGivesNull() {
		// The server answers 404 for a feed file that isn't there.
		assertNull(parse("assente", 1, ParserType.DOM));
	}
}
