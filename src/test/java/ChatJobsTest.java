/*
 * JUnit tests drive the chat client's screens through Harness against a local server, while a
 * separate connection for bob plays the other party and checks the XML stanzas the client sends.
 * The server is started once for the class. Before each test bob comes online, alice logs in and
 * the BOB row is selected; after each test bob's connection is closed. Each test fires commands on
 * screens, reads back the screen the client moves to, and matches bob's received elements by name
 * and child text.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 4-8: chat, instant message, common phrases, chat history, status. */
public class ChatJobsTest {
    /**
     * bob's connection is opened in login and closed in close, so each test starts with a new one.
     */
    private Harness.Peer bob;

    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
    }

    @Before
    public void login() throws Exception {
        // bob is made available before alice logs in, and the chat test sends him messages through
        // this connection.
        bob = new Harness.Peer("bob", "localhost").available();
        Harness.login("alice@localhost", "alice123");
        // Each test starts with the BOB row selected; a test that moves the selection selects BOB
        // again before acting on him.
        Harness.select("BOB");
    }

    @After
    public void close() throws Exception {
        bob.close();
    }

    /**
     * Waits on bob's connection for a message stanza whose body child equals body exactly, and
     * returns it so callers can read its attributes and other children.
     */
    private ChatServer.Element message(String body) throws Exception {
        return bob.expect(e -> e.name.equals("message") && body.equals(e.childText("body")));
    }

    @Test
    public void chatSendsAndReceives() throws Exception {
        Harness.fire(UM.session, Commands.session);
        ChatDialog dialog = Harness.screen(ChatDialog.class);
        // Send with the text field still empty adds nothing: the dialog still holds only its
        // single input item.
        Harness.fire(dialog, Commands.send);
        assertEquals(1, dialog.size());
        Harness.type(dialog, 0, "hello bob");
        Harness.fire(dialog, Commands.send);
        // The stanza reaches bob from alice's full address with the mobile resource, and the sent
        // text is added to the dialog as item 1.
        assertEquals("alice@localhost/mobile", message("hello bob").attr("from"));
        assertEquals("hello bob", ((StringItem) dialog.get(1)).getText());

        // A chat from bob makes a ChatDialog other than the open one current, and his text is item
        // 1 of that form.
        bob.send("<message to='alice@localhost' type='chat'><body>hi alice</body></message>");
        Harness.waitFor(() -> UM.getCurrent() != dialog && UM.getCurrent() instanceof ChatDialog);
        assertEquals("hi alice", ((StringItem) (Harness.screen(Form.class)).get(1)).getText());

        // After back, a message with no type opens no dialog; the session list gets the row "BOB :
        // 新消息" instead.
        Harness.fire(UM.getCurrent(), Commands.back);
        bob.send("<message to='alice@localhost'><body>later</body></message>");
        Harness.waitFor(() -> Harness.row("BOB : 新消息") != -1);
    }

    @Test
    public void instantMessageNeedsRecipientSubjectAndBody() throws Exception {
        // The compose form takes the recipient at item 0, the subject at 1 and the body at 2. With
        // the subject empty, OK leaves the form current.
        Harness.fire(UM.session, Commands.instantMessage);
        ComposeForm form = Harness.screen(ComposeForm.class);
        Harness.type(form, 0, "bob@localhost");
        Harness.type(form, 2, "the body");
        Harness.fire(form, Commands.ok);
        assertEquals(form, UM.getCurrent());
        Harness.type(form, 1, "the subject");
        Harness.fire(form, Commands.ok);
        // Once all three are set, the client returns to the session list and bob's message carries
        // the subject as a child.
        Harness.screen(FileListScreen.class);
        assertEquals("the subject", message("the body").childText("subject"));
        assertEquals(UM.session, UM.getCurrent());
    }

    @Test
    public void commonPhraseIsSentAndKept() throws Exception {
        UM.session.setSelectedIndex(Harness.row("Friends"), true);
        Harness.fire(UM.session, Commands.commonPhrases); // a group row has no one to send to
        assertEquals(UM.session, UM.getCurrent());
        Harness.select("BOB");
        Harness.fire(UM.session, Commands.commonPhrases);
        CommonPhrasesList list = Harness.screen(CommonPhrasesList.class);
        // Index 1 selects the second phrase, which bob must receive as "好的，没问题".
        list.setSelectedIndex(1, true);
        Harness.fire(list, Harness.command(list, "sendCommand"));
        message("好的，没问题");
        // The sent phrase is also kept in bob's history, with the "alice>" prefix.
        assertTrue(UM.getMessages("bob@localhost").toString().contains("alice>"));
        assertTrue(UM.getMessages("bob@localhost").toString().contains("好的，没问题"));
        Harness.screen(FileListScreen.class);
    }

    @Test
    public void chatHistoryPages() throws Exception {
        // Thirteen untyped messages from bob go into his history, and the test waits until the
        // last one, m12, is there.
        for (int i = 0; i < 13; i++) {
            bob.send("<message to='alice@localhost'><body>m" + i + "</body></message>");
        }
        Harness.waitFor(() -> UM.getMessages("bob@localhost") != null && UM.getMessages("bob@localhost").toString().contains("m12"));
        // The stored count is read from the history Vector rather than taken as 13.
        int stored = ((java.util.Vector) UM.getMessages("bob@localhost")).size();
        Harness.select("BOB");
        Harness.fire(UM.session, Commands.chatHistory);
        ChatHistory history = Harness.screen(ChatHistory.class);
        // The history opens on a full page, and previous page still shows a full page.
        assertEquals(Resources.pageSize, history.size());
        Harness.fire(history, Commands.previousPage);
        assertEquals(Resources.pageSize, history.size());
        // Next page shows the stored count minus one page. For example, 13 stored with a page size
        // of 10 gives 3.
        Harness.fire(history, Commands.nextPage);
        assertEquals(stored - Resources.pageSize, history.size());
        Harness.fire(history, Commands.previousPage);
        assertEquals(Resources.pageSize, history.size());
    }

    @Test
    public void statusChangeIsSentAsPresence() throws Exception {
        Harness.fire(UM.session, Commands.changeStatus);
        StatusForm form = Harness.screen(StatusForm.class);
        // Cancel returns to the session list with the title still "状态：空闲".
        Harness.fire(form, Commands.cancel);
        Harness.screen(FileListScreen.class);
        assertEquals("状态：空闲", UM.session.getTitle());
        Harness.fire(UM.session, Commands.changeStatus);
        form = Harness.screen(StatusForm.class);
        ((javax.microedition.lcdui.ChoiceGroup) form.get(0)).setSelectedIndex(2, true);
        Harness.type(form, 1, "meeting");
        Harness.fire(form, Commands.ok);
        // Choice 2 with the text "meeting" reaches bob as a presence whose show child is dnd and
        // whose status child is the text, and the session title becomes "状态：忙碌".
        ChatServer.Element p = bob.expect(e -> e.name.equals("presence") && "dnd".equals(e.childText("show")));
        assertEquals("meeting", p.childText("status"));
        assertEquals("状态：忙碌", UM.session.getTitle());
    }
}
