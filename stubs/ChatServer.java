/*
 * Stand-in for the chat server that the UM MIDlet talks to; the real one is nowhere to be had.
 * Plain JDK, one file, state in memory. It serves, as ../shared/PROTOCOL.md reads them off the
 * client: the IM stream on port 5222 (accounts, rosters, presence, messages, vCards, offline
 * messages and offline files, forwarding of other iqs), the same stream over TLS on 5223 for
 * gmail.com accounts (self-signed key made at start-up with the JDK's keytool), the file relay on
 * 5224 and an FTP service for offline files.
 *
 * Start:    java stubs/ChatServer.java [accounts-file]     (default stubs/accounts.properties)
 * Settings: -Dchat.ftpHost=localhost -Dchat.ftpPort=2121   (where the FTP service is announced)
 *           -Dchat.idleSeconds=0                           (close streams silent that long; 0 off)
 */

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ChatServer {
    public static final int IM_PORT = 5222;
    public static final int SSL_PORT = 5223;
    public static final int RELAY_PORT = 5224;

    private final Properties accounts = new Properties();
    private final String ftpHost = System.getProperty("chat.ftpHost", "localhost");
    private final int ftpPort = Integer.getInteger("chat.ftpPort", 2121);
    private final int idleSeconds = Integer.getInteger("chat.idleSeconds", 0);

    private final Map<String, Session> online = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Element>> rosters = new ConcurrentHashMap<>();
    private final Map<String, Element> vcards = new ConcurrentHashMap<>();
    private final Map<String, List<Element>> stored = new ConcurrentHashMap<>();
    private final Map<String, OfflineFile> files = new ConcurrentHashMap<>();
    private final Map<String, Socket> relays = new ConcurrentHashMap<>();
    private final Set<ServerSocket> listeners = ConcurrentHashMap.newKeySet();
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final AtomicInteger ids = new AtomicInteger();

    public ChatServer(File accountsFile) throws IOException {
        try (Reader r = new InputStreamReader(new FileInputStream(accountsFile), StandardCharsets.UTF_8)) {
            accounts.load(r);
        }
    }

    public static void main(String[] args) throws Exception {
        ChatServer server = new ChatServer(new File(args.length > 0 ? args[0] : "stubs/accounts.properties"));
        server.start();
        System.out.println("chat server stand-in: ports " + IM_PORT + ", " + SSL_PORT + " (TLS), " + RELAY_PORT
                + " (relay), " + server.ftpPort + " (FTP); accounts " + server.accounts.stringPropertyNames());
        Thread.currentThread().join();
    }

    /** Opens all listeners; each connection is served on a thread of its own. */
    public void start() throws Exception {
        listen(new ServerSocket(IM_PORT), s -> serveStream(s, false));
        listen(tlsContext().getServerSocketFactory().createServerSocket(SSL_PORT), s -> serveStream(s, true));
        listen(new ServerSocket(RELAY_PORT), this::serveRelay);
        listen(new ServerSocket(ftpPort), this::serveFtp);
    }

    /** Closes the listeners and resets every open connection. */
    public void stop() {
        for (ServerSocket l : listeners) {
            close(l);
        }
        for (Socket s : sockets) {
            try {
                s.setSoLinger(true, 0);
            } catch (IOException ignored) {
            }
            close(s);
        }
    }

    private interface Handler {
        void serve(Socket s) throws Exception;
    }

    private void listen(ServerSocket server, Handler handler) {
        listeners.add(server);
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    sockets.add(s);
                    Thread worker = new Thread(() -> {
                        try {
                            handler.serve(s);
                        } catch (Exception e) {
                            // a dropped or broken connection ends its worker
                        } finally {
                            sockets.remove(s);
                            close(s);
                        }
                    });
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    // listener closed
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private SSLContext tlsContext() throws Exception {
        File store = File.createTempFile("chatserver", ".p12");
        store.delete();
        store.deleteOnExit();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "chat", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "365", "-dname", "CN=talk.google.com", "-storetype", "PKCS12", "-keystore",
                store.getPath(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // ---------------------------------------------------------------- IM stream (5222, 5223)

    private final class Session {
        final Socket socket;
        final Writer out;
        final boolean secure;
        String domain;
        String jid;
        String resource;
        Element presence;
        boolean available;

        Session(Socket socket, boolean secure) throws IOException {
            this.socket = socket;
            this.secure = secure;
            this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        String fullJid() {
            return jid + "/" + resource;
        }

        synchronized void send(String xml) {
            try {
                out.write(xml);
                out.flush();
            } catch (IOException e) {
                close(socket);
            }
        }

        void send(Element e) {
            send(e.toXml());
        }
    }

    private void serveStream(Socket socket, boolean secure) throws IOException {
        if (idleSeconds > 0) {
            socket.setSoTimeout(idleSeconds * 1000);
        }
        XmlIn in = new XmlIn(socket.getInputStream());
        Session ses = new Session(socket, secure);
        Element header = in.next();
        if (header == null || !header.name.equals("stream:stream")) {
            return;
        }
        ses.domain = header.attr("to") != null ? header.attr("to") : "localhost";
        ses.send("<?xml version='1.0'?><stream:stream from='" + esc(ses.domain) + "' id='s" + ids.incrementAndGet()
                + "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'"
                + (secure ? " version='1.0'><stream:features><auth xmlns='http://jabber.org/features/iq-auth'/>"
                        + "</stream:features>" : ">"));
        if (!login(ses, in.next())) {
            return;
        }
        try {
            Element e;
            while ((e = in.next()) != null) {
                handle(ses, e);
            }
            ses.send("</stream:stream>");
        } finally {
            if (online.remove(ses.jid, ses) && ses.available) {
                broadcast(ses, new Element("presence").set("type", "unavailable"));
            }
        }
    }

    private boolean login(Session ses, Element iq) {
        Element query = iq == null ? null : iq.child("query");
        if (query == null || !"jabber:iq:auth".equals(query.attr("xmlns"))) {
            return false;
        }
        String id = iq.attr("id");
        String user = query.childText("username");
        String password = accounts.getProperty(user == null ? "" : user);
        if (password == null || !password.equals(query.childText("password"))) {
            ses.send(new Element("iq").set("type", "error").set("id", id).add(new Element("error").set("code", "401")
                    .set("type", "auth").add(new Element("not-authorized").set("xmlns",
                            "urn:ietf:params:xml:ns:xmpp-stanzas"))));
            return false;
        }
        ses.jid = user + "@" + ses.domain;
        String resource = query.childText("resource");
        ses.resource = resource == null || resource.isEmpty() ? "mobile" : resource;
        Session older = online.put(ses.jid, ses);
        if (older != null) {
            older.send(iq("set").add(query("jabber:iq:umerror").add(text("result", "false"))
                    .add(text("reason", "logged in elsewhere")).add(text("stype", "101"))));
            close(older.socket);
        }
        ses.send(new Element("iq").set("type", "result").set("id", id));
        return true;
    }

    private void handle(Session ses, Element e) {
        if (e.name.equals("presence")) {
            presence(ses, e);
        } else if (e.name.equals("message")) {
            String to = bare(e.attr("to"));
            if (to != null) {
                deliver(to, e.set("from", ses.fullJid()));
            }
        } else if (e.name.equals("iq")) {
            iq(ses, e);
        }
    }

    // ---------------------------------------------------------------- presence and subscriptions

    private void presence(Session ses, Element e) {
        String type = e.attr("type");
        String to = bare(e.attr("to"));
        if (type != null && (type.startsWith("subscribe") || type.startsWith("unsubscribe"))) {
            if (to == null) {
                return;
            }
            Map<String, Element> theirs = roster(to);
            if (("subscribe".equals(type) || "subscribed".equals(type)) && theirs.containsKey(ses.jid)) {
                befriend(ses.jid, to);
            }
            if (!"subscribe".equals(type) || !theirs.containsKey(ses.jid)) {
                deliver(to, new Element("presence").set("type", type).set("from", ses.jid));
            }
            return;
        }
        if ("unavailable".equals(type)) {
            ses.available = false;
            broadcast(ses, new Element("presence").set("type", "unavailable"));
            return;
        }
        Element p = new Element("presence");
        for (Element c : e.children) {
            if (c.name.equals("show") || c.name.equals("status")) {
                p.add(c);
            }
        }
        ses.presence = p;
        broadcast(ses, p);
        if (!ses.available) {
            ses.available = true;
            sendContactsPresence(ses);
            List<Element> kept = stored.remove(ses.jid);
            if (kept != null) {
                for (Element k : kept) {
                    ses.send(k);
                }
            }
            for (OfflineFile f : files.values()) {
                f.announced &= !f.to.equals(ses.jid);
            }
            announceFiles(ses.jid, null);
        }
    }

    /** Sends a user the current presence of each available contact in its roster. */
    private void sendContactsPresence(Session ses) {
        for (String contact : roster(ses.jid).keySet()) {
            Session other = online.get(contact);
            if (other != null && other.available) {
                ses.send(other.presence.copy().set("from", other.fullJid()));
            }
        }
    }

    /** Sends the sender's presence to every online user who has the sender in the roster. */
    private void broadcast(Session ses, Element p) {
        for (Session other : online.values()) {
            if (other != ses && other.available && roster(other.jid).containsKey(ses.jid)) {
                other.send(p.copy().set("from", ses.fullJid()));
            }
        }
    }

    private void befriend(String a, String b) {
        for (String[] pair : new String[][] {{a, b}, {b, a}}) {
            Element item = roster(pair[0]).computeIfAbsent(pair[1], j -> new Element("item").set("jid", j));
            item.set("subscription", "both");
            push(pair[0], item);
        }
        Session sa = online.get(a);
        Session sb = online.get(b);
        if (sa != null && sb != null && sa.available && sb.available) {
            sa.send(sb.presence.copy().set("from", sb.fullJid()));
            sb.send(sa.presence.copy().set("from", sa.fullJid()));
        }
    }

    /** Sends a stanza to an available user, or keeps it for that user's next presence. */
    private void deliver(String to, Element e) {
        Session s = online.get(to);
        if (s != null && s.available) {
            s.send(e);
        } else {
            stored.computeIfAbsent(to, k -> new ArrayList<>()).add(e);
        }
    }

    // ---------------------------------------------------------------- iq

    private void iq(Session ses, Element e) {
        String id = e.attr("id");
        String type = e.attr("type");
        Element query = e.child("query");
        String xmlns = query == null ? null : query.attr("xmlns");
        Element vcard = e.child("vCard");
        if ("jabber:iq:roster".equals(xmlns)) {
            if ("get".equals(type)) {
                Element result = query("jabber:iq:roster");
                for (Element item : roster(ses.jid).values()) {
                    result.add(view(item, ses.secure));
                }
                ses.send(iq("result").set("id", id).add(result));
                if (ses.available) {
                    sendContactsPresence(ses); // the client empties its presence table before a roster get
                }
            } else if ("set".equals(type)) {
                for (Element item : query.children) {
                    updateRoster(ses.jid, item);
                }
                if (id != null) {
                    ses.send(new Element("iq").set("type", "result").set("id", id));
                }
            }
        } else if (vcard != null) {
            if ("set".equals(type)) {
                Element card = new Element("vCard").set("xmlns", "vcard-temp");
                for (Element c : vcard.children) {
                    if (!c.name.equals("BDAY") || c.text.length() > 0) {
                        card.add(c);
                    }
                }
                vcards.put(ses.jid, card);
                ses.send(new Element("iq").set("type", "result").set("id", id));
            } else {
                String of = e.attr("to") != null ? bare(e.attr("to")) : ses.jid;
                Element card = vcards.getOrDefault(of, new Element("vCard").set("xmlns", "vcard-temp"));
                ses.send(iq("result").set("id", id).set("from", of).add(card));
            }
        } else if ("jabber:iq:umofflinefiles".equals(xmlns)) {
            offlineFiles(ses, e, query);
        } else if (e.attr("to") != null) {
            Session s = online.get(bare(e.attr("to")));
            if (s != null) {
                s.send(e.set("from", ses.fullJid()));
            }
        }
    }

    private void updateRoster(String owner, Element set) {
        String jid = bare(set.attr("jid"));
        if (!set.name.equals("item") || jid == null) {
            return;
        }
        Map<String, Element> roster = roster(owner);
        if ("remove".equals(set.attr("subscription"))) {
            roster.remove(jid);
            push(owner, new Element("item").set("jid", jid).set("subscription", "remove"));
            return;
        }
        Element item = roster.computeIfAbsent(jid, j -> new Element("item").set("jid", j).set("subscription", "none"));
        if (set.attr("name") != null) {
            item.set("name", set.attr("name"));
        }
        if (set.attr("subscription") != null) {
            item.set("subscription", set.attr("subscription"));
        }
        if (set.child("group") != null) {
            item.children.clear();
            for (Element g : set.children) {
                if (g.name.equals("group")) {
                    item.add(g);
                }
            }
        }
        push(owner, item);
    }

    /** Pushes a roster item to its owner's stream. */
    private void push(String owner, Element item) {
        Session s = online.get(owner);
        if (s != null) {
            s.send(iq("set").add(query("jabber:iq:roster").add(view(item, s.secure))));
        }
    }

    /** gmail.com clients read roster items without children. */
    private static Element view(Element item, boolean secure) {
        Element v = item.copy();
        if (secure) {
            v.children.clear();
        }
        return v;
    }

    private Map<String, Element> roster(String jid) {
        return rosters.computeIfAbsent(jid, j -> new ConcurrentHashMap<>());
    }

    // ---------------------------------------------------------------- offline files

    private static final class OfflineFile {
        String key;
        String from;
        String to;
        String name;
        byte[] data;
        String time;
        boolean announced;
    }

    private void offlineFiles(Session ses, Element iq, Element query) {
        String type = query.childText("type");
        boolean ok = "true".equals(query.childText("result"));
        if ("301".equals(type) && iq.attr("to") != null) {
            announceFiles(bare(iq.attr("to")), ses.jid);
        } else if ("201".equals(type) && ok) {
            String key = query.childText("realfilename");
            OfflineFile f = files.get(key == null ? "" : key);
            if (f != null && f.to.equals(ses.jid)) {
                ses.send(iq("set").add(query("jabber:iq:umofflinefiles").add(text("type", "102"))
                        .add(text("host", ftpHost)).add(text("port", String.valueOf(ftpPort)))
                        .add(text("realfilename", key))));
            }
        } else if ("201".equals(type) || "202".equals(type) && ok) {
            for (Element c : query.children) {
                OfflineFile f = c.name.equals("realfilename") ? files.get(c.text.toString()) : null;
                if (f != null && f.to.equals(ses.jid)) {
                    files.remove(f.key);
                }
            }
        }
    }

    /** Tells an available recipient of the files kept for it and not yet announced. */
    private void announceFiles(String to, String from) {
        Session s = online.get(to);
        if (s == null || !s.available) {
            return;
        }
        Element query = query("jabber:iq:umofflinefiles").add(text("type", "101"));
        for (OfflineFile f : files.values()) {
            if (f.to.equals(to) && !f.announced && (from == null || f.from.equals(from))) {
                f.announced = true;
                int dot = f.name.lastIndexOf('.');
                query.add(new Element("file").add(text("from", f.from)).add(text("filename", f.name))
                        .add(text("realfilename", f.key)).add(text("filesize", String.valueOf(f.data.length)))
                        .add(text("filetype", dot == -1 ? "" : f.name.substring(dot + 1))).add(text("time", f.time)));
            }
        }
        if (query.children.size() > 1) {
            s.send(iq("set").add(query));
        }
    }

    // ---------------------------------------------------------------- file relay (5224)

    private void serveRelay(Socket s) throws IOException {
        String id = s.getInetAddress().getHostAddress() + ":" + s.getPort();
        relays.put(id, s);
        InputStream in = s.getInputStream();
        try {
            String line;
            while ((line = readLine(in)) != null) {
                if (line.startsWith("000201:")) {
                    send(relays.get(line.substring(7)), "000202:" + id + "\r\n");
                } else if (line.startsWith("000101:")) {
                    int cut = line.lastIndexOf(':');
                    Socket receiver = relays.get(line.substring(7, cut));
                    long size = Long.parseLong(line.substring(cut + 1).trim());
                    if (receiver != null) {
                        send(receiver, "000102:\r\n");
                        try {
                            copy(in, receiver.getOutputStream(), size);
                        } finally {
                            close(receiver); // also when the sender ends early
                        }
                    }
                    return;
                } else if (line.startsWith("0001:")) {
                    send(s, "00011:" + id + "\r\n");
                } else if (line.startsWith("0002:")) {
                    send(s, "00021:" + id + "\r\n");
                } else if (line.startsWith("0003:")) {
                    String[] head = line.substring(5).split(":", 3);
                    int cut = head[2].lastIndexOf(':');
                    OfflineFile f = new OfflineFile();
                    f.key = "of" + ids.incrementAndGet();
                    f.from = bare(head[0]);
                    f.to = bare(head[1]);
                    f.name = head[2].substring(0, cut);
                    f.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                    send(s, "00031:\r\n");
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    copy(in, data, Long.parseLong(head[2].substring(cut + 1).trim()));
                    f.data = data.toByteArray();
                    files.put(f.key, f);
                    return;
                }
            }
        } finally {
            relays.remove(id);
        }
    }

    private static void send(Socket s, String line) throws IOException {
        if (s != null) {
            OutputStream out = s.getOutputStream();
            synchronized (s) {
                out.write(line.getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
        }
    }

    private static void copy(InputStream in, OutputStream out, long size) throws IOException {
        byte[] buf = new byte[8192];
        while (size > 0) {
            int n = in.read(buf, 0, (int) Math.min(buf.length, size));
            if (n < 0) {
                throw new IOException("short transfer");
            }
            out.write(buf, 0, n);
            size -= n;
        }
        out.flush();
    }

    /** Reads a line byte by byte, so nothing after it is taken; '\r' is dropped, empty lines skipped. */
    static String readLine(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                if (b.length() > 0) {
                    return b.toString();
                }
            } else if (c != '\r') {
                b.append((char) c);
            }
        }
        return b.length() > 0 ? b.toString() : null;
    }

    // ---------------------------------------------------------------- FTP service

    private void serveFtp(Socket s) throws IOException {
        // Only USER, PASS, PORT, RETR and QUIT are served, and every other command, such as TYPE,
        // NOOP or PASV, gets 502. A standard FTP server accepts TYPE and NOOP.
        InputStream in = s.getInputStream();
        String user = null;
        boolean logged = false;
        int dataPort = -1;
        send(s, "220 chat server stand-in FTP ready\r\n");
        String line;
        while ((line = readLine(in)) != null) {
            String arg = line.indexOf(' ') == -1 ? "" : line.substring(line.indexOf(' ') + 1).trim();
            String cmd = line.split(" ")[0].toUpperCase();
            if (cmd.equals("USER")) {
                user = arg;
                send(s, "331 password required\r\n");
            } else if (cmd.equals("PASS")) {
                logged = user != null && arg.equals(accounts.getProperty(user));
                send(s, logged ? "230 logged in\r\n" : "530 login incorrect\r\n");
            } else if (!logged) {
                send(s, "530 not logged in\r\n");
            } else if (cmd.equals("PORT")) {
                String[] p = arg.split(",");
                // Only the two port numbers of PORT are read, so PORT 127,0,0,1,8,4 gives 8*256+4
                // = 2052. The four host numbers are ignored and the data connection goes to the
                // control connection's peer, whereas standard FTP connects to the host that PORT
                // names.
                dataPort = Integer.parseInt(p[4].trim()) * 256 + Integer.parseInt(p[5].trim());
                send(s, "200 port set\r\n");
            } else if (cmd.equals("RETR")) {
                OfflineFile f = files.get(arg);
                if (f == null || dataPort < 0 || !f.to.startsWith(user + "@")) {
                    send(s, "550 no such file\r\n");
                    continue;
                }
                send(s, "150 opening data connection\r\n");
                try (Socket data = new Socket()) {
                    data.connect(new InetSocketAddress(s.getInetAddress(), dataPort), 10000);
                    data.getOutputStream().write(f.data);
                    data.getOutputStream().flush();
                }
                send(s, "226 transfer complete\r\n");
            } else if (cmd.equals("QUIT")) {
                send(s, "221 bye\r\n");
                return;
            } else {
                send(s, "502 not implemented\r\n");
            }
        }
    }

    // ---------------------------------------------------------------- XML

    private static String bare(String jid) {
        if (jid == null) {
            return null;
        }
        int slash = jid.indexOf('/');
        return slash == -1 ? jid : jid.substring(0, slash);
    }

    private Element iq(String type) {
        return new Element("iq").set("type", type).set("id", "cs" + ids.incrementAndGet());
    }

    private static Element query(String xmlns) {
        return new Element("query").set("xmlns", xmlns);
    }

    private static Element text(String name, String text) {
        Element e = new Element(name);
        e.text.append(text);
        return e;
    }

    static String esc(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '&': b.append("&amp;"); break;
                case '\'': b.append("&apos;"); break;
                case '"': b.append("&quot;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    /** An XML element: name, attributes, text and child elements (no mixed content). */
    static final class Element {
        final String name;
        final Map<String, String> attrs = new LinkedHashMap<>();
        final List<Element> children = new ArrayList<>();
        final StringBuilder text = new StringBuilder();

        Element(String name) {
            this.name = name;
        }

        String attr(String key) {
            return attrs.get(key);
        }

        Element set(String key, String value) {
            if (value == null) {
                attrs.remove(key);
            } else {
                attrs.put(key, value);
            }
            return this;
        }

        Element add(Element child) {
            children.add(child);
            return this;
        }

        Element child(String childName) {
            for (Element c : children) {
                if (c.name.equals(childName)) {
                    return c;
                }
            }
            return null;
        }

        String childText(String childName) {
            Element c = child(childName);
            return c == null ? null : c.text.toString();
        }

        Element copy() {
            Element e = new Element(name);
            e.attrs.putAll(attrs);
            e.text.append(text);
            for (Element c : children) {
                e.add(c.copy());
            }
            return e;
        }

        String toXml() {
            StringBuilder b = new StringBuilder("<").append(name);
            for (Map.Entry<String, String> a : attrs.entrySet()) {
                b.append(' ').append(a.getKey()).append("='").append(esc(a.getValue())).append('\'');
            }
            if (children.isEmpty() && text.length() == 0) {
                return b.append("/>").toString();
            }
            b.append('>').append(esc(text.toString()));
            for (Element c : children) {
                b.append(c.toXml());
            }
            return b.append("</").append(name).append('>').toString();
        }
    }

    /** Reads a client's stream: the stream header, then one whole stanza at a time. */
    static final class XmlIn {
        private final Reader in;
        private int back = -2;

        XmlIn(InputStream in) {
            this.in = new InputStreamReader(in, StandardCharsets.UTF_8);
        }

        private int read() throws IOException {
            int c = back != -2 ? back : in.read();
            back = -2;
            return c;
        }

        /** The header, the next stanza, or null at the end of the stream. */
        Element next() throws IOException {
            int c;
            while ((c = read()) != -1) {
                if (c != '<') {
                    continue; // white space between stanzas is a keep-alive
                }
                c = read();
                if (c == '?' || c == '!') {
                    skipTo('>');
                } else if (c == '/') {
                    skipTo('>');
                    return null;
                } else {
                    back = c;
                    Element e = new Element(readName());
                    if (readAttributes(e) && !e.name.equals("stream:stream")) {
                        readContent(e);
                    }
                    return e;
                }
            }
            return null;
        }

        private void skipTo(int end) throws IOException {
            int c;
            while ((c = read()) != -1 && c != end) {
                // skipped
            }
        }

        private String readName() throws IOException {
            StringBuilder b = new StringBuilder();
            int c;
            while ((c = read()) != -1 && c > ' ' && c != '/' && c != '>' && c != '=') {
                b.append((char) c);
            }
            back = c;
            return b.toString();
        }

        /** Reads the attributes up to the end of the start tag; false for a self-closing tag. */
        private boolean readAttributes(Element e) throws IOException {
            while (true) {
                int c = read();
                if (c == -1) {
                    throw new IOException("end of stream in a tag");
                } else if (c == '>') {
                    return true;
                } else if (c == '/') {
                    skipTo('>');
                    return false;
                } else if (c > ' ') {
                    back = c;
                    String key = readName();
                    skipTo('=');
                    int quote;
                    while ((quote = read()) != '\'' && quote != '"') {
                        if (quote == -1) {
                            throw new IOException("end of stream in a tag");
                        }
                    }
                    StringBuilder value = new StringBuilder();
                    while ((c = read()) != quote && c != -1) {
                        value.append((char) c);
                    }
                    e.set(key, unescape(value));
                }
            }
        }

        private void readContent(Element e) throws IOException {
            StringBuilder text = new StringBuilder();
            while (true) {
                int c = read();
                if (c == -1) {
                    throw new IOException("end of stream in " + e.name);
                } else if (c != '<') {
                    text.append((char) c);
                    continue;
                }
                c = read();
                if (c == '/') {
                    skipTo('>');
                    if (e.children.isEmpty() && text.toString().trim().length() > 0) {
                        e.text.append(unescape(text));
                    }
                    return;
                } else if (c == '?' || c == '!') {
                    skipTo('>');
                } else {
                    back = c;
                    Element child = new Element(readName());
                    if (readAttributes(child)) {
                        readContent(child);
                    }
                    e.add(child);
                }
            }
        }

        private static String unescape(CharSequence s) {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                int semi = c == '&' ? s.toString().indexOf(';', i) : -1;
                if (semi == -1) {
                    b.append(c);
                    continue;
                }
                String ent = s.subSequence(i + 1, semi).toString();
                i = semi;
                if (ent.equals("lt")) {
                    b.append('<');
                } else if (ent.equals("gt")) {
                    b.append('>');
                } else if (ent.equals("amp")) {
                    b.append('&');
                } else if (ent.equals("apos")) {
                    b.append('\'');
                } else if (ent.equals("quot")) {
                    b.append('"');
                } else if (ent.startsWith("#x")) {
                    b.append((char) Integer.parseInt(ent.substring(2), 16));
                } else if (ent.startsWith("#")) {
                    b.append((char) Integer.parseInt(ent.substring(1)));
                }
            }
            return b.toString();
        }
    }

    private static void close(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}
