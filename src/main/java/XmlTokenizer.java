import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Splits an XML (document or message) into tokens to read or analyze it
 */
public final class XmlTokenizer extends Utf8Reader {

    /**
     * Last character read
     */
    private int current;

    /**
     * Type of the parsed token
     */
    private int tokenType = 0;

    /**
     * Currently parsed tag name
     */
    private String tagName;

    /**
     * Current text string
     */
    private String text;

    /**
     * Attribute storage table
     */
    private Hashtable attributes = new Hashtable();

    /**
     * A flag indicating reading a tag
     */
    private boolean inTag;

    private int lastChar = -1;

    /**
     * Sets the input stream
     */
    public XmlTokenizer(InputStream input) {
        super(input);
        inTag = false;
    }

    public final int read() {
    	// Every character read is also echoed to standard output.
    	lastChar = super.read();
    	System.out.print((char) lastChar);
    	return lastChar;
    }

    /**
     * Resets the tokenizer
     */
    public final void reset() {
        inTag = false;
        attributes.clear();
        tokenType = 2;
    }

    /**
     * Returns the type of current token:
     * 1 end of document, 2 start tag, 3 end tag, 4 text
     */
    public final int nextToken() {
    	
        // Each call reads a fresh character. The character that ended the previous token is not
        // reused.
        current = read();
        
        // Every value up to 32 counts as whitespace, control characters included. The -1 check
        // stops the loop at end of stream.
        if (current <= 32) {
            // skip whitespace
            do {
                current = read();
            } while (current <= 32 && current != -1);
        }
        if (current == -1) {
            tokenType = 1;
        } else if (current == '<' || (current == '/' && !inTag)) {
            inTag = true;
            tagName = null;
            text = null;
            attributes.clear();
            if (current == '<') {
                current = read();
            }
            if (current == '/') {
                tokenType = 3;
                current = read();
                tagName = readName('>');
            } else if (current == '?' || current == '!') {
                // skip processing instructions and declarations
                do {
                    current = read();
                } while (current != '>' && current != -1);
                // The recursive call sets tokenType, so a declaration or processing instruction is
                // never returned as a token.
                nextToken();
            } else {
                tokenType = 2;
                tagName = readName(' ');
                // Attributes are parsed as name='value' or name="value", with no spaces around
                // '='. For example, " to='a'" gives key "to" and value "a".
                while (current == ' ') {
                    String key;
                    String value;
                    current = read();
                    key = readName('=');
                    // These two reads skip the '=' and the opening quote.
                    current = read();
                    current = read();
                    value = readValue('\'');
                    // Steps past the closing quote, so the loop sees ' ', '/' or '>'.
                    current = read();
                    attributes.put(key, value);
                }
                // After '/', inTag stays true, so the following '>' produces an end token that
                // still carries this tag name.
                if (current != '/') {
                    this.inTag = false;
                }
            }
        } else if (current == '>' && inTag) {
            tokenType = 3;
            inTag = false;
        } else {
            tagName = null;
            attributes.clear();
            tokenType = 4;
            // The text runs up to the next '<', which is consumed here.
            text = readValue('<');            
        }
        return tokenType;
    }

    /**
     * Returns the parsed tag name
     * @return a tag name string
     */
    public final String getTagName() {
        return tagName;
    }

    /**
     * Returns attribute value by name
     * @param key attribute name
     * @return an attribute value string
     */
    public final String getAttribute(String key) {
        return (String) attributes.get(key);
    }

    /**
     * Returns the obtained text value
     * @return text string value
     */
    public final String getText() {
        return text;
    }

    /**
     * reads a text value and removes all escape characters
     * @param terminator terminating character
     * @return the unescaped text
     */
    private String readValue(int terminator) {
        StringBuffer result = new StringBuffer("");
        // Text mode stops only at the terminator. Attribute mode also stops at a double quote, so
        // either quote style ends a value.
        if (terminator != '\'') {
            while (current != terminator && current != -1) {
                if (current == '&') {
                    current = read();
                    // Entities are decoded by their first letter, and the rest up to ';' is
                    // skipped. "&amp;" and "&apos;" are told apart by the second letter. Numeric
                    // entities such as "&#38;" become '?'.
                    switch (current) {
                        case 'l': // lt
                            result.append('<');
                            break;
                        case 'g': // gt
                            result.append('>');
                            break;
                        case 'a': // amp, apos
                            if (read() == 'm') {
                                result.append('&');
                            } else {
                                result.append('\'');
                            }
                            break;
                        // "&nbsp;" becomes a plain space.
                        case 'n': // nbsp
                            result.append(' ');
                            break;
                        case 'q': // quot
                            result.append('\"');
                            break;
                        default:
                            result.append('?');
                            break;
                    }
                    while ((current = read()) != ';' && current != -1) {
                    }
                } else if (current == '\\') {
                    current = read();
                    if (current == '<') {
                        break;
                    }
                    result.append((char) current);
                } else {
                    result.append((char) current);
                }
                current = read();
            }
        } else {
            while (current != terminator && current != '\"' && current != -1) {
                if (current == '&') {
                    current = read();
                    switch (current) {
                        case 'l': // lt
                            result.append('<');
                            break;
                        case 'g': // gt
                            result.append('>');
                            break;
                        case 'a': // amp, apos
                            if (read() == 'm') {
                                result.append('&');
                            } else {
                                result.append('\'');
                            }
                            break;
                        case 'n': // nbsp
                            result.append(' ');
                            break;
                        case 'q': // quot
                            result.append('\"');
                            break;
                        default:
                            result.append('?');
                            break;
                    }
                    while ((current = read()) != ';' && current != -1) {
                    }
                } else if (current == '\\') {
                    current = read();
                    if (current == '<') {
                        break;
                    }
                    result.append((char) current);
                } else {
                    result.append((char) current);
                }
                current = read();
            }
        }
        return result.toString();
    }

    /**
     * Reads the tag name or attribute name string
     * @param terminator terminating character
     * @return name string
     */
    private String readName(int terminator) {
        // The first character is always kept, because current is appended before any check. The
        // stop character stays in current: "<msg to=" gives "msg" with current at ' '.
        StringBuffer s = new StringBuffer("");
        do {
            s.append((char) current);
        } while ((current = read()) != terminator && current != '>' && current != '/' && current != -1);
        return s.toString();
    }
    
    /**
     * Closes the XML stream
     */
    public final void close() {
        // Errors on close are dropped, so close() never throws.
        try {
            super.close();
        } catch (IOException ioe) {
        }
    }
}
