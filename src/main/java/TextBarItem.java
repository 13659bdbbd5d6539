import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Custom item that displays a horizontal bar of a given color, optionally with a text label
 */
public final class TextBarItem extends CustomItem {
    /**
     * Colors are packed as 0xRRGGBB integers and passed straight to Graphics.setColor.
     */
    private int barColor = 0;
    private int width = 0;
    private int height = 0;
    private int fontHeight = 0;
    private int textWidth = 0;
    private String text = null;
    /**
     * 255 << 16 = 0xFF0000, which sets only the red byte.
     */
    private int textColor = 255 << 16; // red
    private byte alignment = 0; // ALIGN_LEFT 0, ALIGN_CENTER 1

    /**
     * Creates a horizontal bar item with a left-aligned label
     * @param label bar label
     * @param width bar width in pixels
     * @param height not used, the bar is always 4 pixels high
     * @param color bar color in the RGB format 0xRRGGBB
     */
    public TextBarItem(String label,int width,int height,int color) {
        super(null);
        text = label;
        barColor = color;
        this.width = width;
        // The height argument is ignored; the bar is always 4 pixels high, so the item is as tall
        // as the taller of the bar and the label font.
        this.height = 4;
        alignment = 0; // ALIGN_LEFT 0, ALIGN_CENTER 1
        // With no label, fontHeight stays 0, and paint() takes that as the signal to draw the bar
        // alone.
        if (this.text!=null) {
            fontHeight = Font.getDefaultFont().getHeight();
            textWidth = Font.getDefaultFont().stringWidth(this.text);
            // For example, a 16-pixel font gives a preferred size of width x 16; a font shorter
            // than 4 pixels gives width x 4.
            if (fontHeight > this.height) {
                this.setPreferredSize(this.width, fontHeight);
            } else {
                this.setPreferredSize(this.width, this.height);
            }
        } else {
            this.setPreferredSize(this.width, this.height);
        }
    }

    /**
     * Creates a horizontal bar item with a centered label
     * @param label bar label
     * @param width bar width in pixels
     * @param height not used, the bar is always 4 pixels high
     * @param color bar color in the RGB format 0xRRGGBB
     * @param aligment not used, the label is always centered
     */
    public TextBarItem(String label,int width,   int height, int color,byte aligment) {
        super(null);
        text = label;
        barColor = color;
        this.width = width;
        this.height = 4;
        alignment = 1; // ALIGN_LEFT 0, ALIGN_CENTER 1
        if (this.text!=null) {
            fontHeight =  Font.getDefaultFont().getHeight();
            textWidth =  Font.getDefaultFont().stringWidth(this.text);
            if (fontHeight > this.height) {
                this.setPreferredSize(this.width, fontHeight);
            } else {
                this.setPreferredSize(this.width, this.height);
            }
        } else {
            this.setPreferredSize(this.width, this.height);
        }
    }

    /**
     * Returns the preferred height of the control, which is its minimum height.
     *
     * @param width  [not used]
     * @return the preferred bar height in pixels
     */
    protected final int getPrefContentHeight(int width) {
        return getMinContentHeight();
    }

    /**
     * Returns the preferred width of the control, which is its minimum width.
     *
     * @param width [not used]
     * @return the preferred bar width in pixels
     */
    protected final int getPrefContentWidth(int width) {
        return getMinContentWidth();
    }

    /**
     * Returns the minimum possible width of the control,
     * the width passed in through the constructor.
     *
     * @return the minimum width in pixels
     */
    protected final int getMinContentWidth() {
        return width;
    }

    /**
     * Returns the minimum possible height of the control, the fixed bar height.
     *
     * @return the minimum height in pixels
     */
    protected final int getMinContentHeight() {
        return height;
    }

    /**
     * Draws a colored bar and, if present, its label
     * @param g the Graphics object to be used for rendering the item
     * @param w not used
     * @param h not used
     */
    protected final void paint(Graphics g, int w, int h) {
        g.setColor(barColor);
        // A fontHeight of 0 means no label was given, so there is no text line to centre the bar
        // in.
        if (fontHeight ==0) {
            g.fillRect(0,0, width, height);
        } else {
            // Centres the bar vertically in the label line: fontHeight 16 and height 4 give y = 6.
            g.fillRect(0,(fontHeight-height)/2, width, height);
            switch (alignment) {
                case 0:
                    // A white box exactly textWidth wide hides the bar behind the glyphs, so the
                    // bar shows on both sides of the label.
                    g.setColor(0xFFFFFF);
                    g.fillRect(4, 0, textWidth, fontHeight);
                    g.setColor(textColor);
                    g.drawString(text, 4, 0, Graphics.LEFT|Graphics.TOP);
                    break;
                case 1:
                    g.setColor(0xFFFFFF);
                    // Centres the label: width 200 and textWidth 60 give x = 70. A label wider
                    // than the bar gives a negative x.
                    g.fillRect((width-textWidth)/2, 0, textWidth, fontHeight);
                    g.setColor(textColor);
                    g.drawString(text, (width-textWidth)/2, 0, Graphics.LEFT|Graphics.TOP);
                    break;
            }
        }
    }
}
