/*
 * Opens the receive target at the transfer's file URL in read-write mode and branches on whether
 * it already exists. A new file is created, its output stream handed to the transfer, and the
 * state set to 22. An existing file instead gets the name field preloaded with the current file
 * name, state 19 and a confirmation on the status canvas, with the return screen saved. Either way
 * the status canvas becomes transfer.current, and security or I/O failures abort the transfer with
 * a message.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

final class ReceiveFileThread extends Thread {
   private FileTransferForm transfer;
    ReceiveFileThread(FileTransferForm transfer) {
        this.transfer = transfer;
    }
    
    public final void run() {
        try {
            transfer.fileConnection = (FileConnection)Connector.open(transfer.getFileUrl(), Connector.READ_WRITE);
            // Returning here leaves the state and the current screen unchanged.
            if(transfer.fileConnection == null) {
                return;
            }
            
            if(!transfer.fileConnection.exists()) {
                transfer.fileConnection.create();
                transfer.setFileOutStream(transfer.fileConnection.openOutputStream());
                transfer.state = 22;
                UM.session.statusCanvas.setStateSwitch();
                UM.session.statusCanvas.setActive(true);
                transfer.current = UM.session.statusCanvas;
                return;
            } else {
                // The name field is filled with the clashing name before the confirmation is
                // shown.
                transfer.getInfoItem().setText("\u6b63\u5728\u91cd\u547d\u540d\u6587\u4ef6...");
                transfer.getNameField().setString(transfer.fileName);
                transfer.state = 19;
                UM.session.statusCanvas.showConfirm();
                UM.session.statusCanvas.setMessage(new StringBuffer(String.valueOf(transfer.fileName)).append("\u5df2\u5b58\u5728\uff0c\u662f\u5426\u91cd\u547d\u540d\u8981\u63a5\u6536\u7684\u6587\u4ef6\uff1f").toString());
                UM.session.statusCanvas.setReturnScreen(FileListScreen.currentScreen);
                // The canvas is disabled before it is activated, while the confirmation is
                // pending.
                UM.session.statusCanvas.setEnabled(false);
                FileListScreen.openHome();
                UM.session.statusCanvas.setActive(true);
                transfer.current = UM.session.statusCanvas;
            }
        } catch(SecurityException se) {
            transfer.abortWithError("\u9000\u51fa\u6587\u4ef6\u4f20\u9001:\n\u60a8\u7981\u6b62\u4e86UM\u7684\u6587\u4ef6\u8bbf\u95ee\uff0c\u53ea\u6709\u5728\u7cfb\u7edf\u8be2\u95ee\u662f\u5426\u5141\u8bb8\u8bfb/\u5199\u6587\u4ef6\u7cfb\u7edf\u7684\u65f6\u5019\u9009\u62e9\"\u662f\"\u624d\u80fd\u4f7f\u7528\u6587\u4ef6\u4f20\u9001\u529f\u80fd!");
            se.printStackTrace();
        } catch (IOException ie) {
            transfer.abortWithError("\u7b49\u5f85\u670d\u52a1\u5668\u8fd4\u56de\u4fe1\u606f\u65f6\u5931\u8d25,\u9000\u51faUM\u6587\u4ef6\u4f20\u9001");
            ie.printStackTrace();
        }
    }
}
