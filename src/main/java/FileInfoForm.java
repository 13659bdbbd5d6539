/*
 * Read-only form that shows file details in a single StringItem. Its back command returns the
 * display to the owning FileTransferForm by calling setDisplay with that owner's own display
 * field. Any other command is ignored.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

final class FileInfoForm extends Form implements CommandListener
{
	private Command backCommand = new Command("返回", Command.SCREEN, 0);
	FileTransferForm owner = null;
	StringItem infoItem = new StringItem("文件信息：", "");
	String fileInfo;
	public FileInfoForm(FileTransferForm owner)
	{
		super("文件属性查看器");
		this.owner = owner;
		this.addCommand(backCommand);
		this.append(this.infoItem);
		this.setCommandListener(this);
	}
	public void commandAction(Command c, Displayable disp)
	{
		if (c == backCommand)
		{
			this.owner.setDisplay(this.owner.display);
			return;
		}
	}
}
