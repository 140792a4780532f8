/*
 * Selects the reader FeedParserFactory.getParser builds: a DOM tree or a SAX stream.
 */
package tv.rentefen.feedparser;

public enum ParserType {
	DOM, SAX
}
