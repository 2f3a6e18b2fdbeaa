/*
 * Mirrors an XML document as a PList tree: each element becomes a node named by its tag, with its
 * attributes and trimmed text, attached to its parent in document order. The constructor's
 * synthetic "root" node is the document element's parent, and after parse current_element is back
 * at that root. startElement pushes the open node and endElement pops it, so the stack follows
 * element nesting. The static helpers read parsed values, turning "r,g,b" text into a colour and
 * building a Date from a node's date and time children.
 */
package com.talretor.securebrowser.parser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Stack;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class XMLParser extends DefaultHandler {
    // Walk the tree
    // Build the structure

    StringBuilder sb=null;
    Stack<PList> stack = new Stack<PList>();
    public PList current_element;


    public XMLParser() {
        // Gives the document element a parent, so the peek and pop calls find a non-empty stack.
        current_element = new PList("root", (Attributes)null);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Repeated tags stay as separate children in order and are grouped only when a lookup
        // builds the map.
        stack.push(current_element);
        current_element = new PList(qName,attributes);
        stack.peek().add(current_element);
    }


    @Override
    public void endElement(String uri, String localName, String qName) {
        // Stores the trimmed text collected since the previous element end. When none arrived,
        // data keeps its prior value, the empty string by default.
        if (sb!= null) {
            current_element.data = sb.toString().trim();
            sb = null;
        }
        current_element = stack.pop();
    }

    //===========================================================
    // Characters
    //===========================================================
    @Override
    public void characters(char[] ch, int start, int length) {
        // Text may arrive in several chunks, so it goes into one buffer until the next element
        // end.
        if (sb == null){
            sb = new StringBuilder();
        }
        sb.append(ch, start, length);
    }

    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        // Any external entity or DTD resolves to empty content, so only the given stream is read.
        return new InputSource(new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Fields are not reset, so a second call adds that document's element as another child of the
     * same root.
     */
    public void parse(InputStream inStream) throws Exception{

             /* Get a SAXParser from the SAXPArserFactory. */
        SAXParserFactory factory = SAXParserFactory.newInstance();

        factory.setValidating(false);
        factory.setNamespaceAware(false);

        SAXParser parser = factory.newSAXParser();

             /*Parse the XML-File*/
        parser.parse(inStream, this);

    }

    /**
     * Same conversion as PListParser's: "0,0,255" gives 0xff0000ff, and malformed text gives -1.
     */
    public static int stringToColor(String csv_color) {
        try {
            String[] parts = csv_color.split(",",0);
            int red = Integer.parseInt(parts[0]);
            int green = Integer.parseInt(parts[1]);
            int blue = Integer.parseInt(parts[2]);
            return (red << 16)|(green << 8)| blue|0xff000000;
        } catch (Exception e) {
            return -1;
        }
    }


    public static Date gameDate(PList value) {
        try {
            String dt = value.getData("date");
            if (dt == null) return null;
            // Text before the first digit is dropped, so "Sat 11/5/14" becomes "11/5/14"; text
            // without a digit is kept whole.
            for (int i = 0; i < dt.length(); i++) {
                if (Character.isDigit(dt.charAt(i))) {
                    dt = dt.substring(i);
                    break;
                }
            }
            String tm = value.getData("time");
            String[] pa = dt.split("/");
            Character lc;
            StringBuilder sb = new StringBuilder();
            // A null or empty time throws here, and the catch below turns that into a null result.
            lc = tm.charAt(0);
            sb.append(lc);
            // insert a space between the digits and a following am/pm or zone suffix
            for (int i = 1; i < tm.length(); i++) {
                Character cc = tm.charAt(i);
                if (Character.isDigit(lc) && Character.isJavaIdentifierStart(cc)) {
                    sb.append(" ");
                }
                sb.append(cc);
                lc = cc;
            }
            // "7:30pm ET" becomes "7:30 pm ET" and splits on space, '|' or ':' into
            // ["7","30","pm","ET"].
            String[] pt = sb.toString().split("[ |:]");
            Calendar cal = null;
            // A date without all of month, day and year returns null. A time with fewer than three
            // parts, such as "7pm" giving ["7","pm"], falls back to 12:00 am.
            if (pa.length < 3) return null;
            if (pt.length < 3) pt = new String[]{"12","00","am"};
            // Three parts means no zone suffix and Los Angeles time. ET, CT, MT and HT pick their
            // zones, and any other suffix falls back to Los Angeles. With more than four parts cal
            // stays null, so the next set throws and the result is null.
            if (pt.length == 3) {
                cal = Calendar.getInstance(TimeZone.getTimeZone("America/Los_Angeles"));
            }
            else if (pt.length == 4) {
                if (pt[3].equals("ET")) {
                    cal = Calendar.getInstance(TimeZone.getTimeZone("America/New_York"));
                }
                else if (pt[3].equals("CT")) {
                    cal = Calendar.getInstance(TimeZone.getTimeZone("America/Chicago"));
                }
                else if (pt[3].equals("MT")) {
                    cal = Calendar.getInstance(TimeZone.getTimeZone("America/Denver"));
                }
                else if (pt[3].equals("HT")) {
                    cal = Calendar.getInstance(TimeZone.getTimeZone("Pacific/Honolulu"));
                }
                else {
                    cal = Calendar.getInstance(TimeZone.getTimeZone("America/Los_Angeles"));
                }
            }
            // Years of three or more digits are used as given and shorter ones get 2000 added, so
            // "14" gives 2014. The text month is 1-based and Calendar's is 0-based, so "11"
            // becomes 10.
            pa[2] = pa[2].trim();
            if (pa[2].length() > 2) {
                cal.set(Calendar.YEAR, Integer.parseInt(pa[2]));
            }
            else {
                cal.set(Calendar.YEAR, Integer.parseInt(pa[2])+2000);
            }
            cal.set(Calendar.MONTH, Integer.parseInt(pa[0])-1);
            cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(pa[1]));

            // Only lowercase "am" counts as morning; any other marker is taken as afternoon.
            cal.set(Calendar.AM_PM, pt[2].equals("am")?Calendar.AM:Calendar.PM);
            cal.set(Calendar.HOUR, Integer.parseInt(pt[0]));
            // The 24-hour value is set last so Calendar resolves the hour from it: 12 am gives 0,
            // 12 pm gives 12 and 7 pm gives 19.
            cal.set(Calendar.HOUR_OF_DAY, pt[2].equals("am")?((Integer.parseInt(pt[0])==12)?0:Integer.parseInt(pt[0])):(Integer.parseInt(pt[0])==12)?12:Integer.parseInt(pt[0])+12);
            cal.set(Calendar.MINUTE, Integer.parseInt(pt[1]));
            cal.set(Calendar.SECOND, 0);
            return cal.getTime();
        } catch (Exception e) {
            // Any parse or lookup failure is printed and reported as a null date.
            e.printStackTrace();
            return null;
        }
    }
}
