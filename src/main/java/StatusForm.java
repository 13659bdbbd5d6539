/*
 * Lets the user edit their presence with an exclusive status choice, a mood text of up to 64
 * characters and a priority gauge from 0 to 12, all seeded from UM.mainScreen. On OK the values
 * are stored back on UM.mainScreen, sent as a status in secure mode or as presence otherwise, and
 * the session title is updated. OK and Cancel both make the session current again.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextField;

public final class StatusForm extends Form implements CommandListener {
    private ChoiceGroup statusChoice
                      = new ChoiceGroup(UM.account.fullJid, Choice.EXCLUSIVE);
    private TextField messageField
                      = new TextField(UiStrings.mood, UM.mainScreen.status, 64, TextField.ANY);
    private Gauge     priorityGauge
                      = new Gauge(UiStrings.priority, true, 12, UM.mainScreen.priority);

    
    /**
     * Protocol names by choice index; the form appends five choices, so indexes 5 and 6 are never
     * produced by it.
     */
    public final static String[] STATUS_NAMES = { "available", "chat", "dnd", "away", "xa", "offline", "unsubscribed" };
    
    public StatusForm() {
        super(UiStrings.changeStatus);

        statusChoice.append(UiStrings.idle, Resources.icons[0]);
        statusChoice.append(UiStrings.acceptChat, Resources.icons[1]);
        statusChoice.append(UiStrings.busy, Resources.icons[2]);
        statusChoice.append(UiStrings.leave, Resources.icons[3]);
        statusChoice.append(UiStrings.leaveLong, Resources.icons[4]);
        // UM.mainScreen.statusIndex must be within 0 to 4, or setSelectedIndex throws.
        statusChoice.setSelectedIndex(UM.mainScreen.statusIndex, true);
        append(statusChoice);

        append(messageField);
        append(priorityGauge);

        addCommand(Commands.ok);
        addCommand(Commands.cancel);
        setCommandListener(this);
        // The form registers itself as the current screen; commandAction resets this to the
        // session.
        FileListScreen.currentScreen = this;
    }

    public final void commandAction(Command c,Displayable d) {
        if (c == Commands.ok) {
            UM.mainScreen.status      = messageField.getString();
            UM.mainScreen.statusIndex = statusChoice.getSelectedIndex();
            UM.mainScreen.priority    = priorityGauge.getValue();

            // The index just read from the choice picks the protocol name, so the order of the
            // appends above must match STATUS_NAMES.
            if ( UM.account.isSecureMode() ) {
                UM.account.sendStatus(statusChoice.getString(statusChoice.getSelectedIndex()), STATUS_NAMES[UM.mainScreen.statusIndex]);
            } else {
                UM.account.sendPresence(null,
                                     "available",
                                     STATUS_NAMES[UM.mainScreen.statusIndex],
                                     UM.mainScreen.status,
                                     UM.mainScreen.priority);
            }
            // UiStrings.statusNames is indexed by the same statusIndex.
            UM.session.setTitle(new StringBuffer("\u72b6\u6001\uff1a").append(UiStrings.statusNames[UM.mainScreen.statusIndex]).toString());
        }
        FileListScreen.currentScreen = UM.session;
        UM.show(UM.session);
    }
}
