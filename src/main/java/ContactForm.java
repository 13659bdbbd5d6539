/*
 * Prompts the user to answer a contact's subscription request by showing the requester's address
 * and message with accept and reject commands. On either choice it answers through the shared
 * account connection, updates the roster view where needed, and returns to the session screen. It
 * then drops the UM.contactForm reference, and the static subscribing flag keeps the latest
 * answer.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class ContactForm extends Form implements CommandListener {
    private String jid;
    /**
     * Set to true on accept and false on reject, so it holds the most recent answer given on any
     * such form.
     */
    public static boolean subscribing;
    
    static {
        ContactForm.subscribing = false;
    }
    
    public ContactForm(final String jid, final String message) {
        super(UiStrings.requestConfirm);
        this.append(new StringItem(UiStrings.fromLabel, jid));
        this.append(new StringItem(UiStrings.info, message));
        this.addCommand(Commands.accept);
        this.addCommand(Commands.reject);
        this.jid = jid;
        this.setCommandListener(this);
        // Registers this form in the shared FileListScreen.currentScreen slot; the command handler
        // later points that slot back at the session.
        FileListScreen.currentScreen = this;
    }
    
    public final void commandAction(final Command command, final Displayable displayable) {
        if (command == Commands.accept) {
            ContactForm.subscribing = true;
            System.gc();
            // Outside secure mode, accepting opens AddAccountForm for the requester instead of
            // adding the contact here.
            if (!UM.account.isSecureMode()) {
                UM.show(new AddAccountForm(this.jid, false));
            }
            else {
                // The display name is the text before '@', so "bob@host" is added as "bob" under a
                // fixed group label.
                UM.addContact(new Message(this.jid, this.jid.substring(0, this.jid.indexOf('@')), "我的好友"), false);
                UM.session.reload(UM.rosterTable);
                try {
                    UM.account.sendSubscription(this.jid, "subscribed");
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                UM.show(UM.session);
                FileListScreen.currentScreen = UM.session;
            }
        }
        else {
            ContactForm.subscribing = false;
            UM.account.sendPresence(this.jid, "unsubscribed", null, null, 0);
            // The roster is reloaded after a rejection only outside secure mode.
            if (!UM.account.isSecureMode()) {
                UM.session.reload(UM.rosterTable);
            }
            FileListScreen.currentScreen = UM.session;
            UM.show(UM.session);
        }
        // Cleared on both paths, so the form is released once it has been answered.
        UM.contactForm = null;
    }
}
