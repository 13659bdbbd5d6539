/*
 * Runs one file transfer on a phone: the user browses the device file system in a List, then sends
 * a chosen file or receives an incoming one, either online through a socket relay or offline from
 * an FTP-style server. Each constructor fixes the mode (1 send, 2 receive) and a starting state;
 * startThread then runs run(), which polls every 10 ms and moves a numeric state machine forward.
 * That machine reads `state` and `pendingCmd`, which commandAction, handleControlMessage,
 * onServerReady and the helper thread classes also write. The socket, its streams, the file
 * connection and the FileSender/FileReceiver workers are shared fields; resetConnections,
 * stopTransfer and abortWithError tear them down. The static accessors at the end give the helper
 * classes access to private fields.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * 文件传送表单，负责文件传送控制和文件传送信息反馈
 */
public final class FileTransferForm extends Form implements Runnable, CommandListener {

	/**
	 * Opened only for the length of one step (listing, offering, inspecting or writing a file),
	 * then closed and set to null; closeFileConnection and resetConnections drop it after a
	 * failure.
	 */
	FileConnection fileConnection = null;
	/**
	 * Holds the roots or directory entries that loadDirectory walks to fill the list.
	 */
	private Enumeration entries = null;
	/**
	 * Assigned by setDisplay; run and showFileInfo call setCurrent on it, so setDisplay must come
	 * before startThread.
	 */
	Display display = null;
	List fileList = null;
	/**
	 * When true, abortWithError still stops the workers but skips stopTransfer and the error
	 * screen.
	 */
	public boolean closing = false;

	/**
	 * Makes state 27 start FtpPortThread only once, even though run re-enters that state every 10
	 * ms.
	 */
	private boolean dataStarted = false;
	/**
	 * Step of the state machine in run and processFtpReply. 3 is the idle value set after a stop.
	 * Receive constructors start at 16, and 17 marks a refused receive. 6 waits for the server
	 * socket, and 24 to 28 are the FTP login and download steps.
	 */
	public byte state = 3;
	/**
	 * 1 = sending, 2 = receiving. It selects the branches in run, handleControlMessage,
	 * stopTransfer and updateCommands.
	 */
	private byte mode = 1;
	/**
	 * Share of free heap treated as usable for one incoming file. With 1,000,000 bytes free,
	 * 700,000 may be allocated, so an 800,000-byte file is refused by the receive constructors.
	 */
	private float memRatio = (float) 0.70;

	/**
	 * Progress counters kept for the worker classes, which read and write them through the static
	 * accessors.
	 */
	private long progressKiloBytes = 0;
	private long progressMegaBytes = 0;
	private long progressBytes = 0;
	/**
	 * Last control command type from the peer, or one set by stopTransfer. run compares it with
	 * names such as "FileRecvStop" and clears it to "" once it has acted.
	 */
	private String pendingCmd = "";

	/**
	 * Relay address text in "host:port" form. Every use splits it at the first colon into host and
	 * port.
	 */
	private String peerAddr = null;
	private String resource = null;
	/**
	 * Identifier that ties messages to this transfer. When sending it is the current time in
	 * milliseconds. Online receive uses the sid; offline receive uses the record's real file name,
	 * which is also the RETR argument and the key onServerReady matches.
	 */
	public String sessionKey = null;
	public String fileName = null;
	/**
	 * In state 25 it collects the current FTP reply one character at a time. In the other states
	 * it holds the command text about to be written.
	 */
	private String responseBuf = null;
	public String peerName;
	/**
	 * Relay session as "ip:port". The protocol lines "000101:" and "000201:" carry it, so the send
	 * side cuts it to its first line before use.
	 */
	private String headerInfo;
	private String fileUrl = null;
	/**
	 * Message ids are this prefix plus the shared counter, e.g. "jcl_0", "jcl_1".
	 */
	private String idPrefix = "jcl_";
	/**
	 * Static, so ids keep increasing across every form instance in the program.
	 */
	private static int transferCounter = 0;
	public long fileSize = 0;
	public String notice = "";
	/**
	 * Starts as "/" (the list of roots) and grows by directory entries that end in '/', e.g.
	 * "/E:/Docs/". The up-navigation code relies on that trailing slash.
	 */
	public String currentDir = "/";
	/**
	 * Name of the highlighted list entry. run also reuses it briefly to hold the FileConnection
	 * API version property.
	 */
	private String selectedItem = "";
	private String selectedFile = "";
	private String remoteAddr = null;
	/**
	 * Wraps the control socket's input stream; state 25 reads FTP replies from it one byte at a
	 * time.
	 */
	private ConnectionHolder inReader = null;
	private OutputStream outStream = null;
	private InputStream inStream = null;
	private OutputStream fileOutStream = null;
	private SocketConnection socket = null;
	private String peerIp = "";
	private String peerPort = "";
	private String localIp = "";
	private String localPort = "";
	private String remoteSessionKey = "";
	/**
	 * Chooses between the online and offline branches of run and of the save and overwrite
	 * commands.
	 */
	public boolean offlineMode = false;
	/**
	 * Loop flag of run; clearing it ends the polling loop after the current pass.
	 */
	public boolean running = true;
	/**
	 * Set when the memory check refuses a receive. startThread, setDisplay and run then do
	 * nothing, because in that case fileList was never built.
	 */
	private boolean refused = false;
	/**
	 * Scratch flag for one rename attempt; reset after the warning is shown.
	 */
	private boolean duplicateName = false;
	/**
	 * Set by stopTransfer. It stops abortWithError from running the stop a second time, and makes
	 * state 25 close every connection.
	 */
	private boolean aborted = false;
	/**
	 * Set when the peer asks to stop. It suppresses the local stop notice and the error screen in
	 * abortWithError.
	 */
	public boolean stopRequested = false;
	/**
	 * Screen that the status canvas returns to when a transfer ends.
	 */
	private Displayable returnDisplay = null;
	/**
	 * Added to the list only below the root directory, by updateCommands.
	 */
	private Command backCmd = new Command("返回上级目录",
										  Command.ITEM, 0);
	/**
	 * This command and cancelTransferCmd go through the same cancel branch of commandAction.
	 */
	private Command cancelCmd = new Command("取消文件传输",
											Command.ITEM, 0);
	private Command sendCmd = new Command("发送", Command.BACK, 0);
	private Command viewCmd = new Command("查看属性",
										  Command.ITEM, 0);

	private Command saveCmd = new Command("保存", Command.BACK, 0);
	private Command renameCmd = new Command("重命名", Command.OK, 0);
	private Command overwriteCmd = new Command("覆盖", Command.CANCEL, 0);
	private Command cancelTransferCmd = new Command("取消文件传输",
			Command.ITEM, 0);
	/**
	 * Status text on the rename form; a duplicate-name warning is prepended to it.
	 */
	private StringItem infoItem = new StringItem("信息：", "正在重命名文件...");
	private FileInfoForm infoView = null;
	/**
	 * Rename field, limited to 40 characters of any text.
	 */
	private TextField nameField = new TextField("重命名文件", "", 40, TextField.ANY);
	/**
	 * Screen the form last put in front, updated next to each display change.
	 */
	public Displayable current = null;
	private String serverUrl = null;
	private String portArgument = "";
	/**
	 * Listening socket for the FTP data connection; state 28 blocks on its acceptAndOpen.
	 */
	private ServerSocketConnection serverSocket = null;
	private StreamConnection acceptedConn = null;
	/**
	 * Input of the accepted data connection, read by the FileReceiver created in state 28.
	 */
	private ConnectionHolder dataIn = null;
	private int dotIndex = 0;
	private FileSender sendWorker = null;
	private FileReceiver recvWorker = null;
	/**
	 * Created by each successful constructor, started only by startThread, and cleared when run
	 * returns.
	 */
	private  Thread thread;

	/**
	 * 建立发送文件列表
	 * 
	 * @param display
	 *            Displayable
	 * @param remoteAddr
	 *            String
	 * @param peerName
	 *            String
	 */
	public FileTransferForm(Displayable display, String remoteAddr,String peerName) {
		// Send mode. The browser list is built here, and run shows it once started.
		super("\u6587\u4ef6\u53d1\u9001");
		new Command("返回", Command.BACK, 0);
		// Marks the form offline, so run uses the offline send branch (states 15 and 18) for this
		// sender.
		offlineMode = true;
		mode = 1; //发送模式
		// An IMPLICIT list, so picking an entry delivers List.SELECT_COMMAND to commandAction.
		fileList = new List("\u6587\u4ef6\u53d1\u9001\u5668", List.IMPLICIT);
		fileList.addCommand(cancelCmd);
		fileList.addCommand(viewCmd);
		fileList.setCommandListener(this);

		this.remoteAddr = remoteAddr;
		this.peerName = peerName;
		infoView = new FileInfoForm(this);
		this.returnDisplay = display;
		// The thread is only created here; startThread starts it once setDisplay has been called.
		thread = new Thread(this);
		UM.session.statusCanvas.setReturnScreen(display);
		current = fileList;

	}

