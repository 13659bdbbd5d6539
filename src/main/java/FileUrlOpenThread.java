final class FileUrlOpenThread extends Thread {
    private FileTransferForm transfer;

    FileUrlOpenThread(FileTransferForm fileTransferForm) {
        transfer = fileTransferForm;
    }

    /**
     * Runs the file lookup on its own thread, away from the event thread, because file access can
     * block.
     */
    public final void run() {
    	transfer.showFileInfo("file://" + transfer.currentDir + FileTransferForm.getSelectedItem(transfer));
    }
}
