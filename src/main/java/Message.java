/**
 * Holds either a chat message (three-argument constructor) or a roster entry (four-argument
 * constructor).
 */
public final class Message {
    public String jid = null;               // The JID of the contact representing by this message

    public String name = null;              // The name of the contact representing by this message

    public String content = null;           // The content of the message

    public String group = null;

    /**
     * 7 is the same default status ChatDialog uses for a contact with no known status.
     */
    public int showStatus = 7;              // The show status of the contact representing by this message

    public Message(String senderJID, String senderName, String content) {
        this.jid = senderJID;
        this.name = senderName;
        this.content = content;
    }

    /**
     * The fourth argument is stored in content and name stays null, so toString prints "name:null"
     * for these entries.
     */
    public Message(String JID, String groupName, int showStatus, String nick) {
        this.jid = JID;
        this.group = groupName;
        this.showStatus = showStatus;
        this.content = nick;
    }

    public final String toString() {
        return "[name:" + name + "][jid:" + jid + "][showstatus:" + showStatus + "]";
    }
}
