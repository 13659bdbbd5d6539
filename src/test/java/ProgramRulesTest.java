/*
 * Calls the MIDlet's classes directly to check rules the job tests lean on. These are contact
 * labels and presence logging, the width that text wrapping returns, the time stamp pattern, and
 * the refusal of an oversized file and of a second transfer.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules and branches the jobs rest on: contact tables, text wrapping, time stamps, transfer refusals. */
public class ProgramRulesTest {
    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
    }

    @Test
    public void contactTablesLabelContactsAndLogOnlyPresenceChanges() throws Exception {
        Harness.logout();
        UM.addContact(new Message("zed@rules", "Zed", "Rules"), false);
        // A second entry for the same JID that carries a status turns the label into nickname,
        // colon, status.
        UM.addContact(new Message("zed@rules", "busy", 2, "Rules"), false);
        ContactItem item = (ContactItem) ((java.util.Hashtable) UM.rosterTable.get("Rules")).get("zed@rules");
        assertEquals("Zed : busy", item.getLabel());
        // An empty nickname leaves the JID as the label.
        UM.addContact(new Message("nick@rules", "", 0, "Rules"), false);
        assertEquals("nick@rules", ((ContactItem) ((java.util.Hashtable) UM.rosterTable.get("Rules")).get("nick@rules")).getLabel());

        assertEquals(-1, UM.getPresence("nobody@rules"));
        // The presence of an unknown JID reads -1, and setting it adds no entry.
        UM.setPresence("nobody@rules", 3);
        assertEquals(-1, UM.getPresence("nobody@rules"));
        // Neither the first value 4, nor a repeat of it, nor a move to 7 writes a message. Only
        // the move to 1 adds one line, and that line starts with status>.
        UM.setPresence("zed@rules", 4);
        assertNull(UM.getMessages("zed@rules"));
        UM.setPresence("zed@rules", 4);
        assertNull(UM.getMessages("zed@rules"));
        UM.setPresence("zed@rules", 7);
        assertNull(UM.getMessages("zed@rules"));
        UM.setPresence("zed@rules", 1);
        assertEquals(1, ((Vector) UM.getMessages("zed@rules")).size());
        assertTrue(((String) ((Vector) UM.getMessages("zed@rules")).elementAt(0)).startsWith("status>"));
        assertEquals(1, UM.getPresence("zed@rules"));
        UM.clearAll();
        assertEquals(-1, UM.getPresence("zed@rules"));
    }

    @Test(timeout = 10000)
    public void wrappedTextBreaksAtSpacesNewlinesAndOverlongWords() {
        Font font = Font.getDefaultFont();
        // The width fits "aaaa b" but not "aaaa bbbb", so that text breaks at the space and the
        // call returns the width of its last line, bbbb.
        int width = font.stringWidth("aaaa b");
        // Empty text, like zero width below, gives 0.
        assertEquals(0, TextRenderer.drawWrappedText("", font, null, width, 100, 0, 0, null));
        assertEquals(0, TextRenderer.drawWrappedText("aaaa", font, null, 0, 100, 0, 0, null));
        assertEquals(font.stringWidth("bbbb"), TextRenderer.drawWrappedText("aaaa bbbb", font, null, width, 100, 0, 0, null));
        assertEquals(font.stringWidth("cd"), TextRenderer.drawWrappedText("ab\ncd", font, null, width, 100, 0, 0, null));
        String word = "abcdefghijklmnopqrstuvwxyz";
        int cut = font.stringWidth("abcdef");
        // An overlong word is cut at the width, so its last piece is wider than 0 and no wider
        // than cut.
        int last = TextRenderer.drawWrappedText(word, font, null, cut, 100, 0, 0, null);
        assertTrue(last > 0 && last <= cut);
        // A width of 1 fits no letter, yet each letter still goes on a line of its own, leaving b
        // last.
        assertEquals(font.charWidth('b'), TextRenderer.drawWrappedText("ab", font, null, 1, 100, 0, 0, null));
    }

    @Test
    public void timeStampsReadYearMonthDayAndClockTime() {
        // The stamp reads (year/month/day, three spaces, hh:mm:ss) followed by two spaces.
        assertTrue(Clock.getFormattedTime().matches("\\(\\d{4}/\\d{1,2}/\\d{1,2}   \\d\\d:\\d\\d:\\d\\d\\)  "));
    }

    @Test
    public void aSecondTransferAndAnOversizedFileAreRefused() throws Exception {
        try (Harness.Peer bob = new Harness.Peer("bob", "localhost").available()) {
            Harness.login("alice@localhost", "alice123");
            // An offer of 900000000000 bytes, once accepted, is expected to be refused with a
            // message naming 内存不足.
            bob.send(FileJobsTest.control("FileSend", "s9", "big.bin", 900000000000L, "h:1"));
            RequestAlert alert = Harness.screen(RequestAlert.class);
            Harness.fire(alert, Harness.command(alert, "acceptCommand"));
            bob.expect(e -> e.toXml().contains("FileRecvRefuse"));
            assertTrue(bob.expect(e -> e.name.equals("message")).childText("body").contains("内存不足"));
            Harness.screen(ChatCanvas.class);
            Harness.settle();
            Harness.fire(UM.session.statusCanvas, Harness.command(UM.session.statusCanvas, "confirmCommand"));
            Harness.waitFor(() -> UM.session.transfer == null);

            // Starting a send to carol fills the transfer slot, so bob's next offer is refused
            // with a message naming 文件传送. Cancelling then frees the slot for later tests.
            Harness.select("CAROL");
            Harness.fire(UM.session, Commands.sendFile);
            Harness.waitFor(() -> UM.session.transfer != null);
            bob.send(FileJobsTest.control("FileSend", "s10", "other.bin", 10, "h:1"));
            bob.expect(e -> e.toXml().contains("FileRecvRefuse"));
            assertTrue(bob.expect(e -> e.name.equals("message")).childText("body").contains("文件传送"));
            UM.session.transfer.commandAction(Harness.command(UM.session.transfer, "cancelCmd"), UM.session.transfer.fileList);
            Harness.waitFor(() -> UM.session.transfer == null);
        }
    }
}
