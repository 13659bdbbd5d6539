/*
 * Opens a server socket on port 9999 for a file-transfer session. It turns the socket's local
 * address and port into a comma-separated PORT argument and writes a "PORT ..." line to the
 * session's output stream. It then sets session state 25. Any exception aborts the session with an
 * error message.
 */
import javax.microedition.io.Connector;
import javax.microedition.io.ServerSocketConnection;

final class FtpPortThread extends Thread
{
	private FileTransferForm session = null;

	FtpPortThread(FileTransferForm form)
	{
		session = form;
	}

	public final void run()
	{
		try
		{
			session.setServerSocket((ServerSocketConnection) Connector.open("socket://:9999"));

			session.setResponseBuf(session.getServerSocket().getLocalAddress());
			// 结果还要转化为符合ftp协议的格式
			// Change the IP address into something manageable
			int index = session.getResponseBuf().indexOf('.');
			int value = 0;

			session.setPortArgument("");
			while (index != -1)
			{
				session.setPortArgument(session.getPortArgument() + session.getResponseBuf().substring(0, index) + ",");
				session.setResponseBuf(session.getResponseBuf().substring(index + 1));

				index = session.getResponseBuf().indexOf('.');
			}
			session.setPortArgument(session.getPortArgument() + session.getResponseBuf() + ",");
			value = (short) session.getServerSocket().getLocalPort();
			// The port is split into a high and a low byte. 9999 gives 9999/256 = 39 and 9999%256
			// = 15, so the argument ends "39,15".
			index = value % 256;
			value = value / 256;
			session.setPortArgument(session.getPortArgument() + value + ",");

			session.setPortArgument(session.getPortArgument() + index);
			// Send back the port number for the data connection
			session.setResponseBuf("PORT " + session.getPortArgument() + '\r' + '\n');

			// Send the client port information to the server
			session.getOutputStream().write(session.getResponseBuf().getBytes());
			session.getOutputStream().flush();

			session.setResponseBuf("");
			session.state = 25;

		}
		catch (Exception e)
		{
			e.printStackTrace();
			session.abortWithError("创建ftp文件传输通道出错，退出离线文件接收");
		}

	}
}