	/**
	 * 建立离线文件接收
	 * 
	 * @param returnDisplay
	 *            Displayable
	 * @param remoteAddr
	 *            String
	 * @param sessionKey
	 *            String
	 * @param record
	 *            MessageRecord
	 * @param peerName
	 *            String
	 */
	public FileTransferForm(Displayable returnDisplay, String remoteAddr,
							String sessionKey, MessageRecord record,String peerName) {

		  // Offline receive: the form itself is the rename prompt shown when the target file
		  // already exists.
		  super("\u91cd\u547d\u540d\u6587\u4ef6");
		  new Command("返回", Command.BACK, 0);
		  offlineMode = true;
		  this.serverUrl = null;
		  this.remoteSessionKey = sessionKey;
		  this.append(nameField);
		  this.append(infoItem);
		  this.addCommand(renameCmd);
		  this.addCommand(overwriteCmd);
		  this.setCommandListener(this);

		  this.returnDisplay = returnDisplay;
		  // Memory check: the file must fit in freeMemory times memRatio. The info text reports
		  // bytes and truncated KB; e.g. 512,000 free gives "500KB".
		  long freeMemory = Runtime.getRuntime().freeMemory();
		  String info="系统可用内存: "+freeMemory+"B = "+(long)(freeMemory/1024.0)+"KB\n";
		  long safeMemory=(long)(freeMemory*this.memRatio);
		  info+="可分配内存: "+safeMemory+"B = "+(long)(safeMemory/1024.0)+"KB\n";
		  info+="文件大小: "+record.fileSize+"B = "+(long)(record.fileSize/1024.0)+"KB\n";
		  
		  // Too large: the transfer is refused locally and the status canvas shows the warning.
		  // The method returns before fileList, mode and thread are set.
		  if (record.fileSize>safeMemory){
			  this.running = false;
			  this.state = 17;
			  this.refused = true;
			  UM.session.statusCanvas.setReturnScreen(FileListScreen.currentScreen);
			  UM.session.statusCanvas.setMessage("\u8b66\u544a\uff1a \u65e0\u6cd5\u8fdb\u884c\u6587\u4ef6\u4f20\u9001\n\u539f\u56e0\uff1a\n \u7cfb\u7edf\u53ef\u7528\u5185\u5b58\u4e0d\u8db3\n\u8be6\u7ec6\u4fe1\u606f:\n"
					  + info + "\u89e3\u51b3\u65b9\u6cd5: \u6587\u4ef6\u5927\u5c0f\u5e94\u5728\u53ef\u5206\u914d\u5185\u5b58\u5927\u5c0f\u8303\u56f4\u4e4b\u5185");
			  
			  UM.session.statusCanvas.setStateNormal();
			  UM.session.statusCanvas.setEnabled(true);
			  FileListScreen.openHome();
			  UM.session.statusCanvas.setActive(true);
			  this.current = UM
						  .session.statusCanvas;
			  return;
		  }
		  this.mode = 2;
		  // The server's real file name becomes the key that onServerReady matches and that RETR
		  // requests.
		  this.sessionKey = record.realFileName;

		  this.fileName = record.fileName;
		  this.fileSize = record.fileSize;
		  this.peerName = peerName;
		  // The offline path does not use the relay header, so it stays empty.
		  this.headerInfo="";
		  this.peerIp = "";
		  this.peerPort = "";
		  
		  fileList = new List("\u79bb\u7ebf\u6587\u4ef6\u63a5\u6536\u5668", List.IMPLICIT);

		  fileList.addCommand(cancelCmd);
		  fileList.addCommand(viewCmd);
		  fileList.addCommand(saveCmd);
		  fileList.setCommandListener(this);
		  this.remoteAddr = remoteAddr;
		  infoView = new FileInfoForm(this);

		  this.returnDisplay = returnDisplay;
		  UM.session.statusCanvas.setReturnScreen(returnDisplay);
		  thread = new Thread(this);
		  // 16 is the starting step of a receive that was accepted.
		  state = 16;
		
		
	}

	/**
	 * 初始化接收文件参数
	 * 
	 * @param returnDisplay
	 *            Displayable
	 * @param remoteAddr
	 *            String
	 * @param sessionKey
	 *            String
	 * @param peerName
	 *            String
	 * @param fileName
	 *            String
	 * @param size
	 *            String
	 * @param sid
	 *            String
	 * @param resource
	 *            String
	 * @param peerIp
	 *            String
	 * @param peerPort
	 *            String
	 * @param offline
	 *            boolean
	 */
	public FileTransferForm(Displayable returnDisplay, String remoteAddr,
							String sessionKey, String peerName, String fileName,
							String size, String sid, String resource,
							String peerIp, String peerPort,boolean offline) {

		  // Online receive from a peer, using the relay ip and port that the peer supplied.
		  super("\u91cd\u547d\u540d\u6587\u4ef6");
		  new Command("返回", Command.BACK, 0);
		  offlineMode = false;
		  this.remoteSessionKey = sessionKey;
		  this.append(nameField);
		  this.append(infoItem);
		  this.addCommand(renameCmd);
		  this.addCommand(overwriteCmd);
		  this.setCommandListener(this);

		  this.returnDisplay = returnDisplay;
		  long freeMemory = Runtime.getRuntime().freeMemory();
		  String info="系统可用内存: "+freeMemory+"B = "+(long)(freeMemory/1024.0)+"KB\n";
		  long safeMemory=(long)(freeMemory*this.memRatio);
		  info+="可分配内存: "+safeMemory+"B = "+(long)(safeMemory/1024.0)+"KB\n";
		  // size must be a decimal string, since Long.parseLong throws NumberFormatException
		  // otherwise, and that exception escapes the constructor.
		  info+="文件大小: "+size+"B = "+(long)(Long.parseLong(size)/1024.0)+"KB\n";
		  if (Long.parseLong(size)>safeMemory){
			  this.running = false;
			  this.state = 17;
			  this.refused =true;

			  JabberConnection.sendFileTransferRequest(remoteSessionKey,
					  peerName,
					  fileName, size, sid,
					  "FileRecvRefuse", peerIp, peerPort,
					  "127.0.0.1", "0");
			  // Tells the peer the largest size it may send, as integer KB, e.g. 700,000 bytes
			  // becomes 683KB.
			  UM.account.sendMessage(peerName, "","\u5bf9\u65b9\u624b\u673a\u5185\u5b58\u4e0d\u8db3\uff0c\u65e0\u6cd5\u8fdb\u884c\u6587\u4ef6\u4f20\u9001\n\u8bf7\u4f20\u9001 "
					  +(safeMemory/1024)+"KB\u4ee5\u5185\u6587\u4ef6");
			  UM.session.statusCanvas.setReturnScreen(FileListScreen.currentScreen);
			  UM.session.statusCanvas.setMessage("\u8b66\u544a\uff1a \u65e0\u6cd5\u8fdb\u884c\u6587\u4ef6\u4f20\u9001\n\u539f\u56e0\uff1a\n \u7cfb\u7edf\u53ef\u7528\u5185\u5b58\u4e0d\u8db3\n\u8be6\u7ec6\u4fe1\u606f:\n"
					  + info + "\u89e3\u51b3\u65b9\u6cd5: \u6587\u4ef6\u5927\u5c0f\u5e94\u5728\u53ef\u5206\u914d\u5185\u5b58\u5927\u5c0f\u8303\u56f4\u4e4b\u5185");
			  
			  UM.session.statusCanvas.setStateNormal();
			  UM.session.statusCanvas.setEnabled(true);
			  FileListScreen.openHome();
			  UM.session.statusCanvas.setActive(true);
			  this.current = UM
						  .session.statusCanvas;
			  return;
		  }
		  this.mode = 2;
		  // The sid from the request becomes the key handleControlMessage uses to tell this
		  // transfer from others.
		  this.sessionKey = sid;
		  this.resource = resource;
		  this.fileName = fileName;

		  this.fileSize = Long.parseLong(size);
		  this.peerName = peerName;
		  // The session "ip:port" that is later echoed to the relay as "000201:" plus this text.
		  this.headerInfo = new StringBuffer().append(peerIp).append(":").
		  append(peerPort).toString();

		  this.peerIp = peerIp;
		  this.peerPort = peerPort;
		  fileList = new List("\u6587\u4ef6\u63a5\u6536\u5668", List.IMPLICIT);
		  fileList.addCommand(cancelCmd);
		  fileList.addCommand(viewCmd);
		  fileList.addCommand(saveCmd);
		  fileList.setCommandListener(this);
		  this.remoteAddr = remoteAddr;

		  this.peerName = peerName;
		  infoView = new FileInfoForm(this);

		  this.returnDisplay = returnDisplay;
		  UM.session.statusCanvas.setReturnScreen(returnDisplay);
		  thread = new Thread(this);
		  state = 16;


	}

	/**
	 * Does nothing for a refused receive, whose fields were left unset.
	 */
	public final void startThread(){
		if (!refused)
			thread.start();
	}
    /**
     * prepareFileUrl
     */
    public final void prepareFileUrl() {
	this.fileUrl = new StringBuffer().append("file://").
						   append(this.currentDir).
						   append(baseName(this.fileName)).toString();
	new FileTransferOpenThread(this).start();
    }

    /**
     * baseName
     *
     * @param name String
     * @return String
     */
    private static String baseName(String name) {
	if (name == null) {
	    return "";
	}
	// Cuts after the last '/' or '\\'. When neither is present both indexes are -1, so cut+1 is 0
	// and the whole name is kept.
	int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
	String base = name.substring(cut + 1);
	// Returns "" for "." or "..", and a name ending in a separator also yields "".
	if (base.equals(".") || base.equals("..")) {
	    return "";
	}
	return base;
    }

