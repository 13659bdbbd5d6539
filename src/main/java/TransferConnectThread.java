/*
 * Prepares the receiving side: it builds the target file URL from currentDir and the
 * directory-free file name, switches to the status canvas, connects the socket and starts the
 * sender and receiver workers. When the connection is up, "0002:\n\r" is queued on the send worker
 * and the state becomes 14. Any exception, including a rejected file name, aborts the transfer.
 */
import java.io.IOException;

final class TransferConnectThread extends Thread {
    private FileTransferForm transfer;
    
    TransferConnectThread(FileTransferForm transfer) {
        this.transfer = transfer;
    }
    
    public final void run() {
        try {
            // The URL is only stored here; no file is opened in this thread.
            transfer.setFileUrl(new StringBuffer("file://").append(transfer.currentDir).append(entryName(transfer.fileName)).toString());                 
            UM.session.statusCanvas.setMessage("\u6b63\u5728\u8fde\u63a5\u6587\u4ef6\u4f20\u8f93\u670d\u52a1\u5668...");
            UM.session.statusCanvas.setTitle("");
            UM.session.statusCanvas.setStateSwitch();
            UM.session.statusCanvas.setReturnScreen(transfer.getReturnDisplay());
            FileListScreen.openHome();
            UM.session.statusCanvas.setActive(true);
            transfer.current = UM.session.statusCanvas;
            // The workers start whether or not connectSocket succeeded; only the queued request
            // depends on running.
            transfer.running = transfer.connectSocket();
            transfer.setSendWorker(new FileSender(transfer));
            transfer.setRecvWorker(new FileReceiver(transfer));
            transfer.getSendWorker().start();
            transfer.getRecvWorker().startReceiving();
            if (transfer.running) {
                    UM.session.statusCanvas.setMessage("\u7b49\u5f85\u670d\u52a1\u5668\u56de\u5e94.");
                    transfer.getSendWorker().setPayload("0002:\n\r");      
                    transfer.state = 14;
            }            
        }catch(Exception e) {
            transfer.abortWithError("\u6253\u5f00\u6587\u4ef6\u8f93\u6d41\u5bf9\u8c61\u6216\u5411\u670d\u52a1\u5668\u53d1\u9001\u4fe1\u606f\u5931\u8d25");
            e.printStackTrace();
        }
    }

    /**
     * Same rule as in FileWriteThread: keeps the text after the last '/' or '\', passes null
     * through, and throws IOException for an empty, "." or ".." result.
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
