/*
 * File-transfer tests drive the client's file browser and status canvas, while bob and carol
 * connections and raw sockets on the relay port play the remote side. sendFileTo starts an
 * outgoing transfer and opens the browser in c/docs. upload queues an offline file over the relay
 * and then notifies the server. Online transfers exchange jabber:iq:umfiletransfer requests:
 * control builds them, request matches them, and a Relay socket carries the data. saveInInbox
 * places an incoming file, receive runs one incoming transfer from end to end, and confirm closes
 * each finished transfer by waiting for the session's transfer to clear.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 16-21: offline and online file transfer, the file browser and the status canvas. */
public class FileJobsTest {
    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
    }

    /**
     * Logs in, selects the contact and starts a send. The browser is ready once the session has a
     * transfer and its file list is current. The method then opens c/ and docs/, so hello.txt is
     * listed when it returns.
     */
    private static FileTransferForm sendFileTo(String contact) throws Exception {
        Harness.login("alice@localhost", "alice123");
        Harness.select(contact);
        Harness.fire(UM.session, Commands.sendFile);
        Harness.waitFor(() -> UM.session.transfer != null && UM.getCurrent() == UM.session.transfer.fileList);
        FileTransferForm transfer = UM.session.transfer;
        Harness.pick(transfer, "c/", List.SELECT_COMMAND);
        Harness.pick(transfer, "docs/", List.SELECT_COMMAND);
        return transfer;
    }

    @Test
    public void job20BrowserOpensFoldersGoesUpAndShowsProperties() throws Exception {
        // From c/docs, "../" leads to /c/: currentDir shows it, and inbox/ appears in the list.
        FileTransferForm transfer = sendFileTo("CAROL");
        Harness.pick(transfer, "../", List.SELECT_COMMAND);
        Harness.waitFor(() -> "/c/".equals(transfer.currentDir) && Harness.indexOf(transfer.fileList, "inbox/") != -1);
        Harness.pick(transfer, "docs/", List.SELECT_COMMAND);
        Harness.pick(transfer, "hello.txt", Harness.command(transfer, "viewCmd"));
        FileInfoForm info = Harness.screen(FileInfoForm.class);
        // hello.txt is 20000 bytes, which the info text shows as 19.53KB (20000 / 1024 =
        // 19.53125).
        assertTrue(info.infoItem.getText().contains("hello.txt"));
        assertTrue(info.infoItem.getText().contains("19.53KB"));
        Harness.fire(info, Harness.command(info, "backCommand"));
        Harness.waitFor(() -> UM.getCurrent() == transfer.fileList);
        // Cancel is called with the file list as its source, and the wait checks that the
        // session's transfer has been cleared.
        transfer.commandAction(Harness.command(transfer, "cancelCmd"), transfer.fileList);
        Harness.waitFor(() -> UM.session.transfer == null);
    }

    @Test
    public void job16OfflineContactGetsTheFileThroughTheServer() throws Exception {
        FileTransferForm transfer = sendFileTo("CAROL");
        // CAROL is offline. The test waits for transfer state 3 together with the canvas text
        // "传输成功".
        Harness.pick(transfer, "hello.txt", Harness.command(transfer, "sendCmd"));
        Harness.waitFor(() -> transfer.state == 3 && statusCanvasText().contains("传输成功"));
        // When carol comes online she receives a umofflinefiles notice with sender alice, file
        // name hello.txt and size 20000.
        try (Harness.Peer carol = new Harness.Peer("carol", "localhost").available()) {
            ChatServer.Element file = carol.expect(e -> e.toXml().contains("umofflinefiles")).child("query").child("file");
            assertEquals("alice@localhost", file.childText("from"));
            assertEquals("hello.txt", file.childText("filename"));
            assertEquals("20000", file.childText("filesize"));
        }
    }

    /** What a sender's client does for an offline file: upload on the relay, then tell the server. */
    private static void upload(Harness.Peer from, String sender, String name, byte[] data) throws Exception {
        // The header line is "0003:" followed by sender, receiver, file name and byte count,
        // separated by colons and ended by a newline.
        try (java.net.Socket relay = new java.net.Socket("localhost", ChatServer.RELAY_PORT)) {
            relay.getOutputStream().write(("0003:" + sender + "@localhost:alice@localhost:" + name + ":" + data.length + "\n").getBytes());
            // The read of up to 8 bytes waits for the relay's reply before the file is written.
            relay.getInputStream().read(new byte[8]);
            relay.getOutputStream().write(data);
            relay.getOutputStream().flush();
            // shutdownOutput ends the upload, and the one-byte read below blocks until the relay
            // answers or closes.
            relay.shutdownOutput();
            relay.getInputStream().read();
        }
        // The sender then sends a umofflinefiles result to alice through its own connection, with
        // type 301 as written.
        from.send("<iq type='result' to='alice@localhost'><query xmlns='jabber:iq:umofflinefiles'><type>301</type></query></iq>");
    }

    @Test
    public void job17OfflineFilesAreListedReceivedAndRejected() throws Exception {
        // Four files are queued before alice logs in: three from bob and one from carol.
        try (Harness.Peer bob = new Harness.Peer("bob", "localhost")) {
            upload(bob, "bob", "a.txt", Harness.content(1500));
            upload(bob, "bob", "b.txt", Harness.content(10));
            upload(bob, "bob", "c.txt", Harness.content(10));
            try (Harness.Peer carol = new Harness.Peer("carol", "localhost")) {
                upload(carol, "carol", "d.txt", Harness.content(10));
            }
        }
        Harness.login("alice@localhost", "alice123");
        // Each sender's notice must reach that sender's own history, so both bob's and carol's are
        // checked.
        Harness.waitFor(() -> UM.account.offlineFiles.containsKey("bob@localhost"));
        // each sender's notice goes into that sender's history
        Harness.waitFor(() -> String.valueOf(UM.getMessages("bob@localhost")).contains(">发来离线文件")
                && String.valueOf(UM.getMessages("carol@localhost")).contains(">发来离线文件"));
        Harness.select("BOB");
        Harness.fire(UM.session, Commands.receiveOfflineFile);
        OfflineFileList list = Harness.screen(OfflineFileList.class);
        // bob's list holds his three files, and rejecting b.txt removes only that entry.
        assertEquals(3, list.size());
        list.setSelectedIndex(entry(list, "b.txt"), true);
        Harness.fire(list, Harness.command(list, "rejectFileCommand"));
        assertEquals(2, list.size());
        assertEquals(-1, entry(list, "b.txt"));

        // Receiving a.txt must write all 1500 bytes unchanged into c/inbox. confirm then ends the
        // transfer.
        list.setSelectedIndex(entry(list, "a.txt"), true);
        Harness.fire(list, Harness.command(list, "receiveCommand"));
        saveInInbox();
        Harness.waitFor(() -> Harness.file("c/inbox/a.txt").length() == 1500 && statusCanvasText().startsWith("成功接收文件"));
        assertArrayEquals(Harness.content(1500), Files.readAllBytes(Harness.file("c/inbox/a.txt").toPath()));
        confirm();

        // With a.txt received and b.txt rejected, only c.txt is left, at index 0.
        Harness.select("BOB");
        Harness.fire(UM.session, Commands.receiveOfflineFile);
        list = Harness.screen(OfflineFileList.class);
        assertEquals(1, list.size());
        assertEquals(0, entry(list, "c.txt"));
        // Reject all empties bob's queue, and then carol's.
        Harness.fire(list, Harness.command(list, "rejectAllCommand"));
        Harness.screen(FileListScreen.class);
        Harness.select("CAROL");
        Harness.fire(UM.session, Commands.receiveOfflineFile);
        Harness.fire(Harness.screen(OfflineFileList.class), Harness.command(list, "rejectAllCommand"));
        Harness.screen(FileListScreen.class);
        // After logout, a plain alice connection gets no umofflinefiles stanza, so none of the
        // four files is still queued on the server.
        Harness.logout();
        try (Harness.Peer alice = new Harness.Peer("alice", "localhost").available()) {
            Harness.settle();
            assertFalse(alice.received.stream().anyMatch(e -> e.toXml().contains("umofflinefiles")));
        }
    }

    /**
     * Returns the index of the row that starts with the name followed by two spaces and "(", or
     * -1. The suffix keeps "a.txt" from matching a row for "aa.txt".
     */
    private static int entry(List list, String name) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).startsWith(name + "  (")) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reads the status canvas's private message field by reflection, because several tests wait on
     * that text.
     */
    static String statusCanvasText() throws Exception {
        java.lang.reflect.Field f = ChatCanvas.class.getDeclaredField("message");
        f.setAccessible(true);
        return (String) f.get(UM.session.statusCanvas);
    }

    /** The other side of the relay: a socket on 5224 that knows its relay id. */
    private static final class Relay implements AutoCloseable {
        /**
         * The socket connects when the Relay is built, before the hello line in the constructor is
         * written.
         */
        final java.net.Socket socket = new java.net.Socket("localhost", ChatServer.RELAY_PORT);
        final String id;

        /**
         * Writes the hello line and keeps everything after the first colon of the reply as the
         * relay id, which control splits into host and port.
         */
        Relay(String hello) throws Exception {
            write(hello);
            String line = line();
            id = line.substring(line.indexOf(':') + 1);
        }

        void write(String s) throws Exception {
            socket.getOutputStream().write(s.getBytes());
            socket.getOutputStream().flush();
        }

        String line() throws Exception {
            return ChatServer.readLine(socket.getInputStream());
        }

        /**
         * readFully blocks until size bytes arrive, and throws EOFException if the socket ends
         * first.
         */
        byte[] read(int size) throws Exception {
            byte[] data = new byte[size];
            new java.io.DataInputStream(socket.getInputStream()).readFully(data);
            return data;
        }

        public void close() throws Exception {
            socket.close();
        }
    }

    /** A jabber:iq:umfiletransfer request from bob, as his client sends it. */
    static String control(String stype, String sid, String name, long size, String relayId) {
        // relayId is split at its first colon: the part before fills pip and lip, the part after
        // fills pport and lport. For example, "h:7" gives host "h" and port "7".
        String host = relayId.substring(0, relayId.indexOf(':'));
        String port = relayId.substring(relayId.indexOf(':') + 1);
        return "<iq type='set' id='" + stype + "' to='alice@localhost/mobile'><query xmlns='jabber:iq:umfiletransfer'>"
                + "<jid>bob@localhost</jid><resource>pc</resource><stype>" + stype + "</stype><sonlyid>" + sid
                + "</sonlyid><sfilename>" + name + "</sfilename><filesize>" + size + "</filesize><pip>" + host
                + "</pip><lip>" + host + "</lip><pport>" + port + "</pport><lport>" + port + "</lport></query></iq>";
    }

    /**
     * Waits on peer for a stanza whose XML contains the given stype element, and returns its query
     * child.
     */
    private static ChatServer.Element request(Harness.Peer peer, String stype) throws Exception {
        return peer.expect(e -> e.toXml().contains("<stype>" + stype + "</stype>")).child("query");
    }

    @Test
    public void job18OnlineContactGetsTheFileThroughTheRelay() throws Exception {
        // bob is online, and a relay socket sends the hello "0002:" to act as the receiving end.
        try (Harness.Peer bob = new Harness.Peer("bob", "localhost").available(); Relay relay = new Relay("0002:\n")) {
            FileTransferForm transfer = sendFileTo("BOB");
            Harness.pick(transfer, "hello.txt", Harness.command(transfer, "sendCmd"));
            // The offer carries the file size. bob answers FileRecvBack with the offer's sonlyid
            // and the relay id, and the client must then send FileSendStart.
            ChatServer.Element offer = request(bob, "FileSend");
            assertEquals("20000", offer.childText("filesize"));
            bob.send(control("FileRecvBack", offer.childText("sonlyid"), "hello.txt", 20000, relay.id));
            request(bob, "FileSendStart");
            // The relay socket sends "000201:" with the offer's pip and pport, expects "000102:"
            // back, and then reads exactly the 20000 bytes of hello.txt.
            relay.write("000201:" + offer.childText("pip") + ":" + offer.childText("pport") + "\n\r");
            assertEquals("000102:", relay.line());
            assertArrayEquals(Harness.content(20000), relay.read(20000));
            Harness.waitFor(() -> statusCanvasText().contains("传输成功"));
        }
    }

    @Test
    public void job19FileFromAContactIsRefusedOrSavedAndOverwritten() throws Exception {
        // A queued file from bob is set up first, and login waits for it, so queued.txt is listed
        // alongside the live transfers.
        try (Harness.Peer bob = new Harness.Peer("bob", "localhost")) {
            upload(bob, "bob", "queued.txt", Harness.content(10));
        }
        Harness.login("alice@localhost", "alice123");
        Harness.waitFor(() -> UM.account.offlineFiles.containsKey("bob@localhost"));
        try (Harness.Peer bob = new Harness.Peer("bob", "localhost").available()) {
            // The first live offer is refused from the RequestAlert, which must send
            // FileRecvRefuse to bob.
            try (Relay relay = new Relay("0001:\n")) {
                bob.send(control("FileSend", "s1", "song.txt", 600, relay.id));
                RequestAlert alert = Harness.screen(RequestAlert.class);
                Harness.fire(alert, Harness.command(alert, "refuseCommand"));
                request(bob, "FileRecvRefuse");
                Harness.waitFor(() -> UM.getCurrent() != alert);
            }
            Harness.select("BOB");
            Harness.fire(UM.session, Commands.receiveOfflineFile);
            OfflineFileList queued = Harness.screen(OfflineFileList.class);
            assertEquals(0, entry(queued, "queued.txt"));
            // Reject all empties the queue before the live transfers start.
            Harness.fire(queued, Harness.command(queued, "rejectAllCommand"));
            // s2 creates song.txt with 600 bytes. s3 finds it and overwrites it with 700. s4
            // renames to song2.txt and leaves song.txt at 700. s5 is cut off after a third.
            receive(bob, "s2", Harness.content(600), null, false);
            assertArrayEquals(Harness.content(600), Files.readAllBytes(Harness.file("c/inbox/song.txt").toPath()));
            receive(bob, "s3", Harness.content(700), null, false);
            assertArrayEquals(Harness.content(700), Files.readAllBytes(Harness.file("c/inbox/song.txt").toPath()));
            receive(bob, "s4", Harness.content(800), "song2.txt", false);
            assertArrayEquals(Harness.content(800), Files.readAllBytes(Harness.file("c/inbox/song2.txt").toPath()));
            assertEquals(700, Harness.file("c/inbox/song.txt").length());
            receive(bob, "s5", Harness.content(900), null, true);
        }
    }

    /** Confirms the finished transfer on the status canvas, which ends it. */
    private static void confirm() throws Exception {
        // settle runs before confirm, and the wait for a null transfer ensures the next transfer
        // starts fresh.
        Harness.settle();
        Harness.fire(UM.session.statusCanvas, Harness.command(UM.session.statusCanvas, "confirmCommand"));
        Harness.waitFor(() -> UM.session.transfer == null);
    }

    /** Saves the file being received: the root folder is refused, then it goes into c/inbox. */
    private static FileTransferForm saveInInbox() throws Exception {
        // Waits until the browser for the incoming transfer is current.
        Harness.waitFor(() -> UM.session.transfer != null && UM.getCurrent() == UM.session.transfer.fileList);
        FileTransferForm transfer = UM.session.transfer;
        // The first save is made at the root, which the canvas refuses with "root目录禁止操作!".
        transfer.commandAction(Harness.command(transfer, "saveCmd"), transfer.fileList);
        Harness.waitFor(() -> "root目录禁止操作!".equals(statusCanvasText()));
        Harness.pick(transfer, "c/", List.SELECT_COMMAND);
        Harness.pick(transfer, "inbox/", List.SELECT_COMMAND);
        // After c/inbox is opened, the wait needs "../" at the top, no inbox/ entry and a closed
        // fileConnection before the second save.
        Harness.waitFor(() -> Harness.indexOf(transfer.fileList, "../") == 0 && Harness.indexOf(transfer.fileList, "inbox/") == -1
                && transfer.fileConnection == null); // the inbox is read
        transfer.commandAction(Harness.command(transfer, "saveCmd"), transfer.fileList);
        return transfer;
    }

    /**
     * bob sends song.txt; alice saves it in c/inbox, overwriting a file of that name or renaming it.
     * A cut transfer ends after a third of the file, when bob's link drops.
     */
    private static void receive(Harness.Peer bob, String sid, byte[] data, String rename, boolean cut) throws Exception {
        try (Relay relay = new Relay("0001:\n")) {
            // Whether song.txt exists is read before the offer, since that decides whether the
            // overwrite prompt must be answered.
            boolean exists = Harness.file("c/inbox/song.txt").exists();
            bob.send(control("FileSend", sid, "song.txt", data.length, relay.id));
            RequestAlert alert = Harness.screen(RequestAlert.class);
            Harness.fire(alert, Harness.command(alert, "acceptCommand"));
            FileTransferForm transfer = saveInInbox();
            // alice's FileRecvBack gives the pip and pport used in the relay exchange below, and
            // bob then starts the transfer.
            ChatServer.Element back = request(bob, "FileRecvBack");
            bob.send(control("FileSendStart", sid, "song.txt", data.length, relay.id));
            // With the file already present, the transfer waits in state 19. Overwrite keeps the
            // name; yes leads to the rename form.
            if (exists) {
                Harness.waitFor(() -> transfer.state == 19);
                ChatCanvas canvas = UM.session.statusCanvas;
                Harness.fire(canvas, Harness.command(canvas, rename == null ? "overwriteCommand" : "yesCommand"));
            }
            // Renaming to the existing name song.txt is refused with info text starting
            // "song.txt已存在". The second rename uses the new name.
            if (rename != null) {
                Harness.screen(FileTransferForm.class);
                transfer.getNameField().setString("song.txt");
                Harness.fire(transfer, Harness.command(transfer, "renameCmd"));
                assertTrue(transfer.getInfoItem().getText().startsWith("song.txt已存在"));
                transfer.getNameField().setString(rename);
                Harness.fire(transfer, Harness.command(transfer, "renameCmd"));
            }
            // The client's relay line must be "000202:" with the pip and trimmed pport. The reply
            // "000101:" adds the data length and ends with CRLF.
            assertEquals("000202:" + back.childText("pip") + ":" + back.childText("pport").trim(), relay.line());
            relay.write("000101:" + back.childText("pip") + ":" + back.childText("pport").trim() + ":" + data.length + "\r\n");
            // A cut transfer writes only data.length / 3 bytes (300 of s5's 900) and then closes
            // the socket.
            relay.socket.getOutputStream().write(data, 0, cut ? data.length / 3 : data.length);
            if (cut) {
                relay.close();
            }
            // Success and a cut transfer leave different canvas texts, checked by prefix. confirm
            // ends the transfer in both cases.
            Harness.waitFor(() -> statusCanvasText().startsWith(cut ? "无法读取文件内容或网络传输失败" : "成功接收文件"));
            confirm();
        }
    }

    @Test
    public void job21StatusCanvasSwitchesShowsProgressStopsAndConfirms() throws Exception {
        try (Harness.Peer bob = new Harness.Peer("bob", "localhost").available()) {
            FileTransferForm transfer = sendFileTo("BOB");
            Harness.pick(transfer, "hello.txt", Harness.command(transfer, "sendCmd"));
            request(bob, "FileSend");
            ChatCanvas canvas = Harness.screen(ChatCanvas.class);
            // Once the offer is sent, the canvas is current in state 2. switch leaves it, and
            // viewTransferProgress brings it back.
            assertEquals(2, canvas.getState());
            Harness.fire(canvas, Harness.command(canvas, "switchCommand"));
            Harness.waitFor(() -> UM.getCurrent() != canvas);
            Harness.fire(UM.session, Commands.viewTransferProgress);
            Harness.waitFor(() -> UM.getCurrent() == canvas);
            // stop sends FileSendStop to bob and leaves the canvas in state 1. confirm then
            // returns to the browser, where cancel ends the transfer.
            Harness.fire(canvas, Harness.command(canvas, "stopCommand"));
            request(bob, "FileSendStop");
            Harness.settle();
            assertEquals(1, canvas.getState());
            Harness.fire(canvas, Harness.command(canvas, "confirmCommand"));
            Harness.waitFor(() -> UM.getCurrent() == transfer.fileList);
            transfer.commandAction(Harness.command(transfer, "cancelCmd"), transfer.fileList);
            Harness.waitFor(() -> UM.session.transfer == null);
        }
    }
}