    /**
     * commandAction
     *
     * @param command Command
     * @param displayable Displayable
     */
    public final void commandAction(Command command, Displayable displayable) {

	// Requests garbage collection before each command on this memory-limited device.
	System.gc();


	// Selecting an entry: names containing '/' are directories (or "../") and change currentDir;
	// other names are files and are handed to RetryFileUrlThread.
	if (command == List.SELECT_COMMAND) {
	    this.selectedItem = this.fileList.getString(this.fileList.getSelectedIndex());

	    if (this.selectedItem.indexOf("/") != -1) {
		// Going up drops the trailing slash, then everything after the previous slash: "/E:/Docs/"
		// becomes "/E:/Docs", then "/E:/". From "/E:/" it becomes "/".
		if (this.selectedItem.equals("../")) {
		    this.currentDir = this.currentDir.substring(0,
				    this.currentDir.length() - 1);
		    this.currentDir = this.currentDir.substring(0,
				    this.currentDir.lastIndexOf('/') + 1);
		}
		else {
		    // Directory entries end in '/', so appending one keeps the trailing-slash form, e.g.
		    // "/E:/" plus "Docs/".
		    this.currentDir += this.selectedItem;
		}
		new RetryConnectThread(this).start();
		// The command set depends on whether currentDir is the root, so it is rebuilt after every
		// directory change.
		this.updateCommands();
		return;
	    }
	    else {
		this.selectedItem = this.fileList.getString(this.fileList.
						getSelectedIndex());
		// Files are opened through RetryFileUrlThread; the "../" entry has no file behind it.
		if (!this.selectedItem.equals("../"))
		    new RetryFileUrlThread(this).start();

		return;
	    }
	}

	// Same two-step trim as "../". updateCommands adds this command only below the root, so
	// currentDir always has a segment to remove here.
	if (command == this.backCmd) {
    this.currentDir = this.currentDir.substring(0,
					    this.currentDir.length() - 1);
	    this.currentDir = this.currentDir.substring(0,
					    this.currentDir.lastIndexOf('/') + 1);
	    new ConnectThread(this).start();

	    this.updateCommands();
	    return;
	}

	// Shows properties for any entry except "../".
	if (command == this.viewCmd) {

	    this.selectedItem = this.fileList.getString(this.fileList.getSelectedIndex());
	    if (!this.selectedItem.equals("../"))

		new FileUrlOpenThread(this).start();

	    return;
	}

	// While receiving, cancel tells the peer through stopTransfer and returns home. While sending,
	// it only ends the loop and re-enables the status canvas.
	if ( (command == this.cancelCmd) ||command == this.cancelTransferCmd) {
		if (this.mode == 2){
			this.stopTransfer();

		    FileListScreen.openHome();
		    this.current = FileListScreen.currentScreen;
		    if (this.current == UM.session){
		    	FileListScreen.currentScreen = UM
						    .session;
		    }
		    UM.show(this.current);
		    // Cleanup runs on its own thread so the UI event thread returns at once.
		    new Thread(new MemoryCleaner()).start();
		}
		else{
			this.running = false;
		    UM.session.statusCanvas.setEnabled(true);
			FileListScreen.openHome();
		    this.current = FileListScreen.currentScreen;

		    UM.show(this.current);
		    new Thread(new MemoryCleaner()).start();
		}

    }

	// Sends only a plain file. Directories contain '/', and an empty list or an already open
	// socket make the press a no-op.
	if (command == this.sendCmd) {

	    this.stopRequested = false;
	    if (this.fileList.size()<=0){
	    	return;
	    }
	    this.selectedFile = this.fileList.getString(this.fileList.getSelectedIndex());

	    if (this.selectedFile.indexOf("/") != -1) {
		return;
	    }
	    if (this.socket == null) {

	    	
		new SendFileThread(this).start();
		// Drops the reference here; SendFileThread works from the current selection instead.
		this.fileConnection = null;
	    }

	    return;
	}

	    // Saving into "/" is blocked, because only storage roots are listed there.
	    if (command == this.saveCmd) {
		this.stopRequested = false;
		
		if (this.currentDir.equals("/")) {//文件系统
		    UM.session.statusCanvas.setEnabled(false);
		    UM.session.statusCanvas.setTitle("非法访问：");
		    UM.session.statusCanvas.setMessage("root目录禁止操作!");
		    UM.session.statusCanvas.setReturnScreen(fileList);
		    UM.session.statusCanvas.setStateNormal();
		    FileListScreen.openHome();
		    UM.session.statusCanvas.setActive(true);
		    this.current = UM
						    .session.statusCanvas;
		    return;
		}

		// Offline: the URL is built here and ReceiveFileThread fetches the file. Online:
		// TransferConnectThread starts, unless a socket is already open.
		if (this.offlineMode){
			this.fileUrl = "file://" +
					   this.currentDir + baseName(this.fileName);
			new ReceiveFileThread(this).start();
		}
		else{
	    if (this.socket == null) {

		new TransferConnectThread(this).start();
	    }
		}

	    return;
	}

	// Overwrite chosen at the duplicate-name prompt. Offline it rebuilds the URL and moves to
	// state 22, which sends the offline request. Online it moves to state 20, where run deletes
	// and recreates the file.
	if (command == this.overwriteCmd) {
		if (this.offlineMode){
			this.prepareFileUrl();
			this.state = 22;
		    UM.session.statusCanvas.setStateSwitch();
		    FileListScreen.openHome();
		    UM.session.statusCanvas.setActive(true);
		    this.current = UM
						    .session.statusCanvas;
		    UM.session.statusCanvas.setReturnScreen(FileListScreen.currentScreen);

		}
		else{
		    UM.session.statusCanvas.setMessage("\u6b63\u5728\u8fdb\u884c\u6587\u4ef6\u4f20\u90010%");
		    UM.session.statusCanvas.setStateSwitch();
		    UM.session.statusCanvas.setReturnScreen(FileListScreen.currentScreen);
		    FileListScreen.openHome();
		    UM.session.statusCanvas.setActive(true);
		    this.current = UM
						    .session.statusCanvas;
		    this.state = 20; // 覆盖写入
	    }

	}

	if (command == this.renameCmd) {
	    // The duplicate check is an exact, case-sensitive match against the names in the listed
	    // directory.
	    String fileName = this.nameField.getString();
	    int size=this.fileList.size();
	    for (int i=0;i<size;i++){
		if (fileName.equals(this.fileList.getString(i))){
		    this.duplicateName = true;
		    // Setting i past size ends the loop at the first match.
		    i=size+1;
		}
	    }
	    if (!this.duplicateName) {
			FileListScreen.openHome();
			UM.session.statusCanvas.setActive(true);
			this.current = UM
						    .session.statusCanvas;
			// The new name replaces fileName before FileWriteThread starts, so that thread writes
			// under the new name.
			this.fileName = fileName;
			new FileWriteThread(this).start();
	    }
	    else {
		    // Prepends the warning to the existing status text, so earlier attempts stay visible
		    // below it.
		    this.infoItem.setText(new StringBuffer().
					  append(fileName).append("\u5df2\u5b58\u5728\u4e8e\u76f8\u540c\u76ee\u5f55\u4e0b\uff0c\u8bf7\u8f93\u5165\u4e0d\u540c\u7684\u6587\u4ef6\u540d\n").
					  append(
					  this.infoItem.getText()).toString());
		    this.duplicateName = false;
	    }
	    return;
	}

    }

    /**
     * onServerReady
     *
     * @param host String
     * @param port String
     * @param realFileName String
     */
    public synchronized final void onServerReady(String host,
		    String port, String realFileName) {
	// Synchronized on the form, the same monitor processFtpReply waits on. Announcements for
	// another file name are ignored.
	if (realFileName.equals(this.sessionKey)) {
	    this.serverUrl = new StringBuffer().append("socket://").
			     append(host).
			     append(":").append(port).
			     toString();
	    // State 6 makes processFtpReply wait until openSocket has connected and calls notifyAll.
	    this.state = 6;

	    UM.session.statusCanvas.setMessage("\u5df2\u83b7\u5f97\u6587\u4ef6\u4f20\u8f93\u670d\u52a1\u5668\u4fe1\u606f\uff0c\u6b63\u5728\u8fde\u63a5\u6587\u4ef6\u4f20\u8f93\u670d\u52a1\u5668");
	    new OfflineReceiveThread(this).start();

	}
    }

    /**
     * openSocket
     */
    public final void openSocket() throws IOException {
	// Opens the control connection with timeouts enabled; an IOException goes to the caller.
	this.socket = (SocketConnection)Connector.open(this.serverUrl, Connector.READ_WRITE, true);

	this.inReader = new ConnectionHolder(this.socket.openInputStream());
	this.outStream = this.socket.openOutputStream();
	// state is set to 24 before the waiter is woken, so the woken loop sends USER on its next pass
	// rather than waiting again.
	this.state = 24;
    this.wakeWaiters();
    }
    private synchronized void wakeWaiters() {
	this.notifyAll();
    }
    /**
     * connectSocket
     *
     * @return boolean
     */
    public final boolean connectSocket() {
	try {
		// Opens the relay socket at remoteAddr. Returns true only when both streams opened; on any
		// failure it returns false.
		this.state = 6;
	    this.socket = (SocketConnection)Connector.open(
			    "socket://" + this.remoteAddr, Connector.READ_WRITE, true);

	    this.inReader = new ConnectionHolder(this.socket.openInputStream());

	    this.outStream = this.socket.openOutputStream();

	    return true;
	}
	catch (final SecurityException e) {
	    this.abortWithError("\u9000\u51fa\u6587\u4ef6\u4f20\u9001:\n\u60a8\u9650\u5236\u4e86UM\u7684\u7f51\u7edc\u8bbf\u95ee\u6743\u9650\uff0c\u5728\u7cfb\u7edf\u8be2\u95ee\u662f\u5426\u5141\u8bb8\u8bbf\u95ee\u7f51\u7edc\u7684\u65f6\u5019\u9009\u62e9\"\u662f\"\u624d\u80fd\u4f7f\u7528\u6587\u4ef6\u4f20\u9001\u529f\u80fd!");

	}
	catch (final ConnectionNotFoundException e) {
	    this.abortWithError("\u65e0\u6cd5\u627e\u5230\u670d\u52a1\u5668\uff0c\u9000\u51fa\u6587\u4ef6\u4f20\u9001");
	}
	catch (final Exception e) {
	    // Other errors are only logged; the caller sees false.
	    e.printStackTrace();
	}

	return false;
    }

    /**
     * loadDirectory
     */
    public final void loadDirectory() {
	// Rebuilds the list from scratch. At "/" it lists storage roots; otherwise it lists the
	// directory behind currentDir.
	this.fileList.deleteAll();
	try {
	    if (this.currentDir.equals("/")) {
		this.entries = FileSystemRegistry.listRoots();
	    }
	    else {
		this.fileConnection = (FileConnection)Connector.open(
						"file://" + this.currentDir);
		this.entries = this.fileConnection.list();
	    }
	    // Below the root, "../" comes first so the user can always go up.
	    if (!this.currentDir.equals("/"))
		this.fileList.append("../", ChatCanvas.folderImage);
	    while (this.entries.hasMoreElements()) {
		final String fileName = this.entries.nextElement().toString();
		 // Directory entries returned by FileConnection.list end in '/' and get the folder icon.
		 if (fileName.endsWith("/")) {
		     this.fileList.append(fileName, ChatCanvas.folderImage);
		}
		else {
		    this.fileList.append(fileName, ChatCanvas.fileImage);
			}
	    }
	    // At the root no connection is opened, so this close is skipped.
	    if (this.fileConnection != null) {
		this.fileConnection.close();
		this.fileConnection = null;
	    }
	}
	catch (final SecurityException se) {
	    this.abortWithError("\u9000\u51fa\u6587\u4ef6\u4f20\u9001:\n\u60a8\u7981\u6b62\u4e86UM\u7684\u6587\u4ef6\u8bbf\u95ee\uff0c\u53ea\u6709\u5728\u7cfb\u7edf\u8be2\u95ee\u662f\u5426\u5141\u8bb8\u8bfb/\u5199\u6587\u4ef6\u7cfb\u7edf\u7684\u65f6\u5019\u9009\u62e9\"\u662f\"\u624d\u80fd\u4f7f\u7528\u6587\u4ef6\u4f20\u9001\u529f\u80fd!");
	}
	catch (final IOException e) {
	    e.printStackTrace();
	    this.closeFileConnection();
	}
    }

