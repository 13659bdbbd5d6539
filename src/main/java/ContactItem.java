import javax.microedition.lcdui.Image;

/**
 * List entry with a small and a large icon, a label, a position index and an arbitrary content
 * object.
 */
public final class ContactItem {
    private Image icon = null;//图标
    private Image activeIcon = null;

    /**
     * Kind tags: contacts are 1, groups are 0. These are static but not final.
     */
    public static int kindContact = 1;

    public static int kindGroup = 0;//组

    private boolean selected = false;
    public String label = "";

    private int index;

    private Object content;

    /**
     * The select argument is ignored, so items always start unselected.
     */
    public ContactItem(Object obj, Image smallIcon, Image largeIcon, String l, int ind, boolean select) {
        activeIcon = largeIcon;
        icon = smallIcon;
        content = obj;
        label = l;
        index = ind;
        this.selected = false;
    }

    /**
     * content must be non-null, or this call throws NullPointerException.
     */
    public final String toString() {
        return "[Label:" + label + "][Content:" + content.toString() + "]";
    }

    public final Image getIcon() {
        return icon;
    }

    public final Image getActiveIcon() {
        return activeIcon;
    }

    public final boolean isSelected() {
        return selected;
    }

    public final void setSelected(boolean b) {
        selected = b;
    }

    public final String getLabel() {
        return label;
    }

    public final int getIndex() {
        return index;
    }

    public final Object getContent() {
        return content;
    }
}
