/*
 * Parses property-list XML from strings with PListParser and walks the resulting PList tree. The
 * parse helper runs the parser over UTF-8 bytes and returns the parser's current_element field,
 * which after a full parse holds the root dict. Lookups follow dotted paths through nested dicts.
 * Values, including integers and the true and false elements, come back as strings in data.
 */
package com.talretor.securebrowser.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.xml.sax.SAXException;

public class PListParserTest {

    private static PList parse(String xml) throws Exception {
        PListParser parser = new PListParser();
        parser.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        return parser.current_element;
    }

    @Test
    public void readsNestedValuesByDottedPath() throws Exception {
        PList root = parse("<?xml version=\"1.0\"?><plist version=\"1.0\"><dict>"
                + "<key>app</key><dict><key>name</key><string>Browser</string>"
                + "<key>limit</key><integer>500</integer>"
                + "<key>vpn</key><dict><key>enabled</key><true/><key>trial</key><false/></dict></dict>"
                + "<key>hosts</key><array><string>a.example</string><string>b.example</string></array>"
                + "</dict></plist>");

        assertEquals("Browser", root.getData("app.name"));
        assertEquals(500, Integer.parseInt(root.get("app.limit").data));
        assertEquals("true", root.getData("app.vpn.enabled"));
        assertEquals("false", root.getData("app.vpn.trial"));
        PList hosts = root.get("hosts");
        assertTrue(hosts instanceof PListArray);
        assertEquals(2, hosts.size());
        assertEquals("b.example", hosts.getAt(1).data);
        // A path through a key that does not exist returns null instead of throwing.
        assertNull(root.get("app.missing.key"));
    }

    @Test
    public void groupsRepeatedNamesIntoAnArray() throws Exception {
        // The server key appears twice in one dict, and both values are kept rather than the
        // second overwriting the first.
        PList root = parse("<plist><dict><key>server</key><string>one</string>"
                + "<key>server</key><string>two</string><key>port</key><integer>1194</integer></dict></plist>");

        PList servers = root.get("server");
        assertEquals(2, servers.size());
        assertEquals("one", servers.getAt(0).data);
        // A key seen only once is still reached with getAt(0) and reports size 1, so single and
        // repeated keys are read the same way.
        assertEquals("1194", root.get("port").getAt(0).data);
        assertEquals(1, root.get("port").size());
    }

    @Test(expected = SAXException.class)
    public void rejectsMalformedFile() throws Exception {
        // The string element is never closed before </dict>, so the XML is not well-formed and
        // parsing ends in a SAXException.
        parse("<plist><dict><key>app</key><string>open</dict></plist>");
    }
}
