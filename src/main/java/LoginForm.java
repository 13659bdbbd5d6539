/*
 * Shows the login screen, prefilled from a one-record "account" store, and starts a Jabber
 * connection when the user logs in. The constructor reads domain, username, password and resource
 * from record 1. The login command parses the typed account into those parts and rewrites the
 * store so it again holds exactly one record. It then shows a splash screen and replaces
 * UM.account with a newly started JabberConnection, and any other command quits the application.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.rms.RecordStore;

public final class LoginForm extends Form implements CommandListener {
    String domain;
    private String port;
    private TextField accountField;
    private String username;
    private String password;
    private String resource;
    /**
     * Raw account text from the latest login attempt, stored before trimming and kept even when
     * parsing then fails.
     */
    public static String lastAccount = "";
    int statusIndex;
    int priority;
    String status;
    private boolean connecting;
    private TextField passwordField;
    
    LoginForm() {
        super(UiStrings.login);
        // Defaults stay in effect when the store is empty, holds more than one record, or cannot
        // be read.
        this.domain = "im.example";
        this.port = "5222";
        this.username = "";
        this.password = "";
        this.resource = "mobile";
        this.statusIndex = 0;
        this.priority = 6;
        this.status = "";
        this.connecting = false;
        
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("account", true);
            // Only a store with exactly one record is read. Errors are swallowed, so a partly
            // readable record can update the earlier fields and leave the later ones at their
            // defaults.
            if (recordStore.getNumRecords() == 1) {
                // record layout: domain, username, password, resource
                final byte[] data = recordStore.getRecord(1);
                final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
                this.domain = dataInputStream.readUTF();
                this.username = dataInputStream.readUTF();
                this.password = dataInputStream.readUTF();
                this.resource = dataInputStream.readUTF();
            }
        }
        catch (Exception ex) {}
        // Closing is a separate step so the store is released even after a failed read; failures
        // here are ignored too.
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        }
        catch (Exception ex) {}
        // The field shows only username@domain without the resource, so a saved custom resource
        // becomes "mobile" at the next login unless the user types "/resource" again.
        this.accountField = new TextField(UiStrings.account, this.username + '@' + this.domain,
        		64, TextField.EMAILADDR);
        this.accountField.setInitialInputMode("UCB_BASIC_LATIN");
        this.passwordField = new TextField(UiStrings.password, this.password, 32, TextField.PASSWORD);
        this.append(this.accountField);
        this.append(this.passwordField);
        try {
            // The logo is optional; if the image cannot be loaded, the form is shown without it.
            this.append(new ImageItem(null, Image.createImage("/logo.png"),
                    ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_NEWLINE_AFTER, "mobber"));
        }
        catch (Exception ex) {}
        this.setCommandListener(this);
        this.addCommand(Commands.login);
        this.addCommand(Commands.exit);
        this.setTicker(new Ticker(" 欢迎使用星河移动商务通讯软件"));
    }
    
    public final void commandAction(final Command command, final Displayable displayable) {
        if (command == Commands.login) {
            // The session reset and garbage collection run before the account is validated, so
            // even a rejected entry clears the previous session.
            UM.resetSession();
            System.gc();
            final String account = this.accountField.getString();
            LoginForm.lastAccount = account;
            final String trim = (account == null) ? "" : account.trim();
            final int index = trim.indexOf('@');
            // Text without '@' shows an error alert and then returns to UM.mainScreen without
            // touching the store or the connection.
            if (index == -1) {
                UM.display.setCurrent(new Alert("错误", "用户名格式不正确或为空", null, AlertType.ERROR), UM.mainScreen);
                return;
            }
            this.username = trim.substring(0, index);
            // The '/' search starts at the '@'. "alice@host/phone" gives username "alice", domain
            // "host", resource "phone"; "alice@host" gives resource "mobile".
            final int slash = trim.indexOf('/', index);
            if (slash != -1) {
                this.domain = trim.substring(index + 1, slash);
                this.resource = trim.substring(slash + 1);
            }
            else {
                this.domain = trim.substring(index + 1);
                this.resource = "mobile";
            }
            this.password = this.passwordField.getString();
            // The port is reset to 5222 on every login; nothing typed or stored changes it.
            this.port = "5222";
            this.connecting = false;
            RecordStore recordStore = null;
            try {
                // A non-empty store is deleted and recreated so the new record is the only one
                // with id 1, which is what the constructor's single-record check and getRecord(1)
                // expect.
                if ((recordStore = RecordStore.openRecordStore("account", true)).getNumRecords() > 0) {
                    recordStore.closeRecordStore();
                    RecordStore.deleteRecordStore("account");
                    recordStore = RecordStore.openRecordStore("account", true);
                }
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                // Write order must match the constructor's readUTF order: domain, username,
                // password, resource.
                dataOutputStream.writeUTF(this.domain);
                dataOutputStream.writeUTF(this.username);
                dataOutputStream.writeUTF(this.password);
                dataOutputStream.writeUTF(this.resource);
                final byte[] byteArray = byteArrayOutputStream.toByteArray();
                recordStore.addRecord(byteArray, 0, byteArray.length);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            // The store is closed even if writing failed, and a close failure is ignored so that
            // login still proceeds.
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            }
            catch (Exception ex) {}
            UM.show(new SplashForm(UiStrings.connect, UiStrings.loggingIn));
            if (UM.account != null) {
                // The old connection reference is dropped before System.gc so it can be collected
                // before the new one is created.
                UM.account = null;
            }
            System.gc();
            // A fresh KeepAliveTask is installed before the new connection is created and started.
            UM.keepAlive = new KeepAliveTask();
            (UM.account = new JabberConnection(this.domain, this.port, this.username,
                    this.password, this.resource, false)).start();
            return;
        }
        // Only the login and exit commands are added to this form, so any command that reaches
        // here is exit.
        UM.quit();
    }
}
