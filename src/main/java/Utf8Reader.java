import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

/**
 * Stream reader that parses an UTF-8 stream
 */
public class Utf8Reader extends Reader
{
    private InputStream input;
    
    /**
     * Initializes the stream with the given underlying value.
     */
    public Utf8Reader (InputStream input)
    {
		this.input = input;
    }
    
    /**
     * Reads the specified number of characters.
     * @param buffer      the character buffer
     * @param offset      position in the buffer for writing the characters
     * @param maxChars    max number of characters to read
     * @return the number of characters read
     */
    public int read(char[] buffer, int offset, int maxChars) throws IOException {
    	int chars;
        for (chars = 0; chars < maxChars; chars++) {
            int r;
            if ((r = input.read ()) < 0) {
                // Returns -1 only when no character was read at all, as the Reader contract
                // requires.
                return chars == 0 ? -1 : chars;
            }
            
            // The high nibble of the lead byte gives the sequence length. 0xC or 0xD means 2
            // bytes: 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9. 0xE means 3 bytes: 0xE2 0x82 0xAC
            // gives 0x20AC.
            switch (r & 0xf0) {
            case 0xc0:
            case 0xd0:
                // Continuation bytes are not checked. At end of stream, -1 masked with 0x3f gives
                // 0x3f.
                int r0 = input.read ();
                buffer [offset++] = (char) (((r & 0x1f) << 6) | (r0 & 0x3f));
                continue;
                
            case 0xe0:
                int r1 = input.read ();
                int r2 = input.read ();
                buffer [offset++] = (char) (((r & 0x0f) << 12) |
                        ((r1 & 0x3f) << 6) | (r2 & 0x3f));
                continue;
                
            case 0xf0:
                // A 4-byte sequence needs a surrogate pair, which one char cannot hold, so it is
                // rejected.
                throw new UnsupportedEncodingException ();
            }
            
            // Bytes below 0xC0, including stray continuation bytes 0x80-0xBF, are copied through
            // as single chars.
            buffer [offset++] = (char) r;
        }
        
        return chars;
    }
    
    /**
     * Reads a single character, decoding multi-byte sequences.
     * I/O errors are rethrown without being declared.
     * @return the character, or -1 in case of the end of stream
     */
    public int read() {
        try {
            int r;

            if ((r = input.read ()) < 0) {
                return -1;
            }

            switch (r & 0xf0) {
            case 0xc0:
            case 0xd0:
                r = ((r & 0x1f) << 6) | (input.read () & 0x3f);
                break;

            case 0xe0:
                r = ((r & 0x0f) << 12) |
                ((input.read () & 0x3f) << 6)
                | (input.read () & 0x3f);
                break;

            case 0xf0:
                throw new UnsupportedEncodingException ();
            }

            return r;
        } catch (IOException e) {
            // The rethrow lets read() keep the no-exception signature it overrides, while the
            // original IOException still reaches the caller.
            throw Utf8Reader.<RuntimeException>rethrow(e);
        }
    }

    /**
     * Throws the given exception without the compiler requiring it to be declared
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is erased, so the cast is unchecked and the exception is thrown unchanged. The return
        // type only lets callers write "throw".
        throw (T) thrown;
    }
    
    /**
     * Closes the reader
     * @throws IOException 
     */
    public void close() throws IOException {
        input.close();
    }
}
