/*
 * Starts sending the file selected in the transfer's file list: it reads the file size, refuses
 * the file when it exceeds a share of free heap, and otherwise connects the transfer socket and
 * starts the sender and receiver workers. Online, the "0001:" request is written directly to the
 * output stream and the state becomes 9; offline, a "0003:" request naming user, peer, file and
 * size is queued on the send worker and the state becomes 15. The file connection opened here is
 * used only for the size and is closed before run returns normally.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

final class SendFileThread extends Thread {
    private FileTransferForm transfer;
    
    SendFileThread(FileTransferForm transfer) {
        this.transfer = transfer;
    }
    
    public final void run() {
        try {
            // The limit is free heap times getMemRatio, truncated to long; with 2,000,000 free
            // bytes and a ratio of 0.5, files up to 1,000,000 bytes pass.
            long sizeLimit = (long)(Runtime.getRuntime().freeMemory() * transfer.getMemRatio());
            // No separator is inserted between currentDir and the list entry, so currentDir must
            // already end with one for the path to name a file inside it.
            transfer.fileConnection =  (FileConnection) Connector.open(new StringBuffer("file://").append(transfer.currentDir).append(transfer.fileList.getString(transfer.fileList.getSelectedIndex())).toString());
            long fileSize = transfer.fileConnection.fileSize();
            transfer.fileSize = fileSize;
            
            // Too large: only a message with both sizes is shown, no socket is opened, and the
            // return screen is the file list itself.
            if (fileSize > sizeLimit) {
                UM.session.statusCanvas.setMessage(new StringBuffer("\u65e0\u6cd5\u8fdb\u884c\u6587\u4ef6\u53d1\u9001\uff1a\n\u539f\u56e0:\u60a8\u9009\u62e9\u7684\u6587\u4ef6\u5927\u5c0f\u8d85\u8fc7\u53ef\u7528\u5185\u5b58\u5927\u5c0f\n\u5efa\u8bae\uff1a\u53d1\u9001\u5c0f\u4e8e\u624b\u673a\u5185\u5b58\u5927\u5c0f\u7684\u6587\u4ef6\n\u8be6\u7ec6\u4fe1\u606f\uff1a\n    \u6587\u4ef6\u5927\u5c0f: ").append(fileSize).append("\n    \u53ef\u5206\u914d\u5185\u5b58\u5927\u5c0f: ").append(sizeLimit).toString());
                UM.session.statusCanvas.setStateNormal();
                UM.session.statusCanvas.setEnabled(false);
                UM.session.statusCanvas.setReturnScreen(transfer.fileList);
                FileListScreen.openHome();                
                UM.session.statusCanvas.setActive(true);
                transfer.current = UM.session.statusCanvas;
            } else {
                UM.session.statusCanvas.setReturnScreen(FileListScreen.currentScreen);
                if(!transfer.offlineMode) {
                    UM.session.statusCanvas.setTitle("\u6587\u4ef6\u4f20\u9001");
                    UM.session.statusCanvas.setMessage("\u6b63\u5728\u8fde\u63a5\u6587\u4ef6\u4f20\u8f93\u670d\u52a1\u5668..."); 
                } else {
                    UM.session.statusCanvas.setTitle("\u6587\u4ef6\u4f20\u9001");
                    UM.session.statusCanvas.setMessage("\u6b63\u5728\u5efa\u7acb\u79bb\u7ebf\u6587\u4ef6\u4f20\u8f93\u8fde\u63a5\uff0c\u7b49\u5f85\u670d\u52a1\u5668\u56de\u5e94"); 
                }
                
                UM.session.statusCanvas.setStateSwitch();
                FileListScreen.openHome();
                UM.session.statusCanvas.setActive(true);
                transfer.current = UM.session.statusCanvas;
                
                
                // Both workers are created and started even when connectSocket returns false; only
                // the request below depends on running.
                transfer.running = transfer.connectSocket();
                transfer.setSendWorker(new FileSender(transfer));
                transfer.setRecvWorker(new FileReceiver(transfer));
                transfer.getSendWorker().start();
                transfer.getRecvWorker().startReceiving();
                
                if (transfer.running) {
                    try {
                        if (transfer.offlineMode) {
                           //instruct the server which file will be transported                          
                            transfer.fileName = transfer.fileList.getString(transfer.fileList.getSelectedIndex());
                            // Example: user bob on host h, peer amy, file a.txt of 120 bytes gives
                            // "0003:bob@h:amy:a.txt:120" followed by a single '\n'.
                            transfer.setResponseBuf(new StringBuffer("0003:").append(UM.account.userName).append("@").append(UM.account.host).append(":").append(transfer.peerName).append(":").append(transfer.fileName).append(":").append(transfer.fileSize).append('\n').toString());
                            // The offline request is handed to the send worker rather than written
                            // on this thread.
                            transfer.getSendWorker().setPayload(transfer.getResponseBuf());
                            transfer.state = 15;
                        } else {
                            // The online request is written and flushed on this thread before
                            // state 9 is set.
                            transfer.getOutputStream().write("0001:\n".getBytes()); 
                            transfer.getOutputStream().flush();
                            transfer.state = 9;
                            UM.session.statusCanvas.setMessage("\u6587\u4ef6\u4f20\u8f93\u670d\u52a1\u5668\u5df2\u8fde\u63a5,\u7b49\u5f85\u670d\u52a1\u5668\u53d1\u56de\u4fe1\u606f");
                        }
                    } catch (IOException e) {
                        transfer.abortWithError("\u5411\u670d\u52a1\u5668\u53d1\u9001\u4fe1\u606f\u5931\u8d25\uff0c\u9000\u51faUM\u6587\u4ef6\u53d1\u9001");
                        e.printStackTrace();
                    }
                }
            }
            // Reached on both the size-refused and the connect paths.
            transfer.fileConnection.close();
        } catch(SecurityException se) {
            transfer.abortWithError("\u9000\u51fa\u6587\u4ef6\u4f20\u9001:\n\u60a8\u7981\u6b62\u4e86UM\u7684\u6587\u4ef6\u8bbf\u95ee\uff0c\u53ea\u6709\u5728\u7cfb\u7edf\u8be2\u95ee\u662f\u5426\u5141\u8bb8\u8bfb/\u5199\u6587\u4ef6\u7cfb\u7edf\u7684\u65f6\u5019\u9009\u62e9\"\u662f\"\u624d\u80fd\u4f7f\u7528\u6587\u4ef6\u4f20\u9001\u529f\u80fd!");
            se.printStackTrace();
        } catch (IOException ie) {
            // An I/O error from opening or sizing the file closes the connection through the
            // transfer without calling abortWithError, unlike the SecurityException path.
            transfer.closeFileConnection();
            ie.printStackTrace();
        }
    }
}
