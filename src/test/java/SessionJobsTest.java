/*
 * Exercises the session jobs through the login screen against the Harness server. It covers the
 * saved account record, login errors, roster and presence display, refresh, forced logout on a
 * second login, a version answer, and a silent stream that is kept alive and then lost.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 1-3, 13, 22-24 and 26: start, login, roster, refresh, logout, forced logout, keep-alive, version. */
public class SessionJobsTest {
    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
    }

    @Test
    public void startShowsTheLoginScreenWithTheSavedAccount() throws Exception {
        Harness.login("alice@localhost/phone", "alice123");
        Harness.logout();
        // Record 1 of the account store holds UTF strings in this order: domain, user, a third
        // string skipped here, then resource.
        RecordStore rs = RecordStore.openRecordStore("account", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        assertEquals("localhost", in.readUTF());
        assertEquals("alice", in.readUTF());
        // A new login form fills field 0 from that record as user@domain, without the resource.
        LoginForm form = new LoginForm();
        assertEquals("alice@localhost", ((javax.microedition.lcdui.TextField) form.get(0)).getString());
        in.readUTF();
        assertEquals("phone", in.readUTF());
    }

    @Test
    public void loginReportsEachMistake() throws Exception {
        Harness.logout();
        Harness.type(UM.mainScreen, 0, "alice.localhost");
        Harness.fire(UM.mainScreen, Commands.login);
        // The format alert is read at once, with no wait.
        assertEquals("用户名格式不正确或为空", Harness.alertText());

        Harness.refusedLogin("alice@localhost");

        // A domain the client cannot connect to ends on the connection failure alert.
        Harness.type(UM.mainScreen, 0, "alice@nowhere");
        Harness.type(UM.mainScreen, 1, "alice123");
        Harness.fire(UM.mainScreen, Commands.login);
        Harness.waitFor(() -> "与服务器连接失败！".equals(Harness.alertText()));
    }

    @Test
    public void rosterShowsGroupsContactsAndPresence() throws Exception {
        try (Harness.Peer bob = new Harness.Peer("bob", "localhost")) {
            // Bob's presence goes out before alice logs in. The server hands it over once her own
            // presence makes her available, which gives the row BOB : lunch and away as 3.
            bob.send("<presence><show>away</show><status>lunch</status></presence>");
            Harness.login("alice@localhost", "alice123");
            Harness.select("BOB : lunch");
            assertEquals(3, UM.getPresence("bob@localhost"));
            // Going unavailable is expected to set 5 and to log a status> line.
            bob.send("<presence type='unavailable'/>");
            Harness.waitFor(() -> UM.getMessages("bob@localhost") != null);
            assertEquals(5, UM.getPresence("bob@localhost"));
            assertTrue(UM.getMessages("bob@localhost").toString().contains("status>"));
        }
    }

    @Test
    public void refreshFetchesTheRosterAgainWithPresence() throws Exception {
        try (Harness.Peer bob = new Harness.Peer("bob", "localhost").available()) {
            Harness.login("alice@localhost", "alice123");
            // The refresh must fetch back the nickname removed here. The server resends contacts'
            // presence after a roster get, so bob's 0 also returns.
            UM.nicknames.remove("carol@localhost");
            Harness.fire(UM.session, Commands.refreshList);
            Harness.waitFor(() -> "CAROL".equals(UM.nicknames.get("carol@localhost")));
            Harness.select("CAROL");
            Harness.waitFor(() -> UM.getPresence("bob@localhost") == 0);
        }
    }

    @Test
    public void loginElsewhereForcesLogout() throws Exception {
        Harness.login("alice@localhost", "alice123");
        // Logging in as alice again makes the server notify and close her first stream. The alert
        // must still be up a second later.
        try (Harness.Peer other = new Harness.Peer("alice", "localhost")) {
            Harness.waitFor(() -> "您的账号在别处登录，被迫下线!".equals(Harness.alertText()));
            Thread.sleep(1000);
            assertEquals("您的账号在别处登录，被迫下线!", Harness.alertText());
        }
    }

    @Test
    public void versionQueryIsAnswered() throws Exception {
        try (Harness.Peer bob = new Harness.Peer("bob", "localhost").available()) {
            Harness.login("alice@localhost", "alice123");
            // The server forwards an iq that names a recipient, so the MIDlet's answer is expected
            // to reach bob with the id ver.
            bob.send("<iq type='get' id='ver' to='alice@localhost/mobile'><query xmlns='jabber:iq:version'/></iq>");
            ChatServer.Element answer = bob.expect(e -> "ver".equals(e.attr("id"))).child("query");
            assertEquals("0.99", answer.childText("version"));
            assertEquals("J2ME", answer.childText("os"));
        }
    }

    @Test
    public void keepAliveHoldsAnIdleStreamAndALostOneIsReported() throws Exception {
        Harness.login("alice@localhost", "alice123");
        // Harness sets chat.idleSeconds to 45, and the server closes a stream that stays silent
        // that long. The message arriving after 50 seconds therefore shows the client kept its
        // stream alive.
        Thread.sleep(50000); // longer than the stand-in lets a silent stream live
        try (Harness.Peer bob = new Harness.Peer("bob", "localhost").available()) {
            bob.send("<message to='alice@localhost'><body>still there?</body></message>");
            Harness.waitFor(() -> String.valueOf(UM.getMessages("bob@localhost")).contains("still there?"));
        }
        // Stopping resets every socket. The restart in finally brings back the server and the
        // friendships that later tests expect.
        Harness.server.stop();
        try {
            Harness.waitFor(() -> "与服务器连接失败！".equals(Harness.alertText()));
        } finally {
            Harness.startServer();
        }
    }
}
