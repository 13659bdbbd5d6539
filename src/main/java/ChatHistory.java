/*
 * Shows one contact's stored lines from UM.pendingMessages, one page at a time. The constructor
 * fills the first page. nextPage and previousPage clear the form and rebuild it from the slice for
 * the new page index. Each command is removed at the matching end and added back when moving the
 * other way. Each line is split at its first '>' into label and text. Back drops the message
 * reference and returns to the session screen, which is recorded as FileListScreen.currentScreen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Read-only, paged view of the stored lines for one contact. Lines are shown oldest first, with
 * Resources.pageSize lines per page.
 */
public final class ChatHistory extends Form
        implements CommandListener {

    private Vector messages = null;

    private int pageIndex;

    private int messageCount;

    private int pageCount;
    private Font font;

    public ChatHistory(String jid) {
        super(jid);

        String name = (String) UM.nicknames.get(jid);
        if (name == null) {
            name = jid.indexOf('@') == -1 ? jid : jid.substring(0, jid.indexOf('@'));
        }
        this.setTitle(name + "-聊天记录");

        pageIndex = 0;
        this.font = Font.getDefaultFont();
        if (UM.pendingMessages != null && UM.pendingMessages.size() > 0) {
            this.messages = (Vector) UM.pendingMessages.get(jid);
            if (messages != null && messages.size() > 0) {
                int count = Resources.pageSize;
                if (messages.size() < count) {
                    count = messages.size();
                }

                for (int i = 0; i < count; i++) {
                    String line = (String) this.messages.elementAt(i);
                    StringItem item = new StringItem(line.substring(0, line.indexOf(">") + 1), "");
                    item.setText(line.substring(line.indexOf(">") + 1, line.length()));
                     item.setFont(Font.getFont(font.getFace(), Font.STYLE_PLAIN, Font.SIZE_SMALL));
                     append(item);
                }
            }
        }
        if (messages == null) {
            messages = new Vector();
        }
        messageCount = messages.size();
        // Ceiling division. For example, 12 messages with pageSize 5 give 3 pages. With 0
        // messages pageCount is 0, and nextPage only removes itself.
        pageCount = messageCount / Resources.pageSize;
        if (messageCount % Resources.pageSize != 0) {
            pageCount++;
        }
        addCommand(Commands.back);
        addCommand(Commands.nextPage);
        setCommandListener(this);
        // Records this form as the current screen until back restores the session screen.
        FileListScreen.currentScreen = this;
    }

    public final void commandAction(Command cmd, Displayable disp) {

        if (cmd == Commands.back) {
            messages = null;
            UM.show(UM.session);
            FileListScreen.currentScreen = UM.session;
            return;
        }
        if (cmd == Commands.nextPage) {
            if (pageIndex + 1 < pageCount) {
                deleteAll();
                // The next page covers indices (pageIndex+1)*pageSize up to
                // (pageIndex+2)*pageSize, capped at messageCount. With 12 messages and pageSize 5,
                // moving from page 0 shows 5 to 9. Moving from page 1 shows 10 and 11, because the
                // end of 15 is capped to 12.
                int end = (pageIndex + 2) * Resources.pageSize;
                if (end > messageCount) {
                    end = messageCount;
                }
                for (int i = (pageIndex + 1) * Resources.pageSize; i < end; i++) {
                    String line = (String) messages.elementAt(i);
                    StringItem item = new StringItem(line.substring(0, line.indexOf(">") + 1), "");
                    item.setText(line.substring(line.indexOf(">") + 1, line.length()));
                    item.setFont(Font.getFont(font.getFace(), Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    append(item);
                }
                pageIndex++;
                // Once the last page is shown, nextPage is removed. previousPage is added, which
                // has no effect if it is already present.
                if (pageIndex + 1 >= pageCount) {
                    removeCommand(Commands.nextPage);
                }
                addCommand(Commands.previousPage);
            } else {
                // With one page or none there is nothing further, so the command just removes
                // itself.
                removeCommand(Commands.nextPage);
            }
            return;
        }
        if (cmd == Commands.previousPage) {
            if (pageIndex > 0) {
                deleteAll();
                // The previous page covers (pageIndex-1)*pageSize up to pageIndex*pageSize. For
                // example, from page 2 with pageSize 5 it shows indices 5 to 9.
                int end = pageIndex * Resources.pageSize;
                if (end > messageCount) {
                    end = messageCount;
                }
                for (int i = (pageIndex - 1) * Resources.pageSize; i < end; i++) {
                    String line = (String) messages.elementAt(i);
                    StringItem item = new StringItem(line.substring(0, line.indexOf(">") + 1), "");
                    item.setText(line.substring(line.indexOf(">") + 1, line.length()));
                    item.setFont(Font.getFont(font.getFace(), Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    append(item);
                }
                pageIndex--;
                // On the first page previousPage is removed, and nextPage is restored for moving
                // forward again.
                if (pageIndex == 0) {
                    removeCommand(Commands.previousPage);
                }
                addCommand(Commands.nextPage);
            } else {
                removeCommand(Commands.previousPage);
            }
        }
    }
}
