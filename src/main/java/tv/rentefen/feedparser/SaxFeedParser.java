/*
 * Reads a feed into Messages with a streaming SAX handler: an item start opens a Message, each
 * child end stores the text gathered since the last start tag, and the item end appends it.
 */
package tv.rentefen.feedparser;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

class SaxFeedParser extends BaseFeedParser {

	SaxFeedParser(String feedUrl) {
		super(feedUrl);
	}

	ArrayList<Message> read(InputStream in) throws Exception {
		final ArrayList<Message> messages = new ArrayList<Message>();
		SAXParserFactory.newInstance().newSAXParser().parse(in, new DefaultHandler() {
			Message message;
			StringBuilder text = new StringBuilder();

			public void startElement(String uri, String localName, String qName, Attributes attributes) {
				if (qName.equals("item"))
					message = new Message();
				// Reset at each start tag, because characters may arrive in several chunks that
				// append here.
				text.setLength(0);
			}

			public void characters(char[] ch, int start, int length) {
				text.append(ch, start, length);
			}

			public void endElement(String uri, String localName, String qName) {
				// Elements outside an item, such as the channel title, are ignored.
				if (message == null)
					return;
				if (qName.equals("item")) {
					messages.add(message);
					message = null;
				} else
					message.set(qName, text.toString());
			}
		});
		return messages;
	}
}
