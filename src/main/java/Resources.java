import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;

// static image resources and convenience error dialog
public final class Resources {

    // icons for roster / status display (filled in static initializer)
    public static Image icons[] = new Image[11];
    // lines per page of the chat views
    public static int pageSize;

    static {
        // confirmation alerts that are built and discarded
        new Alert("\u63d0\u793a", "\u786e\u5b9a\u8981\u9000\u51fa\u7a0b\u5e8f\u5417\uff1f", null, AlertType.CONFIRMATION);
        new Alert("\u63d0\u793a", "\u786e\u5b9a\u8981\u5220\u9664\u597d\u53cb\uff1f", null, AlertType.CONFIRMATION);
        int i = 0;
        // Slots after a failed image stay null, and users of icons must allow for that.
        Resources.pageSize = 11;
        // Loading stops at the first image that throws. The images loaded before it are kept.
        try {
            icons[i++] = Image.createImage("/online.png");
            icons[i++] = Image.createImage("/chat.png");
            icons[i++] = Image.createImage("/dnd.png");
            icons[i++] = Image.createImage("/away.png");
            icons[i++] = Image.createImage("/xa.png");
            icons[i++] = Image.createImage("/offline.png");
            icons[i++] = Image.createImage("/message.png");
            // Slot 7 reuses the image in slot 5 instead of loading another file.
            icons[i++] = icons[5];
            icons[i++] = Image.createImage("/group.png");
            icons[i++] = Image.createImage("/unavailable.png");
            icons[i++] = Image.createImage("/groupopen.png");
        } catch (Exception e) {
            // missing image is fine; skip silently
        }
    }

    // shows an error alert, with a default message when none is given
    public static void showError(Exception ex, String hint) {
        // The alert shows hint, or the generic text when hint is null, and then returns to the
        // main screen.
        UM.showAlert(
                new Alert(UiStrings.error, (hint != null) ? hint
                        : UiStrings.genericError, null, AlertType.ERROR),
                UM.mainScreen);
    }
}
