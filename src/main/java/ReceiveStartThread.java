/**
 * On its own thread, sets the session's state to 8 and then runs loadDirectory.
 */
final class ReceiveStartThread extends Thread
{
	private FileTransferForm session = null;

	ReceiveStartThread(FileTransferForm form)
	{
		session = form;
	}

	public final void run()
	{
		session.state = 8;
		session.loadDirectory();

	}
}
