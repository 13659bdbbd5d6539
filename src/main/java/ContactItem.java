import javax.microedition.lcdui.Image;

/**
 * List entry with a small and a large icon, a label, a kind (group or contact) and an arbitrary
 * content object.
 */
public final class ContactItem {
    private Image icon = null;//图标
    private Image activeIcon = null;

    /**
     * Kind tags: groups are 1, contacts are 0. These are static but not final.
     */
    public static int kindGroup = 1;//组

    public static int kindContact = 0;

    private boolean selected = false;
    public String label = "";

    private int kind;

    private Object content;

    /**
     * The select argument is ignored, so items always start unselected.
     */
    public ContactItem(Object content, Image smallIcon, Image largeIcon, String label, int kind, boolean select) {
        activeIcon = largeIcon;
        icon = smallIcon;
        this.content = content;
        this.label = label;
        this.kind = kind;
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

    public final int getKind() {
        return kind;
    }

    public final Object getContent() {
        return content;
    }
}
