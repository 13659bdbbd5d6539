/*
 * Wraps an InputStream. Single-byte reads go straight to the wrapped source, and array reads use
 * InputStream's default read loop, with the ranged form synchronized.
 */
import java.io.IOException;
import java.io.InputStream;

public final class ConnectionHolder extends InputStream
{
	private InputStream source = null;

	public ConnectionHolder(InputStream source)
	{

		this.source = source;
	}
	public int read(byte[] buffer) throws IOException
	{
		return this.read(buffer, 0, buffer.length);
	}

	public synchronized int read(byte[] buffer, int offset, int length) throws IOException
	{

		return super.read(buffer, offset, length);
	}
	public int read() throws IOException
	{
		return this.source.read();
	}
}
