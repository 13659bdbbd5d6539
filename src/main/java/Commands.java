/*
 * Holds one shared instance of each menu command, so screens can add them and listeners can tell
 * them apart by reference, as ComposeForm does when it compares a command with == against
 * Commands.ok. Each Command pairs a label with an MIDP command type and a priority. The type lets
 * the device decide where to place the command, for example on a soft key or in a menu. Among
 * commands of the same type, a lower priority number ranks first.
 */
import javax.microedition.lcdui.Command;

/**
 * Application commands (menu items)
 */
public final class Commands {
    /**
     * Login, exit, accept and ok all use priority 0, so on a screen they come ahead of same-typed
     * commands with priority 1 or 2, such as send.
     */
    public static final Command login = new Command("\u767b\u5f55", Command.OK, 0);
    public static final Command logout = new Command("\u6ce8\u9500. . .", Command.ITEM, 1);
    public static final Command exit = new Command("\u9000\u51fa", Command.EXIT, 0);
    /**
     * The session command is typed BACK like back below, and its priority 1 ranks it after back's
     * 0 when both appear on one screen.
     */
    public static final Command session = new Command("\u4f1a\u8bdd", Command.BACK, 1);
    public static final Command send = new Command("\u53d1\u9001", Command.OK, 2);
    public static final Command changeStatus = new Command("\u4fee\u6539\u72b6\u6001", Command.ITEM, 1);
    public static final Command instantMessage = new Command("\u5373\u65f6\u6d88\u606f", Command.ITEM, 1);
    public static final Command editFriend = new Command("\u7f16\u8f91\u597d\u53cb", Command.ITEM, 1);
    public static final Command addFriend = new Command("\u6dfb\u52a0\u597d\u53cb", Command.ITEM, 1);
    public static final Command deleteFriend = new Command("\u5220\u9664\u597d\u53cb", Command.ITEM, 1);
    public static final Command delete = new Command("\u5220\u9664", Command.ITEM, 1);
    public static final Command refreshList = new Command("\u5237\u65b0\u5217\u8868", Command.ITEM, 1);
    public static final Command chatHistory = new Command("\u804a\u5929\u8bb0\u5f55", Command.ITEM, 1);

    static {
        new Command("清除聊天记录", Command.ITEM, 1);
    }

    /**
     * The page commands use type SCREEN, which applies to the whole displayable rather than to a
     * selected item.
     */
    public static final Command nextPage = new Command("\u4e0b\u4e00\u9875", Command.SCREEN, 0);
    public static final Command previousPage = new Command("\u4e0a\u4e00\u9875", Command.SCREEN, 0);
    public static final Command back = new Command("\u540e\u9000", Command.BACK, 0);
    public static final Command accept = new Command("\u63a5\u53d7", Command.OK, 0);
    public static final Command reject = new Command("\u62d2\u7edd", Command.CANCEL, 0);
    public static final Command ok = new Command("\u786e\u5b9a", Command.OK, 0);
    public static final Command cancel = new Command("\u53d6\u6d88", Command.CANCEL, 0);
    public static final Command sendFile = new Command("\u53d1\u9001\u6587\u4ef6", Command.ITEM, 1);
    public static final Command receiveOfflineFile = new Command("\u63a5\u6536\u79bb\u7ebf\u6587\u4ef6", Command.ITEM, 1);
    public static final Command viewTransferProgress = new Command("\u67e5\u770b\u6587\u4ef6\u4f20\u9001\u8fdb\u5ea6", Command.ITEM, 1);
    public static final Command commonPhrases = new Command("\u5e38\u7528\u8bed", Command.ITEM, 1);
    /**
     * Priorities 0x1c and 0x1d (28 and 29) put these two OK commands after every other OK command
     * here, which use 0 to 2, and put edit before view.
     */
    public static final Command editProfile = new Command("\u4fee\u6539\u4e2a\u4eba\u4fe1\u606f", Command.OK, 0x0001c);
    public static final Command viewProfile = new Command("\u67e5\u770b\u8d44\u6599", Command.OK, 0x0001d);
}
