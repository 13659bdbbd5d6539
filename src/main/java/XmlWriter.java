/*
 * Writer that builds XML text in a String buffer and sends it as UTF-8 only when flush is called.
 * openTag leaves the start tag unterminated so writeAttribute can add to it; the next openTag,
 * writeText, closeTag or flush finishes it. A stack of open names lets closeTag emit either "/>"
 * or a matching end tag, and dirty marks buffered output not yet flushed.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.EmptyStackException;
import java.util.Stack;

public final class XmlWriter extends OutputStreamWriter {
    private Stack tagStack;
    private boolean tagOpen;
    private String buffer;
    public boolean dirty= false;

    public XmlWriter(OutputStream output) throws UnsupportedEncodingException {
		super(output,"UTF-8");
		this.tagStack= new Stack();
		this.tagOpen= false;
		this.buffer= "";
    }

    public final void flush() throws IOException {
		if (this.tagOpen) { buffer+= '>'; this.tagOpen= false; }
		write(buffer);

		super.flush();
		this.buffer= "";
		dirty= false;

		if (UM.keepAlive != null)
			UM.keepAlive.touch();
    }

    /**
     * Flushes the underlying writer without writing buffer, so text still in buffer stays pending.
     */
    public final void flushStream() throws IOException {
		super.flush();
    }

    public final void openTag(String name) {
		dirty= true;
		if (this.tagOpen) { buffer+= '>'; }
		buffer+= '<';
		buffer+= (name);
		tagStack.push(name);
		this.tagOpen= true;
    }

    public final void writeAttribute(String name, String value) {
		if (value==null) { return; }
		buffer+=' ';
		buffer+= (name);
		buffer+= ("='");
		this.escapeText(value);
		buffer+='\'';
    }

    /**
     * A closeTag with no open tag is ignored, as the empty-stack exception is swallowed.
     */
    public final void closeTag()  {
		try {
			String name= (String) tagStack.pop();
			if (this.tagOpen) {
				buffer+= ("/>");
				this.tagOpen= false;
			} else {
				buffer+= ("</");
				buffer+= (name);
				buffer+= ('>');
			}
		}catch(EmptyStackException e){}
    }

    public final void writeText(String text)  {
		if(this.tagOpen) {
			buffer+=('>');
			this.tagOpen= false;
		}
		escapeText(text);
    }

    /**
     * Escapes the five XML special characters, so one escaper serves both text and single-quoted
     * attribute values.
     */
    private void escapeText(String text) {
		for (int i= 0; i<text.length(); i++) {
			switch (text.charAt(i)) {
			case '<': buffer+= ("&lt;"); break;
			case '>': buffer+= ("&gt;"); break;
			case '&': buffer+= ("&amp;"); break;
			case '\'': buffer+= ("&apos;"); break;
			case '"': buffer+= ("&quot;"); break;
			default: buffer+=(text.charAt(i));
			}
		}
    }

    public final void close() {
		try {
			buffer= null;
			super.close();
		} catch(java.io.IOException e){}
    }
}
