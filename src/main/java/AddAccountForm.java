/*
 * Form for editing a contact's nickname and groups, or for sending a friend request. One
 * constructor shows the account as fixed text with only a nickname field. The other adds an
 * editable address field and, outside secure mode, a sorted multi-select of known groups, a field
 * for a new group and a remark. On OK, commandAction checks the address, then does one of three
 * things: updates locally or sends a request (secure mode), sends a request or roster update with
 * the ticked groups, or adds a typed group to the list. Any other command asks the peer to drop
 * this account.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class AddAccountForm extends Form implements CommandListener {
    private TextField accountField= null;
	private TextField nickField= null;
    private TextField newGroupField= null;
    private TextField remarkField= null;
    private StringItem infoItem= null;
    /**
     * Stays null in secure mode; entries are in ascending compareTo order at construction, while
     * groups added later from the new-group field go to the end.
     */
    ChoiceGroup groupChoice= null;

    private String account= "";
    private StringItem hintItem= new StringItem("", "");
    /**
     * Chooses the branch taken on OK: in secure mode true renames and adds locally, false sends a
     * request; outside it true sends a roster update, false a friend request with merged groups.
     */
    private boolean isNewFriend= false;

    /**
     * Nickname-only variant: the account is shown in infoItem, which commandAction reads in place
     * of accountField, and isNewFriend is forced true.
     */
    public AddAccountForm(String account) {
		super(UiStrings.editFriend);
		this.account= account;
		this.infoItem= new StringItem(UiStrings.account, account);
		this.nickField= new TextField(UiStrings.nickname, (String)UM.nicknames.get(account), 32, TextField.ANY);
		this.isNewFriend= true;
		super.append(nickField);
		super.append(infoItem);
		super.addCommand(Commands.ok);
		super.addCommand(Commands.cancel);
		super.append(hintItem);
		super.setCommandListener(this);
		FileListScreen.currentScreen= this;
    }

    public AddAccountForm(String account, boolean isNewFriend) {
		super(UiStrings.editFriend);
		this.isNewFriend= isNewFriend;
		this.account= account;
		this.accountField= new TextField(UiStrings.account, account, 64, TextField.EMAILADDR);
		this.nickField= new TextField(UiStrings.nickname, (String)UM.nicknames.get(account), 32, TextField.ANY);

		Enumeration groupNames= UM.groupFlags.keys();
		if (!UM.account.isSecureMode()) {
			this.groupChoice= new ChoiceGroup(null, ChoiceGroup.MULTIPLE);

			while ((groupNames != null) && groupNames.hasMoreElements()) {
				String groupName;
				// An empty or null group name ends the scan, so no group enumerated after it is
				// listed.
				if(((groupName= (String)groupNames.nextElement()) == null) || groupName.equalsIgnoreCase("")) {break;}
				// Finds the first entry not less than the name; e.g. inserting friends into
				// [family, work] stops at index 1, giving [family, friends, work].
				int index= 0;
				while((groupChoice.size() > index) && (groupChoice.getString(index).compareTo(groupName) < 0)) {
					index++;
				}
				groupChoice.insert(index, groupName, null);

				// Ticks the new entry when the contact's stored group vector holds the same name.
				if(UM.groups.get(account) != null) {
					Enumeration contactGroups= ((Vector)UM.groups.get(account)).elements();
					while (contactGroups.hasMoreElements()) {
						if((account != null) && groupChoice.getString(index).equals(contactGroups.nextElement())) {
							groupChoice.setSelectedIndex(index, true);}
					}
				}
			}
		}

		if (!UM.account.isSecureMode()) {
			this.newGroupField= new TextField(UiStrings.createGroup, "", 32, TextField.ANY);
		}

		super.append(nickField);
		super.append(accountField);
		if((groupChoice != null) && (groupChoice.size() > 0)) {super.append(groupChoice);}
		if (!UM.account.isSecureMode()) {
			this.remarkField= new TextField(UiStrings.info, UiStrings.iAm, 64, TextField.ANY);
			super.append(newGroupField);
			super.append(remarkField);
		}
		super.addCommand(Commands.ok);
		super.addCommand(Commands.cancel);
		super.append(hintItem);
		super.setCommandListener(this);
		FileListScreen.currentScreen= this;
    }

    public final void commandAction(Command c, Displayable s) {

		if (c == Commands.ok) {
	    String jid;
	    if (accountField != null) {
		jid= accountField.getString();
	    } else {
		jid= infoItem.getText();
	    }

	    // An address needs at least an @; the alert returns to this form so it can be corrected.
	    if (jid.equals("") || (jid.indexOf('@') == -1)) {
		Alert alert= new Alert("提示", "帐号信息不全", null, AlertType.WARNING);
		UM.showAlert(alert, this);
		FileListScreen.currentScreen= this;
		return;
	    }

	    if (jid.equals(LoginForm.lastAccount)) {
		String title= "提示";
		String error= "不能添加自己";
		Alert alert= new Alert(title, error, null, AlertType.WARNING);
		UM.showAlert(alert, this);
		FileListScreen.currentScreen= this;
		return;
	    }

	    // Secure mode handles OK entirely here and never reaches the group logic below.
	    if (UM.account.isSecureMode()) {
			if (isNewFriend) {
			String nick= nickField.getString();
			if (nick == null || nick.length() == 0)
				return;
			UM.account.renameContact(jid, nick);
			// Adds the contact locally under a fixed group name, with no friend request sent.
			UM.addContact(new Message(jid, nick, "我的好友"), true);
			this.account= jid;
			UM.show(UM.session);
			FileListScreen.currentScreen= UM.session;
			} else {
			UM.account.sendAddFriend(jid, "sub_01",
				 nickField.getString(),
				 null, null);
				 this.account= accountField.getString();
				 UM.show(UM.session);
				 FileListScreen.currentScreen= UM.session;
		}
		return;
	    }

		// With the new-group field empty OK submits; with text in it, OK only adds that group to
		// the list and keeps the form open.
		if(newGroupField.getString().equals("")) {
		boolean[] selectedFlags= new boolean[groupChoice.size()];

		int selectedQty= groupChoice.getSelectedFlags(selectedFlags);

		SelectedEnumeration selEnum= new SelectedEnumeration(this, selectedQty, selectedFlags);

		Vector originalGroups= (Vector)UM.groups.get(jid);
		// The same jid_timestamp string is used both as the pendingAuths key and as the id
		// argument of sendAddFriend.
		String tsMark= String.valueOf(System.currentTimeMillis());

		if(!isNewFriend) {
		// Only addresses without a stored nickname get a pending-auth entry.
		if(!UM.nicknames.containsKey(jid)) {
			UM.pendingAuths.put(jid+"_"+tsMark, new FileEntry(jid, 0));
		}
			if(originalGroups != null) {
			// Ticked groups come first, then the contact's other stored groups, so unticked old
			// groups are kept; e.g. stored [A, B, C] with B and D ticked sends [B, D, A, C].
			// Matches are removed from the vector held in UM.groups itself, and setting i past
			// groupSize ends the search after the first match.
			Vector updatedGroups= new Vector();

			while(selEnum.hasMoreElements()) {
				String selected= (String)selEnum.nextElement();
				int groupSize= originalGroups.size();
				for(int i= 0; i < groupSize; i++) {
				if(selected.equals(originalGroups.elementAt(i))) {
					originalGroups.removeElementAt(i);
					i= groupSize+10;
				}
				}
				updatedGroups.addElement(selected);
			}
			int newGroupSize= originalGroups.size();
			if(newGroupSize > 0) {
				for(int i= 0; i < newGroupSize; i++) {
				updatedGroups.addElement(originalGroups.elementAt(i));
				}
			}

			UM.account.sendAddFriend(accountField.getString(), jid+"_"+tsMark,
						 nickField.getString(),
						 updatedGroups.elements(), null);

			} else {
			// A contact with no stored groups is sent just the ticked ones.
			UM.account.sendAddFriend(accountField.getString(), jid+"_"+tsMark,
						 nickField.getString(),
						 new SelectedEnumeration(this, selectedQty, selectedFlags), null);
			}
			} else {
			UM.account.sendRosterUpdate(accountField.getString(),
						nickField.getString(),
						new SelectedEnumeration(this, selectedQty, selectedFlags), null);
		}

		// After sending, the local lists are cleared and refetched; on an exception the session
		// screen is still shown.
		try {
				UM.clearAll();
				UM.account.requestRoster();
				this.account= accountField.getString();
				UM.show(UM.session);
				FileListScreen.currentScreen= UM.session;
			} catch(Exception e) {
				ContactForm.subscribing= false;
				UM.show(UM.session);
				FileListScreen.currentScreen= UM.session;
				e.printStackTrace();
			}
				// Clears subscribing on both the success and the exception path.
				ContactForm.subscribing= false;
		return;

			} else if(!newGroupField.getString().equals("")) {
		// append returns the new entry's index, which is ticked at once.
		groupChoice.setSelectedIndex(groupChoice.append(newGroupField.getString(), null), true);
		newGroupField.setString("");
		return;
			}

			} else {
		// 让对方把自己删除
		UM.account.sendPresence(this.account, "unsubscribed", null, null, 0);
		ContactForm.subscribing= false;
		FileListScreen.currentScreen= UM.session;
		UM.show(UM.session);
		}
	}

}
