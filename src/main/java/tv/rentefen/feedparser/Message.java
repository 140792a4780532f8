package tv.rentefen.feedparser;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

// One item of an RSS feed; an element the item lacks reads as "" (a missing or broken link as null).
public class Message implements Serializable {

	private String title = "", link = "", content = "", image = "", cat = "", sez = "";

	// Stores the text of the item's child element called name; other elements are ignored.
	void set(String name, String value) {
		// Trimmed so whitespace around the element's text never reaches the getters.
		value = value.trim();
		switch (name) {
		case "title": title = value; break;
		case "link": link = value; break;
		// Matched with its prefix, since both parsers pass the qualified name.
		case "content:encoded": content = value; break;
		case "image": image = value; break;
		case "cat": cat = value; break;
		case "sez": sez = value; break;
		}
	}

	public String getTitle() {
		return title;
	}

	/**
	 * A new URL on each call. The default empty link is malformed, so it gives null.
	 */
	public URL getLink() {
		try {
			return new URL(link);
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public String getContent() {
		return content;
	}

	public String getImage() {
		return image;
	}

	public String getCat() {
		return cat;
	}

	public String getSez() {
		return sez;
	}
}
