/*
 * Acts as the MIDlet entry point and holds global static state: the account connection, display,
 * login and file-list screens, and Hashtables keyed by contact jid or group name that together
 * form the roster. addContact merges an incoming Message into these tables, filling a missing
 * name, status or note from earlier values, and builds the displayed ContactItem; setPresence
 * turns status changes into timestamped lines in pendingMessages. saveRoster writes jid, name and
 * group of each contact to a per-user record store, and restoreRoster reads them back through
 * addContact. The tables are created in the constructor, and destroyApp clears and drops most of
 * them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class UM extends MIDlet implements Runnable {
    /**
     * 当前程序的版本号
     */
    public static final String VERSION = "0.99";
    /**
     * 当前版本的Jabber连接
     */
    public static JabberConnection account;
    /**
     * 全局唯一的UI :)))
     */
    public static ContactForm contactForm;
    /** 当前连接的文件列表界面 */
    public static FileListScreen session = null;
    /**
     * Java显示类
     */
    public static Display display;
    /**
     * 登录画面
     */
    public static LoginForm mainScreen;
    /**
     * 内部列表结构，该结构用来存放最近通话对象列表
     */
    public static Hashtable pendingMessages;
    /**
     * 内部列表结构，该结构类似树形结构，一级节点为组名，存放相应的组内联系人。
     */
    public static Hashtable rosterTable;
    /**
     * 内部列表结构，该结构的主键为联系人ID，所存值为该联系人的昵称。
     */
    public static Hashtable nicknames;
    /**
     * 内部列表结构，该结构的主键为联系人ID，所存得到值为该联系人所在的用户组名。
     */
    public static Hashtable groups;
    /**
     * 内部列表结构，该结构的主键为联系人ID,所存得到值为该联系人的状态码。
     */
    public static Hashtable statusCodes;
    /**
     * Per jid, the last non-null note passed to addContact.
     */
    private static Hashtable notes;
    /**
     * 内部列表结构，该结构的主键为联系人ID，所存值为该联系人的在线状态。
     */
    private static Hashtable presenceTable;
    /** 已出现的用户组名 */
    public static Hashtable groupFlags;
    /**
     * Group names marked by addContact when a note equals UiStrings.newMessage; the values are
     * placeholder objects and only the keys carry meaning.
     */
    public static Hashtable openGroups;
    public static Hashtable pendingAuths = null;
    public static String shownJid = null;
    public static KeepAliveTask keepAlive = null;
    public static final Object lock = new Object();
    public static SoundPlayer sound;
    private Thread worker = null;
    public static boolean active;
    /**
     * 当前手机的FileConnection API版本，如果不支持文件访问，则为NULL
     */
    public static String fileConnVersion;
    
    public static ProfileForm profileForm;

    /**
     * Set by the constructor; quit reaches destroyApp and notifyDestroyed through it, so quit must
     * not run before the MIDlet is constructed.
     */
    private static UM instance;
    static {
        new Clock();
        sound = new SoundPlayer();
        active = true;
        fileConnVersion = null;
        UM.profileForm = new ProfileForm("", (byte) 0);
    }
    
    public UM() {

        // resetSession checks this value for null before wiring the status canvas.
        fileConnVersion = System.getProperty("microedition.io.file.FileConnection.version");
        presenceTable  = new Hashtable();
        pendingMessages= new Hashtable();
        rosterTable = new Hashtable();
        nicknames   = new Hashtable();
        groups      = new Hashtable();
        statusCodes = new Hashtable();
        notes       = new Hashtable();
        groupFlags  = new Hashtable();
        openGroups = new Hashtable();
        pendingAuths = new Hashtable();
        
        instance = this;
        worker = new Thread(this);
        worker.start();

        mainScreen = new LoginForm();
        session = new FileListScreen(rosterTable);
        
        // display is static, so it is fetched and the login screen shown only on the first
        // construction.
        if(display == null) {
            display  = Display.getDisplay(this);
            display.setCurrent(mainScreen);
        }
        
    }

    
    /**
     * The old screen is unreferenced before System.gc() so it can be reclaimed before the new one
     * is allocated. The status canvas is wired to its owner only when the FileConnection API is
     * present.
     */
    public static void resetSession() {
        if(UM.session != null)
            UM.session = null;
        System.gc();
        session = new FileListScreen(rosterTable);
        if(fileConnVersion != null) {          
            session.statusCanvas.setReturnScreen(session);
        }  
    }
    
    /**清除所有联系人*/
    public static void clearAll() {
        // presenceTable is cleared as well, while pendingAuths is left as it is.
        pendingMessages.clear();
        rosterTable.clear();
        nicknames.clear();
        groups.clear();
        statusCodes.clear();
        notes.clear();
        groupFlags.clear();
        openGroups.clear();
        presenceTable.clear();
    }

    public static void show(Displayable which) {
        display.setCurrent(which);
    }

    public static void showAlert(Alert which, Displayable next) {
        display.setCurrent(which, next);
    }

    public static Displayable getCurrent() {
        return display.getCurrent();
    }

    /**
     * Hashtable.put throws NullPointerException on a null jid or list; the exception is printed
     * and the table stays unchanged.
     */
    public static void putMessages(String jid, Vector messages) {
        try {
            pendingMessages.put(jid, messages);
        } catch (Exception ex) {
           ex.printStackTrace();
        }
    }

    /**
     * A null jid throws inside get; the catch turns that into null, the same result as for an
     * unknown jid.
     */
    public static Object getMessages(String jid) {
        try {
            return pendingMessages.get(jid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void run() {}

    /**
     * Resume and pause both return the status canvas to its normal state; only the active flag
     * differs.
     */
    public synchronized void startApp() {
        active = true;
        if(session != null && session.statusCanvas != null)
            session.statusCanvas.setStateNormal();
    }

    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
    
   public void pauseApp() {
        active = false;
        if(session != null && session.statusCanvas != null)
            session.statusCanvas.setStateNormal();
    }    
    
    /**退出时保存联系人列表并清除数据 */
    public void destroyApp(boolean unconditional) {
        // The roster is saved only while the account has an xmlWriter; afterwards the tables are
        // cleared and set to null, so they must not be used after this.
        if (account != null && account.xmlWriter != null)
            saveRoster();
        mainScreen = null;
        session = null;
        pendingMessages.clear();
        pendingMessages = null;
        rosterTable.clear();
        rosterTable = null;
        nicknames.clear();
        nicknames = null;
        groups.clear();
        groups = null;
        statusCodes.clear();
        statusCodes = null;
        notes.clear();
        notes = null;
        groupFlags.clear();
         groupFlags = null;
        openGroups = null;     
    }

    /**
    * 添加联系人到联系人列表
    */
    public static void addContact(Message m, boolean news) {
        Hashtable element    = null;
        String    elementVal = null;

        // A message with an empty jid skips the nickname, status, note and group merging but is
        // still added to the roster under its group.
        if (!m.jid.equals("")) {
            // The name comes from the message or else from the stored nickname and is stored
            // again; with neither, it becomes empty.
            if (m.name != null || (m.name = (String) nicknames.get(m.jid)) != null) {
                nicknames.put(m.jid, m.name);
            } else {
                m.name = "";
            }

            // A showStatus of 7 is never stored; it is replaced by the stored code when one
            // exists. Any other value overwrites the stored code.
            if (m.showStatus != 7) {
                statusCodes.put(m.jid, new Integer(m.showStatus));
            } else if (statusCodes.containsKey(m.jid)) {
                m.showStatus = ((Integer) statusCodes.get(m.jid)).intValue();
            }

            if (m.note != null) {
                notes.put(m.jid, m.note);
            } else if (notes.containsKey(m.jid)) {
                m.note = (String) notes.get(m.jid);
            }

            // groups maps a jid to a Vector of its distinct group names, and groupFlags records
            // every group name seen; both are skipped for an empty group.
            if (!m.group.equals("")) {
                if (!groups.containsKey(m.jid)) {
                    groups.put(m.jid, new Vector());
                }

                if (((Vector) groups.get(m.jid)).indexOf(m.group) == -1) {
                    ((Vector) groups.get(m.jid)).addElement(m.group);
                }

                if (!groupFlags.containsKey(m.group)) {
                    groupFlags.put(m.group, new Object());
                }
            }
        }

        // rosterTable maps a group name to a Hashtable of jid to ContactItem, created on the
        // group's first use.
        if (rosterTable.containsKey(m.group)) {
            element = (Hashtable) rosterTable.get(m.group);
        }

        if (element == null) {
            element = new Hashtable();
        }

        if ((m.note != null) && (m.note.equals(UiStrings.newMessage))) {
            openGroups.put(m.group, new Object()); 
        }

        // Label example: name "nick" and note "away" give "nick : away". An empty name falls back
        // to the jid.
        elementVal = new StringBuffer(((m.name != null) && (!m.name.equals(""))) ? m.name : m.jid).append(((m.note != null) && (!m.note.equals(""))) ? (" : " + m.note) : "").toString();

        // The same icon is used for both states and indexed by showStatus, so showStatus must be a
        // valid index into Resources.icons, including 7 when no stored code replaced it.
        element.put(m.jid, new ContactItem(m, Resources.icons[m.showStatus], Resources.icons[m.showStatus], elementVal, ContactItem.kindContact, false));
        rosterTable.put(m.group, element);

        // restoreRoster passes news as false, so restored contacts do not trigger
        // session.updateItem.
        if (news && (session != null)) {
            session.updateItem(m);
        }

        // Only the first addContact for a jid creates its presence holder; later status changes
        // reach it only through setPresence.
        if (!presenceTable.containsKey(m.jid)) {
            presenceTable.put(m.jid, new ValueHolder(m.showStatus));
        }
    }

    /**
     * Unknown jids are ignored. The first report for a jid only records the status and sets
     * reported from 0 to 1, adding no line. After that, a changed status appends a timestamped
     * line to the jid's pending messages. Example: holder value 3, reported 1, status 0 arrives:
     * value becomes 0 and one line is added. A status above 5 updates the value but adds no line.
     */
    public static void setPresence(String from, int status) {
        if (!presenceTable.containsKey(from)) {
            return;
        }

        ValueHolder v = (ValueHolder) presenceTable.get(from);

        if (v.reported == 0) {
            v.reported  = 1;
            v.value = status;
            presenceTable.put(from, v);

            return;
        }

        if (status != v.value) {
            Vector messages  = null;
            v.value  = status;

            // A new Vector is made when the jid has no pending list; putMessages then stores it.
            if ((messages = (Vector) pendingMessages.get(from)) == null) {
                messages = new Vector();
            }

                switch (status) {
                case 0:
                    messages.addElement(new StringBuffer("status>\u5bf9\u65b9\u72b6\u6001\u4e3a\u4e0a\u7ebf ").append(Clock.getFormattedTime()).toString());
                    putMessages(from, messages);
                    break;
                case 1:
                    messages.addElement(new StringBuffer("status>\u5bf9\u65b9\u72b6\u6001\u4e3a\u7a7a\u95f2 ").append(Clock.getFormattedTime()).toString());
                    putMessages(from, messages);
                    break;
                case 2:
                    messages.addElement(new StringBuffer("status>\u5bf9\u65b9\u72b6\u6001\u4e3a\u8bf7\u52ff\u6253\u6270 ").append(Clock.getFormattedTime()).toString());
                    putMessages(from, messages);
                    break;
                case 3:
                    messages.addElement(new StringBuffer("status>\u5bf9\u65b9\u72b6\u6001\u4e3a\u5fd9\u788c ").append(Clock.getFormattedTime()).toString());
                    putMessages(from, messages);
                    break;
                case 4:
                    messages.addElement(new StringBuffer("status>\u5bf9\u65b9\u72b6\u6001\u4e3a\u79bb\u5f00 ").append(Clock.getFormattedTime()).toString());
                    putMessages(from, messages);
                    break;
                case 5:
                    messages.addElement(new StringBuffer("status>\u5bf9\u65b9\u72b6\u6001\u4e3a\u79bb\u7ebf ").append(Clock.getFormattedTime()).toString());
                    putMessages(from, messages);
                    break;
            }
        }
        presenceTable.put(from, v);
    }

    /**
     * Returns -1 for a jid without a holder, otherwise the last recorded status.
     */
    public static int getPresence(String from) {
        if (!presenceTable.containsKey(from)) {
            return -1;
        }
        ValueHolder v = (ValueHolder)presenceTable.get(from);
        return v.value;
    }

    /**
     * 根据联系人ID从联系人列表中删除该联系人
     */
    public static void removeContact(final String contactID) {
        // Only the group and nickname entries are dropped; the roster item, status code, note and
        // presence entries for the jid remain.
        if (groups.containsKey(contactID)) {
            groups.remove(contactID);
        }

        if (nicknames.containsKey(contactID)) {
                nicknames.remove(contactID);
        }
    }

    /**
     * 当离开时保存联系人列表
     */
    public static void saveRoster() {
        // Collects each ContactItem's content across all groups, so a contact listed in several
        // groups is written once per group. The record holds an int count followed by jid, name
        // and group as UTF strings for each contact, with nulls written as empty strings.
        Enumeration groupsenum   = null;
        Enumeration contactsenum = null;
        String      group        = null;
        String      contact      = null;
        Hashtable   contacts     = null;
        Vector rl = null;
        groupsenum   = rosterTable.keys();

        rl = new Vector();
        while ((groupsenum != null) && groupsenum.hasMoreElements()) {
            group    = (String) groupsenum.nextElement();
            contacts = (Hashtable) rosterTable.get(group);
            contactsenum = contacts.keys();
            while ((contactsenum != null) && contactsenum.hasMoreElements()) {
                contact = (String) contactsenum.nextElement();

                rl.addElement(((ContactItem)contacts.get(contact)).getContent());
            }
        }

       RecordStore          rs     = null;
       ByteArrayOutputStream baos  = null;
       DataOutputStream      dos   = null;

        try {
            rs = RecordStore.openRecordStore("roster" + account.userName, true);
            // An existing store is deleted and recreated so the new record gets id 1 in an
            // otherwise empty store, which is the one record restoreRoster reads.
            if (rs.getNumRecords() > 0) {
                rs.closeRecordStore();
                RecordStore.deleteRecordStore("roster" + account.userName);
                rs = RecordStore.openRecordStore("roster" + account.userName, true);
            }
            
           baos  = new ByteArrayOutputStream();
           dos   = new DataOutputStream(baos);

            dos.writeInt(rl.size());

            Message cont;
            
            while (!rl.isEmpty()) {
                cont = (Message) rl.firstElement();
                rl.removeElementAt(0);
                dos.writeUTF((cont.jid != null ? cont.jid : ""));
                dos.writeUTF((cont.name != null ? cont.name : ""));
                dos.writeUTF((cont.group != null ? cont.group : ""));
            }
            byte[] array = baos.toByteArray();
            rs.addRecord(array, 0, array.length);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception ignore) {
        }

        rl.removeAllElements();
    }

    /** 还原联系人列表 */
    public static void restoreRoster() {
        System.out.println("Roster restore!!!!");
       RecordStore          rs     = null;
       ByteArrayInputStream bais   = null;
       DataInputStream      in     = null;
       
        String          jid    = null;
        String          name   = null;
        String          group  = null;
       
        try {
            // Reads only when the account and user name are set and the store holds exactly one
            // record; opening with create set to true makes an empty store for a new user, which
            // is then skipped.
            if (account!=null && (account.userName != null) && (rs = RecordStore.openRecordStore("roster" + account.userName, true)).getNumRecords() == 1) {
                byte[] array = rs.getRecord(1);
                int count = 0;
    
                in = new DataInputStream(bais = new ByteArrayInputStream(array));
                count = in.readInt();
                
                // count-- > 0 reads exactly count entries and none for a negative count; each
                // becomes a Message passed to addContact with news false, so the tables are
                // rebuilt the same way as for live updates.
                while (count-- > 0) {                 
                    jid     = (in.readUTF());
                    name    = (in.readUTF());
                    group=(in.readUTF());   
                    addContact(new Message(jid, name, group), false);
                }
            }
       } catch (Exception e) {
            // Any read or parse failure shows an error; contacts added before the failure stay in
            // the tables.
            Resources.showError(null, "####打开出错####");
       }
        
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            Resources.showError(null, "####打开文件后关闭出错####");
        }
    }    
}
