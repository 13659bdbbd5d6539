/**
 * Runs the session's resetConnections on its own thread without catching exceptions.
 */
final class StartupThread extends Thread
{
	private FileTransferForm session = null;

	StartupThread(FileTransferForm form)
	{
		session = form;
	}

	public final void run()
	{
		session.resetConnections();
	}
}
