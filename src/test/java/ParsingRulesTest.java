/*
 * Feeds fixed strings and bytes to the client's XML tokenizer, XML writer and UTF-8 reader, and
 * pins their output, token codes and failures.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of the stream codec every job rests on: XmlTokenizer, XmlWriter and Utf8Reader. */
public class ParsingRulesTest {
    @BeforeClass
    public static void start() throws Exception {
        Harness.start(); // XmlWriter reaches UM, whose start-up needs the host
    }

    private static XmlTokenizer tokens(String xml) {
        return new XmlTokenizer(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void tokenizerReadsTagsAttributesTextAndTheEnd() {
        // The prolog and the white space before the root give no token. The codes asserted below
        // are 2 for a start tag, 4 for text, 3 for an end tag and 1 for the end of input.
        XmlTokenizer t = tokens("<?xml version='1.0'?> <iq type='set' id=\"a1\"><body>x &lt;&amp;&apos;&quot;&#38; y</body><item jid='j'/></iq>");
        assertEquals(2, t.nextToken());
        assertEquals("iq", t.getTagName());
        assertEquals("set", t.getAttribute("type"));
        assertEquals("a1", t.getAttribute("id"));
        assertEquals(2, t.nextToken());
        assertEquals(4, t.nextToken());
        // Named entities decode, while the numeric reference &#38; is expected to come out as ?.
        assertEquals("x <&'\"? y", t.getText());
        assertEquals(3, t.nextToken());
        assertEquals("body", t.getTagName());
        // A self-closing item yields a start token and then an end token named item.
        assertEquals(2, t.nextToken());
        assertEquals("j", t.getAttribute("jid"));
        assertEquals(3, t.nextToken());
        assertEquals("item", t.getTagName());
        assertEquals(3, t.nextToken());
        assertEquals("iq", t.getTagName());
        assertEquals(1, t.nextToken());
    }

    @Test
    public void writerSendsOnlyOnFlushAndEscapes() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XmlWriter w = new XmlWriter(out);
        w.openTag("message");
        w.writeAttribute("to", "a'b\"c");
        // A null value writes no attribute at all.
        w.writeAttribute("type", null);
        w.openTag("body");
        w.writeText("1 < 2 & 3");
        w.closeTag();
        w.openTag("x");
        w.closeTag();
        // Nothing reaches the stream before flush, and dirty marks output that is written but not
        // yet sent.
        assertEquals(0, out.size());
        assertTrue(w.dirty);
        w.flush();
        // Values are single-quoted with ' and " escaped, and text escapes < and &. An element with
        // no content closes as <x/>, and the unclosed message stays open.
        assertEquals("<message to='a&apos;b&quot;c'><body>1 &lt; 2 &amp; 3</body><x/>", out.toString("UTF-8"));
        assertFalse(w.dirty);
        w.closeTag();
        w.closeTag();
        w.flush();
        assertEquals("<message to='a&apos;b&quot;c'><body>1 &lt; 2 &amp; 3</body><x/></message>", out.toString("UTF-8"));
    }

    @Test
    public void utf8ReaderDecodesOneTwoAndThreeBytesAndRejectsFour() throws Exception {
        byte[] text = "aé€".getBytes(StandardCharsets.UTF_8);
        Utf8Reader r = new Utf8Reader(new ByteArrayInputStream(text));
        char[] buf = new char[8];
        // Characters of one, two and three bytes, six bytes in all, read back as three chars.
        assertEquals(3, r.read(buf, 0, 8));
        assertEquals("aé€", new String(buf, 0, 3));
        assertEquals(-1, r.read(buf, 0, 8));
        assertEquals('€', new Utf8Reader(new ByteArrayInputStream(new byte[] {(byte) 0xe2, (byte) 0x82, (byte) 0xac})).read());
        try {
            // A character outside the 16-bit range, which UTF-8 encodes in four bytes, is refused
            // with UnsupportedEncodingException.
            new Utf8Reader(new ByteArrayInputStream("😀".getBytes(StandardCharsets.UTF_8))).read();
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof UnsupportedEncodingException);
        }
    }
}
