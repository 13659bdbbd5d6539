import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// word-wrapping text drawer; with a null Graphics it only measures
public final class TextRenderer {

    /**
     * Measured once per call and kept in state[ELLIPSIS_WIDTH], so the ellipsis test can check
     * whether the ellipsis still fits on a line.
     */
    private static final char[] ellipsis = "...".toCharArray();

    // draws the text wrapped to the given width and returns the width of the
    // last laid-out line, or zero for empty text or a non-positive width
    public static int drawWrappedText(String text, Font font, Graphics cv,
                                      int width, int height, int x, int y, ChatCanvas owner) {
        // These guards return before the font is touched, so there is nothing to restore on these
        // paths.
        if (width <= 0 || text == null || text.length() == 0) {
            return 0;
        }
        if (text == null) text = "";
        Font oldFont = null;
        // A null Graphics means measure only. The current font is saved so it can be put back once
        // drawing ends.
        if (cv != null) {
            oldFont = cv.getFont();
        }
        if (font != oldFont && cv != null) {
            cv.setFont(font);
        }
        char[] chars = text.toCharArray();

        int lineH = font.getHeight();
        // Layout state shared by the steps below. Slots are read and written through the named
        // indices that follow, never by bare position.
        int[] state = new int[11];
        // indices into the layout state array
        final int START = 0;
        final int EOL = 1;
        final int EOL_DELIM = 2;
        final int WIDTH = 3;
        final int MAX_HEIGHT = 4;
        final int LINE_SPACING = 5;
        final int CUR_LINE_HEIGHT = 6;
        final int RESERVED = 7;
        final int RESERVED_LEN = 8;
        final int ELLIPSIS_WIDTH = 9;
        final int LAST_WIDTH = 10;

        state[START] = 0;
        state[EOL] = 0;
        state[EOL_DELIM] = 0;
        state[WIDTH] = width;
        state[MAX_HEIGHT] = height;
        state[LINE_SPACING] = lineH;

        state[CUR_LINE_HEIGHT] = 0;
        state[RESERVED] = 0;
        state[RESERVED_LEN] = 0;
        state[ELLIPSIS_WIDTH] = font.charsWidth(ellipsis, 0, ellipsis.length);
        int lineY = 0;
            while (true) {
                state[CUR_LINE_HEIGHT]++;
                // lineY is the bottom edge of the current line, because text is drawn with anchor
                // BOTTOM | LEFT. With height 40 and a 12-pixel font, the fourth line reaches
                // 48 and drawing stops.
                lineY += lineH;
                // Only drawing stops at the height limit. Measuring keeps laying out lines until
                // the text ends.
                if (lineY > height && cv != null) {
                    break;
                }

                boolean cutWithEllipsis = false;
                boolean sawSpace = false;
                int lx = state[START];

                // the line ends at the next newline, or at the end of the text
                state[EOL] = state[EOL_DELIM] = chars.length;
                if (lx < chars.length) {
                    for (int i = lx; i < chars.length; i++) {
                        if (chars[i] == '\n') {
                            state[EOL] = i;
                            state[EOL_DELIM] = i + 1;
                            break;
                        }
                    }
                }

                state[LAST_WIDTH] = font.charsWidth(chars, lx, state[EOL] - lx);
                // The >= sends a line exactly as wide as the limit through the
                // character-by-character break.
                if (state[LAST_WIDTH] + state[RESERVED_LEN] >= state[WIDTH]) {
                    // too wide: measure character by character and break at the last space
                    state[LAST_WIDTH] = 0;
                    int j = lx;
                    while (true) {
                        if (j < chars.length) {
                            if (chars[j] == '\n') {
                                state[EOL] = j;
                                state[EOL_DELIM] = j + 1;
                            } else {
                                if (chars[j] == ' ') {
                                    state[EOL] = j;
                                    state[EOL_DELIM] = j + 1;
                                    sawSpace = true;
                                }

                                state[LAST_WIDTH] += font.charWidth(chars[j]);

                                // Taken only when bit 4 of RESERVED is set, the following line
                                // would pass the height limit, and the ellipsis no longer fits
                                // beside this line.
                                if (((state[RESERVED] & 4) == 4)
                                        && (state[CUR_LINE_HEIGHT] + 1) * state[LINE_SPACING] > state[MAX_HEIGHT]
                                        && state[LAST_WIDTH] + state[RESERVED_LEN] + state[ELLIPSIS_WIDTH] > state[WIDTH]) {

                                    int restWidth = font.charsWidth(chars, j + 1, chars.length - j - 1);

                                    // If the rest of the text cannot fit either, the line is cut
                                    // at j and gets the ellipsis. Otherwise the whole remainder is
                                    // counted on this line.
                                    if (state[RESERVED_LEN] + state[LAST_WIDTH] + restWidth > state[WIDTH]) {
                                        state[LAST_WIDTH] += state[ELLIPSIS_WIDTH];
                                        state[EOL] = j;
                                        state[EOL_DELIM] = j;
                                        cutWithEllipsis = true;
                                    } else {
                                        state[LAST_WIDTH] += restWidth;
                                        state[EOL] = chars.length;
                                        state[EOL_DELIM] = chars.length;
                                        cutWithEllipsis = false;
                                    }
                                    break;
                                }
                                if (state[RESERVED_LEN] + state[LAST_WIDTH] > state[WIDTH]) {
                                    // If one word is wider than the line, it is cut at the
                                    // overflowing character, keeping at least one character so
                                    // the text moves on. With a reserved prefix, the line is left
                                    // empty and the word starts on the next one.
                                    if (!sawSpace) {
                                        if (state[RESERVED_LEN] > 0) {
                                            state[EOL] = state[START];
                                            state[EOL_DELIM] = state[START];
                                        } else {
                                            state[EOL] = (j > state[START]) ? j : j + 1;
                                            state[EOL_DELIM] = state[EOL];
                                        }
                                    }
                                    cutWithEllipsis = false;
                                    break;
                                }
                                j++;
                                continue;
                            }
                        }
                        // end of text or newline reached
                        state[EOL] = j;
                        cutWithEllipsis = false;
                        break;
                    }
                }

                int start = state[START];

                int end = state[EOL];
                int next = state[EOL_DELIM];

                // An empty line, such as two newlines in a row, draws nothing but still moves
                // lineY down.
                if (end > start) {
                    if (cv != null) {
                        cv.drawChars(chars, start, end - start, x, y + lineY, Graphics.BOTTOM | Graphics.LEFT);
                    }
                    if (cutWithEllipsis) {
                        // The ellipsis is drawn directly after the last drawn character.
                        int drawnWidth = font.charsWidth(chars, start, end - start);
                        if (cv != null) {
                            cv.drawChars(ellipsis, 0, ellipsis.length, x + drawnWidth, y + lineY, Graphics.BOTTOM | Graphics.LEFT);
                        }
                    }
                }
                state[START] = next;
                // The reserved prefix width applies to the first line only.
                state[RESERVED_LEN] = 0;
                // A trailing newline leaves EOL before the text end, so one more empty line is
                // laid out.
                if (state[EOL] >= chars.length) {
                    break;
                }
            }

        if (cv != null) {
            cv.setFont(oldFont);
        }
        return state[LAST_WIDTH];
    }
}