    /**
     * updateCommands
     */
    private void updateCommands() {
	    // Removes all five commands, then adds back the ones that apply, so nothing is added
	    // twice. View and cancel are always present, back only below the root, and send only in
	    // mode 1.
	    this.fileList.removeCommand(this.cancelTransferCmd);
	    this.fileList.removeCommand(this.cancelCmd);
	    this.fileList.removeCommand(this.backCmd);
	    this.fileList.removeCommand(this.sendCmd);
	    this.fileList.removeCommand(this.viewCmd);
	    this.fileList.addCommand(this.viewCmd);
	    if (this.currentDir.equals("/")) {
		this.fileList.addCommand(this.cancelCmd);
	    }
	    else {
		this.fileList.addCommand(this.cancelCmd);
		this.fileList.addCommand(this.backCmd);
	    }
	    if (this.mode == 1) {
		this.fileList.addCommand(this.sendCmd);
	    }

    }

    /**
     * showFileInfo
     *
     * @param url String
     */
    public final void showFileInfo(final String url) {
	// Fills the shared FileInfoForm from the file at url and shows it, even when opening fails, in
	// which case the text from the previous call stays.
	FileInfoForm view = this.infoView;
	try {
	    view.owner.fileConnection = (FileConnection)Connector.open(url);
	    boolean directory = view.owner.fileConnection.isDirectory();
	    view.fileInfo = "\n\u6587\u4ef6: " + view.owner.fileConnection.getName()
			    + "\n\u5b8c\u6574\u8def\u5f84 File://" + view.owner.currentDir
			    + view.owner.fileConnection.getName()
			    + "\n\u662f\u5426\u6587\u4ef6\u5939: ";
	    if (directory) {
		view.fileInfo += "\u662f";
	    }
	    else {
		long size = view.owner.fileConnection.fileSize();
		float kb = (float) (size / 1024.0);
		float mb = (float) (kb / 1024.0);
		// Below 1 KB the size is shown in bytes, below 1 MB in KB, otherwise in MB.
		if ((int) kb <= 0) {
		    view.fileInfo += "\u5426\n\u5927\u5c0f: " + size + "B";
		}
		else if ((int) mb <= 0) {
		    // Two decimals are kept by cutting, not rounding: 1,000,000 bytes is 976.5625 KB and
		    // shows as "976.56KB".
		    String text = String.valueOf(kb);
		    int dot = text.indexOf(".");
		    // 保留两位小数
		    if (dot != -1 && text.length() - dot > 3) {
			text = text.substring(0, dot + 3);
		    }
		    view.fileInfo += "\u5426\n\u5927\u5c0f: " + text + "KB";
		}
		else {
		    String text = String.valueOf(mb);
		    int dot = text.indexOf(".");
		    if (dot != -1 && text.length() - dot > 3) {
			text = text.substring(0, dot + 3);
		    }
		    view.fileInfo += "\u5426\n\u5927\u5c0f: " + text + "MB";
		}
	    }
	    view.fileInfo += "\n\u53ef\u8bfb: ";
	    if (view.owner.fileConnection.canRead()) {
		view.fileInfo += "\u662f";
	    }
	    else {
		view.fileInfo += "\u5426";
	    }
	    view.fileInfo += "\n\u53ef\u5199: ";
	    if (view.owner.fileConnection.canWrite()) {
		view.fileInfo += "\u662f";
	    }
	    else {
		view.fileInfo += "\u5426";
	    }
	    view.infoItem.setText(view.fileInfo);
	    view.owner.fileConnection.close();
	    view.owner.fileConnection = null;
	}
	catch (IOException e) {
	    e.printStackTrace();
	    view.owner.closeFileConnection();
	}
	view.owner.display.setCurrent(view);
	view.owner.current = view;
    }

    /**
     * handleControlMessage
     *
     * @param id String
     * @param from String
     * @param name String
     * @param size String
     * @param sid String
     * @param type String
     * @param resource String
     * @param peerIp String
     * @param localIp String
     * @param peerPort String
     * @param localPort String
     */
    public final void handleControlMessage(String id, String from, String name,
		    String size, String sid, String type, String resource,
		    String peerIp, String localIp, String peerPort, String localPort) {
	// Handles a control message from the chat connection. A message whose sid differs from this
	// transfer's key belongs to another transfer.
	switch (this.mode) {
	    case 1: {
		// While sending, only a new FileSend for another sid is answered, with a refusal and a
		// busy notice; other foreign messages are dropped.
		if (!sid.equals(this.sessionKey)) {
		    if (type.equals("FileSend")) {
			JabberConnection.sendFileTransferRequest(id, from, name, size, sid,
											 "FileRecvRefuse",
											 peerIp, peerPort, localIp, localPort);
			UM.account.sendMessage(from,
											 "",
					"\u5bf9\u65b9\u6b63\u5728\u8fdb\u884c\u6587\u4ef6\u53d1\u9001\uff0c\u8bf7\u7a0d\u5019\u518d\u8bd5\n\u63d0\u793a\uff1a\n  \u5bf9\u65b9\u4e3a\u624b\u673a\u7528\u6237\uff0c\u624b\u673a\u7528\u6237\u540c\u4e00\u65f6\u523b\u53ea\u80fd\u8fdb\u884c\u4e00\u6b21\u6587\u4ef6\u4f20\u8f93!");
		}
		return;
	    }

			// For this transfer, the command type and both endpoints are stored for run to act on
			// during its next pass.
			this.pendingCmd = type;
			this.peerIp = peerIp;
			this.peerPort = peerPort;
			this.localIp = localIp;
			this.localPort = localPort;
			
		if (this.pendingCmd.equals("FileRecvStop")) {
		    this.stopRequested = true;
		}

		return;
	    }

	    case 2: {
		// While receiving, every message for another sid is refused, whatever its type.
		if (!sid.equals(this.sessionKey)) {
		    JabberConnection.sendFileTransferRequest(id, from, name, size, sid,
											 "FileRecvRefuse",
											 peerIp, peerPort, localIp, localPort);
			UM.account.sendMessage(from,
											 "",
			"\u5bf9\u4e0d\u8d77\uff0c\u5bf9\u65b9\u6b63\u5728\u63a5\u6536\u5176\u4ed6\u6587\u4ef6\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\n\u63d0\u793a\uff1a\n  \u5bf9\u65b9\u4e3a\u624b\u673a\u7528\u6237\uff0c\u624b\u673a\u7528\u6237\u540c\u4e00\u65f6\u523b\u53ea\u80fd\u8fdb\u884c\u4e00\u6b21\u6587\u4ef6\u4f20\u8f93!");
			return;
		}

				// The sender's message id is kept, so later replies such as FileRecvStop can refer
				// to it.
				this.remoteSessionKey = id;
		this.pendingCmd = type;
				if (this.pendingCmd.equals("FileSendStop")) {
		    this.stopRequested = true;
		}

		return;
	    }

	}

    }

    /**
     * setDisplay
     *
     * @param display Display
     */
    public final void setDisplay(Display display) {
	// Shows the file list unless the receive was refused, since a refused form has no list.
	this.display = display;
	if (!this.refused) {
	    this.current = this.fileList;
	    display.setCurrent(this.fileList);
	}
    }

    /**
     * sendFileOffer
     *
     * @return boolean
     */
    private final boolean sendFileOffer() {
	try {

	    // Offers the selected file: it reads its size and creates a new key from the current time.
	    this.fileName = this.fileList.getString(this.fileList.getSelectedIndex());

	    this.fileConnection = (FileConnection)Connector.open(
			    "file://" + this.currentDir + this.fileName);

	    this.fileSize = this.fileConnection.fileSize();
	    this.sessionKey = String.valueOf(new Date().
						 getTime());
	    JabberConnection.sendFileTransferRequest(new StringBuffer().append(this.idPrefix).
							  append(transferCounter).
							  toString(),
							  this.peerName,
							  this.fileName,
							  String.valueOf(this.fileSize),
							  this.sessionKey,
							  "FileSend",
							  this.peerAddr.substring(0,
			  this.peerAddr.indexOf(":")),
			  this.peerAddr.substring(this.peerAddr.indexOf(
											  ":") + 1, this.peerAddr.length()),
			  this.peerAddr.substring(0,
										this.peerAddr.
										indexOf(":")),
			  this.peerAddr.substring(this.peerAddr.
										indexOf(":") + 1,
										this.peerAddr.length()));
	    // The counter moves on only after the request went out, so the next message gets a fresh
	    // id.
	    transferCounter++;
	    this.fileConnection.close();
	    this.fileConnection = null;
	    return true;
	}
	catch (final SecurityException se) {
	    // Permission denied for file access: the loop stops and the error screen is shown.
	    this.running = false;
	    UM.session.statusCanvas.setEnabled(true);
	    this.abortWithError("\u9000\u51fa\u6587\u4ef6\u4f20\u9001:\n\u60a8\u7981\u6b62\u4e86UM\u7684\u6587\u4ef6\u8bbf\u95ee\uff0c\u53ea\u6709\u5728\u7cfb\u7edf\u8be2\u95ee\u662f\u5426\u5141\u8bb8\u8bfb/\u5199\u6587\u4ef6\u7cfb\u7edf\u7684\u65f6\u5019\u9009\u62e9\"\u662f\"\u624d\u80fd\u4f7f\u7528\u6587\u4ef6\u4f20\u9001\u529f\u80fd!");
		se.printStackTrace();
	}
	catch (final IOException e) {
	    e.printStackTrace();
	    this.closeFileConnection();
		this.running = false;
	}

	return false;
    }

