// background job that releases the pending transfer and frees memory
public final class MemoryCleaner implements Runnable {

    public final void run() {
        UM.account.resetOfflineState();
        UM.account.clearPendingFile();

        // When a transfer is open it exits to the main screen and is dropped, then offline state
        // and the pending file are reset once more.
        if (UM.session.transfer != null) {
            UM.session.transfer.exitToMain();
            UM.session.transfer = null;
            UM.account.resetOfflineState();
            UM.account.clearPendingFile();
        }
        System.gc();
        if (UM.session.transfer != null)
            UM.session.transfer.running = false;
    }
}
