/*
 * Runs a polling worker thread that writes bytes to the transfer session's output stream, in one
 * of two modes chosen by sendingFile. In message mode it writes whatever byte array setPayload
 * last stored and then drops it. In file mode it reads the whole selected file into memory and
 * sends it, in 8192-byte blocks with progress text when the file is larger than that. The thread
 * shares the session's streams, socket, file connection, pending command and progress fields with
 * FileTransferForm, reaching them through its static accessors. A pending command ending in
 * "FileRecvStop" tears the session down, and success or any exception clears running so the loop
 * ends.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.file.FileConnection;

// writes queued data, or a selected file, to the transfer connection
final class FileSender implements Runnable {

    /**
     * Bytes waiting to be written: a setPayload message, or the whole file contents in file mode;
     * null means no message is queued.
     */
    private byte[] buffer;
    /**
     * Loop flag of run: true from construction, cleared on success, on a stop found after the
     * block loop, or on any exception; the block loop also checks it between blocks.
     */
    public boolean running;
    /**
     * Selects file mode when true; run resets it to false after a completed send or a stop found
     * after the block loop.
     */
    public boolean sendingFile;
    private Thread worker;
    private FileTransferForm session;

    /**
     * The sender starts idle: no payload, message mode, running true, and no thread until start is
     * called.
     */
    FileSender(FileTransferForm transferForm) {
        session = transferForm;
        buffer = null;
        running = true;
        sendingFile = false;
        worker = null;
    }

    /**
     * Encodes with the platform default charset and replaces any payload not yet written; run
     * writes it on a later pass while in message mode.
     */
    public final void setPayload(String payload) {
        buffer = payload.getBytes();
    }

    /**
     * Each call creates a new thread running this object's loop; nothing is sent until this is
     * called.
     */
    public final void start() {
        worker = new Thread(this);
        worker.start();
    }

    /**
     * The try sits inside the loop and every handler clears running, so the loop ends after the
     * first exception.
     */
    public final void run() {
        while (running) {
            try {
                // While the status canvas reports state 3 nothing is written; the pass only sleeps
                // and polls again.
                if (UM.session.statusCanvas.getState() != 3) {
                    if (!sendingFile) {
                        if (buffer != null) {
                            FileTransferForm.getOutputStream(session).write(buffer);
                            FileTransferForm.getOutputStream(session).flush();
                            // Nulling the buffer after the flush keeps the same bytes from being
                            // sent twice.
                            buffer = null;
                        }
                    } else if (session.fileConnection == null || !session.fileConnection.isOpen()) {
                        // The file branch is entered only when the session has no open file
                        // connection, and the whole file is then sent within this single pass; the
                        // receive worker, if any, has its active flag cleared first.
                        if (session.getRecvWorker() != null) {
                            session.getRecvWorker().active = false;
                        }
                        String path = (new StringBuffer("file://")).append(session.currentDir).append(session.fileName).toString();
                        UM.session.statusCanvas.setMessage("开始文件传输");
                        // The long size goes through its decimal string into an int; a size beyond
                        // Integer.MAX_VALUE makes parseInt throw NumberFormatException, which the
                        // last handler reports as a network error.
                        int fileLength = Integer.parseInt(String.valueOf(session.fileSize));
                        session.fileConnection = (FileConnection) Connector.open(path, Connector.READ);
                        // The whole file is held in memory at once, in an array of exactly
                        // fileSize bytes.
                        buffer = new byte[fileLength];
                        FileTransferForm.setInputStream(session, session.fileConnection.openInputStream());
                        // readFully blocks until the array is full; a file shorter than fileSize
                        // raises EOFException, an IOException, which ends the transfer.
                        new DataInputStream(FileTransferForm.getInputStream(session)).readFully(buffer);
                        // Files of at most 8192 bytes, exactly 8192 included, skip the block loop
                        // and go out in one write below.
                        if (session.fileSize > 8192L) {
                            // send in 8 KB blocks, checking for a stop request before each
                            int last;
                            // size is the count of bytes not yet sent, recomputed from fileSize
                            // after each block.
                            long size = session.fileSize;
                            byte nBlock[] = new byte[8192];
                            // last counts blocks sent and last << 13 is last * 8192. For a
                            // 20000-byte file size runs 20000, 11808, then 3616, so two full
                            // blocks go out here and 3616 bytes remain for the tail.
                            for (last = 0; size >= 8192L && running; size = session.fileSize - (last << 13)) {
                                // A peer stop is checked before each block. On stop, the streams,
                                // reader, socket and file are closed and the thread ends without
                                // sending more.
                                if (FileTransferForm.getPendingCmd(session).endsWith("FileRecvStop") && running) {
                                    session.state = 3;
                                    session.sessionKey = "";
                                    // The session key and the send-worker reference are cleared
                                    // only in this in-loop stop, not in the one after the loop.
                                    session.setSendWorker(null);
                                    // The aborted flag picks the message: false means the peer
                                    // stopped receiving; true means a local abort, which shows its
                                    // message only when stopRequested is false, and the flag is
                                    // then reset.
                                    if (!FileTransferForm.isAborted(session)) {
                                        UM.session.statusCanvas.setMessage((new StringBuffer(String.valueOf(session.peerName))).append("中止了文件").append(session.fileName).append("的接收").toString());
                                    } else {
                                        if (!session.stopRequested) {
                                            UM.session.statusCanvas.setMessage("您主动中止了文件发送，请继续选择待发送的文件");
                                        }
                                        FileTransferForm.setAborted(session, false);
                                    }
                                    UM.session.statusCanvas.setEnabled(false);
                                    UM.session.statusCanvas.setStateNormal();
                                    UM.session.statusCanvas.setReturnScreen(session.fileList);
                                    FileListScreen.openHome();
                                    UM.session.statusCanvas.setActive(true);
                                    session.current = UM.session.statusCanvas;
                                    FileTransferForm.getInputStream(session).close();
                                    FileTransferForm.setInputStream(session, null);
                                    FileTransferForm.getOutputStream(session).close();
                                    FileTransferForm.setOutputStream(session, null);
                                    FileTransferForm.getInReader(session).close();
                                    FileTransferForm.clearInReader(session, null);
                                    FileTransferForm.getSocket(session).close();
                                    FileTransferForm.clearSocket(session, null);
                                    session.closeFileConnection();
                                    return;
                                }
                                for (int i = 0; i < 8192; i++) {
                                    // Copies block number last from offset last * 8192; the loop
                                    // guard size >= 8192 keeps the whole block inside the buffer.
                                    nBlock[i] = buffer[(last << 13) + i];
                                }
                                // Progress counts bytes sent before this block: for the second
                                // block of a 20000-byte file size is 11808, giving 8192 bytes, 8
                                // KB and 0 MB.
                                FileTransferForm.setProgressBytes(session, session.fileSize - size);
                                FileTransferForm.setProgressKiloBytes(session, FileTransferForm.getProgressBytes(session) / 1024L);
                                FileTransferForm.setProgressMegaBytes(session, FileTransferForm.getProgressKiloBytes(session) / 1024L);
                                // The percentage is truncated to an int: 8192 of 20000 bytes is
                                // 40.96, shown as 40%.
                                String corr = (new StringBuffer("文件")).append(session.fileName).append(" 已传输").append((int) (((double) FileTransferForm.getProgressBytes(session) / (double) session.fileSize) * 100D)).append("%").toString();
                                if (FileTransferForm.getProgressMegaBytes(session) != 0L) {
                                    // With at least one whole megabyte, the fraction of the next
                                    // megabyte is formatted: 1,572,864 bytes is 1 MB with 524,288
                                    // left over, which Double.toString writes as "0.5".
                                    FileTransferForm.setResponseBuf(
                                            session,
                                            Double.toString(((double) (FileTransferForm.getProgressBytes(session) - ((FileTransferForm
                                                    .getProgressMegaBytes(session) << 10) << 10)) / 1024D) / 1024D));
                                    FileTransferForm.setDotIndex(session,
                                            FileTransferForm.getResponseBuf(session).indexOf("."));
                                    if (FileTransferForm.getDotIndex(session) != -1 && FileTransferForm.getResponseBuf(session).indexOf('E') == -1) {
                                        // The text is cut at its point, so "0.5" becomes ".5" and
                                        // follows the whole megabytes as "1.5MB".
                                        FileTransferForm
                                                .setResponseBuf(
                                                        session,
                                                FileTransferForm.getResponseBuf(session).substring(FileTransferForm
                                                                .getDotIndex(session)));
                                        // dotIndex still refers to the untrimmed text, where the
                                        // point sits at index 1, so the cut at dotIndex + 2 keeps
                                        // the point and two digits: "0.123456" becomes ".123456"
                                        // and then ".12".
                                        if ((FileTransferForm.getResponseBuf(session).length() - FileTransferForm
                                                .getDotIndex(session)) > 2) {
                                            FileTransferForm
                                                    .setResponseBuf(
                                                            session,
                                                    FileTransferForm.getResponseBuf(session).substring(0,
                                                                FileTransferForm.getDotIndex(session)
                                                                        + 2));
                                        }
                                    } else {
                                        // A Double string without a point, or in E notation for
                                        // a fraction below 0.001, falls back to ".0".
                                        FileTransferForm
                                                .setResponseBuf(session, ".0");
                                    }
                                    corr = (new StringBuffer(String.valueOf(corr)))
                                            .append(" (")
                                            .append(FileTransferForm.getProgressMegaBytes(session))
                                            .append(FileTransferForm.getResponseBuf(session))
                                            .append("MB)").toString();
                                } else if (FileTransferForm.getProgressKiloBytes(session) != 0L) {
                                    // Below one megabyte the kilobyte count is whole, with no
                                    // fraction: 8192 bytes shows as (8KB).
                                    corr = (new StringBuffer(String.valueOf(corr)))
                                            .append(" (")
                                            .append(FileTransferForm.getProgressKiloBytes(session))
                                            .append("KB)").toString();
                                } else {
                                    // Under 1024 bytes sent the raw count is shown, as with (0B)
                                    // for the first block.
                                    corr = (new StringBuffer(String.valueOf(corr)))
                                            .append(" (")
                                            .append(FileTransferForm.getProgressBytes(session))
                                            .append("B)").toString();
                                }
                                // The notice is rebuilt from the total file size on every block,
                                // and the progress fields are overwritten with that total, so
                                // after this step they no longer hold the bytes sent.
                                session.notice = "";
                                FileTransferForm.setProgressBytes(session, session.fileSize);
                                FileTransferForm
                                        .setProgressKiloBytes(session, FileTransferForm.getProgressBytes(session) / 1024L);
                                FileTransferForm
                                        .setProgressMegaBytes(session, FileTransferForm.getProgressKiloBytes(session) / 1024L);
                                // The total gets the same megabyte formatting as the progress
                                // above: a 2,621,440-byte file reads 2.5MB.
                                if (FileTransferForm.getProgressMegaBytes(session) != 0L) {
                                    FileTransferForm.setResponseBuf(
                                            session,
                                            Double.toString(((double) (FileTransferForm.getProgressBytes(session) - ((FileTransferForm
                                                    .getProgressMegaBytes(session) << 10) << 10)) / 1024D) / 1024D));
                                    FileTransferForm.setDotIndex(session,
                                            FileTransferForm.getResponseBuf(session).indexOf("."));
                                    if (FileTransferForm.getDotIndex(session) != -1 && FileTransferForm.getResponseBuf(session).indexOf('E') == -1) {
                                        FileTransferForm
                                                .setResponseBuf(
                                                        session,
                                                FileTransferForm.getResponseBuf(session).substring(FileTransferForm
                                                                .getDotIndex(session)));
                                        if ((FileTransferForm.getResponseBuf(session).length() - FileTransferForm
                                                .getDotIndex(session)) > 2) {
                                            FileTransferForm
                                                    .setResponseBuf(
                                                            session,
                                                    FileTransferForm.getResponseBuf(session).substring(0,
                                                                FileTransferForm.getDotIndex(session)
                                                                        + 2));
                                        }
                                    } else {
                                        FileTransferForm
                                                .setResponseBuf(session, ".0");
                                    }
                                    session.notice = (new StringBuffer(String.valueOf(FileTransferForm.getProgressMegaBytes(session)))).append(FileTransferForm.getResponseBuf(session)).append("MB").toString();
                                } else if (FileTransferForm.getProgressKiloBytes(session) != 0L) {
                                    session.notice = (new StringBuffer(String.valueOf(FileTransferForm.getProgressKiloBytes(session)))).append("KB").toString();
                                } else {
                                    session.notice = (new StringBuffer(String.valueOf(FileTransferForm.getProgressBytes(session)))).append("B").toString();
                                }
                                corr = (new StringBuffer(String.valueOf(corr))).append("\n文件大小: ").append(session.notice).toString();
                                UM.session.statusCanvas.setMessage(corr);
                                // The block is written only after the status message is set and is
                                // flushed each time; a write failure ends the transfer through the
                                // IOException handler.
                                FileTransferForm.getOutputStream(session).write(nBlock);
                                FileTransferForm.getOutputStream(session).flush();
                                last++;
                            }
                            // A stop pending after the loop, whether it ended by size or by
                            // running, gets its own teardown: it also clears running, sendingFile
                            // and the pending command, and shows the local-abort message whenever
                            // the aborted flag is set.
                            if (FileTransferForm.getPendingCmd(session).endsWith("FileRecvStop")) {
                                session.state = 3;
                                running = false;
                                System.gc();
                                sendingFile = false;
                                FileTransferForm.setPendingCmd(session, "");
                                if (!FileTransferForm.isAborted(session)) {
                                    UM.session.statusCanvas.setMessage((new StringBuffer(String.valueOf(session.peerName))).append("中止了文件").append(session.fileName).append("的接收").toString());
                                } else {
                                    UM.session.statusCanvas.setMessage("您主动中止了文件发送，请继续选择待发送的文件");
                                    FileTransferForm.setAborted(session, false);
                                }
                                UM.session.statusCanvas.setEnabled(false);
                                UM.session.statusCanvas.setStateNormal();
                                UM.session.statusCanvas.setReturnScreen(session.fileList);
                                FileListScreen.openHome();
                                UM.session.statusCanvas.setActive(true);
                                session.current = UM.session.statusCanvas;
                                // The streams, reader, socket and file connection are closed in
                                // the same order as in the in-loop stop, and the thread returns
                                // without sending the tail.
                                FileTransferForm.getInputStream(session).close();
                                FileTransferForm.setInputStream(session, null);
                                FileTransferForm.getOutputStream(session).close();
                                FileTransferForm.setOutputStream(session, null);
                                FileTransferForm.getInReader(session).close();
                                FileTransferForm.clearInReader(session, null);
                                FileTransferForm.getSocket(session).close();
                                FileTransferForm.clearSocket(session, null);
                                session.closeFileConnection();
                                return;
                            }
                            // The tail of fewer than 8192 bytes is skipped when size is 0, as for
                            // a fileSize that is a multiple of 8192, or when running was cleared
                            // during the block loop.
                            if (size != 0L && running) {
                                // send the remaining partial block
                                byte kBlock[] = new byte[(int) size];
                                for (int i = 0; i < size; i++) {
                                    kBlock[i] = buffer[(last << 13) + i];
                                }
                                session.notice = "";
                                FileTransferForm.setProgressBytes(session, session.fileSize);
                                FileTransferForm.setProgressKiloBytes(session, FileTransferForm.getProgressBytes(session) / 1024L);
                                FileTransferForm.setProgressMegaBytes(session, FileTransferForm.getProgressKiloBytes(session) / 1024L);
                                // Here the total is shown in whole units without a fraction:
                                // 2,621,440 bytes reads 2MB.
                                if (FileTransferForm.getProgressMegaBytes(session) != 0L) {
                                    session.notice = (new StringBuffer(String.valueOf(FileTransferForm.getProgressMegaBytes(session)))).append("MB").toString();
                                } else if (FileTransferForm.getProgressKiloBytes(session) != 0L) {
                                    session.notice = (new StringBuffer(String.valueOf(FileTransferForm.getProgressKiloBytes(session)))).append("KB").toString();
                                } else {
                                    session.notice = (new StringBuffer(String.valueOf(FileTransferForm.getProgressBytes(session)))).append("B").toString();
                                }
                                // The percentage counts bytes sent before the tail: 16384 of 20000
                                // gives 81%.
                                UM.session.statusCanvas.setMessage((new StringBuffer("正在传输文件")).append((int) (((double) (session.fileSize - size) / (double) session.fileSize) * 100D)).append("%").append("\n文件大小: ").append(session.notice).toString());
                                FileTransferForm.getOutputStream(session).write(kBlock);
                                FileTransferForm.getOutputStream(session).flush();
                            }
                        } else {
                            // A file of at most 8192 bytes goes out in one write, with no stop
                            // check and no progress message.
                            FileTransferForm.getOutputStream(session).write(buffer);
                            FileTransferForm.getOutputStream(session).flush();
                        }
                        // After the send only the input and output streams and the file connection
                        // are closed and nulled; the reader and socket are left as they are.
                        FileTransferForm.getInputStream(session).close();
                        FileTransferForm.setInputStream(session, null);
                        FileTransferForm.getOutputStream(session).close();
                        FileTransferForm.setOutputStream(session, null);
                        session.fileConnection.close();
                        session.fileConnection = null;
                        // Clearing running ends the loop after this pass's sleep.
                        running = false;
                        UM.session.statusCanvas.setReturnScreen(session.fileList);
                        UM.session.statusCanvas.setStateNormal();
                        UM.session.statusCanvas.setEnabled(false);
                        // The text keeps at most two decimals: 1536 bytes shows as 1.5KB and
                        // 2,621,440 bytes as 2.5MB.
                        float kiloBytes = (float) ((double) session.fileSize / 1024D);
                        float megaBytes = (float) ((double) kiloBytes / 1024D);
                        String desc;
                        // The unit is chosen by whole parts: under 1024 bytes shows bytes, under
                        // 1024 KB shows kilobytes, anything larger shows megabytes.
                        if ((int) kiloBytes <= 0) {
                            desc = (new StringBuffer(String.valueOf(session.fileSize))).append("B").toString();
                        } else if ((int) megaBytes <= 0) {
                            String str = String.valueOf(kiloBytes);
                            int index = str.indexOf(".");
                            if (index == -1) {
                                desc = (new StringBuffer(str)).append("KB").toString();
                            } else {
                                // Extra digits are cut, not rounded: a float printed as "1.2345"
                                // becomes "1.23".
                                if ((str.length() - index) > 3) {
                                    str = str.substring(0, index + 3);
                                }
                                desc = (new StringBuffer(str)).append("KB").toString();
                            }
                        } else {
                            String str = String.valueOf(megaBytes);
                            int index = str.indexOf(".");
                            if (index == -1) {
                                desc = (new StringBuffer(str)).append("MB").toString();
                            } else {
                                if ((str.length() - index) > 3) {
                                    str = str.substring(0, index + 3);
                                }
                                desc = (new StringBuffer(str)).append("MB").toString();
                            }
                        }
                        UM.session.statusCanvas.setMessage((new StringBuffer("文件 :")).append(session.fileName).append(" 传输成功\n大小: ").append(desc).append("\n").toString());
                        FileListScreen.openHome();
                        UM.session.statusCanvas.setActive(true);
                        session.current = UM.session.statusCanvas;
                        FileTransferForm.setReturnDisplay(session, FileListScreen.currentScreen);
                        // A completed send leaves the session in state 18, while both stop paths
                        // set state 3.
                        session.state = 18;
                        System.gc();
                        sendingFile = false;
                    }
                }
                // Each pass sleeps 100 ms, which sets the polling rate for both payloads and file
                // starts.
                Thread.sleep(100L);
            } catch (SecurityException e) {
                running = false;
                session.abortWithError("退出文件传送:\n您禁止了UM的文件访问，只有在系统询问是否允许读/写文件系统的时候选择\"是\"才能使用文件传送功能!");
                e.printStackTrace();
            } catch (IOException ioe) {
                running = false;
                session.abortWithError("网络传输错误，退出UM文件传送");
                ioe.printStackTrace();
            } catch (Exception ioe) {
                running = false;
                session.abortWithError("网络传输错误，退出UM文件传送");
                ioe.printStackTrace();
            }
        }
    }
}
