/*
 * Shows the LogoItem for the jid with a Back command; Back disconnects the account and returns to
 * the login screen held in UM.mainScreen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class SplashForm extends Form implements CommandListener {

	public SplashForm(String title, String jid) {
		super(title);
		int screenWidth = this.getWidth();

		// The logo is sized from the width only.
		append(new LogoItem(jid, screenWidth, "/logo.png"));
		addCommand(Commands.back);
		setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == Commands.back) {
			UM.account.disconnect();
			UM.show(UM.mainScreen);
		}
	}
}
