/**
 * Calls loadDirectory on the given transfer form from a separate thread.
 */
final class ConnectThread extends Thread {
    private FileTransferForm transfer;

    ConnectThread(FileTransferForm fileTransferForm) {
        transfer = fileTransferForm;
    }

    public final void run() {
        transfer.loadDirectory();
    }
}
