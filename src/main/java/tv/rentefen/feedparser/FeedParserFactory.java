package tv.rentefen.feedparser;

import android.content.Context;

public class FeedParserFactory {

	private static String feedUrl;

	public static void setFeedUrl(String url) {
		feedUrl = url;
	}

	// The parser reads the URL set last before this call.
	public static FeedParser getParser(Context context, ParserType type) {
		// Any type but DOM, null included, gets the SAX parser.
		return type == ParserType.DOM ? new DomFeedParser(feedUrl) : new SaxFeedParser(feedUrl);
	}
}
