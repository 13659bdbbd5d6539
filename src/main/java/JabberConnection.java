/*
 * Runs one chat-server session on its own thread. run opens a plain socket or, for the gmail.com
 * host, an SSL socket, and logs in through initStream. It then stays in parseStream, which reads
 * stanzas and hands message, presence and iq elements to the parse methods. The public send
 * methods write through the shared xmlWriter from whatever thread calls them, so they only work
 * after run has opened the streams and before disconnect nulls them. Besides chat and roster
 * traffic, iq handling covers vCard profiles, a file-transfer handshake and an offline-file queue
 * kept in offlineFiles, and many replies reuse lastIqId. secureMode, chosen at the start of run,
 * decides between raw hand-built XML and XmlWriter calls and changes several stanza formats.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SecureConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

/**
 * Each instance drives a single connection. run executes on the new thread after start(), and its
 * parse loop blocks on reads for the whole session while other threads call the public send
 * methods on the same writer.
 */
public final class JabberConnection extends Thread {
    /**
     * Raw stream opening that initStream writes in secure mode only. It names gmail.com as the
     * target, which matches the only host for which run turns secureMode on.
     */
    private static String streamHeader =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                    "<stream:stream to=\"gmail.com\" version=\"1.0\" xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\">";

    public String host;
    private String port;
    public String userName;
    public String password;
    private String resource;
    public String fullJid;
    /**
     * Offline files announced by the server, keyed by sender jid, each value a Vector of
     * MessageRecord entries. The offline-file branch of parseIq fills it, and the refuse, remove
     * and accept methods shrink or clear it.
     */
    public Hashtable offlineFiles = null;
    /**
     * The vcard fields hold the one profile being parsed. parseIq clears all of them on each pAsk
     * reply before parseVCard fills whatever elements arrive, so a field missing from a reply
     * stays null instead of keeping the previous profile's value.
     */
    private String vcardFamilyName = null;
    private String vcardGivenName = null;
    private String vcardNickName = null;
    private String vcardOrgName = null;
    private String vcardOrgUnit = null;
    private String vcardTitle = null;
    private String vcardStreet = null;
    private String vcardZip = null;
    private String vcardVoice = null;
    private String vcardFax = null;
    private String vcardMobile = null;
    private String vcardEtcVoice = null;
    private String vcardEmail = null;
    private String vcardUrl = null;
    private String vcardMiddleName = null;
    private String vcardDesc = null;
    private String vcardBirthYear = null;
    private String vcardBirthMonth = null;
    private String vcardBirthDay = null;
    private String vcardSex = null;
    private String vcardBusinessType = null;
    private String vcardCollege = null;
    private String vcardEducation = null;
    private String vcardNational = null;
    private String vcardIndustry = null;
    private String vcardRole = null;
    private String vcardArea1 = null;
    private String vcardArea2 = null;
    private String vcardArea3 = null;
    /**
     * Replaced in run whenever host is non-null. It is true only for the gmail.com host, which
     * also forces port 5223; any other host gets a plain socket on 5222.
     */
    private boolean useTls;
    /**
     * Jid that parseIq passes unchanged to fillFields, so it has to be set before a vCard reply is
     * parsed for the profile form.
     */
    public String vCardJid = null;
    /**
     * run opens exactly one of these two connections, depending on useTls; disconnect closes
     * whichever is non-null and nulls it.
     */
    private StreamConnection streamConnection;
    private SecureConnection secureSocket = null;
    /**
     * Reader and writer wrap the streams of that connection. They are null before run opens them
     * and after disconnect, so every send method depends on run having got past the connect step.
     */
    public XmlTokenizer xmlReader;
    public XmlWriter xmlWriter;
    /**
     * Id of the most recent iq read by parseIq. The offline-file replies and file-transfer
     * refusals reuse it as their own id, so the id they send depends on which iq arrived last.
     */
    private String lastIqId = null;
    /**
     * Peer currently allowed to offer a file. Null or the empty literal means free; the first file
     * request, or an offline download under the marker receiveOffLineFile, claims it, and
     * clearPendingFile or resetPendingFileJid release it.
     */
    private String pendingFileJid = null;
    /**
     * Last token type read by parseStream. Its loop continues only while this equals 2, and the
     * umerror branch of parseIq ends the loop by setting it to 9999.
     */
    private int parseState;
    /**
     * Prompt for an incoming file, with fileDialogShown telling whether it is on screen. A dialog
     * that exists but was never shown is treated as stale and dropped when the next request
     * arrives; resetOfflineState clears both.
     */
    public RequestAlert fileRequestDialog = null;
    /**
     * Selection index and list size saved before offline-file notices add rows. They are used to
     * move the selection by the number of rows added.
     */
    private int savedListIndex = 0;
    private int savedListSize = 0;
    public boolean fileDialogShown = false;
    // Google specific
    private boolean secureMode = false;

    /**
     * Only stores the settings; nothing touches the network until the thread runs. fullJid is
     * built from host as passed here, so for gmail.com it keeps that domain even after run points
     * host at the talk server.
     */
    JabberConnection(String host, String port, String userName, String password, String resource, boolean useTls) {
        this.offlineFiles = new Hashtable();
        this.host = host;
        this.port = port;
        this.userName = userName;
        this.password = password;
        this.resource = resource;
        this.useTls = useTls;
        this.fullJid = userName + "@" + host;
        // The session list starts as the current screen; handleDisconnect and the umerror branch
        // later switch it to the main screen.
        FileListScreen.currentScreen = UM.session;
    }

