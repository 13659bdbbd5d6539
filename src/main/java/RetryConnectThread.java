/**
 * Loads the current directory in a separate thread
 */

final class RetryConnectThread extends Thread {

    private FileTransferForm transfer;

    RetryConnectThread(final FileTransferForm form) {
        this.transfer = form;
    }

    /**
     * Each retry needs a new instance, because a started Thread cannot be started again.
     */
    public final void run() {
        transfer.loadDirectory();
    }
}
