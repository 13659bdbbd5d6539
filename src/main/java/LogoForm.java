/*
 * Shows a single LogoItem built from the jid, the form's width and the "/logo.png" resource; OK
 * returns to the session screen and does nothing when UM.session is null.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class LogoForm extends Form implements CommandListener{

    private LogoItem logo=null;

    public LogoForm(String title, String jid) {
        super(title);
        int screenWidth    = this.getWidth();

        logo=new LogoItem(jid,screenWidth,"/logo.png");
        append(logo);
        addCommand(Commands.ok);
        setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d) {
      if( c==Commands.ok ) {
          if(UM.session != null) {
                UM.show(UM.session);
          }
      }
    }
}
