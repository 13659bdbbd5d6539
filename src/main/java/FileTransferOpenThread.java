/*
 * Opens a read-write file connection at the form's file URL on its own thread and prepares an
 * output stream for the incoming data. Any connection the form already holds is closed first, and
 * the new one replaces it in the form's shared fileConnection field. If file access is refused or
 * an I/O call fails, the transfer ends through abortWithError.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Opens the local file that a received file is written to
 */
final class FileTransferOpenThread extends Thread {

    private FileTransferForm transfer;

    FileTransferOpenThread(final FileTransferForm form) {
        this.transfer = form;
    }

    public final void run() {
        try {
            if (transfer.fileConnection != null) {
                transfer.fileConnection.close();
                transfer.fileConnection = null;
            }

            transfer.fileConnection = (FileConnection) Connector.open(
                    transfer.getFileUrl(), Connector.READ_WRITE);
            if (transfer.fileConnection == null) {
                return;
            }

            // Only a new file flags the receive worker with waitFor102, moves the form to state 4
            // and shows zero progress. An existing file is just deleted, recreated and reopened
            // for output.
            if (!transfer.fileConnection.exists()) {
                transfer.fileConnection.create();

                transfer.setFileOutStream(transfer.fileConnection.openOutputStream());
                transfer.getRecvWorker().waitFor102 = true;

                transfer.state = 4;
                UM.session.statusCanvas.setMessage("文件传送0%");
            } else {
                transfer.fileConnection.delete();
                transfer.fileConnection.create();
                transfer.setFileOutStream(transfer.fileConnection.openOutputStream());
            }
        } catch (SecurityException se) {
            transfer.abortWithError(
                    "退出文件传送:\n" +
                            "您禁止了UM的文件访问，只有在系统询问是否允许读/写文件系统的时候选择\"是\"才能使用文件传送功能!");
            se.printStackTrace();
        } catch (IOException e) {
            transfer.abortWithError("等待服务器返回信息时失败,退出UM文件传送");
            e.printStackTrace();
        }
    }
}
