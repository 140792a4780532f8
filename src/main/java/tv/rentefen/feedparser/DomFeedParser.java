/*
 * Reads a feed into Messages through a DOM tree: every item element becomes one Message, filled
 * from its element children by name.
 */
package tv.rentefen.feedparser;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class DomFeedParser extends BaseFeedParser {

	DomFeedParser(String feedUrl) {
		super(feedUrl);
	}

	ArrayList<Message> read(InputStream in) throws Exception {
		NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
				.getElementsByTagName("item");
		ArrayList<Message> messages = new ArrayList<Message>();
		for (int i = 0; i < items.getLength(); i++) {
			Message message = new Message();
			// Only direct children count, and text or comment nodes between them are skipped;
			// getTextContent joins any nested text.
			for (Node n = items.item(i).getFirstChild(); n != null; n = n.getNextSibling())
				if (n.getNodeType() == Node.ELEMENT_NODE)
					message.set(n.getNodeName(), n.getTextContent());
			messages.add(message);
		}
		return messages;
	}
}
