package tv.rentefen.feedparser;

import java.util.List;

/**
 * Both implementations fetch and read the feed on the calling thread.
 */
public interface FeedParser {
	// The feed's items as an ArrayList, or null when the feed can't be fetched or read.
	List<Message> parse();
}
