/**
 * Obtains the information about the selected file or directory
 */

final class RetryFileUrlThread extends Thread {

    private FileTransferForm transfer;

    RetryFileUrlThread(FileTransferForm form) {
        this.transfer = form;
    }

    /**
     * This repeats the lookup in a new thread, because a Java Thread can be started only once.
     */
    public final void run() {
    	transfer.showFileInfo("file://" + transfer.currentDir + FileTransferForm.getSelectedItem(transfer));
    }
}
