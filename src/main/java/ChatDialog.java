/*
 * Builds the chat form for one JID. The title is the nickname, or the part before '@', and the
 * input field sits at index 0. Up to Resources.pageSize stored lines from UM.pendingMessages are
 * shown after it. Each stored line has the form "name >text" and is split at its first '>' into a
 * label and a body. The constructor also registers the JID as a roster contact, once per group it
 * belongs to. Sending adds the line to the history and to the form, then writes the history back
 * to UM.pendingMessages. Back saves the history and clears UM.shownJid.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class ChatDialog extends Form
        implements CommandListener {

    private String jid;

    private TextField inputField = null;

    private Vector history = null;
    private Font font;

    public ChatDialog(String jid) {
        super(jid);
        this.jid = jid;
        String name = (String) UM.nicknames.get(jid);
        if (name == null) {
            // For example, "alice@host" becomes "alice". A JID without '@' is used whole.
            name = jid.indexOf('@') == -1 ? jid : jid.substring(0, jid.indexOf('@'));
        }
        this.setTitle(name + "-对话");

        // UM.shownJid holds the JID of the open dialog until Back sets it to null.
        UM.shownJid = jid;

        inputField = new TextField(">", "", 100, TextField.ANY);
        append(inputField);
        this.font = Font.getDefaultFont();
        if (UM.pendingMessages != null && UM.pendingMessages.size() > 0) {
            history = (Vector) UM.pendingMessages.get(jid);
            if (history != null && history.size() > 0) {
                // Shows at most Resources.pageSize stored lines, newest first. With 12 lines and
                // pageSize 5, indices 11 down to 7 are shown.
                int count = Resources.pageSize;
                if (history.size() < count) {
                    count = history.size();
                }

                int i = history.size() - 1;
                while (i >= history.size() - count) {
                    String line = (String) history.elementAt(i);
                    // For "bob >hi" the label is "bob >" and the text is "hi". Without any '>',
                    // indexOf gives -1, so the label is empty and the whole line becomes the text.
                    StringItem item = new StringItem(line.substring(0, line.indexOf(">") + 1), "");
                    item.setText(line.substring(line.indexOf(">") + 1, line.length()));
                    item.setFont(Font.getFont(font.getFace(), Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    append(item);
                    i--;
                }
            }
        }
        if (history == null) {
            history = new Vector();
        }

        // The user's own full JID is not added as a contact.
        if (!UM.account.fullJid.equals(jid)) {
            Integer status = (Integer) UM.statusCodes.get(jid);
            Integer statusNum;
            if (status != null) {
                statusNum = status;
            } else {
                // Status 7 is used when no status code is known for the JID.
                statusNum = new Integer(7);
            }

            boolean noGroup = true;
            if (UM.groups.containsKey(jid)) {
                Vector groupList = (Vector) UM.groups.get(jid);
                Enumeration e = groupList.elements();
                while (e.hasMoreElements()) {
                    String groupName = (String) e.nextElement();
                    noGroup = false;
                    // One contact entry is added for each group the JID belongs to.
                    Message contact = new Message(jid, "", statusNum.intValue(), groupName);
                    UM.addContact(contact, true);
                }
            }
            if (noGroup) {
                // When the JID has no groups, it is filed under the default contacts group.
                Message contact = new Message(jid, "", statusNum.intValue(), "联系人");
                UM.addContact(contact, true);
            }
        }

        addCommand(Commands.back);
        addCommand(Commands.send);
        setCommandListener(this);
    }

    public final void commandAction(Command cmd, Displayable disp) {
        if (cmd == Commands.back) {
            UM.pendingMessages.put(jid, history);
            UM.shownJid = null;
            history = null;
            UM.display.setCurrent(UM.session);
            return;
        }
        // Every command other than back is handled as send. Empty input is ignored.
        String input = inputField.getString();
        if (!input.equals("")) {
            UM.account.sendMessage(jid, "", inputField.getString());
            String sender = UM.account.userName;
            String text = inputField.getString();
            String name = (String) UM.nicknames.get(sender);
            if (name == null || name.equals("")) {
                name = sender;
            }
            history.addElement(name + " >" + text);
            // Index 1 is directly below the input field, so the newest line appears at the top.
            insert(1,new StringItem(name + " >", text));

            // Keeps at most 11 items: the input field plus the 10 newest lines.
            while (size() > 11) {
                delete(11);
            }
            inputField.setString("");
            UM.pendingMessages.put(jid, history);
        }
    }
}