    /**
     * run
     */
    public final void run() {
	// A refused receive skips all setup and the loop, and only clears the thread field.
	if (!this.refused){
	// The property is null on phones without the FileConnection API; the loop is then stopped
	// before it starts.
	this.selectedItem = System.getProperty(
					"microedition.io.file.FileConnection.version");
	if (this.selectedItem == null) { //如果手机不支持文件读写
	    UM.session.statusCanvas.setMessage("\u60a8\u7684\u624b\u673a\u4e0d\u652f\u6301\u6587\u4ef6\u7cfb\u7edf\n");
	    UM.session.statusCanvas.setStateNormal();
	    FileListScreen.openHome();
	    UM.session.statusCanvas.setActive(true);
	    this.current = UM
					    .session.statusCanvas;
	    UM.session.statusCanvas.setEnabled(true);
	    this.running = false;
	}
	else {
	    new ReceiveStartThread(this).start();
	}

	// Puts the browser list in front and hides the status canvas before polling starts.
	UM.session.statusCanvas.setReturnScreen(this.fileList);
	UM.session.statusCanvas.createBuffer();
	FileListScreen.openHome();
	UM.session.statusCanvas.setActive(false);
	this.display.setCurrent(this.fileList);
	this.current = fileList;
	System.gc();
	if (mode == 1) {
	    this.fileList.addCommand(this.sendCmd);
	}
	// Each pass inspects state once, then sleeps 10 ms. An exception in one pass is logged, and
	// the loop goes on.
	while (this.running) {

		try {

		    if (!this.offlineMode) {
		    	switch (this.mode) {
		    	case 1: { // 在线发送
		    	    switch (this.state) {
		    		// Sending is under way: only a stop from the peer is handled here, returning
		    		// to idle and closing every connection.
		    		case 5: {
		    		    if (this.recvWorker != null) {
		    			this.recvWorker.active = false;
		    			this.recvWorker = null;
		    		    }
		    		    if (this.pendingCmd.equals("FileRecvStop")) {
		    			this.pendingCmd = "";
		    			this.state = 3;
		    			UM.session.statusCanvas.setMessage(this.peerName + "\u505c\u6b62\u4e86\u6587\u4ef6 "
		    				+ this.fileName + "\u7684\u63a5\u6536");
		    			UM.session.statusCanvas.setReturnScreen(this.fileList);
		    			UM.session.statusCanvas.setTitle("\u6587\u4ef6\u4f20\u9001");
		    			UM.session.statusCanvas.setStateNormal();
		    			UM.session.statusCanvas.setEnabled(false);
		    			FileListScreen.openHome();
		    			UM.session.statusCanvas.setActive(true);
		    			this.current = UM.session.statusCanvas;
		    			this.resetConnections();
		    		    }
		    		    break;
		    		}
		    		// Idle after a refusal: keeps selectedFile tracking the highlighted entry.
		    		case 8: {
		    		    if (this.fileList.size() > 0) {
		    			this.selectedFile = this.fileList.getString(this.fileList.getSelectedIndex());
		    		    }
		    		    break;
		    		}
		    		case 9: { // 等待服务器返回对方地址
		    		    if (this.pendingCmd.equals("FileRecvStop")) {
		    			this.pendingCmd = "";
		    			this.state = 3;
		    			UM.session.statusCanvas.setMessage(this.peerName + "\u505c\u6b62\u4e86\u6587\u4ef6 "
		    				+ this.fileName + "\u7684\u63a5\u6536");
		    			UM.session.statusCanvas.setReturnScreen(this.fileList);
		    			UM.session.statusCanvas.setTitle("\u6587\u4ef6\u4f20\u9001");
		    			UM.session.statusCanvas.setStateNormal();
		    			UM.session.statusCanvas.setEnabled(false);
		    			FileListScreen.openHome();
		    			UM.session.statusCanvas.setActive(true);
		    			this.current = UM.session.statusCanvas;
		    			this.resetConnections();
		    			break;
		    		    }
		    		    if (this.recvWorker.receivedText.indexOf("00011:") != -1) {
		    			this.peerAddr = this.recvWorker.receivedText.substring(
		    				this.recvWorker.receivedText.indexOf(":") + 1,
		    				this.recvWorker.receivedText.length() - 2);
		    			// If the offer can't be sent, the loop ends; otherwise the form waits in
		    			// state 10 for the peer's answer.
		    			if (this.sendFileOffer()) {
		    			    this.state = 10;
		    			    UM.session.statusCanvas.setMessage("与" + this.peerName + "验证传输");
		    			}
		    			else {
		    			    this.running = false;
		    			}
		    		    }
		    		    break;
		    		}
		    		case 10: { // 等待对方回应
		    		    // The peer refused: go back to state 8, stop both workers and close the
		    		    // relay socket so another file can be offered.
		    		    if (this.pendingCmd.equals("FileRecvRefuse")) {
		    			this.pendingCmd = "";
		    			System.gc();
		    			UM.session.statusCanvas.setTitle("\u62d2\u7edd\u4f20\u8f93");
		    			UM.session.statusCanvas.setMessage(this.peerName
		    				+ "\u62d2\u7edd\u4e86\u60a8\u7684\u6587\u4ef6\u4f20\u8f93\u8bf7\u6c42\n\u53ef\u80fd\u7684\u539f\u56e0\uff1a\n    1\u3001\u5bf9\u65b9\u4e3b\u52a8\u62d2\u7edd\n    2\u3001\u5bf9\u65b9\u4e3a\u624b\u673a\u7528\u6237\uff0c\u6b63\u5728\u6267\u884c\u6587\u4ef6\u4f20\u9001\u64cd\u4f5c");
		    			FileListScreen.openHome();
		    			UM.session.statusCanvas.setActive(true);
		    			this.current = UM.session.statusCanvas;
		    			UM.session.statusCanvas.setEnabled(false);
		    			UM.session.statusCanvas.setReturnScreen(this.fileList);
		    			UM.session.statusCanvas.setStateNormal();
		    			this.state = 8;
		    			this.sendWorker.running = false;
		    			this.recvWorker.active = false;
		    			try {
		    			    //关闭这三个流
		    			    this.inReader.close();
		    			    this.outStream.close();
		    			    this.socket.close();
		    			    this.inReader = null;
		    			    this.outStream = null;
		    			    this.socket = null;
		    			    this.sendWorker = null;
		    			    this.recvWorker = null;
		    			}
		    			catch (final Exception ee) {
		    			    ee.printStackTrace();
		    			}
		    		    }
		    		    if (this.pendingCmd.equals("FileRecvStop")) {
		    			this.pendingCmd = "";
		    			this.state = 3;
		    			UM.session.statusCanvas.setMessage(this.peerName + "\u505c\u6b62\u4e86\u6587\u4ef6 "
		    				+ this.fileName + "\u7684\u63a5\u6536");
		    			UM.session.statusCanvas.setReturnScreen(this.fileList);
		    			UM.session.statusCanvas.setTitle("\u6587\u4ef6\u4f20\u9001");
		    			UM.session.statusCanvas.setStateNormal();
		    			UM.session.statusCanvas.setEnabled(false);
		    			FileListScreen.openHome();
		    			UM.session.statusCanvas.setActive(true);
		    			this.current = UM.session.statusCanvas;
		    			this.resetConnections();
		    			break;
		    		    }
		    		    // The peer accepted: move to state 13 and tell the peer the data will
		    		    // start, with a new message id.
		    		    if (this.pendingCmd.equals("FileRecvBack")) { //从对方接收到答应接受消息
		    			this.pendingCmd = "";
		    			this.state = 13;
		    			this.headerInfo = this.peerIp + ":" + this.peerPort;
		    			// 只保留第一行
		    			String raw = this.headerInfo;
		    			int pos = 0;
		    			char ch = raw.charAt(0);
		    			this.headerInfo = "";
		    			while (ch != '\n' && ch != '\r') {
		    			    this.headerInfo += ch;
		    			    pos++;
		    			    if (pos < raw.length()) {
		    				ch = raw.charAt(pos);
		    				continue;
		    			    }
		    			    ch = '\n';
		    			}
		    			JabberConnection.sendFileTransferRequest(
		    				new StringBuffer().append(this.idPrefix).
		    				append(transferCounter).toString(),
		    				this.peerName, this.fileName,
		    				String.valueOf(this.fileSize),
		    				this.sessionKey,
		    				"FileSendStart",
		    				this.peerAddr.substring(0,this.peerAddr.indexOf(":")),
		    				this.peerAddr.substring(this.peerAddr.indexOf(":")+1,this.peerAddr.length()),
		    				this.peerAddr.substring(0,this.peerAddr.indexOf(":")),
		    				this.peerAddr.substring(this.peerAddr.indexOf(":")+1,this.peerAddr.length()));
		    			transferCounter++;
		    		    }
		    		    break;
		    		}
		    		case 13: {
		    		    if (this.pendingCmd.equals("FileRecvStop")) {
		    			this.pendingCmd = "";
		    			this.state = 3;
		    			UM.session.statusCanvas.setMessage(this.peerName + "\u505c\u6b62\u4e86\u6587\u4ef6 "
		    				+ this.fileName + "\u7684\u63a5\u6536");
		    			UM.session.statusCanvas.setReturnScreen(this.fileList);
		    			UM.session.statusCanvas.setTitle("\u6587\u4ef6\u4f20\u9001");
		    			UM.session.statusCanvas.setStateNormal();
		    			UM.session.statusCanvas.setEnabled(false);
		    			FileListScreen.openHome();
		    			UM.session.statusCanvas.setActive(true);
		    			this.current = UM.session.statusCanvas;
		    			this.resetConnections();
		    			break;
		    		    }
		    		    // "000202:" from the relay means both sides are connected. The start line
		    		    // "000101:ip:port:size" followed by CRLF is written, and the sender is
		    		    // switched on.
		    		    if (this.recvWorker.receivedText.indexOf("000202:") != -1) {
		    			UM.session.statusCanvas.setMessage("\u670d\u52a1\u5668\u5df2\u5c31\u4f4d,\u5f00\u59cb\u6587\u4ef6\u4f20\u9001");
		    			try {
		    			    this.outStream.write(("000101:" + this.headerInfo + ":"
		    				    + this.fileSize + "\r\n").getBytes());
		    			    this.outStream.flush();
		    			}
		    			catch (IOException e) {
		    			    this.abortWithError("\u5411\u670d\u52a1\u5668\u53d1\u9001\u5f00\u59cb\u6587\u4ef6\u63a5\u6536\u6307\u4ee4\u4e22\u5931\uff0c\u9000\u51faUM\u6587\u4ef6\u4f20\u9001");
		    			    e.printStackTrace();
		    			}
		    			this.state = 5;
		    			this.sendWorker.sendingFile = true;
		    		    }
		    		    break;
		    		}
		    		// Send finished: back to idle with an empty key, so late messages for the old
		    		// sid no longer match.
		    		case 18: {
		    		    this.state = 3;
		    		    this.sessionKey = "";
		    		    this.sendWorker = null;
		    		    this.resetConnections();
		    		    UM.session.statusCanvas.setReturnScreen(this.fileList);
		    		    UM.session.statusCanvas.setStateNormal();
		    		    FileListScreen.openHome();
		    		    UM.session.statusCanvas.setActive(true);
		    		    this.current = UM.session.statusCanvas;
		    		    System.gc();
		    		    break;
		    		}
		    		default:
		    		    break;
		    	    }
		    	    break;
		    	}
		    	case 2: { // 在线接收
		    	    switch (this.state) {
		    		// Receiving: stops any send worker. On the peer's FileSendStop it closes the
		    		// relay streams and socket.
		    		case 4: {
		    		    if (this.sendWorker != null) {
		    			this.sendWorker.running = false;
		    			this.sendWorker = null;
		    		    }
		    		    if (this.pendingCmd.equals("FileSendStop")) {
		    			this.running = false;
		    			this.endTransfer();
		    			try {
		    			    this.inReader.close();
		    			    this.outStream.close();
		    			    this.socket.close();
		    			}
		    			catch (final IOException ee) {
		    			    ee.printStackTrace();
		    			}
		    			this.inReader = null;
		    			this.outStream = null;
		    			this.socket = null;
		    			this.recvWorker.active = false;
		    		    }
		    		    break;
		    		}
		    		case 8: {
		    		    if (this.pendingCmd.equals("FileSendStop")) {
		    			this.running = false;
		    			this.endTransfer();
		    		    }
		    		    break;
		    		}
		    		// Waiting for the relay's "00021" reply. Only once a line end is present does
		    		// it answer the peer with FileRecvBack. The host comes before the first colon,
		    		// and everything after it is passed as the port.
		    		case 14: {
		    		    if (this.pendingCmd.equals("FileSendStop")) {
		    			this.running = false;
		    			this.endTransfer();
		    			try {
		    			    this.inReader.close();
		    			    this.outStream.close();
		    			    this.socket.close();
		    			}
		    			catch (final IOException ee) {
		    			    ee.printStackTrace();
		    			}
		    			this.inReader = null;
		    			this.outStream = null;
		    			this.socket = null;
		    			this.sendWorker.running = false;
		    			this.recvWorker.active = false;
		    			break;
		    		    }
		    		    String text = this.recvWorker.receivedText;
		    		    if (text.indexOf("00021") != -1) {
		    			this.peerAddr = text.substring(this.recvWorker.receivedText.indexOf(":") + 1,
		    				this.recvWorker.receivedText.length());
		    			if (this.peerAddr.indexOf("\n\r") != -1 || this.peerAddr.indexOf("\r\n") != -1) {
		    			    JabberConnection.sendFileTransferRequest("12", this.peerName, this.fileName,
		    				    String.valueOf(this.fileSize), this.sessionKey, "FileRecvBack",
		    				    this.peerAddr.substring(0, this.peerAddr.indexOf(":")),
		    				    this.peerAddr.substring(this.peerAddr.indexOf(":") + 1, this.peerAddr.length()),
		    				    "127.0.0.1", "0");
		    			    this.state = 15;
		    			}
		    		    }
		    		    break;
		    		}
		    		case 15: {
		    		    UM.session.statusCanvas.setMessage("\u7b49\u5f85\u5bf9\u65b9\u5f00\u59cb\u4f20\u8f93");
		    		    // The peer started sending. Any earlier file connection is closed before
		    		    // the target URL is opened read-write.
		    		    if (this.pendingCmd.equals("FileSendStart")) {
		    			this.pendingCmd = "";
		    			if (this.fileConnection != null) {
		    			    if (this.fileConnection.isOpen()) {
		    				try {
		    				    this.fileConnection.close();
		    				}
		    				catch (IOException e) { e.printStackTrace(); }
		    			    }
		    			    this.fileConnection = null;
		    			}
		    			try {
		    			    this.fileConnection = (FileConnection)Connector.open(
		    				    this.fileUrl, Connector.READ_WRITE);
		    			    if (this.fileConnection != null) {
		    				// A new file is created and opened for writing, and "000201:" plus
		    				// headerInfo is sent so the relay starts forwarding; the form then
		    				// moves to state 4.
		    				if (!this.fileConnection.exists()) {
		    				    this.fileConnection.create();
		    				    this.fileOutStream = this.fileConnection.
		    					    openOutputStream();
		    				    this.recvWorker.waitFor102 = true;
		    				    this.responseBuf = "000201:" + this.headerInfo + "\n\r";
		    				    this.outStream.write(this.responseBuf.getBytes());
		    				    this.outStream.flush();
		    				    this.state = 4;
		    				    UM.session.statusCanvas.setMessage("\u6587\u4ef6\u4f20\u90010%");
		    				}
		    				else { //文件重名
		    				    this.infoItem.setText("正在重命名文件...");
		    				    this.nameField.setString(this.fileName);
		    				    this.state = 19;
		    				    UM.session.statusCanvas.showConfirm();
		    				    UM.session.statusCanvas.setMessage(this.fileName
		    					    + "\u5df2\u5b58\u5728\uff0c\u662f\u5426\u91cd\u547d\u540d\u8981\u63a5\u6536\u7684\u6587\u4ef6\uff1f");
		    				    UM.session.statusCanvas.setReturnScreen(FileListScreen.currentScreen);
		    				    UM.session.statusCanvas.setEnabled(false);
		    				    FileListScreen.openHome();
		    				    UM.session.statusCanvas.setActive(true);
		    				    this.current = UM.session.statusCanvas;
		    				}
		    			    }
		    			}
		    			catch (final SecurityException se) {
		    			    this.abortWithError("\u9000\u51fa\u6587\u4ef6\u4f20\u9001:\n\u60a8\u7981\u6b62\u4e86UM\u7684\u6587\u4ef6\u8bbf\u95ee\uff0c\u53ea\u6709\u5728\u7cfb\u7edf\u8be2\u95ee\u662f\u5426\u5141\u8bb8\u8bfb/\u5199\u6587\u4ef6\u7cfb\u7edf\u7684\u65f6\u5019\u9009\u62e9\"\u662f\"\u624d\u80fd\u4f7f\u7528\u6587\u4ef6\u4f20\u9001\u529f\u80fd!");
		    			    se.printStackTrace();
		    			}
		    			catch (final IOException ioe) {
		    			    this.abortWithError("\u7b49\u5f85\u670d\u52a1\u5668\u8fd4\u56de\u4fe1\u606f\u65f6\u5931\u8d25,\u9000\u51faUM\u6587\u4ef6\u4f20\u9001");
		    			    ioe.printStackTrace();
		    			}
		    		    }
		    		    if (this.pendingCmd.equals("FileSendStop")) {
		    			this.running = false;
		    			this.endTransfer();
		    			try {
		    			    this.inReader.close();
		    			    this.outStream.close();
		    			    this.socket.close();
		    			}
		    			catch (final IOException ee) {
		    			    ee.printStackTrace();
		    			}
		    			this.inReader = null;
		    			this.outStream = null;
		    			this.socket = null;
		    			this.sendWorker.running = false;
		    			this.recvWorker.active = false;
		    		    }
		    		    break;
		    		}
		    		// Overwrite chosen online: the existing file is deleted and recreated, then
		    		// the same "000201:" handshake as a new file follows.
		    		case 20: {
		    		    try {
		    			UM.session.statusCanvas.setReturnScreen(FileListScreen.currentScreen);
		    			//这里覆盖重新写文件
		    			this.fileConnection.delete();
		    			this.fileConnection.create();
		    			this.fileOutStream = this.fileConnection.openOutputStream();
		    			this.recvWorker.waitFor102 = true;
		    			this.responseBuf = "000201:" + this.headerInfo + "\n\r";
		    			this.outStream.write(this.responseBuf.getBytes());
		    			this.outStream.flush();
		    			this.state = 4;
		    			UM.session.statusCanvas.setMessage("\u6587\u4ef6\u4f20\u90010%");
		    		    }
		    		    catch (final IOException ioe) {
		    			this.abortWithError("\u8986\u76d6\u5199\u5165\u6587\u4ef6\u5931\u8d25\uff0c\u9000\u51faUM\u6587\u4ef6\u4f20\u9001");
		    			ioe.printStackTrace();
		    		    }
		    		    break;
		    		}
		    		default:
		    		    break;
		    	    }
		    	    break;
		    	}
		    	default:
		    	    break;
		    	}
		    }
		    else {
		    	switch (this.mode) {
		    	case 1: { // 离线发送
		    	    switch (this.state) {
		    		// Offline send: a "00031:" reply switches the sender on and moves to state 5.
		    		case 15: {
		    		    if (this.recvWorker.receivedText.indexOf("00031:") != -1) {
		    			this.sendWorker.sendingFile = true;
		    			this.state = 5;
		    			System.out.println("sendding");
		    		    }
		    		    break;
		    		}
		    		// Offline send finished: resources are released and the account is told the
		    		// offline files were sent.
		    		case 18: {
		    		    this.state = 3;
		    		    this.sessionKey = "";
		    		    this.sendWorker = null;
		    		    this.resetConnections();
		    		    UM.account.notifyOfflineFilesSent(peerName);
		    		    UM.session.statusCanvas.setReturnScreen(fileList);
		    		    UM.session.statusCanvas.setStateNormal();
		    		    FileListScreen.openHome();
		    		    UM.session.statusCanvas.setActive(true);
		    		    this.current = UM.session.statusCanvas;
		    		    break;
		    		}
		    		default:
		    		    break;
		    	    }
		    	    break;
		    	}
		    	case 2: {
		    	    // Offline receive is driven entirely by the FTP steps in processFtpReply.
		    	    this.processFtpReply();
		    	    break;
		    	}
		    	default:
		    	    break;
		    	}
		    }

		    Thread.sleep(10);
		}
		catch (Exception ex) {
		    ex.printStackTrace();
		}
	}
	}

	// Cleared once the loop ends; each transfer uses a new thread from the constructor.
	thread = null;

    }

