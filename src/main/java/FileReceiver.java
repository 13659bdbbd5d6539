/*
 * Background reader that takes an incoming file from the transfer form's streams, writes it to the
 * form's output file and reports progress on the shared status canvas. startReceiving runs run on
 * a new thread; run first reads header bytes into receivedText, then copies exactly owner.fileSize
 * bytes in blocks of up to 512. Between full blocks it checks for a stop command from the peer or
 * a local abort. Offline mode reads the body from the form's data stream instead of the network
 * reader. On completion or stop it closes the streams and connection, clears active and shows the
 * status canvas with a result message.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connection;

final class FileReceiver implements Runnable {
    private FileTransferForm owner;
    /**
     * Replaced in run, when active, by a block buffer of min(fileSize, 512) bytes before any body
     * data is read.
     */
    private byte[] buffer;
    /**
     * Cleared when the transfer ends; an IOException seen while it is already false is not
     * reported, and the body copy is skipped if it is false after the header.
     */
    public boolean active;
    public String receivedText;
    /**
     * When set, the header read stops at the first "102:" followed by a CR/LF pair instead of
     * running to end of stream.
     */
    public boolean waitFor102;
    private Thread worker;


    FileReceiver( FileTransferForm owner ) {
        this.owner = owner;
        buffer = new byte[ 20 ];
        active = true;
        receivedText = "";
        waitFor102 = false;
        worker = null;
    }


    /**
     * Each call starts a new thread running run on this same object and its shared fields.
     */
    public final void startReceiving() {
        worker = new Thread( this );
        worker.start();
    }


    public final void run() {
        try {
            int b = -1;
            // The first header byte is read only online or in mode 1; otherwise b stays -1, the
            // header loop is skipped and receivedText is just reset.
            if ( !owner.offlineMode || owner.getMode() == 1 ) {
                b = FileTransferForm.getInReader( owner ).read();
            }
            receivedText = "";
            while ( b != -1 ) {
                // wait while the UI is in state 3
                if ( UM.session.statusCanvas.getState() == 3 ) continue;
                // While the canvas state is 3 the check above repeats with b unchanged and no
                // read, so the byte is held until the state changes.
                System.out.print( (char) b );
                receivedText += (char) b;
                // Without waitFor102 header bytes are read until end of stream (-1). With it,
                // online reading stops as soon as the text holds "102:" plus CR LF in either
                // order, leaving the rest for the body; offline it stops after one byte.
                if ( !waitFor102 ) {
                    b = FileTransferForm.getInReader( owner ).read();
                } else if ( !owner.offlineMode ) {
                    if ( receivedText.indexOf( "102:\n\r" ) == -1 ) {
                        if ( receivedText.indexOf( "102:\r\n" ) == -1 ) {
                            b = FileTransferForm.getInReader( owner ).read();
                            continue;
                        } else break;
                    } else break;
                } else break;
            }
            if ( active ) {
                // A 300-byte file gets a 300-byte buffer and is read in one readFully below, while
                // a 2,000-byte file is copied in 512-byte blocks.
                buffer = new byte[ owner.fileSize > 512L ? 512 : (int) owner.fileSize ];
                System.out.println( "\nfileSize:" + owner.fileSize );
                if ( owner.fileSize > 512L ) {
                    // i counts bytes still to read; a read may return fewer than asked, so i drops
                    // only by the count actually read.
                    long i = owner.fileSize;
                    while ( true ) {
                        if ( i < 512L ) {
                            // last partial block
                            if ( i != 0L ) {
                                int n;
                                if ( owner.offlineMode ) {
                                    n = FileTransferForm.getDataIn( owner ).read( buffer, 0, (int) i );
                                } else {
                                    n = FileTransferForm.getInReader( owner ).read( buffer, 0, (int) i );
                                }
                                // A negative count means the stream ended before fileSize bytes
                                // arrived.
                                if ( n < 0 ) {
                                    throw new IOException( "the file ended early" );
                                }
                                FileTransferForm.getFileOutStream( owner ).write( buffer, 0, n );
                                // A short final read loops back with the smaller remainder until
                                // it is fully read.
                                if ( n < i ) {
                                    i -= n;
                                    continue;
                                }
                                owner.notice = "";
                                FileTransferForm.setProgressBytes( owner, owner.fileSize );
                                // The KB and MB counts are rounded down. For example, 3,670,016
                                // bytes gives 3584 and 3.
                                FileTransferForm.setProgressKiloBytes( owner, FileTransferForm.getProgressBytes( owner ) / 1024L );
                                FileTransferForm.setProgressMegaBytes( owner, FileTransferForm.getProgressKiloBytes( owner ) / 1024L );
                                if ( FileTransferForm.getProgressMegaBytes( owner ) != 0L ) {
                                    owner.notice = FileTransferForm.getProgressMegaBytes( owner ) + "MB";
                                } else if ( FileTransferForm.getProgressKiloBytes( owner ) != 0L ) {
                                    owner.notice = FileTransferForm.getProgressKiloBytes( owner ) + "KB";
                                } else {
                                    owner.notice = FileTransferForm.getProgressBytes( owner ) + "B";
                                }
                                // The percentage divides fileSize by itself, so it shows 100;
                                // fileSize exceeds 512 on this path, so there is no division by
                                // zero.
                                UM.session.statusCanvas.setMessage( "正在接收文件" + (int) ( (double) owner.fileSize / (double) owner.fileSize * 100.0 ) + "%" + "\n文件大小: " + owner.notice );
                            }
                            // Also reached with i == 0, when the full blocks used up the file
                            // exactly; both cases leave the loop and fall through to the
                            // completion code.
                            break;
                        }
                        // Before each full block the form's pending command and abort flag are
                        // checked; either one stopping the transfer drops to the stop handling
                        // below.
                        if ( !FileTransferForm.getPendingCmd( owner ).equals( "FileSendStop" ) ) {
                            if ( !FileTransferForm.isAborted( owner ) ) {
                                int n;
                                if ( owner.offlineMode ) {
                                    n = FileTransferForm.getDataIn( owner ).read( buffer, 0, 512 );
                                } else {
                                    n = FileTransferForm.getInReader( owner ).read( buffer, 0, 512 );
                                }
                                if ( n < 0 ) {
                                    throw new IOException( "the file ended early" );
                                }
                                FileTransferForm.getFileOutStream( owner ).write( buffer, 0, n );
                                i -= n;
                                FileTransferForm.setProgressBytes( owner, owner.fileSize - i );
                                FileTransferForm.setProgressKiloBytes( owner, FileTransferForm.getProgressBytes( owner ) / 1024L );
                                FileTransferForm.setProgressMegaBytes( owner, FileTransferForm.getProgressKiloBytes( owner ) / 1024L );
                                // Percentage from bytes done so far; e.g. 1,024 of 4,096 bytes
                                // shows 25%.
                                String notice = "正在接收文件" + (int) ( (double) FileTransferForm.getProgressBytes( owner ) / (double) owner.fileSize * 100.0 ) + "%";
                                if ( FileTransferForm.getProgressMegaBytes( owner ) != 0L ) {
                                    // Fraction of a megabyte beyond the whole MB count, cut to at
                                    // most two digits after the point: 1,572,864 bytes gives 1 MB
                                    // and "0.5", kept as ".5" for 1.5MB, while a remainder of
                                    // "0.123456" becomes ".12". Text in E notation, or without a
                                    // point, falls back to ".0".
                                    FileTransferForm.setResponseBuf( owner, Double.toString( (double) ( FileTransferForm.getProgressBytes( owner ) - ( FileTransferForm.getProgressMegaBytes( owner ) << 10 << 10 ) ) / 1024.0 / 1024.0 ) );
                                    FileTransferForm.setDotIndex( owner, FileTransferForm.getResponseBuf( owner ).indexOf( "." ) );
                                    if ( FileTransferForm.getDotIndex( owner ) != -1 && FileTransferForm.getResponseBuf( owner ).indexOf( 'E' ) == -1 ) {
                                        FileTransferForm.setResponseBuf( owner, FileTransferForm.getResponseBuf( owner ).substring( FileTransferForm.getDotIndex( owner ) ) );
                                        if ( FileTransferForm.getResponseBuf( owner ).length() - FileTransferForm.getDotIndex( owner ) > 2 ) {
                                            FileTransferForm.setResponseBuf( owner, FileTransferForm.getResponseBuf( owner ).substring( 0, FileTransferForm.getDotIndex( owner ) + 2 ) );
                                        }
                                    } else {
                                        FileTransferForm.setResponseBuf( owner, ".0" );
                                    }
                                    notice += " (" + FileTransferForm.getProgressMegaBytes( owner ) + FileTransferForm.getResponseBuf( owner ) + "MB)";
                                } else if ( FileTransferForm.getProgressKiloBytes( owner ) != 0L ) {
                                    notice += " (" + FileTransferForm.getProgressKiloBytes( owner ) + "KB)";
                                } else {
                                    notice += " (" + FileTransferForm.getProgressBytes( owner ) + "B)";
                                }
                                owner.notice = "";
                                // The size label after the progress figure uses the total
                                // fileSize, so progress bytes are set to the full size here; the
                                // next block recomputes them from i.
                                FileTransferForm.setProgressBytes( owner, owner.fileSize );
                                FileTransferForm.setProgressKiloBytes( owner, FileTransferForm.getProgressBytes( owner ) / 1024L );
                                FileTransferForm.setProgressMegaBytes( owner, FileTransferForm.getProgressKiloBytes( owner ) / 1024L );
                                if ( FileTransferForm.getProgressMegaBytes( owner ) != 0L ) {
                                    FileTransferForm.setResponseBuf( owner, Double.toString( (double) ( FileTransferForm.getProgressBytes( owner ) - ( FileTransferForm.getProgressMegaBytes( owner ) << 10 << 10 ) ) / 1024.0 / 1024.0 ) );
                                    FileTransferForm.setDotIndex( owner, FileTransferForm.getResponseBuf( owner ).indexOf( "." ) );
                                    if ( FileTransferForm.getDotIndex( owner ) != -1 && FileTransferForm.getResponseBuf( owner ).indexOf( 'E' ) == -1 ) {
                                        FileTransferForm.setResponseBuf( owner, FileTransferForm.getResponseBuf( owner ).substring( FileTransferForm.getDotIndex( owner ) ) );
                                        if ( FileTransferForm.getResponseBuf( owner ).length() - FileTransferForm.getDotIndex( owner ) > 2 ) {
                                            FileTransferForm.setResponseBuf( owner, FileTransferForm.getResponseBuf( owner ).substring( 0, FileTransferForm.getDotIndex( owner ) + 2 ) );
                                        }
                                    } else {
                                        FileTransferForm.setResponseBuf( owner, ".0" );
                                    }
                                    owner.notice = FileTransferForm.getProgressMegaBytes( owner ) + FileTransferForm.getResponseBuf( owner ) + "MB";
                                } else if ( FileTransferForm.getProgressKiloBytes( owner ) != 0L ) {
                                    owner.notice = FileTransferForm.getProgressKiloBytes( owner ) + "KB";
                                } else {
                                    owner.notice = FileTransferForm.getProgressBytes( owner ) + "B";
                                }
                                notice = notice + "\n文件大小: " + owner.notice;
                                UM.session.statusCanvas.setMessage( notice );
                                continue;
                            }
                        }
                        System.out.println( "中止接收" );
                        System.out.println( FileTransferForm.getPendingCmd( owner ) );
                        System.out.println( FileTransferForm.isAborted( owner ) );
                        // Stop path: the partly written file is deleted and its connection closed
                        // before the message is chosen.
                        active = false;
                        FileTransferForm.getFileOutStream( owner ).close();
                        FileTransferForm.getInReader( owner ).close();
                        owner.fileConnection.delete();
                        ( (Connection) owner.fileConnection ).close();
                        owner.fileConnection = null;
                        // The abort flag tells a local stop from one by the peer; a set flag is
                        // cleared here.
                        if ( !FileTransferForm.isAborted( owner ) ) {
                            UM.session.statusCanvas.setMessage( "对方中止文件传输，请按返回按钮返回主界面" );
                        } else {
                            UM.session.statusCanvas.setMessage( "您中止了文件传输，请按返回按钮返回主界面" );
                            FileTransferForm.clearAborted( owner, false );
                        }
                        // Shows the status canvas over the home screen, returning to the screen
                        // that was current, and makes it the form's current display.
                        UM.session.statusCanvas.setStateNormal();
                        UM.session.statusCanvas.setReturnScreen( FileListScreen.currentScreen );
                        UM.session.statusCanvas.setEnabled( true );
                        FileListScreen.openHome();
                        UM.session.statusCanvas.setActive( true );
                        owner.current = UM.session.statusCanvas;
                        return;
                    }
                } else if ( owner.offlineMode ) {
                    // Files of at most 512 bytes are read whole; readFully blocks until the buffer
                    // is full and throws EOFException, an IOException, if the stream ends first.
                    new DataInputStream( FileTransferForm.getDataIn( owner ) ).readFully( buffer );
                    FileTransferForm.getFileOutStream( owner ).write( buffer );
                } else {
                    new DataInputStream( FileTransferForm.getInReader( owner ) ).readFully( buffer );
                    FileTransferForm.getFileOutStream( owner ).write( buffer );
                }
                // Completion path, reached after the final block or the single readFully; the
                // network reader is closed only online, as offline data comes from the form's data
                // stream.
                owner.state = 3;
                if ( !owner.offlineMode )
                    FileTransferForm.getInReader( owner ).close();
                FileTransferForm.getFileOutStream( owner ).close();
                waitFor102 = false;
                ( (Connection) owner.fileConnection ).close();
                owner.fileConnection = null;
                if ( owner.offlineMode ) {
                    owner.closing = true;
                    UM.session.statusCanvas.setEnabled( true );
                }
                active = false;
                // Size in the success message: below 1 KB in bytes, below 1 MB in KB, else MB,
                // with at most two digits after the point; e.g. 1,000 bytes shows 1000B, 1,536
                // bytes 1.5KB and 2,000,000 bytes 1.90MB.
                float kSize = (float) ( (double) owner.fileSize / 1024.0 );
                float mSize = (float) ( (double) kSize / 1024.0 );
                String message;
                if ( (int) kSize <= 0 ) {
                    String fSize = owner.fileSize + "B";
                    message = "成功接收文件: " + owner.fileName + "\n已保存于: file://" + owner.currentDir + "\n文件大小: " + fSize;
                } else if ( (int) mSize <= 0 ) {
                    String fSize = String.valueOf( kSize );
                    int pos = fSize.indexOf( "." );
                    if ( pos == -1 ) {
                        fSize += "KB";
                    } else {
                        if ( fSize.length() - pos > 3 ) {
                            fSize = fSize.substring( 0, pos + 3 );
                        }
                        fSize += "KB";
                    }
                    message = "成功接收文件: " + owner.fileName + "\n已保存于: file://" + owner.currentDir + "\n文件大小: " + fSize;
                } else {
                    String fSize = String.valueOf( mSize );
                    int pos = fSize.indexOf( "." );
                    if ( pos == -1 ) {
                        fSize += "MB";
                    } else {
                        if ( fSize.length() - pos > 3 ) {
                            fSize = fSize.substring( 0, pos + 3 );
                        }
                        fSize += "MB";
                    }
                    message = "成功接收文件: " + owner.fileName + "\n已保存于: file://" + owner.currentDir + "\n文件大小: " + fSize;
                }
                UM.session.statusCanvas.setTitle( "恭喜" );
                UM.session.statusCanvas.setMessage( message );
                UM.session.statusCanvas.setReturnScreen( FileListScreen.currentScreen );
                UM.session.statusCanvas.setStateNormal();
                UM.session.statusCanvas.setEnabled( true );
                FileListScreen.openHome();
                UM.session.statusCanvas.setActive( true );
                owner.current = UM.session.statusCanvas;
                return;
            }
        } catch ( InterruptedIOException ioe ) {
            active = false;
            FileTransferForm.clearInReader( owner, null );
        } catch ( IOException ioe ) {
            // A worker already stopped sees its socket closed under it; that is no failure.
            if ( active )
                owner.abortWithError( "无法读取文件内容或网络传输失败，退出UM文件传送" );
            active = false;
            ioe.printStackTrace();
        } catch ( Exception e ) {
            try {
                if ( owner.getMode() != 1 )
                    owner.fileConnection.delete();
            } catch ( IOException e1 ) {
                e1.printStackTrace();
            }
            e.printStackTrace();
        }
    }
}
