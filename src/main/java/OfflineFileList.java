/*
 * Lists the offline files waiting from one sender, taken from the account's offlineFiles table,
 * with one row per MessageRecord in vector order so a row index picks the matching record. The
 * same instance can be pointed at another sender with showSender, or rebuilt by refreshIfSender
 * when that sender's files change. Its commands reject one file, reject all of the sender's files,
 * go back to the session screen, or start receiving the selected file through a new
 * FileTransferForm. Each of these paths records the resulting screen in
 * FileListScreen.currentScreen.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class OfflineFileList extends List implements CommandListener {
	private String sender = null;
	/**
	 * Receive is typed CANCEL with priority 0, while the other three are ITEM commands with
	 * priorities 1 to 3, so the device places it apart from them.
	 */
	private Command receiveCommand = new Command("接收",Command.CANCEL,0);
	private Command backCommand = new Command("返回",Command.ITEM,1);
	private Command rejectFileCommand = new Command("拒绝选中文件",Command.ITEM, 2);
	private Command rejectAllCommand = new Command("拒绝所有文件",Command.ITEM, 3);
	
	private Vector fileEntries = null;
	private MessageRecord selectedEntry  = null;
	
    /**
     * Lists the offline files sent by the given contact
     */
	public OfflineFileList(String sender) {
		// The title embeds the sender's nickname from UM.nicknames; if there is no nickname, the
		// concatenation shows the text null.
		super("请选择待接收的"+(String)UM.nicknames.get(sender)+"传来的离线文件",List.IMPLICIT);
		this.sender = sender;
		this.setCommandListener(this);
		this.addCommand(receiveCommand);
		this.addCommand(backCommand);
		this.addCommand(rejectFileCommand);
		this.addCommand(rejectAllCommand);
		
        deleteAll();
		
		/*Display all those file infos*/
		fileEntries = (Vector)UM.account.offlineFiles.get(sender);
		
		// UM.account.offlineFiles must hold a Vector for this sender, otherwise size() throws
		// NullPointerException.
		int fileCount = fileEntries.size();
		for (int i = 0;i < fileCount;i++) {
			selectedEntry = (MessageRecord)fileEntries.elementAt(i);			
			append(selectedEntry.fileName + "  (" + selectedEntry.fileTime + ")", null);
		}		
		FileListScreen.currentScreen = this;
	}
	
	public final void showSender(String sender) {
		this.sender = sender;		
		setTitle("请选择待接收的"+(String)UM.nicknames.get(sender)+"传来的离线文件");	
		deleteAll();
		
		fileEntries = (Vector)UM.account.offlineFiles.get(sender);
		
		int fileCount = fileEntries.size();
		for (int i = 0;i < fileCount;i++) {
			selectedEntry = (MessageRecord)fileEntries.elementAt(i);			
			append(selectedEntry.fileName + "  (" + selectedEntry.fileTime + ")", null);
		}		
		UM.shownJid = sender; // the sender on display
		FileListScreen.currentScreen = this;
	}
	
	public final void refreshIfSender(String sender) {
		if (this.sender.equals(sender)) {
			deleteAll();
			/*Display all those file infos*/
			fileEntries = (Vector)UM.account.offlineFiles.get(sender);
			
			int fileCount = fileEntries.size();
			for (int i = 0;i < fileCount;i++) {
				selectedEntry = (MessageRecord)fileEntries.elementAt(i);			
				append(selectedEntry.fileName + "  (" + selectedEntry.fileTime + ")", null);
			}
			
			/*add the contacts of this sender's group again*/			
			if (UM.groups.containsKey(sender)) {
				Vector senderGroups = (Vector)UM.groups.get(sender);
				Enumeration groups = senderGroups.elements();
				Integer statusCode = null;
				// Contacts are re-added once for each group the sender belongs to, using the
				// stored status code, or 4 when none is stored.
				if ((statusCode = (Integer)UM.statusCodes.get(sender)) != null) {
					while (groups.hasMoreElements()) {
						UM.addContact(new Message(sender,"",statusCode.intValue(),(String)groups.nextElement()), true);
					}
				} else {
					while (groups.hasMoreElements()) {
						UM.addContact(new Message(sender,"",4,(String)groups.nextElement()), true);
					}				
				}				
			}						
		}
	}
	
 	public final void commandAction(Command c, Displayable d) {
		// After all of this sender's files are rejected, no sender is on display, so shownJid is
		// cleared.
		if (c == rejectAllCommand) {
			deleteAll();
			UM.account.refuseOfflineFilesFrom(sender);
			UM.account.offlineFiles.remove(sender);
			UM.shownJid = null;
			UM.show(UM.session);
			FileListScreen.currentScreen = UM.session;						
		} else if (c == rejectFileCommand) {
			if (size()==0) return;
			// Rows were appended in vector order, so the selected row index is also the index of
			// its MessageRecord.
			selectedEntry = (MessageRecord)fileEntries.elementAt(getSelectedIndex());
			if (selectedEntry != null) {
				UM.account.removeOfflineFile(sender, selectedEntry);
				delete(getSelectedIndex());
			}			
		}
		else if (c == backCommand) {
			UM.shownJid = null;
			FileListScreen.currentScreen = UM.session;
			UM.show(UM.session);
		}
		else if ((c == receiveCommand) || (c == List.SELECT_COMMAND)) {	
			if (size() == 0) {
				UM.shownJid = null;
				FileListScreen.currentScreen = UM.session;
				UM.show(UM.session);			 
				return;
			}			
				
			// Only one transfer may run through the session at a time; the alert returns to this
			// list when dismissed.
			if (UM.session.transfer != null) {
				UM.display.setCurrent(new Alert("信息提示","您正在进行文件传送，请在传送完毕后再进行离线文件接收!",null,AlertType.INFO), this);
				System.gc();
				return;
			} else {
				// currentScreen is switched to the session before the FileTransferForm is built,
				// so the form receives the session screen, not this list, as its first argument.
				UM.show(UM.session);
				FileListScreen.currentScreen = UM.session;				
				
				selectedEntry = (MessageRecord)fileEntries.elementAt(getSelectedIndex());
				
				UM.session.transfer = new FileTransferForm(FileListScreen.currentScreen, UM.mainScreen.domain + ":5224",
				"peer_12", selectedEntry,this.sender);
				UM.session.transfer.setDisplay(UM.display);                              
				UM.account.fileDialogShown = false;					
				UM.session.transfer.startThread();
			}
		}		
	}
}