    /**
     * processFtpReply
     */
    private synchronized void processFtpReply() {
	// Synchronized because state 6 blocks in wait() on the form until openSocket calls notifyAll.
	// Login runs 24 (USER), 25 (reply), 26 (PASS), 25, 27 (data port), 25, 28 (RETR), then back to
	// 25.
	switch (this.state) {

	    case 6: {
		try {
		    this.wait();
		}
		catch (Exception ex) {
		    ex.printStackTrace();
		}

		return;
	    }

	    // Sends the offline-file notice once and parks in 23 until onServerReady moves the form to
	    // 6.
	    case 22: {
		UM.session.statusCanvas.setMessage("\u5411\u670d\u52a1\u5668\u53d1\u9001\u79bb\u7ebf\u6587\u4ef6\u63a5\u6536\u8bf7\u6c42,\u7b49\u5f85\u670d\u52a1\u5668\u56de\u5e94");
		UM.account.sendOfflineFileNotice(peerName, this.sessionKey);
				this.state = 23;
		return;
	    }
	    case 24: {
		this.responseBuf = new StringBuffer().append("USER ").
				   append(UM.account.userName).append('\r').append('\n').toString();
		try {
		    this.outStream.write(this.responseBuf.getBytes());
		    this.outStream.flush();
		}
		catch (Exception ex) {
		    ex.printStackTrace();
			this.abortWithError("\u5411ftp\u670d\u52a1\u5668\u53d1\u9001usr\u4fe1\u606f\u51fa\u9519\uff0c\u9000\u51fa\u79bb\u7ebf\u6587\u4ef6\u4f20\u9001");

		}

		  this.responseBuf = "";
		  this.state = 25;
		return;
	    }
	    // 读取服务器应答
	    case 25: {
		if (this.sendWorker != null) {
		    this.sendWorker.running = false;
		    this.sendWorker = null;
		}
			if (this.aborted) {
					this.running = false;

					try {
						// the data connection and its server socket exist only from state 27 on
						if (this.dataIn != null)
						    this.dataIn.close();
						this.inReader.close();
						  this.outStream.close();
						this.socket.close();
						if (this.serverSocket != null)
						    this.serverSocket.close();
					}
					catch (IOException ee) {
						ee.printStackTrace();
					}

					this.inReader = null;
					this.outStream = null;
					this.dataIn = null;
					this.socket = null;
					this.serverSocket = null;
					if (this.recvWorker != null)
					    this.recvWorker.active = false;
					return;
				}

		try {

			int c = this.inReader.read();
			// -1 means the server closed the control connection, so this is raised as an error.
			if (c == -1) {
			    throw new IOException("the ftp server closed the connection");
			}
			this.responseBuf += (char) c;
						  if (this.responseBuf.indexOf("\r\n") ==
							  -1) {
							  break;
						  }
						this.responseBuf = this.responseBuf.
										   substring(0,
							this.responseBuf.indexOf(' '));
							// 220 is the greeting; USER was already sent, so the form stays in 25
							// for the next reply.
							if (this.responseBuf.equals("220")) {
								UM.session.statusCanvas.setReturnScreen(UM.session);
								UM.session.statusCanvas.setMessage("\u670d\u52a1\u5668\u5c31\u7eea\uff0c\u6b63\u5728\u9a8c\u8bc1\u7528\u6237\u540d");
								this.responseBuf = "";
							return;
						    }
							// 331 asks for the password, which state 26 sends.
							if (this.responseBuf.equals("331")) {
									UM.session.statusCanvas.setMessage("\u7528\u6237\u540d\u9a8c\u8bc1\u901a\u8fc7\uff0c\u6b63\u5728\u9a8c\u8bc1\u5bc6\u7801");
									this.responseBuf = "";
									this.state = 26;
							return;
						    }
							// 230 means logged in; state 27 opens the data port.
							if (this.responseBuf.equals("230")) {
								UM.session.statusCanvas.setMessage("\u7528\u6237\u9a8c\u8bc1\u901a\u8fc7\uff0c\u5411\u670d\u52a1\u5668\u53d1\u9001\u6570\u636e\u8fde\u63a5");
								this.responseBuf = "";
								this.state = 27;
							return;
						    }
							// 200 accepts the data port; state 28 requests the file.
							if (this.responseBuf.equals("200")) {
								UM.session.statusCanvas.setMessage("\u6570\u636e\u8fde\u63a5\u5df2\u5efa\u7acb\uff0c\u5411\u670d\u52a1\u5668\u53d1\u9001\u6587\u4ef6\u4fe1\u606f");
						this.responseBuf = "";
								this.state = 28;
						return;
					    }
							if (this.responseBuf.equals("150")) {
								System.out.println("\n\u6240\u6709\u9a8c\u8bc1\u5747\u5df2\u901a\u8fc7\uff0c\u51c6\u5907\u4f20\u9001\u6587\u4ef6");
								UM.session.statusCanvas.setMessage("\u6240\u6709\u9a8c\u8bc1\u5747\u5df2\u901a\u8fc7\uff0c\u51c6\u5907\u4f20\u9001\u6587\u4ef6");
						this.responseBuf = "";
								UM.session.statusCanvas.setReturnScreen(UM.session);
							return;
						    }
						// 226 ends the transfer reply; the form stays in 25.
						if (this.responseBuf.equals("226")) {
							break;
						    }

							// Any reply code not listed above aborts the offline receive.
							this.abortWithError("\u79bb\u7ebf\u6587\u4ef6\u670d\u52a1\u5668\u8fde\u63a5\u5931\u8d25\u6216\u7f51\u7edc\u9519\u8bef\uff0c\u9000\u51fa\u79bb\u7ebf\u6587\u4ef6\u4f20\u9001");
					    return;
		}
		catch (Exception ex) {
		    ex.printStackTrace();
				// If the form was already aborted, the failure is only logged.
				if (!this.aborted)
					this.abortWithError("\u4e0eftp\u670d\u52a1\u5668\u9a8c\u8bc1\u51fa\u9519\uff0c\u9000\u51fa\u79bb\u7ebf\u6587\u4ef6\u63a5\u6536");
		}

		break;
	    }
	    case 26: {
		this.responseBuf = new StringBuffer().append("PASS ").
				   append(UM.account.password).append('\r').append('\n').toString();
		try {
		    this.outStream.write(this.responseBuf.getBytes());
		    this.outStream.flush();
		}
		catch (Exception ex) {
		    ex.printStackTrace();
			this.abortWithError("\u5411ftp\u670d\u52a1\u5668\u53d1\u9001usr\u4fe1\u606f\u51fa\u9519\uff0c\u9000\u51fa\u79bb\u7ebf\u6587\u4ef6\u4f20\u9001");

		}

		this.responseBuf = "";
			this.state = 25;
			return;
		}
	    case 27: {
		// FtpPortThread starts only on the first pass in state 27.
		if (!this.dataStarted) {
		    new FtpPortThread(this).start();

		}
		this.dataStarted = true;
		return;
	    }

	    case 28: {
			// RETR names the server-side key. acceptAndOpen then blocks until the server connects
			// back to the listening socket.
			this.responseBuf = new StringBuffer().append("RETR ")
							   .append(this.sessionKey).append('\r').append('\n').
									toString();
		try {
	    this.outStream.write(this.responseBuf.getBytes());
	    this.outStream.flush();

			this.acceptedConn = this.serverSocket.acceptAndOpen();
	    this.dataIn = new ConnectionHolder(this.acceptedConn.openInputStream());

	    // The receiver is created only after the data connection exists, because it reads from
	    // dataIn.
	    this.recvWorker = new FileReceiver(this);
		this.recvWorker.active = true;
	    this.recvWorker.waitFor102 = true;

	    this.recvWorker.startReceiving();
	    this.dataStarted = true;
	    this.responseBuf = "";
			this.state = 25;
			return;
		}
		catch (Exception ex) {
		    ex.printStackTrace();
			this.abortWithError("\u5411ftp\u670d\u52a1\u5668\u53d1\u9001usr\u4fe1\u606f\u51fa\u9519\uff0c\u9000\u51fa\u79bb\u7ebf\u6587\u4ef6\u4f20\u9001");
			return;

		}
	    }
	    default:
		break;
	    }
    }

