import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

final class RequestAlert extends Alert implements CommandListener {
    private String peerName;
    private String peerId;
    private String sessionId;
    public String fileName;
    private String filePath;
    private String fileSize;
    private String fileType;
    private String fileHash;
    private String note;
    private Command acceptCommand;
    private Command refuseCommand;
    private Command ignoreCommand;
    private JabberConnection owner;
    
    public RequestAlert(final JabberConnection owner, final String s, final String s2, final Image image, final AlertType alertType, final String peerName, final String peerId, final String sessionId, final String fileName, final String s3, final String filePath, final String fileSize, final String fileType, final String fileHash, final String note) {
        super(s, s2, image, alertType);
        this.peerName = null;
        this.peerId = null;
        this.sessionId = null;
        this.fileName = null;
        this.filePath = null;
        this.fileSize = null;
        this.fileType = null;
        this.fileHash = null;
        this.note = null;
        this.acceptCommand = new Command("同意", 2, 0);
        this.refuseCommand = new Command("拒绝", 8, 0);
        this.ignoreCommand = new Command("忽略", 8, 0);
        this.owner = owner;
        this.addCommand(this.acceptCommand);
        this.addCommand(this.refuseCommand);
        this.setCommandListener(this);
        this.peerName = peerName;
        this.peerId = peerId;
        this.sessionId = sessionId;
        this.fileName = fileName;
        this.filePath = filePath;
        this.fileSize = fileSize;
        this.fileType = fileType;
        this.fileHash = fileHash;
        this.note = note;
    }
    
    public final void commandAction(final Command command, final Displayable displayable) {
        if (command == this.acceptCommand) {
            UM.session.transfer = new FileTransferForm(FileListScreen.currentScreen, String.valueOf(UM.mainScreen.domain) + ":" + 5224, JabberConnection.getLastIqId(this.owner), this.peerName, this.peerId, this.sessionId, this.fileName, this.filePath, this.fileSize, this.fileHash, false);
            UM.session.transfer.setDisplay(UM.display);
            this.owner.fileDialogShown = false;
            UM.session.transfer.startThread();
        }
        if (command == this.ignoreCommand) {
            UM.show(FileListScreen.currentScreen);
            this.owner.fileDialogShown = false;
            System.gc();
        }
        if (command == this.refuseCommand) {
            JabberConnection.resetPendingFileJid(this.owner, null);
            JabberConnection.sendFileTransferRequest(JabberConnection.getLastIqId(this.owner), this.peerName, this.peerId, this.sessionId, this.fileName, "FileRecvRefuse", this.fileSize, this.fileHash, this.fileType, this.note);
            UM.show(FileListScreen.currentScreen);
            this.owner.fileDialogShown = false;
        }
    }
}
