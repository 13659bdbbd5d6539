import javax.microedition.lcdui.TextField;

/**
 * A TextField that takes a null string as the empty string, as MIDP's TextField.setString does.
 * MicroEmulator's TextField throws NullPointerException on null, and ProfileForm fills and clears
 * its fields with null for every vCard value that is absent.
 */
public final class NullSafeTextField extends TextField {

    public NullSafeTextField(String label, String text, int maxSize, int constraints) {
        super(label, text, maxSize, constraints);
    }

    public void setString(String text) {
        super.setString(text == null ? "" : text);
    }
}