    public final void run() {
        // First check if we need to switch to Google
        try {
            streamConnection = null;
            // A null host skips this rewrite and keeps the constructor's port and TLS flag;
            // otherwise both are chosen here and the constructor values are discarded. Example:
            // host gmail.com becomes talk.google.com on 5223 over ssl, while host example.org
            // stays as is on 5222 over a plain socket.
            if (this.host != null) {
                if (this.host.equals("gmail.com")) {
                    this.host = "talk.google.com";
                    this.useTls = true;
                    this.secureMode = true;
                    this.port = "5223";
                } else {
                    this.port = "5222";
                    this.useTls = false;
                    this.secureMode = false;
                }
            }
            // The ssl scheme yields a SecureConnection and the socket scheme a StreamConnection,
            // which is what the two casts rely on.
            if (!this.useTls) {
                streamConnection = (StreamConnection) Connector.open("socket://" + host + ":" + port);
            } else {
                secureSocket = (SecureConnection) Connector.open("ssl://" + host + ":" + port);
                secureSocket.setSocketOption(SocketConnection.LINGER,5);

                //Remove menu commands
                try {
                    // In secure mode the menu loses the refresh, profile and file commands.
                    // Failures here are only printed, so they cannot stop the connection.
                    if (UM.session != null) {
                        UM.session.removeCommand(Commands.refreshList);
                        UM.session.removeCommand(Commands.editProfile);
                        UM.session.removeCommand(Commands.viewProfile);
                        UM.session.removeCommand(Commands.sendFile);
                        UM.session.removeCommand(Commands.receiveOfflineFile);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Whichever connection opened supplies the tokenizer and writer. If neither did, the
            // session ends through handleDisconnect before any login is sent.
            if (streamConnection != null) {
                xmlReader = new XmlTokenizer(streamConnection.openInputStream());
                xmlWriter = new XmlWriter(streamConnection.openOutputStream());
            } else if (secureSocket != null) {
                xmlReader = new XmlTokenizer(secureSocket.openInputStream());
                xmlWriter = new XmlWriter(secureSocket.openOutputStream());
            } else {
                 handleDisconnect();
                return;
            }
        } catch (Exception e) {
            // A failure while connecting also ends any file transfer in progress and deactivates
            // the status canvas. handleDisconnect then shows the connect-failed alert unless the
            // session was marked logged out.
            if (UM.session.transfer != null) {
                UM.session.transfer.exitToMain();
                UM.session.transfer = null;
                UM.session.statusCanvas.setActive(false);
            }
            handleDisconnect();
            return;
        }
        try {
            // Order matters: the login must be written before the roster is restored and the
            // keep-alive starts, and parseStream comes last because it blocks until the connection
            // ends. Any exception from these steps, including one from inside the parse loop, ends
            // in handleDisconnect.
            initStream();
            UM.restoreRoster();
            UM.show(new LogoForm(UiStrings.connect, UiStrings.downloadFriends));
            UM.keepAlive.start();
            // The first roster row is selected only when the list has at least one entry.
            if (UM.session.size() > 0) {
                UM.session.setSelectedIndex(0, true);
            }
            parseStream();
        } catch (Exception e) {
            handleDisconnect();
        }
    }

    private void initStream() throws IOException {
        // Secure mode talks raw text. The header goes out as one string, then characters are read
        // one at a time until the server's features block has ended, so the tokenizer has not seen
        // this part of the stream when parseStream starts.
        if (secureMode) {
            xmlWriter.write(streamHeader);
            xmlWriter.flushStream();
            StringBuffer buf = new StringBuffer(2048);
            String res = null;
            while (true) {
                int i = xmlReader.read();
                // An end of stream before the features block ends returns without sending the
                // login request.
                if (i == -1) {
                    return;
                } else {
                    buf.append((char) i);
                    // The buffer is searched only when a '>' arrives, because the closing features
                    // tag ends with that character; this avoids a search on every character.
                    if (i == '>') {
                        if (((res = buf.toString()).indexOf("</stream:features>") != -1)) {
                            break;
                        }
                    }
                }
            }
            // We now have stream features, send the login request
            String auth = "<iq xmlns=\"jabber:client\" id=\"m_101\" type=\"set\"><query xmlns=\"jabber:iq:auth\"><username>" +
                    escapeXml(userName) + "</username><password>" + escapeXml(password) + "</password><resource>mobile</resource></query></iq>";
            // The login is a jabber:iq:auth set with id m_101 and resource fixed to mobile, not
            // the resource given to the constructor. parseIq recognises its result and its error
            // by that id.
            xmlWriter.write(auth);
            xmlWriter.flushStream();
            // Discards the buffered header and features text; nothing later reads it.
            buf.delete(0,buf.length());
        } else {
            // Plain mode writes everything through XmlWriter and nests the auth iq, with id auth,
            // inside the stream element; parseIq matches its result and its error by that id.
            xmlWriter.openTag("stream:stream");
            xmlWriter.writeAttribute("to", host);
            xmlWriter.writeAttribute("xmlns", "jabber:client");
            xmlWriter.writeAttribute("xmlns:stream", "http://etherx.jabber.org/streams");
            xmlWriter.openTag("iq");
            xmlWriter.writeAttribute("type", "set");
            xmlWriter.writeAttribute("id", "auth");
            xmlWriter.openTag("query");
            xmlWriter.writeAttribute("xmlns", "jabber:iq:auth");
            xmlWriter.openTag("username");
            xmlWriter.writeText(userName);
            xmlWriter.closeTag();
            xmlWriter.openTag("password");
            xmlWriter.writeText(password);
            xmlWriter.closeTag();
            xmlWriter.openTag("resource");
            xmlWriter.writeText(resource);
            xmlWriter.closeTag();
            // These two calls close query and iq only, leaving stream:stream open for the life of
            // the session; disconnect closes it.
            xmlWriter.closeTag();
            xmlWriter.closeTag();
            xmlWriter.flush();
        }
    }

    // Escapes text that is put into a hand-built XML string
    private static String escapeXml(String text) {
        if (text == null) {
            return null;
        }
        // Escapes only &, < and >: for example a<b&c becomes a&lt;b&amp;c. Quotes pass through
        // unchanged, so the result is meant for element content such as the username and password
        // in initStream.
        StringBuffer escaped = new StringBuffer(text.length());
        for (int k = 0; k < text.length(); k++) {
            char ch = text.charAt(k);
            if (ch == '&') {
                escaped.append("&amp;");
            } else if (ch == '<') {
                escaped.append("&lt;");
            } else if (ch == '>') {
                escaped.append("&gt;");
            } else {
                escaped.append(ch);
            }
        }
        return escaped.toString();
    }

    /**
     * Asks for the full roster with id roster. The reply goes through the jabber:iq:roster branch
     * of parseIq, which clears the keep-alive pending flag set here once the first item arrives.
     */
    public final void requestRoster() throws IOException {
        xmlWriter.openTag("iq");
        xmlWriter.writeAttribute("id", "roster");
        xmlWriter.writeAttribute("type", "get");
        xmlWriter.openTag("query");
        xmlWriter.writeAttribute("xmlns", "jabber:iq:roster");
        xmlWriter.closeTag();
        xmlWriter.closeTag();
        xmlWriter.flush();
        // Skipped when no keep-alive exists; otherwise marks a reply as awaited and resets its
        // idle state.
        if (UM.keepAlive != null) {
            UM.keepAlive.pending = true;
            UM.keepAlive.resetIdle();
        }
    }

    public final boolean isSecureMode() {
        return secureMode;
    }

    /**
     * Ends the session from the client side. Secure mode writes the closing stream tag as raw
     * text, while plain mode first announces unavailable presence. Reader and writer are then
     * nulled, so any later send call fails inside its own try block.
     */
    public final void disconnect() {
        try {
            if (secureMode) {
                xmlWriter.write("</stream:stream>");
                xmlWriter.flushStream();
            } else {
                xmlWriter.openTag("presence");
                xmlWriter.writeAttribute("type", "unavailable");
                xmlWriter.closeTag();
                xmlWriter.flush();
            }
            // closes stream:stream after the unavailable presence
            xmlWriter.closeTag();
            xmlWriter.flush();
            // With the reader field null, the parse thread's next nextToken call can throw
            // NullPointerException, which run's catch turns into handleDisconnect.
            xmlWriter = null;
            xmlReader = null;
            if (streamConnection != null) {
                streamConnection.close();
                streamConnection = null;
            }
            if (secureSocket != null) {
                secureSocket.close();
                secureSocket = null;
            }
        } catch (Exception e) {
            // A failure while closing goes to handleDisconnect, which skips its alert if loggedOut
            // was set beforehand.
            e.printStackTrace();
            handleDisconnect();
        }
    }

    /**
     * Writes a chat message with an optional subject; a write failure is treated as a lost
     * connection. Callers passing an empty subject still get an empty subject element, because
     * only null is skipped.
     */
    public final void sendMessage(String to, String subject, String body) {
        try {
            xmlWriter.openTag("message");
            xmlWriter.writeAttribute("to", to);
            if (subject != null) {
                xmlWriter.openTag("subject");
                xmlWriter.writeText(subject);
                xmlWriter.closeTag();
            }
            xmlWriter.openTag("body");
            xmlWriter.writeText(body);
            xmlWriter.closeTag();
            xmlWriter.closeTag();
            xmlWriter.flush();
        } catch (Exception e) {
            handleDisconnect();
        }
    }

    /**
     * Each of type, to, show and status is written only when non-null, so sendPresence(null, null,
     * null, null, 0) after login sends plain available presence. Failures show an error message
     * instead of disconnecting.
     */
    public final void sendPresence(String to, String type, String show, String status, int priority) {
        try {
            xmlWriter.openTag("presence");
            if (type != null)
                xmlWriter.writeAttribute("type", type);
            if (to != null)
                xmlWriter.writeAttribute("to", to);
            if (show != null) {
                xmlWriter.openTag("show");
                xmlWriter.writeText(show);
                xmlWriter.closeTag();
            }
            if (status != null) {
                xmlWriter.openTag("status");
                xmlWriter.writeText(status);
                xmlWriter.closeTag();
            }
            // Priority is left out in secure mode. In plain mode the int is written as text, for
            // example 0 becomes <priority>0</priority>.
            if (!secureMode) {
                xmlWriter.openTag("priority");
                xmlWriter.writeText(Integer.toString(priority));
                xmlWriter.closeTag();
            }
            xmlWriter.closeTag();
            xmlWriter.flush();
        } catch (Exception e) {
            Resources.showError(null, "发送请求出错");
        }
    }

    /**
     * Sends a roster set for one item. In secure mode the subscription attribute is written as
     * given and no groups are written. In plain mode subscription is optional and each group from
     * the enumeration becomes a group child, which uses up the enumeration.
     */
    public final void sendRosterUpdate(String jid, String name, Enumeration groups, String subscription) {
        try {
            xmlWriter.openTag("iq");
            xmlWriter.writeAttribute("type", "set");
            xmlWriter.openTag("query");
            xmlWriter.writeAttribute("xmlns", "jabber:iq:roster");
            xmlWriter.openTag("item");
            xmlWriter.writeAttribute("jid", jid);
            if (name != null) {
                xmlWriter.writeAttribute("name", name);
            }
            if (secureMode) {
                xmlWriter.writeAttribute("subscription",subscription);
            } else {
                if (subscription != null) {
                    xmlWriter.writeAttribute("subscription", subscription);
                }
                if (groups != null) {
                    while (groups.hasMoreElements()) {
                        xmlWriter.openTag("group");
                        xmlWriter.writeText((String) groups.nextElement());
                        xmlWriter.closeTag();
                    }
                }
            }
            xmlWriter.closeTag();
            xmlWriter.closeTag();
            xmlWriter.closeTag();
            xmlWriter.flush();
            if (subscription != null) {
                subscription.equals("remove");
            }
        } catch (Exception e) {
            handleDisconnect();
        }
    }

    /**
     * Unlike most senders, this one lets IOException reach the caller, which then decides what a
     * failed write means.
     */
    public final void sendSubscription(String to, String type) throws IOException {
        xmlWriter.openTag("presence");
        xmlWriter.writeAttribute("type", type);
        xmlWriter.writeAttribute("to", to);
        xmlWriter.closeTag();
        xmlWriter.flush();
    }

    /**
     * Secure mode, read from UM.account rather than this instance, sends a subscribe presence and
     * then a roster set with id add_friend and one fixed group label in place of the caller's id
     * and groups. Plain mode sends only the roster set, with the caller's id and groups.
     */
    public final void sendAddFriend(String jid, String id, String name, Enumeration groups, String msg) {
        try {
            if (UM.account.secureMode) {
                xmlWriter.openTag("presence");
                xmlWriter.writeAttribute("to", jid);
                xmlWriter.writeAttribute("type", "subscribe");
                xmlWriter.closeTag();
                xmlWriter.openTag("iq");
                xmlWriter.writeAttribute("type", "set");
                xmlWriter.writeAttribute("id", "add_friend");
                xmlWriter.openTag("query");
                xmlWriter.writeAttribute("xmlns", "jabber:iq:roster");
                xmlWriter.openTag("item");
                xmlWriter.writeAttribute("jid", jid);
                xmlWriter.writeAttribute("name", name);
                xmlWriter.openTag("group");
                xmlWriter.writeText("我的好友");
                xmlWriter.closeTag();
                xmlWriter.closeTag();
                xmlWriter.closeTag();
                xmlWriter.closeTag();
                xmlWriter.flush();
            } else {
                xmlWriter.openTag("iq");
                xmlWriter.writeAttribute("id", id);
                xmlWriter.writeAttribute("type", "set");
                xmlWriter.openTag("query");
                xmlWriter.writeAttribute("xmlns", "jabber:iq:roster");
                xmlWriter.openTag("item");
                xmlWriter.writeAttribute("jid", jid);
                if (name != null) {
                    xmlWriter.writeAttribute("name", name);
                }
                if (groups != null) {
                    while (groups.hasMoreElements()) {
                        xmlWriter.openTag("group");
                        xmlWriter.writeText((String) groups.nextElement());
                        xmlWriter.closeTag();
                    }
                }
                xmlWriter.closeTag();
                xmlWriter.closeTag();
                xmlWriter.closeTag();
                xmlWriter.flush();
            }
        } catch (Exception e) {
            handleDisconnect();
        }
    }

    /**
     * Renames a roster item using the google:roster extension attributes on the query. Errors are
     * only printed, so a failed rename leaves no trace in the UI.
     */
    public final void renameContact(String jid, String name) {
        try {
            xmlWriter.openTag("iq");
            xmlWriter.writeAttribute("type", "set");
            xmlWriter.writeAttribute("id", "ren_name");
            xmlWriter.openTag("query");
            xmlWriter.writeAttribute("xmlns", "jabber:iq:roster");
            xmlWriter.writeAttribute("xmlns:gr","google:roster");
            xmlWriter.writeAttribute("gr:ext","true");
            xmlWriter.openTag("item");
            xmlWriter.writeAttribute("jid", jid);
            xmlWriter.writeAttribute("name", name);
            xmlWriter.closeTag();
            xmlWriter.closeTag();
            xmlWriter.closeTag();
            xmlWriter.flush();
         } catch (Exception e) {
            e.printStackTrace();
         }
    }

    /**
     * Same roster get as requestRoster, but with a from of fullJid plus /mobile and without
     * touching the keep-alive flag. parseIq calls it once the plain-mode auth result arrives.
     */
    public final void requestRosterFrom() throws IOException {
        xmlWriter.openTag("iq");
        xmlWriter.writeAttribute("id", "roster");
        xmlWriter.writeAttribute("from", fullJid + "/mobile");
        xmlWriter.writeAttribute("type", "get");
        xmlWriter.openTag("query");
        xmlWriter.writeAttribute("xmlns", "jabber:iq:roster");
        xmlWriter.closeTag();
        xmlWriter.closeTag();
        xmlWriter.flush();
    }

    // Parser
    private void parseStream() throws IOException {
        // In secure mode initStream has already consumed the header and features as raw
        // characters, so the loop is entered directly by setting state 2. In plain mode the first
        // token read is the server's stream header.
        if (secureMode) {
            parseState = 2;
        } else {
            parseState = xmlReader.nextToken();
        }
        // Each pass reads one token and dispatches on its tag name. The loop stops as soon as a
        // token other than 2 is read, or once parseIq has set parseState to 9999. Unknown elements
        // are skipped whole by skipElement.
        while (parseState == 2) {
            parseState = xmlReader.nextToken();
            String name = xmlReader.getTagName();
            System.out.println("\n parse name:" + name);
            if (name.equals("message")) {
                parseMessage();
            } else if (name.equals("presence")) {
                parsePresence();
            } else if (name.equals("iq")) {
                parseIq();
            } else if (name.indexOf("stream:stream") != -1) {
                xmlReader.reset();
            } else if (name.indexOf("stream:features") != -1) {
                String t = "";
                char n = (char) xmlReader.read();
                t += n;
                while (n == ' ') {
                    n = (char) xmlReader.read();
                    t += n;
                }
                // The tokenizer has already taken the '/' of a self-closing <stream:features/>,
                // so its '>' is the first character read here.
                if (!t.equals(">")) {
                    while (t.indexOf("/stream:features>") == -1) {
                        int c = xmlReader.read();
                        if (c == -1) {
                            throw new IOException("stream ended in stream:features");
                        }
                        t += (char) c;
                    }
                }
                xmlReader.reset();
            } else {
                skipElement();
            }
        }
    }

    /**
     * Handles one iq in a fixed order: errors first, then the plain-mode auth result, then the
     * id-specific cases (m_101 in secure mode and pAsk), then a walk over the child elements
     * dispatched on the query namespace. Paths that do not return end in the screen refresh at the
     * bottom.
     */
    private void parseIq() throws IOException {
        // Stored in the field before anything else so that nested handlers and the offline-file
        // senders see this iq's id.
        lastIqId = xmlReader.getAttribute("id");
        String type = xmlReader.getAttribute("type");
        String from = xmlReader.getAttribute("from");
        if (lastIqId == null)
            lastIqId = xmlReader.getAttribute("id");
        // An error body is drained first, by reading tokens until one other than 2 comes back.
        if (type.equals("error")) {
            while (xmlReader.nextToken() == 2);
            // A failed login, matched by id auth in plain mode or m_101 in secure mode, sets
            // loggedOut before disconnect. Any handleDisconnect that follows then shows no
            // connect-failed alert on top of the login-failed one, and it resets the flag.
            if (lastIqId.equals("auth")) {
                UM.session.loggedOut = true;
                disconnect();
                UM.showAlert(new Alert(UiStrings.error, UiStrings.loginFailed, null, AlertType.ERROR), UM.mainScreen);
            } else if (secureMode && lastIqId.equals("m_101")) {
                UM.session.loggedOut = true;
                disconnect();
                UM.showAlert(new Alert(UiStrings.error, UiStrings.loginFailed, null, AlertType.ERROR), UM.mainScreen);
            } else {
                // Any other error is shown with the text readText collects from the current
                // position.
                UM.show(new Alert(UiStrings.error, readText(), null, AlertType.ERROR));
            }
            return;
        }
        // Plain-mode login succeeded: ask for the roster and send available presence. The extra
        // nextToken consumes the rest of the query so that the parse loop resumes at the next
        // stanza.
        if (type.equals("result") && lastIqId != null && lastIqId.equals("auth")) {
            requestRosterFrom();
            sendPresence(null, null, null, null, 0);
            xmlReader.nextToken(); // Read the end tag for query
            return;
        }
        // Secure-mode login result: the roster request (id m_102) and an available presence (id
        // m_103) go out as raw strings instead of through requestRoster, so the keep-alive pending
        // flag is not set for them. This branch does not return, so the screen refresh at the end
        // still runs.
        if (secureMode && lastIqId.equals("m_101")) {
            xmlWriter.write(" <iq xmlns=\"jabber:client\" id=\"m_102\" type=\"get\"><query xmlns=\"jabber:iq:roster\"/></iq>");
            xmlWriter.flushStream();
            xmlWriter.write("<presence xmlns=\"jabber:client\" id=\"m_103\"><status>Available</status></presence>");
            xmlWriter.flushStream();
            xmlReader.nextToken(); // Read the end tag for query
        } else if (lastIqId != null && lastIqId.equals("pAsk")) {
            // Each pAsk reply resets every vCard field so that values from the previous profile
            // cannot leak into this one.
            vcardFamilyName = null;
            vcardGivenName = null;
            vcardNickName = null;
            vcardOrgName = null;
            vcardOrgUnit = null;
            vcardTitle = null;
            vcardStreet = null;
            vcardZip = null;
            vcardVoice = null;
            vcardFax = null;
            vcardMobile = null;
            vcardEtcVoice = null;
            vcardEmail = null;
            vcardUrl = null;
            vcardMiddleName = null;
            vcardDesc = null;
            vcardBirthYear = null;
            vcardBirthMonth = null;
            vcardBirthDay = null;
            vcardSex = null;
            vcardBusinessType = null;
            vcardCollege = null;
            vcardEducation = null;
            vcardNational = null;
            vcardIndustry = null;
            vcardRole = null;
            vcardArea1 = null;
            vcardArea2 = null;
            vcardArea3 = null;
            String tName;
            // Look for the vCard element in the response
            while (true) {
                // Reads tokens until the vCard element shows up or a token other than 2 arrives.
                // When no vCard is found, the loop ends and control reaches the screen refresh at
                // the end of the method.
                if (xmlReader.nextToken() != 2)
                    break;
                tName = xmlReader.getTagName();
                if (tName.equals("vCard")) {
                    parseVCard();
                    // The results are dropped when the profile form is gone or clearing, but the
                    // vCard has already been read from the stream, so parsing stays in step.
                    if (UM.profileForm == null || UM.profileForm.clearing)
                        return;
                    // The form is filled in its fixed parameter order; the slot between the URL
                    // and the description receives null.
                    UM.profileForm.fillFields(vCardJid,vcardFamilyName,vcardGivenName,vcardNickName,vcardOrgName,vcardOrgUnit,vcardTitle,vcardStreet,vcardZip,vcardVoice,vcardFax,vcardMobile,vcardEtcVoice,vcardEmail,vcardUrl,null,vcardDesc,vcardBirthYear,vcardBirthMonth,vcardBirthDay,vcardSex,vcardBusinessType,vcardCollege,vcardEducation,vcardNational,vcardIndustry,vcardRole,vcardArea1,vcardArea2,vcardArea3);
                    return;
                }
            }
        } else {
            // Generic iq: the children are walked one by one. A query element is dispatched on its
            // xmlns, and any other child is skipped whole.
            while (true) {
                if (xmlReader.nextToken() != 2)
                    break;
                String tName = xmlReader.getTagName();
                if (tName.equals("query")) {
                    String xmlns = xmlReader.getAttribute("xmlns");
                    // Roster result or push: each item replaces the contact in the local lists,
                    // through removeContact first and then addContact once per group.
                    if (xmlns.equals("jabber:iq:roster")) {
                        while (xmlReader.nextToken() == 2) {
                            tName = xmlReader.getTagName();
                            if (tName.equals("item")) {
                                if (UM.keepAlive != null) {
                                    UM.keepAlive.pending = false;
                                }
                                // type is reused for the item's own type attribute. Once any
                                // roster item has been read, the result check after the loop sees
                                // the item's value, not the iq's.
                                type = xmlReader.getAttribute("type");
                                String sub = xmlReader.getAttribute("subscription");
                                String name = xmlReader.getAttribute("name");
                                String j = xmlReader.getAttribute("jid");
                                // Example: user@host/res becomes user@host, so every resource of a
                                // contact maps to one entry.
                                if (j.indexOf('/') != -1)
                                    j = j.substring(0, j.indexOf('/')); // Strip resource

                                UM.removeContact(j);

                                // Plain mode reads group children, and an empty group name falls
                                // back to a fixed default label. An item with no group children is
                                // removed and not added back.
                                if (!secureMode) {
                                     while (xmlReader.nextToken() == 2) {
                                         tName = xmlReader.getTagName();
                                         if (tName.equals("group")) {
                                             String group = readText();
                                             if (group.length() == 0 || group == "") {
                                                 group = "好友";
                                             }
                                             UM.addContact(new Message(j, name, group), false);
                                         } else {
                                             skipElement();
                                         }
                                     }
                                 } else {
                                     // Secure mode puts every item in one fixed group. Without a
                                     // name attribute it uses the part before '@', so user@host
                                     // becomes user; the nextToken then consumes the item's
                                     // closing token.
                                     if (name == null) {
                                         name = j.substring(0, j.indexOf('@'));
                                     }
                                     UM.addContact(new Message(j,name,"我的好友"), false);
                                     xmlReader.nextToken(); // skip closing item tag
                                 }

                                // An item with subscription remove triggers a fresh roster request
                                // and then UM.clearAll.
                                if (sub.equals("remove")) {
                                    requestRoster();
                                    UM.clearAll();
                                }
                            } else {
                                skipElement();
                            }
                        }
                    } else if (xmlns.equals("jabber:iq:version")) {
                        // Version query: the request body is skipped, and a result with the same
                        // id is sent back to the sender giving the client name, UM.VERSION and
                        // J2ME.
                        while (xmlReader.nextToken() == 2)
                            skipElement();
                        xmlWriter.openTag("iq");
                        xmlWriter.writeAttribute("type", "result");
                        xmlWriter.writeAttribute("id", lastIqId);
                        xmlWriter.writeAttribute("to", from);
                        xmlWriter.openTag("query");
                        xmlWriter.writeAttribute("xmlns", "jabber:iq:version");
                        xmlWriter.openTag("name");
                        xmlWriter.writeText("wjtqq");
                        xmlWriter.closeTag();
                        xmlWriter.openTag("version");
                        xmlWriter.writeText(UM.VERSION);
                        xmlWriter.closeTag();
                        xmlWriter.openTag("os");
                        xmlWriter.writeText("J2ME");
                        xmlWriter.closeTag();
                        xmlWriter.closeTag();
                        xmlWriter.closeTag();
                        xmlWriter.flush();
                    } else if (xmlns.equals("jabber:iq:umfiletransfer")) {
                        // File-transfer handshake. All fields are collected first, and each one
                        // that is missing stays null. A series of checks then decides, in order,
                        // whether to refuse, pass the message to the running transfer, or prompt
                        // the user; the continue statements go straight to the next child of the
                        // iq.
                        String jid = null;
                        String resource = null;
                        String stype = null;
                        String sonlyid = null;
                        String sfilename = null;
                        String filesize = null;
                        String pip = null, lip = null, pport = null, lport = null;
                        while (xmlReader.nextToken() == 2) {
                            String field = xmlReader.getTagName();
                            if (field.equals("jid"))
                                jid = readText();
                            if (field.equals("resource"))
                                resource = readText();
                            if (field.equals("stype"))
                                stype = readText();
                            if (field.equals("sonlyid"))
                                sonlyid = readText();
                            if (field.equals("sfilename"))
                                sfilename = readText();
                            if (field.equals("filesize"))
                                filesize = readText();
                            if (field.equals("pip"))
                                pip = readText();
                            if (field.equals("lip"))
                                lip = readText();
                            if (field.equals("pport"))
                                pport = readText();
                            if (field.equals("lport"))
                                lport = readText();
                        }
                        // Without file connection support every request is refused, with a notice
                        // message and a FileRecvRefuse reply that uses the fixed id 12.
                        if (UM.fileConnVersion == null) {
                            UM.account.sendMessage(jid, "", "抱歉，本手机系统不支持文件系统，无法进行文件传输");
                            sendFileTransferRequest("12", jid, sfilename, filesize, sonlyid, "FileRecvRefuse", pip, pport, lip, lport);
                            continue;
                        }
                        /**
                         * 如果文件传输会话暂未建立，重置文件传输会话
                         */
                        if (!fileDialogShown && fileRequestDialog != null) {
                            // A dialog that was created but never shown is discarded before any
                            // other test looks at it.
                            fileRequestDialog = null;
                        }
                        /**
                         * 拒绝不在好友列表中的用户发送文件传输请求
                         */
                        if ((!UM.nicknames.containsKey(jid) && UM.session.transfer == null && fileRequestDialog == null)) {
                            // A sender not in the nickname table is refused, but only when no
                            // transfer is running and no dialog exists.
                            UM.account.sendMessage(jid, "", "对不起，您不在对方的好友列表中，无法向对方发送文件！");
                            sendFileTransferRequest("12", jid, sfilename, filesize, sonlyid, "FileRecvRefuse", pip, pport, lip, lport);
                            continue;
                        }
                        /**
                         * 在目前没有等待接收文件的电脑用户,或者目前接收文件的是当前请求的用户
                         * 允许接收文件
                         */
                        if (pendingFileJid == null || pendingFileJid == "") {
                            // The first sender to arrive here while the slot is free claims
                            // pendingFileJid. Any old dialog is dropped and garbage collection is
                            // requested.
                            pendingFileJid = jid;
                            if (fileRequestDialog != null) {
                                fileRequestDialog = null;
                                System.gc();
                            }
                        }
                        /**
                         * 处理文件传输会话
                         */
                        if (UM.session.transfer != null) {
                            /**
                             * 处理文件同传同收
                             */
                            if (!jid.equals(UM.session.transfer.peerName)) { //当其他用户发起文件传送请求
                                // While a transfer runs, a different peer is refused unless its
                                // sonlyid matches the running session's key. Messages from the
                                // current peer go to handleControlMessage with all the collected
                                // fields.
                                if (!sonlyid.equals(UM.session.transfer.sessionKey)){
                                    UM.account.sendMessage(jid, "", "对不起，对方正在进行文件传送，请稍候再试");
                                    sendFileTransferRequest("12", jid, sfilename, filesize, sonlyid, "FileRecvRefuse", pip, pport, lip, lport);
                                }
                                continue;
                            } else {   // 当前用户发来的会话
                                UM.session.transfer.handleControlMessage(lastIqId, jid, sfilename, filesize, sonlyid, stype, resource, pip, lip, pport, lport);
                                continue;
                            }
                        } else {
                            /**
                             * 提示手机用户不要同传
                             */
                            if (!jid.equals(pendingFileJid) && pendingFileJid != null && !pendingFileJid.equals("")) {
                                // With no transfer running, a sender other than the one that
                                // claimed the slot is refused with this iq's id and told that the
                                // other side is busy.
                                sendFileTransferRequest(lastIqId, jid, sfilename, filesize, sonlyid, "FileRecvRefuse", pip, pport, lip, lport);
                                sendMessage(jid, "", "对方正在进行文件操作，请稍候再试!\n提示：对方为手机用户");
                            } else if (fileRequestDialog != null) {
                                // A message for the dialog's own session id with stype
                                // FileSendStop turns the status canvas into a notice that the
                                // sender stopped the file. A different session id, while a dialog
                                // exists, is refused.
                                if (sonlyid.equals(fileRequestDialog.onlyId)) {
                                    if (stype.equals("FileSendStop")) {
                                        UM.session.statusCanvas.setStateNormal();
                                        UM.session.statusCanvas.setReturnScreen(UM.session);
                                        UM.session.statusCanvas.setEnabled(true);
                                        UM.session.statusCanvas.setTitle("文件传送");
                                        UM.session.statusCanvas.setMessage(new StringBuffer().append(pendingFileJid).append("停止了文件").append(sfilename).append("的传送").toString());
                                        UM.session.statusCanvas.setActive(true);
                                        System.gc();
                                    }
                                } else {
                                    sendFileTransferRequest(lastIqId, jid, sfilename, filesize, sonlyid, "FileRecvRefuse", pip, pport, lip, lport);
                                    sendMessage(jid, "", "手机用户一次只能进行一个文件的传送，请稍候再试!\n提示：对方为手机用户");
                                }
                            }
                        }
                        // A FileSend offer with no dialog on screen builds a prompt with a
                        // readable size and shows it through a RequestAlert that carries every
                        // handshake field. The dialog is then marked shown, so later offers do not
                        // open another prompt while it is up.
                        if (stype.equals("FileSend")) {
                            System.gc();
                            if (!fileDialogShown) {
                                // Below 1 KB the size is the raw byte count with B, below 1 MB it
                                // is kilobytes, and otherwise megabytes, each cut (not rounded) to
                                // at most two decimals. Examples: 500 gives 500B and 2048 gives
                                // 2.0KB. 1536000 gives 1500.0 KB and 1.4648438 MB as a float,
                                // shown as 1.46MB.
                                float kiloBytes = (float) (Long.parseLong(filesize) / 1024.0);
                                float megaBytes = (float) (kiloBytes / 1024.0);

                                String fileSize;
                                if ((int) kiloBytes <= 0) {
                                    fileSize = new StringBuffer().append(filesize).append("B").toString();
                                } else if ((int) megaBytes <= 0) {
                                    String text = String.valueOf(kiloBytes);
                                    int dot = text.indexOf(".");
                                    if (dot == -1) {
                                        fileSize = new StringBuffer().append(text).append("KB").toString();
                                    } else {
                                        // A difference above 3 means more than two decimals; the
                                        // substring keeps the dot and two digits.
                                        if ((text.length() - dot) > (3)) {
                                            text = text.substring(0, dot + 3);
                                        }
                                        fileSize = new StringBuffer().append(text).append("KB").toString();
                                    }
                                } else {
                                    String text = String.valueOf(megaBytes);
                                    int dot = text.indexOf(".");
                                    if (dot == -1) {
                                        fileSize = new StringBuffer().append(text).append("MB").toString();
                                    } else {
                                        if ((text.length() - dot) > (3)) {
                                            text = text.substring(0, dot + 3);
                                        }
                                        fileSize = new StringBuffer().append(text).append("MB").toString();
                                    }
                                }
                                if (fileRequestDialog == null) {
                                    String prompt = new StringBuffer().append(jid).append("请求发送文件:").append(sfilename).append("\n(文件大小: ").append(fileSize).append(")\n是否接收?").toString();
                                    fileRequestDialog =new RequestAlert(this, "确认文件接收", prompt, ChatCanvas.logoImage, AlertType.ALARM, pendingFileJid, sfilename, filesize, sonlyid, stype, resource, pip, lip, pport, lport);
                                    UM.show(fileRequestDialog);
                                    fileDialogShown = true;
                                }
                            }
                         }
                    } else if (xmlns.equals("jabber:iq:umofflinefiles")) {
                        // Offline-file notices: the first child holds a code, read as text into
                        // type. Code 101 lists files and code 102 carries the download address.
                        String fileName = "";
                        String realFileName = "";
                        String filesize = null;
                        String filetype = null;
                        String fileTime = null;
                        xmlReader.nextToken();
                        type = readText();
                        if (type.equals("101")) {
                            // The outer loop runs once per file entry and the inner loop reads
                            // that entry's fields. The field variables are not reset between
                            // entries, so a field absent from one entry keeps the previous entry's
                            // value.
                            while (xmlReader.nextToken() == 2) {
                                while (xmlReader.nextToken() == 2) {
                                    String field = xmlReader.getTagName();
                                    if (field.equals("type"))
                                        type = readText();
                                    if (field.equals("from"))
                                        from = readText();
                                    if (field.equals("filename"))
                                        fileName = readText();
                                    if (field.equals("realfilename"))
                                        realFileName = readText();
                                    if (field.equals("filesize"))
                                        filesize = readText();
                                    if (field.equals("filetype"))
                                        filetype = readText();
                                    if (field.equals("time"))
                                        fileTime = readText();
                                }
                                // Each entry is appended to the sender's Vector, which is created
                                // on first use. Long.parseLong throws NumberFormatException for a
                                // missing or non-numeric size, and that reaches run's catch and
                                // handleDisconnect.
                                if (offlineFiles.containsKey(from)) {
                                    Vector v = (Vector) offlineFiles.get(from);
                                    v.addElement(new MessageRecord(fileName, realFileName, fileTime, filetype, Long.parseLong(filesize)));
                                    offlineFiles.put(from, v);
                                } else {
                                    Vector v = new Vector();
                                    v.addElement(new MessageRecord(fileName, realFileName, fileTime, filetype, Long.parseLong(filesize)));
                                    offlineFiles.put(from, v);
                                }
                            }

                            if (offlineFiles.size() > 0) {
                                /**
                                 * 如果文件传输会话暂未建立，重置文件传输会话
                                 */
                                if (!fileDialogShown && fileRequestDialog != null) {
                                    fileRequestDialog = null;
                                }
                            }
                            // Notices are built for every sender in the table, not only for those
                            // in this push, and only for senders present in UM.groups.
                            Enumeration senders = offlineFiles.keys();
                            while (senders.hasMoreElements()) {
                                String sender = (String) senders.nextElement();
                                Vector v = (Vector) offlineFiles.get(sender);
                                if (UM.groups.containsKey(sender)) {
                                    // The selection stays on the same row: index and size are
                                    // saved, rows are added, and the selection moves by the
                                    // growth. Example: row 3 selected with 10 rows and 12 rows
                                    // afterwards, so the selection goes to 5.
                                    savedListIndex = UM.session.getSelectedIndex();
                                    savedListSize = UM.session.size();
                                    Enumeration groups = ((Vector) UM.groups.get(sender)).elements();
                                    Integer code = (Integer) UM.statusCodes.get(sender);
                                    // Each group of the sender gets a row marked with the new-file
                                    // text, using the stored status code, or 4 when none is
                                    // stored.
                                    if (code != null) {
                                        while (groups.hasMoreElements()) {
                                            UM.addContact(new Message(sender, UiStrings.newFile, code.intValue(), (String) groups.nextElement()), true);
                                        }
                                    } else {
                                        while (groups.hasMoreElements()) {
                                            UM.addContact(new Message(sender, UiStrings.newFile, 4, (String) groups.nextElement()), true);
                                        }
                                    }
                                    // The notice goes to the sender's pending message list,
                                    // created when absent. It uses the nickname or, without one,
                                    // the part of the jid before '@', and file names are appended
                                    // each followed by a comma and a space, for example a.txt,
                                    // b.jpg, .
                                    Vector messages = (Vector) UM.pendingMessages.get(sender);
                                    if (messages == null)
                                        messages = new Vector();
                                    String name = (String) UM.nicknames.get(sender);
                                    if (name == null || name.equals("")) {
                                        name = sender.indexOf('@') == -1 ? sender : sender.substring(0, sender.indexOf('@'));
                                    }

                                    String fileInfo = new StringBuffer().append(name).append(">发来离线文件 ").append(Clock.getFormattedTime()).append("请从\"接收离线文件\"菜单中选择接受以下文件:").toString();
                                    int fileNum = v.size();
                                    for (int i = 0; i < fileNum; i++) {
                                        fileInfo += ((MessageRecord) v.elementAt(i)).fileName + ", ";
                                    }
                                    messages.addElement(fileInfo);
                                    UM.putMessages(sender, messages);
                                    savedListSize = UM.session.size() - savedListSize;
                                    UM.session.setSelectedIndex(savedListIndex + savedListSize, true);
                                }
                            }
                            // The sound plays once per offline-file push, and only when the player
                            // reports ready.
                            if (SoundPlayer.ready)
                                UM.sound.play();
                        } else if (type.equals("102")) {
                            // Code 102: the server gives host, port and real file name. The slot
                            // is claimed with the marker receiveOffLineFile if free, and the
                            // address goes to the running transfer, if there is one.
                            String fileIp = "";
                            String filePort = "";
                            String filename = "";
                            while (xmlReader.nextToken() == 2) {
                                String field = xmlReader.getTagName();
                                if (field.equals("host"))
                                    fileIp = readText();
                                if (field.equals("port"))
                                    filePort = readText();
                                if (field.equals("realfilename"))
                                    filename = readText();
                            }
                            if (pendingFileJid == null || pendingFileJid == "") {
                                pendingFileJid = "receiveOffLineFile";
                                if (fileRequestDialog != null) {
                                    fileRequestDialog = null;
                                    System.gc();
                                }
                            }
                            if (UM.session.transfer != null) {
                                UM.session.transfer.onServerReady(fileIp, filePort, filename);
                            }
                        }
                    } else if (xmlns.equals("jabber:iq:umerror")) {
                        // Server error notice: result and reason are read only to keep the stream
                        // in step; stype alone decides what happens.
                        String errorType = "";
                        while (xmlReader.nextToken() == 2) {
                            String field = xmlReader.getTagName();
                            if (field.equals("result"))
                                readText();
                            if (field.equals("reason"))
                                readText();
                            if (field.equals("stype"))
                                errorType = readText();
                        }
                        // stype 101 ends the session. parseState 9999 stops the parse loop once
                        // this method returns, and the transfer, keep-alive and screens are torn
                        // down as in handleDisconnect but with their own alert text. run then
                        // returns normally without calling handleDisconnect.
                        if (errorType.equals("101")) {
                            parseState = 9999;
                            String message = "您的账号在别处登录，被迫下线!";
                            if (UM.session.transfer != null) {
                                UM.session.transfer.exitToMain();
                                UM.session.transfer = null;
                            }
                            if (UM.keepAlive != null) {
                                UM.keepAlive.running = false;
                                UM.keepAlive = null;
                            }
                            FileListScreen.currentScreen = UM.mainScreen;
                            UM.session.statusCanvas.setReturnScreen(FileListScreen.currentScreen);
                            UM.showAlert(new Alert(UiStrings.error, message, ChatCanvas.logoImage, AlertType.ERROR), UM.mainScreen);
                            return;
                        }
                    } else {
                        skipElement();
                    }
                    continue;
                }
                skipElement();
            }
            // A result whose id is in pendingAuths triggers one resend of the subscribe presence
            // to the stored name. count is raised to 1, so the next result with that id sends
            // nothing.
            if (type != null && type.equals("result")) {
                if (lastIqId != null) {
                    FileEntry pe = (FileEntry) UM.pendingAuths.get(lastIqId);
                    if (pe != null) {
                        if (pe.count == 0) {
                            sendPresence(pe.name, "subscribe", null, null, 0);
                            UM.pendingAuths.remove(lastIqId);
                            pe.count++; //Only resend once
                            UM.pendingAuths.put(lastIqId, pe);
                        }
                    }
                }
            }
        }

        // Screen refresh, done only when no file prompt is on screen, no transfer runs, the status
        // canvas is absent or inactive and no subscription form is in progress. The contact form
        // is shown if it exists; otherwise the roster list is reloaded and shown.
        if (!fileDialogShown && UM.session.transfer == null && (UM.session.statusCanvas == null || !UM.session.statusCanvas.isActive())) {
            if (ContactForm.subscribing == false) {
                if (UM.contactForm != null) {
                    UM.show(UM.contactForm);
                } else {
                    UM.session.reload(UM.rosterTable);
                    UM.show(UM.session);
                }
            }
        }
    }

    // vCard support
    public final void requestVCard(String jid) {
        try {
            // A null jid sends nothing. The request uses id pAsk, the id that parseIq's vCard
            // handling keys on, so the answer fills the vcard fields and then the profile form.
            if (jid == null) return;
            xmlWriter.openTag("iq");
            xmlWriter.writeAttribute("id", "pAsk");
            xmlWriter.writeAttribute("to", jid);
            xmlWriter.writeAttribute("type", "get");
            xmlWriter.writeAttribute("xml:lang", "zh-cn");
            xmlWriter.openTag("vCard");
            xmlWriter.writeAttribute("xmlns", "vcard-temp");
            xmlWriter.closeTag();
            xmlWriter.closeTag();
            xmlWriter.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads vCard children until a token named iq appears, so parseIq's pAsk branch returns with
     * the iq consumed. Every branch requires a token type other than 3, so tokens of type 3
     * carrying the same names are passed over. MIDDLE is read but not stored.
     */
    private void parseVCard() {
        int type;
        while (true) {
            type = xmlReader.nextToken();
            String tName = xmlReader.getTagName();
            if (tName != null) {
                if (tName.equals("iq"))
                    return;
                else if (tName.equals("GIVEN") && type != 3) {
                    vcardGivenName = readText();
                } else if (tName.equals("FAMILY") && type != 3) {
                    vcardFamilyName = readText();
                } else if (tName.equals("MIDDLE") && type != 3) {
                    readText();
                } else if (tName.equals("NICKNAME") && type != 3) {
                    vcardNickName = readText();
                } else if (tName.equals("EMAIL") && type != 3) {
                    vcardEmail = readText();
                    int index = vcardEmail.indexOf("INTERNET");
                    if (index == -1) {
                        index = (vcardEmail.indexOf("/>") > vcardEmail.indexOf("PREF")) ? vcardEmail.indexOf("/>") : vcardEmail.indexOf("PREF");
                    }
                    if (index != -1) {
                        vcardEmail = vcardEmail.substring(0, index);
                    }
                } else if (tName.equals("URL") && type != 3) {
                    vcardUrl = readText();
                } else if (tName.equals("ROLE") && type != 3) {
                    vcardRole = readText();
                } else if (tName.equals("BDAY") && type != 3) {
                    String bday = readText();
                    // An empty <BDAY/>, as sendVCard writes without a date, gives no birthday.
                    if (bday != null && bday.indexOf('-') != -1) {
                        // Splits at the first and last dash: a-b-c gives year a, month b and day
                        // c. With one dash, a-b gives year a, an empty month and day b.
                        vcardBirthYear = bday.substring(0, bday.indexOf('-'));
                        vcardBirthMonth = bday.substring(bday.indexOf('-') + 1, bday.lastIndexOf('-'));
                        vcardBirthDay = bday.substring(bday.lastIndexOf('-') + 1);
                    }
                } else if (tName.equals("TITLE") && type != 3) {
                    vcardTitle = readText();
                } else if (tName.equals("Street_Add") && type != 3) {
                    vcardStreet = readText();
                } else if (tName.equals("Zip_Add") && type != 3) {
                    vcardZip = readText();
                } else if (tName.equals("Voice_Add") && type != 3) {
                    vcardVoice = readText();
                } else if (tName.equals("Fax_Add") && type != 3) {
                    vcardFax = readText();
                } else if (tName.equals("Mobile_Add") && type != 3) {
                    vcardMobile = readText();
                } else if (tName.equals("EtcVoice_Add") && type != 3) {
                    vcardEtcVoice = readText();
                } else if (tName.equals("Sex_Add") && type != 3) {
                    vcardSex = readText();
                } else if (tName.equals("College_Add") && type != 3) {
                    vcardCollege = readText();
                } else if (tName.equals("Education_Add") && type != 3) {
                    vcardEducation = readText();
                } else if (tName.equals("National_Add") && type != 3) {
                    vcardNational = readText();
                } else if (tName.equals("Industry_Add") && type != 3) {
                    vcardIndustry = readText();
                } else if (tName.equals("Area_1_Add") && type != 3) {
                    vcardArea1 = readText();
                } else if (tName.equals("Area_2_Add") && type != 3) {
                    vcardArea2 = readText();
                } else if (tName.equals("Area_3_Add") && type != 3) {
                    vcardArea3 = readText();
                } else if (tName.equals("Business_Type_Add") && type != 3) {
                    vcardBusinessType = readText();
                } else if (tName.equals("ORGNAME") && type != 3) {
                    vcardOrgName = readText();
                } else if (tName.equals("ORGUNIT") && type != 3) {
                    vcardOrgUnit = readText();
                } else if (tName.equals("DESC") && type != 3) {
                    vcardDesc = readText();
                }
            }
        }
    }

    /**
     * Writes the user's own vCard as an iq set with id pAsk, so the server's reply goes through
     * the same pAsk branch of parseIq. Every element is opened and closed whatever its value. BDAY
     * gets text only when year, month and day are all non-null, joined with dashes. The final
     * three closeTag calls close ORG, vCard and iq.
     */
    public final void sendVCard(String familyName,String givenName,String nickName,String orgName,String orgUnit,String title,String addr, String zip,String voice,String fax,String mob,String etcVoice,String email,String url,String text,String birthYear,String birthMonth,String birthDay,String sex,String bsType,String college,String education,String nation,String industry,String role,String area1,String area2,String area3) throws IOException {
        xmlWriter.openTag("iq");
        xmlWriter.writeAttribute("id", "pAsk");
        xmlWriter.writeAttribute("type", "set");
        xmlWriter.writeAttribute("xml:lang", "zh-cn");
        xmlWriter.openTag("vCard");
        xmlWriter.writeAttribute("xmlns", "vcard-temp");
        xmlWriter.openTag("N");
        xmlWriter.openTag("GIVEN");
        xmlWriter.writeText(givenName);
        xmlWriter.closeTag();
        xmlWriter.openTag("FAMILY");
        xmlWriter.writeText(familyName);
        xmlWriter.closeTag();
        // MIDDLE is always written empty, and the closeTag after it closes N.
        xmlWriter.openTag("MIDDLE");
        xmlWriter.closeTag();
        xmlWriter.closeTag();
        xmlWriter.openTag("NICKNAME");
        xmlWriter.writeText(nickName);
        xmlWriter.closeTag();
        xmlWriter.openTag("EMAIL");
        xmlWriter.writeText(email);
        xmlWriter.closeTag();
        xmlWriter.openTag("URL");
        xmlWriter.writeText(url);
        xmlWriter.closeTag();
        xmlWriter.openTag("ROLE");
        xmlWriter.writeText(role);
        xmlWriter.closeTag();
        xmlWriter.openTag("BDAY");
        if((birthYear != null) &&(birthMonth != null) && (birthDay != null)) {
            xmlWriter.writeText(birthYear.concat("-".concat(birthMonth.concat("-".concat(birthDay)))));
        }
        xmlWriter.closeTag();
        xmlWriter.openTag("TITLE");
        xmlWriter.writeText(title);
        xmlWriter.closeTag();
        xmlWriter.openTag("Street_Add");
        xmlWriter.writeText(addr);
        xmlWriter.closeTag();

        xmlWriter.openTag("Zip_Add");
        xmlWriter.writeText(zip);
        xmlWriter.closeTag();
        xmlWriter.openTag("Voice_Add");
        xmlWriter.writeText(voice);
        xmlWriter.closeTag();
        xmlWriter.openTag("Fax_Add");
        xmlWriter.writeText(fax);
        xmlWriter.closeTag();
        xmlWriter.openTag("Mobile_Add");
        xmlWriter.writeText(mob);
        xmlWriter.closeTag();
        xmlWriter.openTag("EtcVoice_Add");
        xmlWriter.writeText(etcVoice);
        xmlWriter.closeTag();
        xmlWriter.openTag("Sex_Add");
        xmlWriter.writeText(sex);
        xmlWriter.closeTag();
        xmlWriter.openTag("College_Add");
        xmlWriter.writeText(college);
        xmlWriter.closeTag();
        xmlWriter.openTag("Education_Add");
        xmlWriter.writeText(education);
        xmlWriter.closeTag();
        xmlWriter.openTag("National_Add");
        xmlWriter.writeText(nation);
        xmlWriter.closeTag();
        xmlWriter.openTag("Industry_Add");
        xmlWriter.writeText(industry);
        xmlWriter.closeTag();
        xmlWriter.openTag("Area_1_Add");
        xmlWriter.writeText(area1);
        xmlWriter.closeTag();
        xmlWriter.openTag("Area_2_Add");
        xmlWriter.writeText(area2);
        xmlWriter.closeTag();
        xmlWriter.openTag("Area_3_Add");
        xmlWriter.writeText(area3);
        xmlWriter.closeTag();
        xmlWriter.openTag("Business_Type_Add");
        xmlWriter.writeText(bsType);
        xmlWriter.closeTag();

        xmlWriter.openTag("ORG");
        xmlWriter.openTag("ORGNAME");
        xmlWriter.writeText(orgName);
        xmlWriter.closeTag();
        xmlWriter.openTag("ORGUNIT");
        xmlWriter.writeText(orgUnit);
        xmlWriter.closeTag();
        xmlWriter.openTag("DESC");
        xmlWriter.writeText(text);
        xmlWriter.closeTag();

        xmlWriter.closeTag();
        xmlWriter.closeTag();
        xmlWriter.closeTag();
        xmlWriter.flush();
    }

    /**
     * Drops the file prompt and marks none shown, so the next FileSend offer can open a new one.
     */
    public final void resetOfflineState() {
        fileRequestDialog = null;
        fileDialogShown = false;
        System.gc();
    }

    /**
     * Turns a presence stanza into a number for the roster. A show value equal to STATUS_NAMES[1]
     * to [4] maps to that index, any other non-empty show keeps 7, and no show gives 0. The types
     * unavailable, unsubscribed and error override all of these with 5.
     */
    private void parsePresence() {
        String from = xmlReader.getAttribute("from");
        String type = xmlReader.getAttribute("type");
        String status = "";
        String _show = null;
        while (xmlReader.nextToken() == 2) {
            String tName = xmlReader.getTagName();
            if (tName.equals("status"))
                status = readText();
            else if (tName.equals("show"))
                _show = readText();
            else
                skipElement();
        }
        int presence = 7;
        if (_show != null && !_show.equals("")) {
            if (_show.equals(StatusForm.STATUS_NAMES[1])) {
                presence = 1;
            } else if (_show.equals(StatusForm.STATUS_NAMES[2])) {
                presence = 2;
            } else if (_show.equals(StatusForm.STATUS_NAMES[3])) {
                presence = 3;
            } else if (_show.equals(StatusForm.STATUS_NAMES[4])) {
                presence = 4;
            }
        } else {
            presence = 0;
        }
        if (type != null && (type.equals("unavailable") || type.equals("unsubscribed") || type.equals("error"))) {
            presence = 5;
        }
        // A subscribe request from a known contact is answered by subscribing back without asking.
        // From anyone else it opens a ContactForm, which becomes the current screen.
        if (type != null && type.equals("subscribe")) {
            if (UM.nicknames.containsKey(from)) {
                sendPresence(from, "subscribe", null, null, 0);
                return;
            }
            UM.show(UM.contactForm = new ContactForm(from, status));
            FileListScreen.currentScreen = UM.contactForm;
            return;
        }
        // From here on the resource is dropped, so user@host/res updates user@host. Presence from
        // the user's own bare jid sets the state but adds no row.
        if (from.indexOf('/') != -1) {
            from = from.substring(0, from.indexOf('/'));
        }
        UM.setPresence(from, presence);
        if (!fullJid.equals(from)) {
            boolean added = true;
            // The contact gets one row per known group; with no groups it goes into a fixed
            // default group.
            if (UM.groups != null) {
                //Check if the contact has groups
                if (UM.groups.containsKey(from)) {
                    Enumeration groups = ((Vector) UM.groups.get(from)).elements();
                    while (groups.hasMoreElements()) {
                        added = false;
                        String group = (String) groups.nextElement();
                        UM.addContact(new Message(from, status, presence, group), true);
                    }
                }
            }
            if (added) {
                // No group, put the jid in 'contacts'
                UM.addContact(new Message(from, status, presence, "联系人"), true);
            }
        }
    }

    /**
     * Collects the body of a message and queues it as nick >body under the sender's bare jid. It
     * then either opens the chat dialog, when that jid is the one shown, or marks the sender's
     * roster rows with the new-message text. A message without a body is not queued, but the sound
     * still plays.
     */
    private void parseMessage() {
        String from = xmlReader.getAttribute("from");
        xmlReader.getAttribute("type");
        String body = null;
        while (xmlReader.nextToken() == 2) {
            String tName = xmlReader.getTagName();
            if (tName.equals("body"))
                body = readText();
            else if (tName.equals("subject"))
                readText();
            else
                skipElement();
        }
        if (body != null) {
            String jid = from.indexOf('/') == -1 ? from : from.substring(0, from.indexOf('/'));
            ChatDialog dlg;
            Vector msgQueue = null;
            // An existing queue is looked up only when the pending table is non-empty; otherwise a
            // new Vector starts the queue.
            if (UM.pendingMessages != null && UM.pendingMessages.size() > 0) {
                msgQueue = (Vector) UM.pendingMessages.get(jid);
            }
            if (msgQueue == null) {
                msgQueue = new Vector();
            }
            String nick = (String) UM.nicknames.get(jid);
            if (nick == null || nick.equals(""))
            {
                nick = (jid.indexOf('@') == -1) ? jid : jid.substring(0, jid.indexOf('@'));
            }
            // Example: body hi from user@host with no nickname is queued as user >hi.
            msgQueue.addElement(nick + " >" + body);
            UM.pendingMessages.put(jid, msgQueue);
            // For the conversation on screen, a new ChatDialog is made current instead of updating
            // the roster.
            if (UM.shownJid != null && jid.equals(UM.shownJid)) {
                dlg = new ChatDialog(jid);
                UM.display.setCurrent(dlg);
            } else {
                String key = jid;
                Integer presence = (Integer) UM.statusCodes.get(key);
                // Senders with no stored status code are shown with 7, the same value
                // parsePresence uses for an unrecognised show.
                if (presence == null) {
                    presence = new Integer(7);
                }
                boolean added = true;
                if (UM.groups.containsKey(key)) {
                    Enumeration groups = ((Vector) UM.groups.get(key)).elements();
                    while (groups.hasMoreElements()) {
                        added = false;
                        UM.addContact(new Message(key, UiStrings.newMessage, presence.intValue(), (String) groups.nextElement()), true);
                    }
                }
                if (added) {
                    // No group, put the jid in 'contacts'
                    UM.addContact(new Message(key, UiStrings.newMessage, presence.intValue(), "联系人"), true);
                }
            }
        }
        if (SoundPlayer.ready)
            UM.sound.play();
    }

    // Returns the text between a tag
    private String readText() {
        // Expects the element's start to be the current token. Tokens are read until one carries
        // the same tag name, and the getText of every type-4 token met on the way is appended, so
        // text inside nested children is joined in as well.
        String tName = xmlReader.getTagName();
        StringBuffer text = new StringBuffer("");
        while (true) {
            int type = xmlReader.nextToken();
            if (tName.equals(xmlReader.getTagName()))
                return text.toString();
            else if (type == 4)
                text.append(xmlReader.getText());
        }
    }

    /**
     * Consumes the rest of the current element. It returns on token 3 and recurses on token 2, so
     * each nested 2 is matched by its own 3 before the outer one ends; callers invoke it right
     * after the start of an unwanted element.
     */
    private void skipElement() {
        while (true) {
            int type = xmlReader.nextToken();
            if (type == 3)
                break;
            else if (type == 2)
                skipElement();
        }
    }

    /**
     * Common teardown for the failure paths. It ends the running transfer, stops and drops the
     * keep-alive, and points the screens back at the main screen. It then shows the connect-failed
     * alert unless loggedOut was set, in which case the flag is only cleared for the next session.
     */
    public final void handleDisconnect() {
        String str = UiStrings.connectFailed;
        if (UM.session.transfer != null) {
            UM.session.transfer.exitToMain();
            UM.session.transfer = null;
        }
        if (UM.keepAlive != null) {
            UM.keepAlive.running = false;
            UM.keepAlive = null;
        }
        FileListScreen.currentScreen = UM.mainScreen;
        UM.session.statusCanvas.setReturnScreen(FileListScreen.currentScreen);
        // Reading loggedOut here is what lets the login-failure path in parseIq suppress this
        // second alert.
        if (!UM.session.loggedOut) {
            UM.showAlert(new Alert(UiStrings.error,str, ChatCanvas.logoImage, AlertType.ERROR), UM.mainScreen);
        } else {
            UM.session.loggedOut = false;
        }
    }

    /**
     * Static so that code without a connection reference can send through UM.account's writer.
     * Writes a umfiletransfer set with the given id and stype, naming the sender as userName@host
     * with resource mobile. host is the value run left, so for gmail.com accounts it is the talk
     * server name. Failures are only printed.
     */
    public static void sendFileTransferRequest(String id, String to, String sfilename, String filesize, String sonlyid, String stype, String pip, String pport, String lip, String lport) {
        try {
            UM.account.xmlWriter.openTag("iq");
            UM.account.xmlWriter.writeAttribute("id", id);
            UM.account.xmlWriter.writeAttribute("to", to);
            UM.account.xmlWriter.writeAttribute("type", "set");
            UM.account.xmlWriter.openTag("query");
            UM.account.xmlWriter.writeAttribute("xmlns", "jabber:iq:umfiletransfer");
            UM.account.xmlWriter.openTag("jid");
            UM.account.xmlWriter.writeText(UM.account.userName + "@" + UM.account.host);
            UM.account.xmlWriter.closeTag();
            UM.account.xmlWriter.openTag("resource");
            UM.account.xmlWriter.writeText("mobile");
            UM.account.xmlWriter.closeTag();
            UM.account.xmlWriter.openTag("stype");
            UM.account.xmlWriter.writeText(stype);
            UM.account.xmlWriter.closeTag();
            UM.account.xmlWriter.openTag("sonlyid");
            UM.account.xmlWriter.writeText(sonlyid);
            UM.account.xmlWriter.closeTag();
            UM.account.xmlWriter.openTag("sfilename");
            UM.account.xmlWriter.writeText(sfilename);
            UM.account.xmlWriter.closeTag();
            UM.account.xmlWriter.openTag("filesize");
            // String.valueOf returns a String argument unchanged, and gives the text null for a
            // null size.
            UM.account.xmlWriter.writeText(String.valueOf(filesize));
            UM.account.xmlWriter.closeTag();
            UM.account.xmlWriter.openTag("pip");
            UM.account.xmlWriter.writeText(pip);
            UM.account.xmlWriter.closeTag();
            UM.account.xmlWriter.openTag("lip");
            UM.account.xmlWriter.writeText(lip);
            UM.account.xmlWriter.closeTag();
            UM.account.xmlWriter.openTag("pport");
            UM.account.xmlWriter.writeText(pport);
            UM.account.xmlWriter.closeTag();
            UM.account.xmlWriter.openTag("lport");
            UM.account.xmlWriter.writeText(lport);
            UM.account.xmlWriter.closeTag();
            UM.account.xmlWriter.closeTag();
            UM.account.xmlWriter.closeTag();
            UM.account.xmlWriter.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 通知发送端接受离线文件
     */
    public final void sendOfflineFileNotice(String to, String fileName) {
        // Sends type 201 with result true for one file to the given jid, with no id attribute,
        // unlike the refuse methods.
        try {
            xmlWriter.openTag("iq");
            xmlWriter.writeAttribute("to", to);
            xmlWriter.writeAttribute("type", "result");
            xmlWriter.openTag("query");
            xmlWriter.writeAttribute("xmlns", "jabber:iq:umofflinefiles");
            xmlWriter.openTag("type");
            xmlWriter.writeText("201");
            xmlWriter.closeTag();
            xmlWriter.openTag("result");
            xmlWriter.writeText("true");
            xmlWriter.closeTag();
            xmlWriter.openTag("realfilename");
            xmlWriter.writeText(fileName);
            xmlWriter.closeTag();
            xmlWriter.closeTag();
            xmlWriter.closeTag();
            xmlWriter.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 拒绝所有离线文件
     */
    public final void refuseAllOfflineFiles() {
        // Does nothing when the table is empty. Otherwise one type 201 reply with result false
        // lists the real name of every queued file from every sender, with lastIqId as its id. The
        // table is cleared only after the flush succeeds.
        if (offlineFiles.size() > 0) {
            try {
                xmlWriter.openTag("iq");
                xmlWriter.writeAttribute("id", lastIqId);
                xmlWriter.writeAttribute("type", "result");
                xmlWriter.openTag("query");
                xmlWriter.writeAttribute("xmlns", "jabber:iq:umofflinefiles");
                xmlWriter.openTag("type");
                xmlWriter.writeText("201");
                xmlWriter.closeTag();
                xmlWriter.openTag("result");
                xmlWriter.writeText("false");
                xmlWriter.closeTag();
                Enumeration from = offlineFiles.keys();
                while (from.hasMoreElements()) {
                    String from0 = (String) from.nextElement();
                    Vector v = (Vector) offlineFiles.get(from0);
                    int size = v.size();
                    for (int j = 0; j < size; j++) {
                        MessageRecord messageRecord = (MessageRecord) v.elementAt(j);
                        xmlWriter.openTag("realfilename");
                        xmlWriter.writeText(messageRecord.realFileName);
                        xmlWriter.closeTag();
                    }
                }
                xmlWriter.closeTag();
                xmlWriter.closeTag();
                xmlWriter.flush();
                offlineFiles.clear();
                System.gc();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 拒绝from用户的所有离线文件
     *
     * @param from 好友Jid
     */
    public final void refuseOfflineFilesFrom(String from) {
        if (offlineFiles.size() > 0) {
            try {
                // Same reply as refuseAllOfflineFiles, but only for this sender's files; the
                // sender's entries stay in the table.
                Vector v = (Vector) offlineFiles.get(from);
                if (v == null || v.size() == 0) {
                    return;
                }
                xmlWriter.openTag("iq");
                xmlWriter.writeAttribute("id", lastIqId);
                xmlWriter.writeAttribute("type", "result");
                xmlWriter.openTag("query");
                xmlWriter.writeAttribute("xmlns", "jabber:iq:umofflinefiles");
                xmlWriter.openTag("type");
                xmlWriter.writeText("201");
                xmlWriter.closeTag();
                xmlWriter.openTag("result");
                xmlWriter.writeText("false");
                xmlWriter.closeTag();
                int size = v.size();
                for (int j = 0; j < size; j++) {
                    MessageRecord messageRecord = (MessageRecord) v.elementAt(j);
                    xmlWriter.openTag("realfilename");
                    xmlWriter.writeText(messageRecord.realFileName);
                    xmlWriter.closeTag();
                }
                xmlWriter.closeTag();
                xmlWriter.closeTag();
                xmlWriter.flush();
                System.gc();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 删除离线文件队列里面的文件
     *
     * @param from     好友Jid
     * @param fileInfo 离线文件队列里面的文件
     * @return 是否删除成功
     */
    public final boolean removeOfflineFile(String from, MessageRecord fileInfo) {
        // Sends a type 201 refusal for one file and removes the first record with the same real
        // name from the sender's Vector, dropping the sender key when the Vector empties. Returns
        // true once the reply is flushed, even when no record matched. Returns false for an empty
        // table, an unknown sender or a write failure.
        if (offlineFiles.size() > 0) {
            try {
                Vector v = (Vector) offlineFiles.get(from);
                if (v == null || v.size() == 0) {
                    return false;
                }
                xmlWriter.openTag("iq");
                xmlWriter.writeAttribute("id", lastIqId);
                xmlWriter.writeAttribute("type", "result");
                xmlWriter.openTag("query");
                xmlWriter.writeAttribute("xmlns", "jabber:iq:umofflinefiles");
                xmlWriter.openTag("type");
                xmlWriter.writeText("201");
                xmlWriter.closeTag();
                xmlWriter.openTag("result");
                xmlWriter.writeText("false");
                xmlWriter.closeTag();
                int size = v.size();
                for (int j = 0; j < size; j++) {
                    MessageRecord messageRecord = (MessageRecord) v.elementAt(j);
                    if (messageRecord.realFileName.equals(fileInfo.realFileName)) {
                        v.removeElementAt(j);
                        if (v.size() == 0)
                            offlineFiles.remove(from);
                        else
                            offlineFiles.put(from, v);
                        // Setting j past size ends the loop after the first match, so the
                        // shortened Vector is not read any further.
                        j = size + 1;
                    }
                }
                xmlWriter.openTag("realfilename");
                xmlWriter.writeText(fileInfo.realFileName);
                xmlWriter.closeTag();
                xmlWriter.closeTag();
                xmlWriter.closeTag();
                xmlWriter.flush();
                System.gc();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * 文件传送
     *
     * @param from         好友发送过来的ID
     * @param fileInfoName 文件真实名
     * @return boolean是否接受成功
     */
    public final boolean acceptOfflineFile(String from, String fileInfoName) {
        // Sends type 202 with result true for the file to the given jid, then removes matching
        // records from that sender's Vector. The sender key stays even if its Vector becomes
        // empty. Returns false only when writing fails.
        try {
            xmlWriter.openTag("iq");
            xmlWriter.writeAttribute("id", lastIqId);
            xmlWriter.writeAttribute("to", from);
            xmlWriter.writeAttribute("type", "result");
            xmlWriter.openTag("query");
            xmlWriter.writeAttribute("xmlns", "jabber:iq:umofflinefiles");
            xmlWriter.openTag("type");
            xmlWriter.writeText("202");
            xmlWriter.closeTag();
            xmlWriter.openTag("result");
            xmlWriter.writeText("true");
            xmlWriter.closeTag();
            xmlWriter.openTag("realfilename");
            xmlWriter.writeText(fileInfoName);
            xmlWriter.closeTag();
            xmlWriter.closeTag();
            xmlWriter.closeTag();
            xmlWriter.flush();

            if (offlineFiles.size() > 0) {
                Vector v = (Vector) offlineFiles.get(from);
                if (v == null || v.size() == 0) {
                    System.gc();
                    return true;
                }
                for (int j = 0; j < v.size(); j++) {
                    MessageRecord messageRecord = (MessageRecord) v.elementAt(j);
                    if (messageRecord.realFileName.equals(fileInfoName))
                        v.removeElementAt(j);
                }
                offlineFiles.put(from, v);
            }
            System.gc();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 通知发送端离线文件已经传送完成
     *
     * @param from 好友Jid
     * @return 是否发送成功
     */
    public final boolean notifyOfflineFilesSent(String from) {
        // Sends a type 301 notice to the given jid, reusing lastIqId; returns false only on a
        // write failure.
        try {
            xmlWriter.openTag("iq");
            xmlWriter.writeAttribute("id", lastIqId);
            xmlWriter.writeAttribute("to", from);
            xmlWriter.writeAttribute("type", "result");
            xmlWriter.openTag("query");
            xmlWriter.writeAttribute("xmlns", "jabber:iq:umofflinefiles");
            xmlWriter.openTag("type");
            xmlWriter.writeText("301");
            xmlWriter.closeTag();
            xmlWriter.closeTag();
            xmlWriter.closeTag();
            xmlWriter.flush();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 更改当前用户状态
     *
     * @param statusMessage 新的状态信息
     * @param statusKey     新的状态标志
     */
    public final void sendStatus(String statusMessage, String statusKey) {
        // Presence with status and show, id change_status and no priority, the same in both modes;
        // errors are only printed.
        try {
            xmlWriter.openTag("presence");
            xmlWriter.writeAttribute("xmlns", "jabber:client");
            xmlWriter.writeAttribute("id", "change_status");
            xmlWriter.openTag("status");
            xmlWriter.writeText(statusMessage);
            xmlWriter.closeTag();
            xmlWriter.openTag("show");
            xmlWriter.writeText(statusKey);
            xmlWriter.closeTag();
            xmlWriter.closeTag();
            xmlWriter.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void clearPendingFile() {
        // The empty literal counts as free in parseIq's checks against null and the empty literal,
        // so the next file request can claim the slot.
        pendingFileJid = "";
    }

    /**
     * Static accessor that gives code outside the class the private id of the last iq.
     */
    static String getLastIqId(JabberConnection jabberconnection) {
        return jabberconnection.lastIqId;
    }

    /**
     * Sets the slot to null so that the next file request or offline download can claim it.
     */
    static void resetPendingFileJid(JabberConnection jabberconnection, String s) {
        jabberconnection.pendingFileJid = null;
    }

}
