/*
 * Shows a fixed list of canned phrases and sends the chosen one to a single contact. open sets the
 * target jid and shows the list, so it must run before any send arrives. Choosing a phrase, by the
 * send command or the list's own select action, adds a line to that contact's stored message
 * history in UM and sends the phrase through UM.account. Cancel, a finished send, or any exception
 * hands the display back to UM.session.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
*
* 一个带有常用短语的表，用于选择和发送常用短语给某个用户。
*
*/
public final class CommonPhrasesList extends List implements CommandListener
{
	private Command sendCommand = new Command("发送", Command.OK, 1);
	private Command cancelCommand = new Command("取消", Command.CANCEL, 2);
	/**
	 * Static and appended in this order by the constructor, so a list index is also an index into
	 * this array.
	 */
	private static String[] phrases = { "你好", "好的，没问题", "我知道了，谢谢！", "请把...文件传过来", "现在忙，一会儿和您联系", "再见，我有事外出", "通知...点...在...会议室开...会议", "有空过来一下，有事...", "一会电话联系", "吃饭" };

	private String target = null;
	private Vector sentMessages = null;
	public CommonPhrasesList(String jid)
	{
		// The title is replaced with the real contact in open.
		super("向" + jid + "发送常用语", List.IMPLICIT);
		this.setCommandListener(this);
		this.addCommand(sendCommand);
		this.addCommand(cancelCommand);

		for (int i = 0; i < phrases.length; i++)
		{
			this.append(phrases[i], null);
		}
	}
	public void open(String jid)
	{
		// Each opening starts again at the first phrase.
		this.setSelectedIndex(0, true);
		this.target = jid;
		// currentScreen is a static that other screens read to know what is displayed.
		FileListScreen.currentScreen = this;
		this.setTitle("向" + jid + "发送常用语");
		UM.show(this);
	}
	public void commandAction(Command c, Displayable d)
	{
		try
		{
			// 如果是取消命令
			if (c == cancelCommand)
			{
				sentMessages = null;
				this.target = null;
				FileListScreen.currentScreen = UM.session;
				UM.show(UM.session);
				return;
			}
			// Only the send command and the implicit select action go on to send; anything else is
			// ignored.
			if ((c != this.sendCommand) && (c != List.SELECT_COMMAND))
			{
				return;
			}

			String sender = UM.account.userName;// 发送者用户名

			// When the contact has no history yet, a new Vector is created and stored with
			// putMessages. Otherwise the line is added to the Vector UM returned. For user alice
			// and phrase 你好 the entry is alice> followed by the formatted time and then 你好, with
			// nothing between the time and the phrase.
			sentMessages = (Vector) UM.getMessages(target);
			if (sentMessages == null)
			{
				sentMessages = new Vector();
				sentMessages.addElement(sender + ">" + Clock.getFormattedTime() + this.getString(this.getSelectedIndex()));

				UM.putMessages(target, sentMessages);
			}
			else
			{
				sentMessages.addElement(sender + ">" + Clock.getFormattedTime() + this.getString(this.getSelectedIndex()));
			}

			// send the message:
			UM.shownJid = null;
			UM.account.sendMessage(target, "", this.getString(this.getSelectedIndex()));

			FileListScreen.currentScreen = UM.session;
			UM.show(UM.session);
		}
		// 切换焦点时的比如输入界面没有显示出来的错误提示
		catch (Exception e)
		{
			FileListScreen.currentScreen = UM.session;
			UM.showAlert(new Alert("切换焦点时发生错误!", "对不起，程序将因为错误返回主窗体。\n错误发生位置:UWord" + "\n错误代码: " + e.toString(), null, AlertType.ERROR), UM.session);

			e.printStackTrace();
		}

	}
}
