/**
 * Holds the fixed Chinese interface texts as public static constants. They cover login and account
 * labels, status and mood labels, friend and group editing, error and progress messages, and
 * notification tags. Each constant is built with new String, so it is a separate object rather
 * than the interned literal, and comparisons against literals need equals instead of ==.
 */
public final class UiStrings {
/*
 * 请求确认
 */
    public static final String requestConfirm = new String("请求确认");

    public static final String info = new String("信息");

    static {
        new String("Messages");
        new String("对话");
    }

    public static final String statusIdle = new String("状态：空闲");

    public static final String changeStatus = new String("修改状态");

    public static final String mood = new String("心情：");

    public static final String priority = new String("优先级");

    public static final String editFriend = new String("编辑好友");

    public static final String createGroup = new String("创建新组");

    public static final String theme = new String("主题：");

    public static final String fromLabel = new String("来自:");

    public static final String sendTo = new String("发送到:");

    public static final String login = new String("用户登录");

    public static final String account = new String("用户帐号");

    public static final String nickname = new String("昵称");

    static {
        new String("群组");
        new String("服务器");
    }

    public static final String password = new String("密码");

    public static final String iAm = new String("我是……");

    static {
        new String("在线");
        new String("离线");
    }

    public static final String idle = new String("空闲");

    public static final String acceptChat = new String("接受聊天");

    public static final String busy = new String("忙碌");

    public static final String leave = new String("离开");

    public static final String leaveLong = new String("长久离开");

    static {
        new String("隐身");
        new String("同步");
    }

    public static final String error = new String("错误");

    public static final String genericError = new String("程序出错！");

    public static final String connectFailed = new String("与服务器连接失败！");

    public static final String loginFailed = new String("用户名或密码错误！");

    public static final String loggingIn = new String("登录中……");

    public static final String connect = new String("连接");

    public static final String downloadFriends = new String("下载好友列表……");

    public static final String newMessage = new String("新消息");

    public static final String newFile = new String("[新文件]");

    /**
     * Seven status labels, indices 0 to 6, in this order: idle, accept chat, busy, away, long
     * away, offline and invisible.
     */
    public static final String[] statusNames = {
            "空闲",
            "接受聊天",
            "忙碌",
            "离开",
            "长时间离开",
            "离线",
            "隐身"
    };

    static {
        String[] connectModes = {
                "普通连接",
                "SSL 连接"
        };
    }

}
