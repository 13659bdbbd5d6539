import java.io.IOException;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Custom item that shows a logo image, centred, with a line of text under it. The item is as wide
 * as the width passed in and as high as the logo plus one line of the default font.
 */
public final class LogoItem extends CustomItem {
    private Image logo = null;
    private String text = null;
    private int width = 0;
    private int height = 0;
    private int fontHeight = 0;

    /**
     * @param text      the line shown under the logo
     * @param width     item width in pixels, usually the screen width
     * @param imagePath resource path of the logo; a missing image leaves only the text
     */
    public LogoItem(String text, int width, String imagePath) {
        super(null);
        this.text = (text == null) ? "" : text;
        this.width = width;
        try {
            logo = Image.createImage(imagePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        fontHeight = Font.getDefaultFont().getHeight();
        height = fontHeight + ((logo != null) ? logo.getHeight() + 2 : 0);
        this.setPreferredSize(this.width, height);
    }

    protected final int getPrefContentHeight(int width) {
        return getMinContentHeight();
    }

    protected final int getPrefContentWidth(int width) {
        return getMinContentWidth();
    }

    protected final int getMinContentWidth() {
        return width;
    }

    protected final int getMinContentHeight() {
        return height;
    }

    /**
     * Draws the logo centred at the top and the text centred under it.
     */
    protected final void paint(Graphics g, int w, int h) {
        int y = 0;
        if (logo != null) {
            g.drawImage(logo, width / 2, 0, Graphics.HCENTER | Graphics.TOP);
            y = logo.getHeight() + 2;
        }
        g.setColor(0);
        g.setFont(Font.getDefaultFont());
        g.drawString(text, width / 2, y, Graphics.HCENTER | Graphics.TOP);
    }
}
