/*
 * Contact-list screen. The roster table, which maps a group name to a table of ContactItems,
 * becomes one group item per group in groupItems. rebuildList flattens these into List rows and
 * records each row's ContactItem at the same index in visibleItems, so a selected index maps back
 * to its item. Which groups are open is kept by label in the shared UM.openGroups, so reloads and
 * presence updates keep it. commandAction handles every menu command and the two confirmation
 * alerts: profile, status, chat, phrases, roster edits, logout and file transfer. The static
 * currentScreen records which screen is showing.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

final public class FileListScreen extends List implements CommandListener
{
	/**
	 * Set to true only by the exit command; nothing here resets it.
	 */
	public boolean loggedOut = false;

	/**
	 * Static, so every instance shares both alerts, and the constructor makes the newest instance
	 * their listener.
	 */
	private static Alert logoutAlert = new Alert("提示", "确定要退出登录？", null, AlertType.CONFIRMATION);
	private static Alert deleteAlert = new Alert("提示", "确定要删除好友？", null, AlertType.CONFIRMATION);

	/**
	 * Holds the jid chosen by deleteFriend until the delete alert is confirmed. The delete branch
	 * does nothing while it is empty.
	 */
	private String selectedName = ""; // the selected contact if any

	public FileTransferForm transfer = null;
	public ChatCanvas statusCanvas = null;
	public OfflineFileList offlineFileList = null;

	/**
	 * Created at once with a placeholder title; open retitles it for whichever contact is chosen.
	 */
	private CommonPhrasesList phraseList = new CommonPhrasesList("发送常用语");
	// 当前显示的界面
	public static Displayable currentScreen = null;

	/**
	 * One kindGroup ContactItem per roster group, whose content is a Vector of the group's contact
	 * items.
	 */
	private Vector groupItems = null;

	private ContactItem selectedItem = null;
	/**
	 * Last list index taken by the fallback command branch, with -1 for none. rebuildList selects
	 * it again if it still fits.
	 */
	private int selectedIndex = -1;

	// visible is vector of ContactItem ,
	// they are List index
	private Vector visibleItems = null;

	// groups the table entries into ContactItems of groupItems
	private void loadGroups(Hashtable rosterTable)
	{
		// Each key of rosterTable maps to a Hashtable of ContactItems. Each key becomes one group
		// item whose content is a Vector of those items. A null or empty table leaves groupItems
		// empty, and the order follows Hashtable enumeration.
		groupItems.removeAllElements();
		if ((rosterTable == null) || rosterTable.size() == 0)
			return;

		Enumeration groupNames = rosterTable.keys();
		String group;
		Vector members;
		while (groupNames != null && groupNames.hasMoreElements())
		{
			group = (String) groupNames.nextElement();
			Hashtable groupContacts = (Hashtable) rosterTable.get(group);
			// Each value in the roster table must be a non-null Hashtable, or the cast or the keys
			// call throws.
			Enumeration jids = groupContacts.keys();
			members = new Vector();
			ContactItem member = null;
			while (jids != null && jids.hasMoreElements())
			{
				member = (ContactItem) groupContacts.get(jids.nextElement());
				members.addElement(member);
			}
			// Every group item starts unselected; rebuildList sets the flag from openGroups
			// afterwards.
			ContactItem groupItem = new ContactItem(members, Resources.icons[8], Resources.icons[10], group, ContactItem.kindGroup, false);
			groupItems.addElement(groupItem);
		}
	}

	public FileListScreen(Hashtable rosterTable)
	{
		// Groups and rows are built before the commands and listeners are attached.
		super(UiStrings.statusIdle, List.IMPLICIT);

		visibleItems = new Vector();
		groupItems = new Vector();
		loadGroups(rosterTable);

		rebuildList();

		this.addCommand(Commands.commonPhrases);
		this.addCommand(Commands.instantMessage);
		this.addCommand(Commands.chatHistory);
		this.addCommand(Commands.changeStatus);
		this.addCommand(Commands.sendFile);
		this.addCommand(Commands.receiveOfflineFile);
		this.addCommand(Commands.addFriend);
		this.addCommand(Commands.editFriend);
		this.addCommand(Commands.deleteFriend);
		this.addCommand(Commands.refreshList);
		this.addCommand(Commands.session);
		this.addCommand(Commands.editProfile);
		this.addCommand(Commands.viewProfile);
		this.addCommand(Commands.logout);

		// Both alerts report their commands back to this screen, where exit, back and delete are
		// handled.
		logoutAlert.addCommand(Commands.exit);
		logoutAlert.addCommand(Commands.back);
		logoutAlert.setCommandListener(this);

		deleteAlert.addCommand(Commands.back);
		deleteAlert.addCommand(Commands.delete);
		deleteAlert.setCommandListener(this);

		this.setCommandListener(this);

		// The status canvas is only created when a file connection version is known, so
		// statusCanvas may stay null.
		if (UM.fileConnVersion != null)
		{
			this.statusCanvas = new ChatCanvas();
			this.statusCanvas.createBuffer();
		}

		FileListScreen.currentScreen = this;

	}

	public void reload(Hashtable rosterTable)
	{
		// New vectors replace the old ones instead of clearing them, and the groups and rows are
		// rebuilt from the given table.
		visibleItems = new Vector();
		groupItems = new Vector();
		loadGroups(rosterTable);

		rebuildList();

		// A canvas created here does not get createBuffer, unlike the one made in the constructor.
		if (this.statusCanvas == null)
		{
			this.statusCanvas = new ChatCanvas();
			FileListScreen.currentScreen = this;
		}
		this.setCommandListener(this);
		// Asks for garbage collection after the old vectors are dropped.
		System.gc();
	}

	private void clearList()
	{
		// Row 0 is deleted count times, because each delete moves the remaining rows up one place.
		int count = this.size();
		for (int i = 0; i < count; i++)
		{
			this.delete(0);
		}
		// visibleItems is emptied with the rows so the two stay the same length.
		visibleItems.removeAllElements();
	}

	private void appendItem(ContactItem contactItem, Image icon)
	{
		// Every row is added through here, so List index i and visibleItems index i always refer
		// to the same item.
		visibleItems.addElement(contactItem);
		this.append(contactItem.getLabel(), icon);
	}

	/**
	 * Groups whose label is in openGroups are expanded, with their members listed directly
	 * after the group row. Other groups show only their own row. Only group and contact
	 * items are shown.
	 */
	private void rebuildList()
	{
		clearList();

		for (int j = 0; j < this.groupItems.size(); j++)
		{
			ContactItem groupItem = (ContactItem) this.groupItems.elementAt(j);
			if (groupItem == null)
				continue;
			// A group counts as open when its label is a key in UM.openGroups. A null openGroups
			// leaves every group closed.
			boolean have = false;
			if (UM.openGroups != null)
			{
				if (UM.openGroups.containsKey(groupItem.getLabel()))
				{
					have = true;
				}
			}
			if (groupItem.getKind() == ContactItem.kindGroup)
			{
				Image img = groupItem.getIcon();
				if (have)
				{
					img = groupItem.getActiveIcon();
					// The item's selected flag is kept equal to its openGroups state, and the
					// toggle in commandAction reads this flag.
					groupItem.setSelected(true);
					appendItem(groupItem, img);

					// For example, an open Friends with two members and a closed Work give the
					// rows Friends, m1, m2 and Work, and visibleItems has the same four entries.
					Vector contacts = (Vector) groupItem.getContent();
					for (int i = 0; i < contacts.size(); i++)
					{
						ContactItem item = (ContactItem) contacts.elementAt(i);
						img = item.getIcon();
						appendItem(item, img);
					}
				}
				else
				{
					appendItem(groupItem, img);
					groupItem.setSelected(false);
				}
			}
			else if (groupItem.getKind() == ContactItem.kindContact)
			{
				appendItem(groupItem, groupItem.getIcon());
			}
		}

		// reset selected index
		if (selectedIndex != -1 && selectedIndex < this.size())
		{
			this.setSelectedIndex(selectedIndex, true);
		}
	}

	public void updateItem(Message presence)
	{
		// Each contact whose Message jid equals the presence jid is replaced in its group Vector
		// by a new ContactItem built from the presence. The group item is then rebuilt around the
		// same Vector and label.
		int groupCount = groupItems.size();

		for (int i = 0; i < groupCount; i++)
		{
			ContactItem groupItem = (ContactItem) groupItems.elementAt(i);
			if (groupItem == null)
				continue;
			Object object = groupItem.getContent();
			if (object instanceof Vector) // 用户组
			{
				Vector contacts = (Vector) object;
				for (int j = 0; j < contacts.size(); j++)
				{
					ContactItem item = (ContactItem) contacts.elementAt(j);
					Message contact = (Message) item.getContent();
					if (presence.jid.equals(contact.jid))
					{
						// The label uses the jid when the name is empty and adds " : note" when a
						// note exists. Jid a@x with no name and note busy gives "a@x : busy".
						// presence.name must not be null.
						String name = presence.name.equals("") ? presence.jid : presence.name;
						String label = name + ((presence.note == null || presence.note.equals("")) ? "" : (" : " + presence.note));
						// presence.showStatus is used directly as an index into Resources.icons
						// for both icons.
						item = new ContactItem(presence, Resources.icons[presence.showStatus], Resources.icons[presence.showStatus], label, ContactItem.kindContact, false);
						contacts.removeElementAt(j);
						contacts.insertElementAt(item, j);

						// The new group item starts unselected, but rebuildList takes its open
						// state from openGroups again.
						groupItem = new ContactItem(contacts, Resources.icons[8], Resources.icons[10], groupItem.getLabel(), ContactItem.kindGroup, false);
						groupItems.removeElementAt(i);
						groupItems.insertElementAt(groupItem, i);
					}
				}
			}
		}

		// rebuildList clears the rows itself as well.
		clearList();
		rebuildList();
	}

	public void commandAction(Command c, Displayable d)
	{
		if (c == Commands.editProfile)
		{
			//第一个属性是jid
			UM.profileForm.setMode(UM.account.fullJid, (byte) 1);
			UM.account.vCardJid = UM.account.fullJid;
			FileListScreen.currentScreen = UM.profileForm;
			UM.show(UM.profileForm);
			UM.account.requestVCard(UM.account.fullJid);
			return;
		}

		if (c == Commands.changeStatus)
		{
			UM.show(new StatusForm());
		}
		else if (c == Commands.instantMessage)
		{
			UM.show(new ComposeForm());
		}
		else if (c == Commands.addFriend)
		{
			UM.show(new AddAccountForm("", false));
		}
		else if (c == Commands.logout)
		{
			// The logout alert's exit and back commands come back to this method.
			UM.show(logoutAlert);
			FileListScreen.currentScreen = logoutAlert;
		}
		else if (c == Commands.exit)
		{
			// 退出登陆
			if (UM.session.transfer != null)
			{
				// Logout order: stop any transfer, stop the keep-alive task, disconnect, save
				// the roster, clear state, then show the main screen.
				UM.session.transfer.exitToMain();
				UM.session.transfer = null;
				UM.session.statusCanvas.setActive(false);
				UM.session.statusCanvas.setEnabled(true);
			}

			if (UM.keepAlive != null)
			{
				UM.keepAlive.running = false;
				UM.keepAlive = null;
			}

			loggedOut = true;
			UM.account.disconnect();
			UM.account.xmlReader = null;

			this.deleteAll();

			UM.saveRoster();

			UM.clearAll();

			UM.show(UM.mainScreen);
		}
		else if (c == Commands.back)
		{
			UM.shownJid = null;
			UM.show(UM.session);
			FileListScreen.currentScreen = this;
			return;
		}
		else if (c == Commands.refreshList)
		{
			FileListScreen.currentScreen = this;
			try
			{
				// Clears UM state and asks the server for the roster again. A failure shows an
				// error alert and stops here.
				UM.clearAll();
				UM.account.requestRoster();
			}
			catch (Exception e)
			{
				UM.show(new Alert(UiStrings.error, e.getMessage() , ChatCanvas.logoImage, AlertType.ERROR));
				e.printStackTrace();
				return;
			}
		}
		else if (c == Commands.delete && !selectedName.equals(""))
		{
			// The contact's Message.group must name a table in UM.rosterTable, or the remove call
			// throws.
			String group = ((Message) selectedItem.getContent()).group;
			((Hashtable) UM.rosterTable.get(group)).remove(selectedName);

			// In secure mode the list is rebuilt from the local table before the server is told to
			// remove the contact.
			if (UM.account.isSecureMode())
			{
				this.reload(UM.rosterTable);
			}

			// Done last, and selectedName is then emptied so a second delete does nothing.
			UM.account.sendRosterUpdate(selectedName, null, null, "remove");

			selectedName = "";
			UM.shownJid = null;
			FileListScreen.currentScreen = this;
			UM.show(this);
			return;
		}
		else if (c == Commands.commonPhrases)
		{
			// A phrase goes to a contact: a group row or no selection has none.
			if (this.getSelectedIndex() == -1 || ((ContactItem) visibleItems.elementAt(this.getSelectedIndex())).getKind() == ContactItem.kindGroup)
			{
				return;
			}
			// This selected item is kept in the field and is also what getSelectedJid reads.
			selectedItem = (ContactItem) visibleItems.elementAt(this.getSelectedIndex());
			Message selectedMessage = (Message) selectedItem.getContent();
			UM.shownJid = null;
			if (phraseList == null)
			{
				phraseList = new CommonPhrasesList(selectedMessage.jid);
			}
			phraseList.open(selectedMessage.jid);
			return;
		}
		else
		{
			// A group row toggles its expansion. The choice is kept in openGroups so later
			// rebuilds preserve it.
			selectedIndex = this.getSelectedIndex();
			if (selectedIndex == -1)
			{
				return;
			}
			selectedItem = (ContactItem) visibleItems.elementAt(selectedIndex);
			// For a contact row this is -1, but it is only used when the row is a group.
			int originIndex = groupItems.indexOf(visibleItems.elementAt(selectedIndex));
			if (selectedItem.getKind() == ContactItem.kindGroup)
			{
				if (!selectedItem.isSelected())
				{
					// The same object is put back at its old position with the flag flipped, so
					// group order does not change.
					groupItems.removeElementAt(originIndex);
					selectedItem.setSelected(true);
					groupItems.insertElementAt(selectedItem, originIndex);
					// UM.openGroups must not be null here, unlike in rebuildList, which checks for
					// null.
					if (!UM.openGroups.containsKey(selectedItem.getLabel()))
					{
						UM.openGroups.put(selectedItem.getLabel(), new Object());
					}
				}
				else
				{
					groupItems.removeElementAt(originIndex);
					selectedItem.setSelected(false);
					groupItems.insertElementAt(selectedItem, originIndex);
					if (UM.openGroups.containsKey(selectedItem.getLabel()))
					{
						UM.openGroups.remove(selectedItem.getLabel());
					}
				}
				rebuildList();
			}
			else
			{
				if (selectedItem == null)
				{
					return;
				}
				Message selectedMessage = (Message) selectedItem.getContent();
				// A contact with no jid triggers a roster request instead, and an IOException is
				// ignored.
				String jid = (selectedMessage.jid == null) ? "" : selectedMessage.jid;
				if (jid.equals(""))
				{

					try
					{
						UM.account.requestRosterFrom();
					}
					catch (IOException ioe)
					{
					}
				}
				else if (c == List.SELECT_COMMAND)
				{
					UM.display.setCurrent(new ChatDialog(jid));
					// The label field is cut at its first ":", which removes the note suffix. "a@x
					// : busy" becomes "a@x " with its trailing space.
					int subIndex = selectedItem.label.indexOf(":");
					if (subIndex != -1)
					{
						selectedItem.label = selectedItem.label.substring(0, subIndex);
					}
				}
				else if ((c == Commands.viewProfile))
				{
					UM.account.vCardJid = jid;
					UM.profileForm.setMode(UM.account.vCardJid, (byte) 0);
					FileListScreen.currentScreen = UM.profileForm;
					UM.show(UM.profileForm);
					UM.account.requestVCard(UM.account.vCardJid);
					return;
				}
				else if ((c == Commands.session))
				{
					UM.display.setCurrent(new ChatDialog(jid));
				}
				// 收发离线文件控制
				else if (c == Commands.receiveOfflineFile)
				{
					// Offline files cannot be received while this screen's transfer is running.
					if (this.transfer != null)
					{
						UM.display.setCurrent(new Alert("信息提示", "您正在进行文件传送，请在传送完毕后再进行离线文件接收!", null, AlertType.INFO), this);
						System.gc();
						return;
					}
					// Only a jid that has an entry in the account's offlineFiles opens the list.
					// One OfflineFileList is kept and switched to the sender with showSender.
					if (UM.account.offlineFiles != null && UM.account.offlineFiles.containsKey(jid))
					{
						if (this.offlineFileList == null)
							this.offlineFileList = new OfflineFileList(jid);
						else
						{
							offlineFileList.showSender(jid);
						}
						UM.display.setCurrent(this.offlineFileList);
						int subIndex = selectedItem.label.indexOf(":");
						if (subIndex != -1)
						{
							selectedItem.label = selectedItem.label.substring(0, subIndex);
						}
						return;
					}
				}
				else if ((c == Commands.editFriend) && (!jid.equals("")))
				{
					// Secure mode uses the one-argument AddAccountForm; otherwise the flag true is
					// passed.
					if (UM.account.isSecureMode())
					{
						UM.show(new AddAccountForm(jid));
					}
					else
					{
						UM.show(new AddAccountForm(jid, true));
					}
					return;
				}
				else if ((c == Commands.deleteFriend))
				{
					// The jid waits in selectedName while the alert stays up with no timeout; the
					// delete branch above then removes it.
					this.selectedName = jid;
					FileListScreen.currentScreen = deleteAlert;
					UM.show(deleteAlert);
					deleteAlert.setTimeout(Alert.FOREVER);
					return;
				}
				// 聊天信息
				else if ((c == Commands.chatHistory))
				{
					UM.show(new ChatHistory(jid));
					return;
				}
			}
		}

				// 文件发送逻辑
				if (c == Commands.sendFile)
				{
					// 组不能发送文件
					if (this.selectedItem.getKind() == ContactItem.kindGroup)
						return;
					// Without a file connection version, no transfer can start.
					if (UM.fileConnVersion == null)
					{
						UM.show(new Alert("信息提示", "对不起，您的手机java模拟器不支持文件系统，无法进行文件传送", null, AlertType.INFO));
						return;
					}
					// A transfer that already exists is shown again instead of starting a second
					// one.
					if (UM.session.transfer != null)
					{
						UM.show(UM.session.transfer.current);
						return;
					}
					// An incoming file request dialog that is still pending is shown first.
					if (UM.account.fileDialogShown == true)
					{
						UM.show(UM.account.fileRequestDialog);
						return;
					}
					try
					{
						// 发送离线文件或者文件
						String contact;
						// A null or empty jid from getSelectedJid, or a transfer already on this
						// screen, means nothing is started.
						if ((contact = getSelectedJid()) != null && !contact.equals("") && transfer == null)
						{
							int presenceType = UM.getPresence(contact);
							// Both paths connect to the main screen's domain on port 5224, so
							// domain d gives "d:5224". Only the second path sets offlineMode to
							// false before the thread starts.
							if (presenceType == 7 || presenceType == 4 || presenceType == 5)
							{
								// 如果没有FTP登录则登录;
								if (transfer == null)
								{
									this.transfer = new FileTransferForm(this, UM.mainScreen.domain + ":5224", contact);
									this.transfer.setDisplay(UM.display);
									this.transfer.startThread();
								}
								return;
							}
							else if (transfer == null)
							{
								this.transfer = new FileTransferForm(this, UM.mainScreen.domain + ":5224", contact);
								this.transfer.offlineMode = false;
								this.transfer.setDisplay(UM.display);
								this.transfer.startThread();
							}
						}
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
						return;
					}
				}

				// 显示文件传输界面
				if (c == Commands.viewTransferProgress)
				{
					// 调用statusCanvas方法
					this.statusCanvas.setActive(true);

					return;
				}
	}

	public void setSelectedIndex(int selectedIndex, boolean flag)
	{
		try
		{
			// Any exception from List, such as an index out of range, is printed and ignored, so
			// rebuildList cannot fail here.
			super.setSelectedIndex(selectedIndex, flag);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Returns null when nothing is selected or the roster request fails. Returns "" when the jid
	 * is empty and the request is sent, so callers must check for both.
	 */
	private String getSelectedJid()
	{
		if (selectedItem == null)
		{
			return null;
		}
		Message selectedMessage = (Message) selectedItem.getContent();
		String jid = (selectedMessage.jid == null) ? "" : selectedMessage.jid;
		if (jid.equals(""))
		{
			try
			{
				UM.account.requestRosterFrom();
			}
			catch (IOException ioe)
			{
				return null;
			}
		}
		return jid;
	}

	public void setUploadMode(boolean continueUpload)
	{
		// true swaps sendFile for viewTransferProgress and false swaps them back, so only one of
		// the two is on the menu.
		if (continueUpload)
		{
			this.swapCommand(Commands.sendFile, Commands.viewTransferProgress);
		}
		else
		{
			this.swapCommand(Commands.viewTransferProgress, Commands.sendFile);
		}
	}

	private void swapCommand(Command oldCommand, Command newCommand)
	{
		try
		{
			// An exception is printed, which can leave the old command removed without the new one
			// added.
			this.removeCommand(oldCommand);
			this.addCommand(newCommand);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public static void openHome()
	{
		// Shows whatever screen UM.getCurrent returns.
		UM.show(UM.getCurrent());
	}
}
