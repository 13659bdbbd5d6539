/*
 * Shows a transfer status screen: a logo, a title and wrapped message text are drawn into an
 * off-screen image, and a Timer runs RepaintTask every 200 ms while the canvas is active. The soft
 * commands follow a byte state: 0 offers yes and overwrite, 1 offers confirm, 2 offers switch and
 * stop, and stop is also removed when leaving state 3. Each command acts on the transfer held in
 * UM.session.transfer and usually returns to returnScreen through close. RepaintTask and
 * sizeChanged both hold UM.lock, and the buffer must exist before the first paint.
 */
import java.io.IOException;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChatCanvas extends Canvas
        implements CommandListener {
    
    /**
     * Screen that close and setActive(false) show. setReturnScreen and setBackScreen both set it.
     */
    private Displayable returnScreen = null;
    /**
     * RepaintTask reads this through isActiveCanvas and only redraws while it is true.
     */
    private boolean active = false;

    /**
     * When false, the confirm command skips the transfer cleanup and only closes the canvas.
     */
    private boolean enabled = true;


    private Command confirmCommand = new Command("确定", Command.EXIT, 0);
    private Command yesCommand = new Command("是", Command.OK, 0);// Command to "yes"

    private Command overwriteCommand = new Command("否(覆盖)", Command.CANCEL, 0);

    private Command switchCommand = new Command("切换窗体", Command.OK, 0);

    private Command stopCommand = new Command("中止", Command.CANCEL, 0);

    private Vector queue = null;

    public static Image logoImage = null;
    public static Image fileImage = null;
    public static Image folderImage = null;

    /**
     * Starts at 1, which matches the confirm command that the constructor adds.
     */
    private byte state = 1;

    private Graphics buffer = null;

    private String title = "";

    private String message = "";

    private int width = 0;

    private int height = 0;

    private int offsetX = 0;

    private int offsetY = 0;

    private int logoHeight = 0;

    private int logoWidth = 0;

    private Font font = null;

    private Image bufferImage = null;

    private Timer timer = null;

    private RepaintTask repaintTask = null;

    private ChatCanvas self = null;

    public ChatCanvas() {
        addCommand(confirmCommand);
        setCommandListener(this);
        try {
            // The images are static, so they are loaded once and shared by every instance. A
            // failed load leaves the image null, and the next constructor tries again.
            if (logoImage == null) {
                logoImage = Image.createImage("/logo.png");
            }
            // If the logo fails to load, the exception skips these lines, so logoWidth and
            // logoHeight stay 0.
            logoHeight = logoImage.getHeight();
            logoWidth = logoImage.getWidth();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            if (fileImage == null) {
                fileImage = Image.createImage("/file.png");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            if (folderImage == null) {
                folderImage = Image.createImage("/floder.png");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        queue = new Vector(20, 10);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        self = this;
    }

    /**
     * Must run before the first paint, because paint draws only into buffer.
     */
    public final void createBuffer() {
        try {
            bufferImage = Image.createImage(getWidth(), getHeight());
            buffer = bufferImage.getGraphics();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopTimer() {
        if (timer != null) {
            repaintTask.cancel();
            timer.cancel();
            timer = null;
            repaintTask = null;
        }
    }

    public final void startTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
            repaintTask = null;
        }
        repaintTask = new RepaintTask(this);
        timer = new Timer();
        // The first repaint runs at once and then repeats every 200 ms.
        timer.schedule(repaintTask, 0L, 200L);
    }

    public final void sizeChanged(int width, int height) {
        // Holding UM.lock keeps RepaintTask from painting while the buffer is replaced. The active
        // flag is saved, cleared and then restored around the swap.
        synchronized (UM.lock) {
            try {
                stopTimer();
                boolean active = this.active;
                this.active = false;

                bufferImage = null;
                buffer = null;
                bufferImage = Image.createImage(width, height);
                buffer = bufferImage.getGraphics();
                this.active = active;
                startTimer();
            } catch (Exception e) {
                // The timer is restarted even when the buffer could not be created, so periodic
                // repainting resumes.
                startTimer();
                e.printStackTrace();
            }
        }
    }

    public final void setReturnScreen(Displayable ds) {
        returnScreen = ds;
        // Also makes ds the transfer's current screen, which setBackScreen does not do.
        if (UM.session.transfer != null) {
            UM.session.transfer.current = ds;
        }
    }

    public final void layout() {
        width = getWidth();
        height = getHeight();
        // This centres the logo horizontally and puts its top at a third of the free height. For
        // example, a width of 176 with a logo 100 wide gives offsetX 38. A height of 208 with a
        // logo 100 high gives 108 * 0.33 = 35.64, which is truncated to 35.
        offsetX = (width - logoWidth) / 2;
        offsetY = (int) ((double) (height - logoHeight) * 0.33D);
        message.length();
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == confirmCommand) {
            if (enabled) {
                // The offline state and the pending file are reset both before and after the
                // transfer is torn down.
                UM.account.resetOfflineState();
                UM.account.clearPendingFile();
                if (UM.session.transfer != null) {
                    // For a closing transfer, the offline file from the peer is accepted with the
                    // session key, and the offline file list is refreshed for that peer.
                    if (UM.session.transfer.closing) {
                        UM.account.acceptOfflineFile(UM.session.transfer.peerName, UM.session.transfer.sessionKey);
                        UM.session.offlineFileList.refreshIfSender(UM.session.transfer.peerName);
                    }
                    UM.session.transfer.exitToMain();
                    UM.session.transfer = null;
                    UM.account.resetOfflineState();
                    UM.account.clearPendingFile();
                }
                System.gc();
            }
            // Swaps the congratulation title back to the file-transfer title so the canvas can be
            // reused.
            if (getTitle().equals("恭喜")) {
                setTitle("文件传送");
            }
            close();
            // When enabled is true this is null, because the transfer was cleared above. It is
            // only non-null when enabled was false.
            if (UM.session.transfer != null) {
                FileTransferForm.setAborted(UM.session.transfer, false);
            }
        }
        if (c == yesCommand) {
            // Needs a non-null transfer. The canvas closes, switches back to the confirm command,
            // and then shows the transfer form directly.
            UM.session.transfer.state = 21;
            close();
            setStateNormal();
            UM.show(UM.session.transfer);
            UM.session.transfer.current = UM.session.transfer;
        }
        if (c == overwriteCommand) {
            // An online transfer moves to state 20. An offline one first prepares the file URL and
            // moves to 22. Both then switch to the switch and stop commands without closing.
            if (!UM.session.transfer.offlineMode) {
                UM.session.transfer.state = 20;
                setStateSwitch();
                return;
            } else {
                UM.session.transfer.prepareFileUrl();
                UM.session.transfer.state = 22;
                setStateSwitch();
                return;
            }
        }
        if (c == stopCommand) {
            if (UM.session.transfer != null) {
                UM.session.transfer.stopTransfer();
                // In state 3 the transfer is aborted with a timeout message. Otherwise a mode-1
                // transfer makes its file list the return target and resets its connections. Stop
                // does not close the canvas; it only swaps in the confirm command.
                if (state == 3) {
                    UM.session.transfer.abortWithError("文件传输超时，退出传送");
                } else {
                    if (UM.session.transfer.getMode() == 1) {
                        returnScreen = UM.session.transfer.fileList;
                        UM.session.transfer.resetConnections();
                    }
                    setStateNormal();
                }
            } else {
                // With no transfer, the later confirm returns to FileListScreen.currentScreen.
                setStateNormal();
                returnScreen = FileListScreen.currentScreen;
            }
        }
        if (c == switchCommand) {
            close();
        }
    }

    public final void setTitle(String t) {
        title = t;
    }

    public final String getTitle() {
        return title;
    }

    /**
     * When true, the timer starts and this canvas is shown. When false, the timer stops and
     * returnScreen is shown.
     */
    public final void setActive(boolean active) {
        this.active = active;
        if (active) {
            startTimer();
            UM.show(this);
            return;
        } else {
            stopTimer();
            UM.show(returnScreen);
            return;
        }
    }

    public final void setBackScreen(Displayable ds) {
        returnScreen = ds;
    }

    public final void setMessage(String message) {
        this.message = message;
    }

    public final boolean isActive() {
        return active;
    }

    /**
     * When the target is the session screen, it is also recorded as FileListScreen.currentScreen.
     */
    private void close() {
        active = false;
        stopTimer();
        if (returnScreen == UM.session) {
            FileListScreen.currentScreen = UM.session;
            UM.show(UM.session);
        } else {
            UM.show(returnScreen);
        }
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final byte getState() {
        return state;
    }

    public final void showConfirm() {
        switch (state) {
            case 1:
                removeCommand(confirmCommand);
                break;
            // There is no break here, so state 2 falls through and removes both the switch and
            // stop commands.
            case 2:
                removeCommand(switchCommand);
            case 3:
                removeCommand(stopCommand);
                break;
        }
        addCommand(yesCommand);
        addCommand(overwriteCommand);
        state = 0;
    }

    /**
     * Removes all five commands but leaves state unchanged.
     */
    public final void clearCommands() {
        removeCommand(confirmCommand);
        removeCommand(switchCommand);
        removeCommand(overwriteCommand);
        removeCommand(stopCommand);
        removeCommand(yesCommand);
    }

    public final void setStateNormal() {
        switch (state) {
            case 0:
                removeCommand(yesCommand);
                removeCommand(overwriteCommand);
                break;
            // Falls through as in showConfirm, so state 2 removes both switch and stop.
            case 2:
                removeCommand(switchCommand);
            case 3:
                removeCommand(stopCommand);
                break;
        }
        addCommand(confirmCommand);
        state = 1;
    }

    /**
     * Re-adding commands that are already present has no effect. Requires UM.session.transfer
     * to be non-null.
     */
    public final void setStateSwitch() {
        switch (state) {
            case 0:
                removeCommand(yesCommand);
                removeCommand(overwriteCommand);
                break;
            case 1:
                removeCommand(confirmCommand);
                break;
            case 3:
                removeCommand(stopCommand);
                break;
        }
        addCommand(switchCommand);
        addCommand(stopCommand);
        UM.session.setUploadMode(true);
        // Makes this canvas the transfer's current screen while the transfer continues.
        UM.session.transfer.current = this;

        state = 2;
    }

    /**
     * Draws off-screen and then copies the buffer, so createBuffer or sizeChanged must have run
     * first.
     */
    protected final void paint(Graphics g) {

        buffer.setColor(0xffffff);
        buffer.fillRect(0, 0, getWidth(), getHeight());

        buffer.drawImage(logoImage, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);

        buffer.setColor(0);
        buffer.setFont(font);
        buffer.drawString(title, 2, 2, Graphics.TOP | Graphics.LEFT);

        // Moves the origin to 2 pixels below the logo so the wrapped text starts under it. For
        // example, offsetY 35 with logoHeight 100 puts the text at y 137. The next translate
        // undoes this so the following paint starts at 0.
        buffer.translate(0, offsetY + logoHeight + 2);
        TextRenderer.drawWrappedText(message, font, buffer,
                width, height, 0, 0, null);
        buffer.translate(0, -(offsetY + logoHeight + 2));
        g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);

    }


    /**
     * Static accessors used by RepaintTask to check the canvas state.
     */
    static boolean isActiveCanvas(ChatCanvas canvas) {
        return canvas.active;
    }

    static ChatCanvas getSelf(ChatCanvas canvas) {
        return canvas.self;
    }
}
