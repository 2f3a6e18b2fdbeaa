/*
 * Turns plist-style XML into a PList tree through SAX callbacks: startElement opens containers,
 * characters collects text, and endElement turns each finished value into a child of the open
 * container. A <key> element's text waits in last_key and names the next value or container, so
 * <key>name</key><string>x</string> gives a child "name" with data "x". The stack holds the
 * parents of the open container, and after parse returns, current_element holds the outermost dict
 * or array. The tab tags and their item tags build PListArray nodes by their own rules. Value
 * elements inside a pushdetails block only switch flags and add nothing to the tree.
 */
package com.talretor.securebrowser.parser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class PListParser extends DefaultHandler {
    // Walk the tree
    // Build the structure
    /**
     * Following XML content sample:
     * <plist version="1.0">*
     * <dict> *
     * <key>name</key>
     * <string>CWC 2014</string>
     * <key>sport</key>
     * <string>Hockey</string>
     * <key>year</key>
     * <string>2014</string>
     * <key>start</key>
     * <date>1970-01-01T00:00:00Z</date>
     * <key>end</key>
     * <date>1970-01-01T00:00:00Z</date>
     * <key>mapurl</key>
     * <string>file://CanadaMap.pdf</string>
     * <key>games</key>
     * <array>
     * <dict>
     * <key>vs</key>
     * <string>@</string>
     * <key>away</key>
     * <string>DEN</string>
     * <key>time</key>
     * <string>7:30 pm</string>
     * <key>home</key>
     * <string>COL</string>
     * <key>place</key>
     * <string>BELL</string>
     * <key>date</key>
     * <string>Nov. 11</string>
     * <key>status</key>
     * <string>Game Played</string>
     * <key>videos</key>
     * <array>
     * <dict/>
     * </array>
     * <key>runscores</key>
     * <array>
     * <dict/>
     * </array>
     * </dict>
     * </array>
     * <key>music_url</key>
     * <string>file://CDN-CWC2014_WebApp_I-M-CANADA.mp3</string>
     * <key>text</key>
     * <string>THis is a test of the emergency broadcasting system !!!</string>
     * <key>home_color</key>
     * <string>255,255,255</string>
     * <key>home_label</key>
     * <string>Canada</string>
     * <key>away_color</key>
     * <string>255,255,255</string>
     * <key>away_label</key>
     * <string>Sweden</string>
     *
     * </dict>
     * </plist>
     */

    StringBuilder sb=null;
    /**
     * Parents of current_element, with the innermost on top. Dict and array push the parent once,
     * while the tab tags push the parent and then themselves.
     */
    Stack<PList> stack = new Stack<PList>();
    /**
     * Container that finished values are added to; after parsing it is the root.
     */
    public PList current_element;
    /**
     * Name from the last <key>, cleared once a value or container uses it.
     */
    String last_key = null;
    /**
     * Set by pushdetails; at most one of the three field flags below is true at a time.
     */
    private boolean isPushDict;
    private boolean isApplicationID;
    private boolean isClientID;
    private boolean isChannelName;

    public PListParser() {
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (qName.equals("plist")) {
            // nothing to do for the root element
        }
        else if (qName.equals("dict")) {
            // The outer container is saved so endElement can pop back to it. The first container
            // has no parent, so it is neither pushed nor attached and remains current_element at
            // the end.
            if (current_element != null) stack.push(current_element);
            current_element = new PList(qName,attributes);
            // A pending key replaces the tag name, so <key>games</key><array> gives a node named
            // "games".
            if (last_key != null) {
                current_element.qname = last_key;
                last_key = null;
            }
            if (!stack.empty()) {
                stack.peek().add(current_element);
            }
        }
        else if (qName.equals("array")) {
            if (current_element != null) stack.push(current_element);
            // Arrays become PListArray nodes and otherwise follow the same steps as dict.
            current_element = new PListArray(qName,attributes);
            if (last_key != null) {
                current_element.qname = last_key;
                last_key = null;
            }
            if (!stack.empty()) {
                stack.peek().add(current_element);
            }
        }
        else if (qName.equals("playerstab")) {
            // Tab tags also push themselves, so the tab stays on top of the stack while its item
            // elements take over current_element, and endElement pops twice for them.
            if (current_element != null) stack.push(current_element);
            current_element = new PListArray(qName,attributes);
            if (last_key != null) {
                current_element.qname = last_key;
                last_key = null;
            }
            if (!stack.empty()) stack.peek().add(current_element);
            stack.push(current_element);
        }
        else if (qName.equals("player")) {
            // Item tags are not pushed. The new node becomes current_element, is attached to the
            // tab on top of the stack, and receives the values that follow.
            current_element = new PListArray(qName,attributes);
            if (last_key != null) {
                current_element.qname = last_key;
                last_key = null;
            }
            if (!stack.empty()) {
                stack.peek().add(current_element);
            }
        }
        else if (qName.equals("pushdetails")) {
            // Entering push details clears all three field flags so none carries over from an
            // earlier block.
            isPushDict = true;
            isApplicationID = false;
            isClientID = false;
            isChannelName = false;
        }
        else if (qName.equals("awardstab")) {
            if (current_element != null) stack.push(current_element);
            current_element = new PListArray(qName,attributes);
            if (last_key != null) {
                current_element.qname = last_key;
                last_key = null;
            }
            if (!stack.empty()) stack.peek().add(current_element);
            stack.push(current_element);
        }
        else if (qName.equals("awardtrophy")) {
            current_element = new PListArray(qName,attributes);
            if (last_key != null) {
                current_element.qname = last_key;
                last_key = null;
            }
            if (!stack.empty()) {
                stack.peek().add(current_element);
            }
        }
        else if (qName.equals("historictab")) {
            if (current_element != null) stack.push(current_element);
            current_element = new PListArray(qName,attributes);
            if (last_key != null) {
                current_element.qname = last_key;
                last_key = null;
            }
            if (!stack.empty()) stack.peek().add(current_element);
            stack.push(current_element);
        }
        else if (qName.equals("historic")) {
            current_element = new PListArray(qName,attributes);
            if (last_key != null) {
                current_element.qname = last_key;
                last_key = null;
            }
            if (!stack.empty()) {
                stack.peek().add(current_element);
            }
        }
            else {
            // Inside push details these three tags set their flags, and every other tag starts a
            // fresh text buffer.
            if(isPushDict && (qName.equals("applicationid") || qName.equals("clientkey") || qName.equals("channelname"))) {

                // Exactly one flag is set so endElement knows which field ended. These tags do not
                // reset sb, so text already buffered stays in it.
                if(qName.equals("applicationid")){
                    isApplicationID = true;
                    isClientID = false;
                    isChannelName = false;

                }else if(qName.equals("clientkey")){

                    isApplicationID = false;
                    isClientID = true;
                    isChannelName = false;

                }else{

                    isApplicationID = false;
                    isClientID = false;
                    isChannelName = true;

                }
            }else{
                // Every other tag starts an empty buffer, which drops whitespace between elements
                // and gives an empty element such as <string/> the value "".
                sb = new StringBuilder();
            }
        }
    }


    @Override
    public void endElement(String uri, String localName, String qName) {
        if ((qName.equals("dict")) ||
                (qName.equals("array")) ||
                (qName.equals("playerstab")) ||
                (qName.equals("awardstab")) ||
                (qName.equals("historictab"))) {
            // One pop restores the parent container. For the outermost container the stack is
            // empty, so current_element stays as the root.
            if (!stack.empty())
                current_element = stack.pop();
            // Tab tags were pushed a second time, so the first pop only returned the tab itself.
            // With parent P the stack was [P, T], and the two pops leave current_element at P.
            if (!qName.equals("dict") && !qName.equals("array") && !stack.empty())
                current_element = stack.pop();
        }
        else if (qName.equals("plist")) {
            return;
        }else if(qName.equals("pushdetails")){

            // Leaving push details; each field flag was already cleared when its field ended.
            isPushDict = false;

        }
        else{
            // Inside push details the ended field's flag is cleared and its buffer reset so no
            // text carries into the next element. Nothing is added to the tree.
            if(isPushDict){
                if(isApplicationID){

                    isApplicationID = false;
                    if(sb!=null) {
                        sb.toString();
                        sb = null;

                    }

                }else if(isChannelName) {

                    isChannelName = false;
                    if(sb!=null) {
                        sb.toString();
                        sb = null;
                    }
                }else if (isClientID) {

                    isClientID = false;
                    if(sb!=null) {
                        sb.toString();
                        sb = null;
                    }
                }
            }else {
                // sb can be null here when an element had no text and no start buffer, which
                // gives an empty value.
                String value = qName.equals("true") || qName.equals("false") ? qName : (sb != null ? sb.toString() : "");
                // <true/> and <false/> carry no text, so value holds their tag name and they give
                // data "true" or "false". The buffer is cleared so later text starts fresh even
                // when no startElement resets it.
                sb = null;
                if (qName.equals("key")) {
                    // A key's text is not stored as a node; it only names what comes next.
                    last_key = value;
                } else if (qName.equals("player")) {
                    // After an item ends, last_key holds its name, so the next container or value
                    // is named "player" unless a <key> comes first.
                    last_key = "player";
                } else if (qName.equals("playerstab")) {
                    last_key = "playerstab";
                } else if (qName.equals("awardtrophy")) {
                    last_key = "awardtrophy";
                } else if (qName.equals("awardstab")) {
                    last_key = "awardstab";
                } else if (qName.equals("historic")) {
                    last_key = "historic";
                } else if (qName.equals("historictab")) {
                    last_key = "historictab";
                } else if (last_key != null) {
                    // Clearing the used key keeps it from naming a later value.
                    current_element.add(new PList(last_key, value));
                    last_key = null;
                } else {
                    // Without a key, as for items inside an array, the tag name is kept, so
                    // <string>x</string> becomes a child named "string".
                    current_element.add(new PList(qName, value));
                }
            }
        }
    }

    //===========================================================
    // Characters
    //===========================================================
    @Override
    public void characters(char[] ch, int start, int length) {
        // SAX may deliver one text run in several calls, so chunks are appended, and the buffer is
        // created here when no startElement made one.
        if (sb == null){
            sb = new StringBuilder();
        }
        sb.append(ch, start, length);
    }

    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        // Any external entity, such as a DTD named in the DOCTYPE, resolves to empty content, so
        // nothing is read beyond the given stream.
        return new InputSource(new ByteArrayInputStream(new byte[0]));
    }

    /**
     * The parser drives this object's callbacks. Fields are not reset, so a second call on the
     * same instance pushes the earlier root and nests the new tree under it.
     */
    public void parse(InputStream inStream) throws Exception{

             /* Get a SAXParser from the SAXPArserFactory. */
        SAXParserFactory factory = SAXParserFactory.newInstance();

        // With validation and namespaces off, qName is the raw tag text that the handlers compare
        // against.
        factory.setValidating(false);
        factory.setNamespaceAware(false);

        SAXParser parser = factory.newSAXParser();

             /*Parse the XML-File*/
        parser.parse(inStream, this);

    }

    /**
     * Turns "r,g,b" decimal text into a packed colour int with the top byte 0xff, so "255,128,0"
     * gives 0xffff8000. Null input, fewer than three parts, or parts with spaces or non-digits
     * return -1.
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
}
