import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.app.Headless;

/**
 * Runs the program as its users do: the stand-in server and MicroEmulator with the MIDlet UM, once
 * per test JVM, and a second user speaking the other side of the protocol over a socket.
 */
final class Harness {
    static ChatServer server;

    private Harness() {
    }

    static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        File root = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");
        File inbox = new File(root, "inbox");
        inbox.mkdirs();
        for (File old : inbox.listFiles()) {
            old.delete();
        }
        new File(root, "docs").mkdirs();
        java.nio.file.Files.write(new File(root, "docs/hello.txt").toPath(), content(20000));
        System.setProperty("chat.idleSeconds", "45");
        startServer();
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--impl",
                "org.microemu.cldc.file.FileSystem", "UM"});
        waitFor(() -> UM.display != null && UM.getCurrent() == UM.mainScreen);
    }

    /** Starts the stand-in with alice, bob and carol as friends; a restart loses all else. */
    static void startServer() throws Exception {
        server = new ChatServer(new File("stubs/accounts.properties"));
        server.start();
        befriend("alice", "bob");
        befriend("alice", "carol");
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; screen " + UM.getCurrent() + " " + alertText() + " " + rows());
            }
            Thread.sleep(50);
        }
    }

    /** Waits for a screen of the given kind to be shown. */
    static <T> T screen(Class<T> type) throws Exception {
        waitFor(() -> type.isInstance(UM.getCurrent()));
        return type.cast(UM.getCurrent());
    }

    /** Bytes that show a shifted or cut transfer: each block of 8192 differs from the others. */
    static byte[] content(int size) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) {
            b[i] = (byte) (i * 7 + i / 8192);
        }
        return b;
    }

    static File file(String path) {
        return new File(System.getProperty("user.home"), ".microemulator/filesystem/" + path);
    }

    /** Picks an entry of a transfer's file browser and fires a command at it. */
    static void pick(FileTransferForm transfer, String entry, Command c) throws Exception {
        javax.microedition.lcdui.List list = transfer.fileList;
        settle();
        waitFor(() -> indexOf(list, entry) != -1 && transfer.fileConnection == null); // the folder is read
        list.setSelectedIndex(indexOf(list, entry), true);
        transfer.commandAction(c, list);
    }

    static int indexOf(javax.microedition.lcdui.List list, String entry) {
        try {
            for (int i = 0; i < list.size(); i++) {
                if (list.getString(i).equals(entry)) {
                    return i;
                }
            }
        } catch (RuntimeException e) {
            // the transfer's loader thread is filling the list right now
        }
        return -1;
    }

    /** Fires a command at the screen's own listener, as a key press would. */
    static void fire(Displayable screen, Command c) {
        ((CommandListener) screen).commandAction(c, screen);
    }

    static void type(Form form, int item, String text) {
        ((TextField) form.get(item)).setString(text);
    }

    /** The text field of a form with the given label. */
    static TextField field(Form form, String label) {
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof TextField && label.equals(form.get(i).getLabel())) {
                return (TextField) form.get(i);
            }
        }
        throw new AssertionError("no field " + label);
    }

    /** A screen's own command, kept in a private field. */
    static Command command(Object screen, String name) throws Exception {
        java.lang.reflect.Field f = screen.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (Command) f.get(screen);
    }

    static String alertText() {
        return UM.getCurrent() instanceof Alert ? ((Alert) UM.getCurrent()).getString() : null;
    }

    /** Logs the MIDlet in from the login screen and waits for the roster. */
    static void login(String account, String password) throws Exception {
        if (UM.getCurrent() != UM.mainScreen) {
            logout();
        }
        type(UM.mainScreen, 0, account);
        type(UM.mainScreen, 1, password);
        fire(UM.mainScreen, Commands.login);
        waitFor(() -> UM.getCurrent() == UM.session && UM.session.size() > 0);
    }

    /** Logs in with a wrong password and waits for the alert that says so. */
    static void refusedLogin(String account) throws Exception {
        for (int attempt = 0; !"用户名或密码错误！".equals(alertText()); attempt++) {
            // MicroEmulator shows an alert at once but other screens later, so the splash screen
            // shown before the answer may still cover the alert; the login is tried again then.
            if (attempt == 3) {
                throw new AssertionError("the login ends on " + alertText());
            }
            UM.show(UM.mainScreen);
            type(UM.mainScreen, 0, account);
            type(UM.mainScreen, 1, "wrong");
            fire(UM.mainScreen, Commands.login);
            waitFor(() -> alertText() != null || UM.getCurrent() instanceof LogoForm);
            settle();
        }
    }

    static String password(String user) {
        return user + "123";
    }

    /** Makes two users friends through the protocol: each files the other under Friends. */
    static void befriend(String a, String b) throws Exception {
        try (Peer pa = new Peer(a, "localhost"); Peer pb = new Peer(b, "localhost")) {
            pa.send(rosterSet(b + "@localhost", b.toUpperCase(), "Friends"));
            pb.send(rosterSet(a + "@localhost", a.toUpperCase(), "Friends"));
            pb.expect(e -> e.toXml().contains(a + "@localhost"));
            pa.send("<presence type='subscribe' to='" + b + "@localhost'/>");
            pa.expect(e -> e.toXml().contains("subscription='both'"));
        }
    }

    static String rosterSet(String jid, String name, String group) {
        return "<iq type='set' id='set'><query xmlns='jabber:iq:roster'><item jid='" + jid + "' name='" + name
                + "'><group>" + group + "</group></item></query></iq>";
    }

    /** Opens every group of the roster screen, as selecting a closed group does. */
    static void openGroups() {
        for (int i = 0; i < UM.session.size(); i++) {
            if (UM.groupFlags.containsKey(UM.session.getString(i)) && !UM.openGroups.containsKey(UM.session.getString(i))) {
                UM.session.setSelectedIndex(i, true);
                fire(UM.session, javax.microedition.lcdui.List.SELECT_COMMAND);
            }
        }
    }

    /** Selects the roster row of a contact, by the label's start. */
    static void select(String label) throws Exception {
        settle();
        waitFor(() -> {
            openGroups();
            return row(label) != -1;
        });
        UM.session.setSelectedIndex(row(label), true);
    }

    /** Renames a contact through 编辑好友 and selects it under its new name. */
    static void rename(String nickname, String newNickname) throws Exception {
        select(nickname);
        fire(UM.session, Commands.editFriend);
        AddAccountForm form = screen(AddAccountForm.class);
        field(form, "昵称").setString(newNickname);
        fire(form, Commands.ok);
        select(newNickname);
    }

    static String rows() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; UM.session != null && i < UM.session.size(); i++) {
            b.append('[').append(UM.session.getString(i)).append(']');
        }
        return b.toString();
    }

    static int row(String label) {
        for (int i = 0; i < UM.session.size(); i++) {
            if (UM.session.getString(i).startsWith(label)) {
                return i;
            }
        }
        return -1;
    }

    /** Lets the stanzas in flight land, and their screens show, before the next step. */
    static void settle() throws InterruptedException {
        Thread.sleep(500);
    }

    static void logout() throws Exception {
        settle();
        if (UM.session != null && UM.account != null && UM.account.xmlWriter != null) {
            fire(UM.session, Commands.exit);
        }
        UM.show(UM.mainScreen);
        waitFor(() -> UM.getCurrent() == UM.mainScreen);
    }

    /** The other user: a plain socket client on port 5222 reading stanzas in the background. */
    static final class Peer implements AutoCloseable {
        final Socket socket;
        final OutputStream out;
        final List<ChatServer.Element> received = new ArrayList<>();

        Peer(String user, String domain) throws Exception {
            socket = new Socket("localhost", ChatServer.IM_PORT);
            out = socket.getOutputStream();
            ChatServer.XmlIn in = new ChatServer.XmlIn(socket.getInputStream());
            Thread reader = new Thread(() -> {
                try {
                    ChatServer.Element e;
                    while ((e = in.next()) != null) {
                        synchronized (received) {
                            received.add(e);
                        }
                    }
                } catch (IOException ignored) {
                }
            });
            reader.setDaemon(true);
            reader.start();
            send("<stream:stream to='" + domain + "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'>"
                    + "<iq type='set' id='auth'><query xmlns='jabber:iq:auth'><username>" + user + "</username><password>"
                    + password(user) + "</password><resource>pc</resource></query></iq>");
            expect(e -> "auth".equals(e.attr("id")));
        }

        Peer available() throws IOException {
            send("<presence/>");
            return this;
        }

        void send(String xml) throws IOException {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        /** Waits for a stanza that matches, and takes it out of the received ones. */
        ChatServer.Element expect(Predicate<ChatServer.Element> match) throws Exception {
            ChatServer.Element[] found = new ChatServer.Element[1];
            waitFor(() -> {
                synchronized (received) {
                    for (ChatServer.Element e : received) {
                        if (match.test(e)) {
                            received.remove(e);
                            found[0] = e;
                            return true;
                        }
                    }
                    return false;
                }
            });
            return found[0];
        }

        public void close() throws IOException {
            socket.close();
        }
    }
}
