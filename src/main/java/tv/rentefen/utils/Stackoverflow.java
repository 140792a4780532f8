package tv.rentefen.utils;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Stackoverflow {

    /**
     * Answers the titles of the feed's entries: the title child of each item or entry element.
     */
    public List<String> parse(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser detect it from the document.
        parser.setInput(in, null);
        List<String> titles = new ArrayList<String>();
        // Depth of the entry being read, 0 outside entries.
        int entry = 0;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                // Depth counts from 1 at the root, so entry stays 0 only when no entry is open.
                String name = parser.getName();
                // Keeping the depth means only a title directly under the entry counts, not one in
                // a nested element or the feed's own title.
                if (name.equals("item") || name.equals("entry"))
                    entry = parser.getDepth();
                else if (name.equals("title") && parser.getDepth() == entry + 1)
                    titles.add(parser.nextText());
            } else if (event == XmlPullParser.END_TAG && parser.getDepth() == entry) {
                // This is the entry's own end tag. Outside entries no end tag has depth 0, so the
                // reset never fires there.
                entry = 0;
            }
        }
        return titles;
    }
}