    /**
     * endTransfer
     */
    private void endTransfer() {
	// Ends the loop and shows which peer stopped which file, returning to the stored display.
	this.running = false;
	UM.session.statusCanvas.setReturnScreen(this.returnDisplay);
	UM.session.statusCanvas.setEnabled(true);
	UM.session.statusCanvas.setStateNormal();
	UM.session.statusCanvas.setMessage("信息:"
					   +
					   "\n" + this.peerName + "中止了文件" + this.fileName +
					   "的传输\n");
	FileListScreen.openHome();
	UM.session.statusCanvas.setActive(true);
	this.current = UM
					    .session.statusCanvas;
    }

	/**
	 * stopTransfer
	 */
	public final void stopTransfer() {
		// Stops this side of the transfer and tells the other side.
		try {
			switch (this.mode) {
				case 1: {

					this.pendingCmd = "FileRecvStop";
					this.state = 3;
					if (this.peerIp.length()==0) this.peerIp="127.0.0.1";
					if (this.peerPort.length()==0) this.peerPort="0";
					if (this.localIp.length()==0) this.localIp="127.0.0.1";
					if (this.localPort.length()==0) this.localPort="0";
						// The counter is incremented before use: at 4 the id is "jcl_5" and the
						// counter becomes 5.
						JabberConnection.
						sendFileTransferRequest(
								new StringBuffer().append(this.idPrefix).
								append(++
									   transferCounter).toString(),
								this.peerName,
								this.fileName,
								String.valueOf(this.fileSize),
								this.sessionKey,
								"FileSendStop", this.peerIp,
								this.peerPort, this.localIp, this.localPort);

					// When the peer itself stopped, its notice is kept instead of the "you
					// stopped" message.
					if (!this.stopRequested)
						UM.session.statusCanvas.setMessage("\u60a8\u4e3b\u52a8\u4e2d\u6b62\u4e86\u6587\u4ef6\u53d1\u9001\uff0c\u8bf7\u7ee7\u7eed\u9009\u62e9\u5f85\u53d1\u9001\u7684\u6587\u4ef6");
					if (this.sendWorker != null)
						this.sendWorker.running = false;

					UM.session.statusCanvas.setEnabled(false);
					break;
				}

				// Receiving: the loop ends and the form is marked aborted. The peer is told
				// FileRecvStop only online, since offline there is no peer to notify.
				case 2: {
					this.pendingCmd = "FileSendStop";
					this.running = false;
					this.aborted = true;

					if (!this.offlineMode)
						JabberConnection.
								sendFileTransferRequest(this.remoteSessionKey,
								this.peerName, this.fileName,
								String.valueOf(this.fileSize),
								this.sessionKey,
								"FileRecvStop",
								this.peerIp, this.peerPort,"127.0.0.1","0");
					if (this.recvWorker != null) {
						this.recvWorker.active = false;
						this.recvWorker.waitFor102 = false;
					}

					UM.session.statusCanvas.setMessage("\u60a8\u4e3b\u52a8\u4e2d\u6b62\u4e86\u6587\u4ef6\u63a5\u6536");
					UM.session.statusCanvas.setEnabled(true);
					UM.session.statusCanvas.setStateNormal();
					UM.session.statusCanvas.setReturnScreen(FileListScreen.currentScreen);
					break;
				}
			}
		}
		catch (Exception ex) {
		    ex.printStackTrace();
		}
		// Afterwards the key is empty and aborted is true, so later messages for the old sid are
		// treated as foreign and abortWithError does not repeat the stop.
		this.pendingCmd = "";
		this.sessionKey = "";
		this.aborted = true;

    }

