/**
 * Keeps the connection to a user account alive and detects connection problems
 */
public final class KeepAliveTask implements Runnable {

    /**
     * A flag indicating that the keep-alive task is still enabled
     */
    public volatile boolean running = true;

    /**
     * The keep-alive thread object
     */
    private Thread thread = null;

    /**
     * Time the outgoing traffic last occurred
     */
    private volatile long lastActivity = 0L;

    /**
     * Timer for detecting expired connections
     */
    private volatile long idleMillis = 0L;

    /**
     * A flag indicating that the program is waiting for a response from a  server
     */
    public volatile boolean pending = false;

    /**
     * Creates the keep-alive thread and starts it
     */
    public final void start() {
        thread = new Thread(this);
        thread.start();
        lastActivity = System.currentTimeMillis();
    }

    /**
     * Registers an outgoing-traffic event
     */
    public final void touch() {
        lastActivity = System.currentTimeMillis();
    }

    /**
     * Gets called from the new keep-alive thread after being instantiated
     */
    public final void run() {
        try {
            while (running) {
                if (UM.active) {                	
                    // Sends four spaces as a keep-alive once no outgoing traffic has been seen for
                    // 24 s. It is skipped while xmlWriter.dirty is set.
                    if (UM.account != null && UM.account.xmlWriter != null &&
                            !UM.account.xmlWriter.dirty &&
                            System.currentTimeMillis() - lastActivity >= 24 * 1000) {
                        UM.account.xmlWriter.write("    ");
                        UM.account.xmlWriter.flushStream();
                    }                    
                    // idleMillis grows by 8000 on each 30-second pass. The first pass raises it
                    // from 0 to 8000, and the second pass passes the 6000 check and closes the
                    // connection.
                    if (pending) {
                       if (idleMillis >= 6*1000) {
							// Clearing running ends the loop after this pass, whether or not the
							// write that follows throws.
							running = false;
                            UM.account.xmlWriter.close();  // Force to close the connection
                            UM.account.xmlWriter.write("    ");
                            UM.account.xmlWriter.flushStream();                       	
                       }
                       idleMillis += 8*1000;
                    } else {
                    	// A pass without a pending response restarts the timeout count.
                    	idleMillis = 0;
                    }
                    
                }
                System.gc();
                Thread.sleep(30 * 1000);
            }
            thread = null;
        } catch (Exception e) {
            running = false;
            thread = null;
            if (UM.account != null) {
                UM.account.handleDisconnect();
            }
            e.printStackTrace();

        }
    }

    /**
     * Resets the idle timer
     */
    public final void resetIdle() {
        idleMillis = 0;
    }
}
