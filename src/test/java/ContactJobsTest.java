/*
 * Contact tests run in name order because several depend on what an earlier one left. job09 adds
 * dave to a new Work group, job10 renames him, job11 deletes him, and job12 adds him back through
 * his own subscription request. job14 reads bob's vCard and job15 writes alice's. The server
 * starts once for the class, and each test logs alice in itself. serverItem reads the server's
 * copy of a peer's roster through that peer's own roster query.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 9-12, 14 and 15: add, edit, delete friends, subscription requests, profiles. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactJobsTest {
    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
    }

    /**
     * Sends a roster get with id "r" from peer, takes the query child of the reply with that id,
     * and returns the first item whose jid attribute equals jid, or null when no item matches.
     */
    private static ChatServer.Element serverItem(Harness.Peer peer, String jid) throws Exception {
        peer.send("<iq type='get' id='r'><query xmlns='jabber:iq:roster'/></iq>");
        ChatServer.Element query = peer.expect(e -> "r".equals(e.attr("id"))).child("query");
        for (ChatServer.Element item : query.children) {
            if (item.attr("jid").equals(jid)) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void job09AddFriendAsksForSubscription() throws Exception {
        // dave stays online for the whole test so his connection can receive the subscribe
        // request.
        try (Harness.Peer dave = new Harness.Peer("dave", "localhost").available()) {
            Harness.login("alice@localhost", "alice123");
            Harness.fire(UM.session, Commands.addFriend);
            AddAccountForm form = Harness.screen(AddAccountForm.class);
            // OK on the empty form raises the alert "帐号信息不全".
            Harness.fire(form, Commands.ok);
            Harness.waitFor(() -> "帐号信息不全".equals(Harness.alertText()));
            // Alice's own address in the account field gives the alert "不能添加自己".
            Harness.field(form, "用户帐号").setString("alice@localhost");
            Harness.fire(form, Commands.ok);
            Harness.waitFor(() -> "不能添加自己".equals(Harness.alertText()));
            Harness.field(form, "用户帐号").setString("dave@localhost");
            Harness.field(form, "昵称").setString("Dave");
            // A name in the "创建新组" field puts dave in a new group, Work, which the final wait
            // finds as a session row.
            Harness.field(form, "创建新组").setString("Work");
            Harness.fire(form, Commands.ok);
            Harness.fire(form, Commands.ok);
            // The subscribe presence that dave receives must come from alice's bare address.
            dave.expect(e -> "subscribe".equals(e.attr("type")) && "alice@localhost".equals(e.attr("from")));
            Harness.waitFor(() -> Harness.row("Work") != -1);
        }
    }

    @Test
    public void job10EditFriendRenames() throws Exception {
        Harness.login("alice@localhost", "alice123");
        // The rename changes only the nickname: Work, set by job09, is still among dave's groups.
        Harness.rename("Dave", "David");
        assertEquals("David", UM.nicknames.get("dave@localhost"));
        assertTrue(UM.groups.get("dave@localhost").toString().contains("Work"));
    }

    @Test
    public void job11DeleteFriendAfterConfirmation() throws Exception {
        Harness.login("alice@localhost", "alice123");
        Harness.select("David");
        // The first confirmation Alert is dismissed with back, so nothing is deleted. The second
        // one is answered with delete.
        Harness.fire(UM.session, Commands.deleteFriend);
        Harness.screen(Alert.class);
        Harness.fire(UM.session, Commands.back);
        Harness.select("David");
        Harness.fire(UM.session, Commands.deleteFriend);
        Harness.screen(Alert.class);
        Harness.fire(UM.session, Commands.delete);
        // bob must remain while dave is removed. With dave gone, the Work group no longer has a
        // row.
        Harness.waitFor(() -> UM.nicknames.containsKey("bob@localhost") && !UM.nicknames.containsKey("dave@localhost"));
        Harness.waitFor(() -> Harness.row("Work") == -1);
    }

    @Test
    public void job12SubscriptionRequestRejectedThenAccepted() throws Exception {
        Harness.login("alice@localhost", "alice123");
        try (Harness.Peer dave = new Harness.Peer("dave", "localhost").available()) {
            // dave first puts alice into his own roster under Friends, then asks to subscribe to
            // her.
            dave.send(Harness.rosterSet("alice@localhost", "ALICE", "Friends"));
            dave.send("<presence type='subscribe' to='alice@localhost'/>");
            // The request opens a ContactForm. Reject sends unsubscribed to dave and returns to
            // the session list.
            ContactForm request = Harness.screen(ContactForm.class);
            Harness.fire(request, Commands.reject);
            dave.expect(e -> "unsubscribed".equals(e.attr("type")));
            Harness.screen(FileListScreen.class);

            dave.send("<presence type='subscribe' to='alice@localhost'/>");
            request = Harness.screen(ContactForm.class);
            // Accept opens the add form with dave's address already in the account field.
            Harness.fire(request, Commands.accept);
            AddAccountForm form = Harness.screen(AddAccountForm.class);
            assertEquals("dave@localhost", Harness.field(form, "用户帐号").getString());
            // Item 2 is the group ChoiceGroup. The loop leaves only Friends selected and clears
            // every other group.
            ChoiceGroup groups = (ChoiceGroup) form.get(2);
            for (int i = 0; i < groups.size(); i++) {
                groups.setSelectedIndex(i, groups.getString(i).equals("Friends"));
            }
            Harness.fire(form, Commands.ok);
            // The server's roster push to dave must list alice with subscription "both".
            dave.expect(e -> e.toXml().contains("jid='alice@localhost' subscription='both'"));
            Harness.select("dave");
        }
    }

    @Test
    public void job14ViewProfileOfAContact() throws Exception {
        try (Harness.Peer bob = new Harness.Peer("bob", "localhost")) {
            // bob stores his own vCard with a set iq, id "v", and waits for the reply before
            // disconnecting. The client then reads BDAY into the birth-year choice and Mobile_Add
            // into the mobile field.
            bob.send("<iq type='set' id='v'><vCard xmlns='vcard-temp'><NICKNAME>Bobby</NICKNAME><BDAY>1990-5-17</BDAY>"
                    + "<ORG><ORGNAME>Acme</ORGNAME></ORG><Mobile_Add>+86 138-0013</Mobile_Add></vCard></iq>");
            bob.expect(e -> "v".equals(e.attr("id")));
        }
        Harness.login("alice@localhost", "alice123");
        Harness.select("BOB");
        Harness.fire(UM.session, Commands.viewProfile);
        ProfileForm profile = Harness.screen(ProfileForm.class);
        // The test waits for the nickname to appear before it checks the other fields.
        Harness.waitFor(() -> "Bobby".equals(profile.nicknameField.getString()));
        assertEquals("Acme", profile.companyField.getString());
        // Only the year part of BDAY is checked, as the selected entry of the year ChoiceGroup.
        assertEquals("1990", profile.birthYearGroup.getString(profile.birthYearGroup.getSelectedIndex()));
        assertEquals("bob@localhost", profile.accountField.getString());
        assertEquals("+86 138-0013", profile.mobileField.getString());
        Harness.fire(profile, Harness.command(profile, "backCommand"));
        Harness.screen(FileListScreen.class);
    }

    @Test
    public void job15EditOwnProfile() throws Exception {
        Harness.login("alice@localhost", "alice123");
        Harness.fire(UM.session, Commands.editProfile);
        ProfileForm profile = Harness.screen(ProfileForm.class);
        // Alice's address in the account field is the sign that the form is filled, and only then
        // are the fields changed.
        Harness.waitFor(() -> "alice@localhost".equals(profile.accountField.getString()));
        profile.nicknameField.setString("Ally");
        profile.emailField.setString("ally@example.org");
        profile.jobTitleField.setString("Buyer");
        profile.otherPhoneField.setString("5550100");
        Harness.fire(profile, Harness.command(profile, "confirmCommand"));
        Harness.screen(FileListScreen.class);
        // A separate bob connection asks the server for alice's vCard with id "p".
        try (Harness.Peer bob = new Harness.Peer("bob", "localhost")) {
            Harness.waitFor(() -> {
                // The query is sent again on each poll until all four edited values come back. The
                // other phone is stored under EtcVoice_Add.
                bob.send("<iq type='get' id='p' to='alice@localhost'><vCard xmlns='vcard-temp'/></iq>");
                ChatServer.Element card = bob.expect(e -> "p".equals(e.attr("id"))).child("vCard");
                return "Ally".equals(card.childText("NICKNAME")) && "ally@example.org".equals(card.childText("EMAIL"))
                        && "Buyer".equals(card.childText("TITLE")) && "5550100".equals(card.childText("EtcVoice_Add"));
            });
        }
    }
}