    /**
     * getMode
     *
     * @return byte
     */
    public final byte getMode() {
	return this.mode;
    }

    /**
     * exitToMain
     */
    public final void exitToMain() {
	// Leaves upload mode and ends the loop before StartupThread runs.
	UM.session.setUploadMode(false);
	this.running = false;
	new StartupThread(this).start();
    }

    /**
     * resetConnections
     */
    public final void resetConnections() {
	// Stops the workers first, then closes each stream and connection separately, ignoring
	// failures. A field is nulled only when its close succeeded.
	if (this.sendWorker != null) {
	    this.sendWorker.running = false;
	    this.sendWorker = null;
	}
	if (this.recvWorker != null) {
	    this.recvWorker.active = false;
	    this.recvWorker.waitFor102 = false;
	    this.recvWorker = null;

	}
	if (this.inStream != null) {
	    try {
		this.inStream.close();
		this.inStream = null;
	    }
	    catch (Exception ex) {}
	}
	if (this.fileOutStream != null) {
	    try {

		this.fileOutStream.close();
		this.fileOutStream = null;
	    }
	    catch (Exception ex) {}
	}

	// The file connection is closed only while still open.
	if (this.fileConnection != null){
		if (this.fileConnection.isOpen()){
	    try {
		this.fileConnection.close();
		this.fileConnection = null;
	}
	    catch (IOException e) {
		e.printStackTrace();
	}
		}
	}
	if (this.inReader != null) {
	    try {
		this.inReader.close();
		this.inReader = null;
	}
	    catch (Exception ex) {}
	}
	if (this.outStream != null) {
	    try {
		this.outStream.close();
		this.outStream = null;
	}
	    catch (Exception ex) {}
	}
	if (this.socket != null) {
	    try {
		this.socket.close();
		this.socket = null;
	}
	    catch (IOException ex) {}
	}
	if (this.dataIn != null) {
	    try {
		this.dataIn.close();
		this.dataIn = null;
	}
	    catch (Exception ex) {}
	}
	if (this.acceptedConn != null) {
	    try {
		this.acceptedConn.close();
		this.acceptedConn = null;

	}
	    catch (Exception ex) {}
	}
	if (this.serverSocket != null) {
	    try {
		this.serverSocket.close();
		this.serverSocket = null;
	}
	    catch (IOException ex) {}
	}

    }
    /**
     * Closes the file connection left open by a failed step, and drops it.
     */
    final void closeFileConnection() {
	// The field is nulled even when close throws, so a failed step never leaves a stale
	// connection.
	try {
	    if (this.fileConnection != null)
		this.fileConnection.close();
	}
	catch (IOException e) {}
	this.fileConnection = null;
    }

    /**
     * Stops the loop and both workers. Only the first error in a transfer calls stopTransfer and
     * shows the message, because stopTransfer sets aborted.
     */
    public final void abortWithError(String errorMessage){
    	System.out.println(errorMessage);
		this.running = false;
		if (this.sendWorker != null){
			this.sendWorker.running = false;
		}
		if (this.recvWorker != null){
			this.recvWorker.active = false;
		}

		if (!this.stopRequested && !this.aborted && !this.closing){
			this.stopTransfer();

			UM.session.statusCanvas.setEnabled(true);
			UM.session.statusCanvas.setReturnScreen(FileListScreen.currentScreen);
			UM.session.statusCanvas.setMessage(errorMessage);

			UM.session.statusCanvas.setStateNormal();
			FileListScreen.openHome();
			UM.session.statusCanvas.setActive(true);
			this.current = UM
			    .session.statusCanvas;
		}
	}

	/**
	 * Accessors used by the thread and worker classes.
	 */
	static String getResponseBuf(FileTransferForm form) {
		// Static accessors that take the form, used by the thread and worker classes to reach
		// private fields.
		return form.responseBuf;
	}

	static void setResponseBuf(FileTransferForm form, String s) {
		form.responseBuf = s;
	}

	static long getProgressKiloBytes(FileTransferForm form) {
		return form.progressKiloBytes;
	}

	static void setProgressKiloBytes(FileTransferForm form, long l) {
		form.progressKiloBytes = l;
	}

	static long getProgressMegaBytes(FileTransferForm form) {
		return form.progressMegaBytes;
	}

	static void setProgressMegaBytes(FileTransferForm form, long l) {
		form.progressMegaBytes = l;
	}

	static long getProgressBytes(FileTransferForm form) {
		return form.progressBytes;
	}

	static void setProgressBytes(FileTransferForm form, long l) {
		form.progressBytes = l;
	}

	static int getDotIndex(FileTransferForm form) {
		return form.dotIndex;
	}

	static void setDotIndex(FileTransferForm form, int i) {
		form.dotIndex = i;
	}

	static String getPendingCmd(FileTransferForm form) {
		return form.pendingCmd;
	}

	static void setPendingCmd(FileTransferForm form, String s) {
		form.pendingCmd = s;
	}

	static ConnectionHolder getInReader(FileTransferForm form) {
		return form.inReader;
	}

	/**
	 * Always nulls the field; the holder argument is not read.
	 */
	static void clearInReader(FileTransferForm form, ConnectionHolder holder) {
		form.inReader = null;
	}

	static ConnectionHolder getDataIn(FileTransferForm form) {
		return form.dataIn;
	}

	static SocketConnection getSocket(FileTransferForm form) {
		return form.socket;
	}

	static void clearSocket(FileTransferForm form, SocketConnection connection) {
		form.socket = null;
	}

	static InputStream getInputStream(FileTransferForm form) {
		return form.inStream;
	}

	static void setInputStream(FileTransferForm form, InputStream stream) {
		form.inStream = stream;
	}

	static OutputStream getOutputStream(FileTransferForm form) {
		return form.outStream;
	}

	static void setOutputStream(FileTransferForm form, OutputStream stream) {
		form.outStream = stream;
	}

	static OutputStream getFileOutStream(FileTransferForm form) {
		return form.fileOutStream;
	}

	static String getSelectedItem(FileTransferForm form) {
		return form.selectedItem;
	}

	static boolean isAborted(FileTransferForm form) {
		return form.aborted;
	}

	static void setAborted(FileTransferForm form, boolean flag) {
		form.aborted = flag;
	}

	/**
	 * Always sets aborted to false, whatever flag is passed.
	 */
	static void clearAborted(FileTransferForm form, boolean flag) {
		form.aborted = false;
	}

	static void setReturnDisplay(FileTransferForm form, Displayable d) {
		form.returnDisplay = d;
	}

	/**
	 * Instance accessors for the same shared fields, used by the workers through a form reference.
	 */
	public final String getResponseBuf() {
		return this.responseBuf;
	}

	public final void setResponseBuf(String s) {
		this.responseBuf = s;
	}

	public final OutputStream getOutputStream() {
		return this.outStream;
	}

	public final void setFileOutStream(OutputStream stream) {
		this.fileOutStream = stream;
	}

	public final String getFileUrl() {
		return this.fileUrl;
	}

	public final void setFileUrl(String url) {
		this.fileUrl = url;
	}

	public final String getHeaderInfo() {
		return this.headerInfo;
	}

	public final FileReceiver getRecvWorker() {
		return this.recvWorker;
	}

	public final void setRecvWorker(FileReceiver receiver) {
		this.recvWorker = receiver;
	}

	public final FileSender getSendWorker() {
		return this.sendWorker;
	}

	public final void setSendWorker(FileSender sender) {
		this.sendWorker = sender;
	}

	/**
	 * Fraction of free heap treated as allocatable, shared with the classes that check sizes.
	 */
	public final float getMemRatio() {
		return this.memRatio;
	}

	public final Displayable getReturnDisplay() {
		return this.returnDisplay;
	}

	public final StringItem getInfoItem() {
		return this.infoItem;
	}

	public final TextField getNameField() {
		return this.nameField;
	}

	public final ServerSocketConnection getServerSocket() {
		return this.serverSocket;
	}

	public final void setServerSocket(ServerSocketConnection connection) {
		this.serverSocket = connection;
	}

	public final String getPortArgument() {
		return this.portArgument;
	}

	public final void setPortArgument(String argument) {
		this.portArgument = argument;
	}

}
