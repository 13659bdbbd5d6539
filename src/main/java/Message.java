/**
 * Holds a roster entry. The three-argument constructor leaves the note null, the four-argument
 * one leaves the name null.
 */
public final class Message {
    public String jid = null;               // The JID of the contact representing by this message

    public String name = null;              // The name of the contact representing by this message

    public String group = null;             // The roster group of the contact

    public String note = null;

    /**
     * 7 is the same default status ChatDialog uses for a contact with no known status.
     */
    public int showStatus = 7;              // The show status of the contact representing by this message

    public Message(String jid, String name, String group) {
        this.jid = jid;
        this.name = name;
        this.group = group;
    }

    /**
     * The fourth argument is stored in group and name stays null, so toString prints "name:null"
     * for these entries.
     */
    public Message(String jid, String note, int showStatus, String group) {
        this.jid = jid;
        this.note = note;
        this.showStatus = showStatus;
        this.group = group;
    }

    public final String toString() {
        return "[name:" + name + "][jid:" + jid + "][showstatus:" + showStatus + "]";
    }
}
