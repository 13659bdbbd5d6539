public final class MessageRecord {

    public String jid = "";     // The JID of the contact relevent to the message

    public String name = "";    // The name of the contact the message concerned

    public long time = 0L;      // The time when the message was received

    public String group = "";

    /**
     * Keeps the JID, name, group and time. The content argument is not stored.
     */
    public MessageRecord(String JID, String senderName, String groupName, String msgContent, long timeIndex) {
        this.jid = JID;
        this.name = senderName;
        this.time = timeIndex;
        this.group = groupName;
    }
}
