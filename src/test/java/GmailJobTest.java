/*
 * Drives a gmail.com account through the MIDlet's screens: a refused and then a TLS login, adding
 * bob, a chat, a rename, a status change and accepting carol. Bob and carol are Harness socket
 * peers on the gmail.com domain. Each step waits for a screen, or for a stanza that a peer must
 * receive, before the next step starts.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 25: a gmail.com account over SSL to talk.google.com:5223 (the stand-in, by stubs/hosts). */
public class GmailJobTest {
    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
    }

    @Test
    public void gmailAccountLogsInChatsAndKeepsItsRoster() throws Exception {
        try (Harness.Peer bob = new Harness.Peer("bob", "gmail.com").available();
                Harness.Peer carol = new Harness.Peer("carol", "gmail.com").available()) {
            // After the refused try, field 0 still holds the account, so only the password is
            // typed.
            Harness.refusedLogin("alice@gmail.com");
            UM.show(UM.mainScreen);
            Harness.type(UM.mainScreen, 1, "alice123");
            Harness.fire(UM.mainScreen, Commands.login);
            Harness.screen(FileListScreen.class);
            Harness.settle();
            // Secure mode shows that the login went over the TLS stream.
            assertTrue(UM.account.isSecureMode());

            Harness.fire(UM.session, Commands.addFriend);
            AddAccountForm add = Harness.screen(AddAccountForm.class);
            Harness.field(add, "用户帐号").setString("bob@gmail.com");
            Harness.field(add, "昵称").setString("Bobby");
            Harness.fire(add, Commands.ok);
            bob.expect(e -> "subscribe".equals(e.attr("type")) && "alice@gmail.com".equals(e.attr("from")));
            bob.send(Harness.rosterSet("alice@gmail.com", "Alice", "Friends"));
            bob.send("<presence type='subscribe' to='alice@gmail.com'/>");
            Harness.select("Bobby");
            // The server strips group children from roster items it sends on a TLS stream, so
            // Bobby is expected under the row 我的好友 whatever group the item carries.
            assertEquals("我的好友", UM.session.getString(Harness.row("我的好友")));
            Harness.waitFor(() -> UM.getPresence("bob@gmail.com") == 0);

            Harness.fire(UM.session, Commands.session);
            ChatDialog dialog = Harness.screen(ChatDialog.class);
            Harness.type(dialog, 0, "hi from gmail");
            Harness.fire(dialog, Commands.send);
            bob.expect(e -> "hi from gmail".equals(e.childText("body")));
            Harness.fire(dialog, Commands.back);

            Harness.rename("Bobby", "Robert");
            Harness.fire(UM.session, Commands.editFriend);
            // Cancelling this edit form is expected to reach bob as an unsubscribed presence from
            // alice, and the roster screen is expected to return.
            Harness.fire(Harness.screen(AddAccountForm.class), Commands.cancel);
            bob.expect(e -> "unsubscribed".equals(e.attr("type")) && "alice@gmail.com".equals(e.attr("from")));
            Harness.screen(FileListScreen.class);

            Harness.fire(UM.session, Commands.changeStatus);
            StatusForm status = Harness.screen(StatusForm.class);
            ((javax.microedition.lcdui.ChoiceGroup) status.get(0)).setSelectedIndex(3, true);
            // Index 3 of the status choice, selected just above, is expected to go out as show
            // away.
            Harness.fire(status, Commands.ok);
            bob.expect(e -> e.name.equals("presence") && "away".equals(e.childText("show")));

            // Alice's gmail.com roster holds no carol, so the server delivers this subscribe
            // unchanged and the MIDlet asks about it through a ContactForm.
            carol.send("<presence type='subscribe' to='alice@gmail.com'/>");
            ContactForm request = Harness.screen(ContactForm.class);
            Harness.fire(request, Commands.accept);
            carol.expect(e -> "subscribed".equals(e.attr("type")) && "alice@gmail.com".equals(e.attr("from")));
            Harness.select("carol");
        }
    }
}
