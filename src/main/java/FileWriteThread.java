/*
 * Opens a new file in the transfer's current directory for writing, then either moves straight to
 * state 22 in offline mode or, online, sends the "000201:" header reply over the transfer's output
 * stream and moves to state 4. Any earlier file connection held by the FileTransferForm is closed
 * first, so the form ends up holding only the connection opened here. In both paths the status
 * canvas is made current and recorded in transfer.current. A SecurityException or IOException ends
 * the transfer through abortWithError.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

final class FileWriteThread extends Thread {
    private FileTransferForm transfer;
    
    FileWriteThread(FileTransferForm transfer) {
        this.transfer = transfer;
    }
    
    public final void run() {
        try {
            // The old connection is closed and nulled before the field is reassigned, so it is not
            // left open; if close throws, the IOException handler aborts and the new file is never
            // opened.
            if(transfer.fileConnection != null) {
                transfer.fileConnection.close();
                transfer.fileConnection = null;
            }        
            // entryName drops any directory part of the name, so a/b\c.txt becomes c.txt and the
            // file is placed in currentDir; a name that is empty, ".", ".." or ends in a separator
            // throws IOException, which aborts below.
            transfer.fileConnection =  (FileConnection) Connector.open(new StringBuffer("file://").append(transfer.currentDir).append(entryName(transfer.fileName)).toString());
            // FileConnection.create throws IOException when the file already exists, which also
            // leads to the abort path.
            transfer.fileConnection.create();
            transfer.setFileOutStream(transfer.fileConnection.openOutputStream());
            if(transfer.offlineMode) {
                transfer.state = 22;
                UM.session.statusCanvas.setStateSwitch();
                FileListScreen.openHome();
                UM.session.statusCanvas.setActive(true);
                transfer.current = UM.session.statusCanvas;
                UM.session.statusCanvas.setReturnScreen(FileListScreen.currentScreen);
                return;
            } else {
                // Online, the receiver is told to wait for 102 before the "000201:" header reply
                // is sent, so no byte of the file is read as text; then state 4.
                transfer.getRecvWorker().waitFor102 = true;
                // The reply is "000201:" plus the header info and a "\n\r" terminator, written as
                // default-encoded bytes and flushed at once.
                transfer.setResponseBuf(new StringBuffer("000201:").append(transfer.getHeaderInfo()).append("\n\r").toString());
                transfer.getOutputStream().write(transfer.getResponseBuf().getBytes());
                transfer.getOutputStream().flush();
                UM.session.statusCanvas.setReturnScreen(FileListScreen.currentScreen);
                UM.session.statusCanvas.setStateSwitch();
                FileListScreen.openHome();
                UM.session.statusCanvas.setActive(true);
                transfer.current = UM.session.statusCanvas;
                // The state is set only after the status canvas has been made current.
                transfer.state = 4; 
                UM.session.statusCanvas.setMessage("\u6587\u4ef6\u4f20\u90010%");
            }
        } catch (SecurityException se) {
            transfer.abortWithError("\u9000\u51fa\u6587\u4ef6\u4f20\u9001:\n\u60a8\u7981\u6b62\u4e86UM\u7684\u6587\u4ef6\u8bbf\u95ee\uff0c\u53ea\u6709\u5728\u7cfb\u7edf\u8be2\u95ee\u662f\u5426\u5141\u8bb8\u8bfb/\u5199\u6587\u4ef6\u7cfb\u7edf\u7684\u65f6\u5019\u9009\u62e9\"\u662f\"\u624d\u80fd\u4f7f\u7528\u6587\u4ef6\u4f20\u9001\u529f\u80fd!"); 
            return;
        } catch (IOException e) {
            transfer.abortWithError("\u6253\u5f00\u6587\u4ef6\u8f93\u6d41\u5bf9\u8c61\u6216\u5411\u670d\u52a1\u5668\u53d1\u9001\u4fe1\u606f\u5931\u8d25");
            e.printStackTrace();
        }
    }

    /**
     * Keeps the text after the last '/' or '\', whichever comes later, and passes null through
     * unchanged. Example: dir\x.bin gives cut 3 and returns x.bin; dir/ leaves an empty base and
     * throws IOException carrying the full name.
     */
    private static String entryName(String name) throws IOException {
        if (name == null) {
            return name;
        }
        int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        String base = name.substring(cut + 1);
        if (base.length() == 0 || base.equals(".") || base.equals("..")) {
            throw new IOException(name);
        }
        return base;
    }
}
