/**
 * Runs the session's openSocket on its own thread. Any exception is printed and aborts the session
 * with an error message.
 */
final class OfflineReceiveThread extends Thread
{
	private FileTransferForm session = null;

	OfflineReceiveThread(FileTransferForm form)
	{
		session = form;
	}

	public final void run()
	{
		try
		{
			session.openSocket();

		}
		catch (Exception e)
		{
			e.printStackTrace();
			session.abortWithError("连接离线文件传输服务器失败，退出离线文件接收");
		}

	}
}
