/*
 * Shows an incoming file offer as an alert with accept and refuse commands and answers it for the
 * JabberConnection that raised it. Accept builds a FileTransferForm for the sender from the stored
 * file and peer details and starts its thread. Refuse clears the owner's pending file sender and
 * sends a FileRecvRefuse reply that carries both the peer and local addresses. Every handled path
 * clears owner.fileDialogShown.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

final class RequestAlert extends Alert implements CommandListener {
    private String jid;
    private String fileName;
    private String fileSize;
    public String onlyId;
    private String resource;
    private String peerIp;
    private String localIp;
    private String peerPort;
    private String localPort;
    private Command acceptCommand;
    private Command refuseCommand;
    private Command ignoreCommand;
    private JabberConnection owner;
    
    public RequestAlert(final JabberConnection owner, final String title, final String text, final Image image, final AlertType alertType, final String jid, final String fileName, final String fileSize, final String onlyId, final String type, final String resource, final String peerIp, final String localIp, final String peerPort, final String localPort) {
        super(title, text, image, alertType);
        // Command types only guide where the device places these labels; the handler compares
        // command objects, not types.
        this.acceptCommand = new Command("同意", Command.BACK, 0);
        this.refuseCommand = new Command("拒绝", Command.ITEM, 0);
        this.ignoreCommand = new Command("忽略", Command.ITEM, 0);
        this.owner = owner;
        this.addCommand(this.acceptCommand);
        this.addCommand(this.refuseCommand);
        this.setCommandListener(this);
        this.jid = jid;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.onlyId = onlyId;
        this.resource = resource;
        this.peerIp = peerIp;
        this.localIp = localIp;
        this.peerPort = peerPort;
        this.localPort = localPort;
    }
    
    public final void commandAction(final Command command, final Displayable displayable) {
        if (command == this.acceptCommand) {
            // The transfer host is the main screen's domain with the fixed port 5224. The request
            // id comes from the owner's last IQ id, and the screen current before the alert is
            // passed in.
            UM.session.transfer = new FileTransferForm(FileListScreen.currentScreen, UM.mainScreen.domain + ":5224", JabberConnection.getLastIqId(this.owner), this.jid, this.fileName, this.fileSize, this.onlyId, this.resource, this.peerIp, this.peerPort, false);
            UM.session.transfer.setDisplay(UM.display);
            // The flag is cleared after the form is set up and before its thread starts.
            this.owner.fileDialogShown = false;
            UM.session.transfer.startThread();
        }
        if (command == this.ignoreCommand) {
            UM.show(FileListScreen.currentScreen);
            this.owner.fileDialogShown = false;
            System.gc();
        }
        if (command == this.refuseCommand) {
            // The pending file sender is reset to null before the refusal is sent, and the earlier
            // screen is then shown again.
            JabberConnection.resetPendingFileJid(this.owner, null);
            // The refusal reuses the owner's last IQ id and sends the peer address and port
            // together with the local ones.
            JabberConnection.sendFileTransferRequest(JabberConnection.getLastIqId(this.owner), this.jid, this.fileName, this.fileSize, this.onlyId, "FileRecvRefuse", this.peerIp, this.peerPort, this.localIp, this.localPort);
            UM.show(FileListScreen.currentScreen);
            this.owner.fileDialogShown = false;
        }
    }
}
