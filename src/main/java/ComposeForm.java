import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Screen used for composing outgoing instant messages.
 */
public final class ComposeForm extends Form implements CommandListener {

    /**
     * Text box for entering the recipient address
     */
    private TextField recipientField = null;

    /**
     * Text box for entering the message body
     */
    private TextField contentField = null;

    /**
     * Text box for entering the message subject (theme)
     */
    private TextField subjectField = null;

    /**
     * Recipient address
     */
    private String recipient = null;

    /**
     * Message body
     */
    private String content = null;

    /**
     * Message subject (theme)
     */
    private String subject = null;

    /**
     * Builds the compose screen
     */
    public ComposeForm() {
        super(UiStrings.info);

        // The recipient and subject are limited to 64 characters, and the body to 400.
        recipientField = new TextField(UiStrings.sendTo, "", 64, TextField.EMAILADDR);
        subjectField = new TextField(UiStrings.theme, "", 64, TextField.ANY);
        contentField = new TextField("发送内容", "", 400, TextField.ANY);

        append(recipientField);
        append(subjectField);
        append(contentField);
        try {
            // Gives the body field the screen height left over after the other two fields. If
            // sizing fails, the field keeps its default size and the form still works.
            contentField.setPreferredSize(getWidth(), getHeight() - recipientField.getPreferredHeight() - subjectField.getPreferredHeight());
        } catch (Exception e) {
            e.printStackTrace();
        }

        addCommand(Commands.ok);
        addCommand(Commands.cancel);
        setCommandListener(this);

        // Every exit path sets currentScreen back to UM.session.
        FileListScreen.currentScreen = this;
    }

    /**
     * Listens for events from menu items
     *
     * @param command the command issued by the user
     * @param d       the instance where the command was issued
     */
    public final void commandAction(final Command command, final Displayable d) {
        if (command == Commands.ok) {
            recipient = recipientField.getString();
            content = contentField.getString();
            subject = subjectField.getString();
            // All three fields must be non-empty. Otherwise the form stays open with no message
            // and nothing is sent.
            if (recipient != null && content != null && subject != null &&
                    recipient.length() > 0 && content.length() > 0 &&
                    subject.length() > 0) {
                UM.account.sendMessage(recipient,
                        subject, content);
                FileListScreen.currentScreen = UM.session;
                UM.show(UM.session);
            }
        } else {
            UM.show(UM.session);
            FileListScreen.currentScreen = UM.session;
        }
    }
}
