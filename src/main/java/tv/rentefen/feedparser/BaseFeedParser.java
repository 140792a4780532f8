package tv.rentefen.feedparser;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

// Fetches the feed over HTTP and hands the stream to the subclass's XML reader.
abstract class BaseFeedParser implements FeedParser {

	private final String feedUrl;

	BaseFeedParser(String feedUrl) {
		this.feedUrl = feedUrl;
	}

	/**
	 * Any failure, from a bad URL to broken XML, gives null rather than an exception. The stream
	 * closes either way.
	 */
	public List<Message> parse() {
		try (InputStream in = new URL(feedUrl).openStream()) {
			return read(in);
		} catch (Exception e) {
			return null;
		}
	}

	abstract ArrayList<Message> read(InputStream in) throws Exception;
}
