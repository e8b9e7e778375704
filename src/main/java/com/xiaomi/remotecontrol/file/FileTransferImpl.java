/*
 * Runs one file transfer at a time with a remote PC: it either sends the files of a request, or
 * receives them into the public Downloads directory. Each side is an RxJava chain on the io
 * scheduler. The sender starts with a handshake; both sides then set up a direct channel, falling
 * back to a forwarded one. The sender then frames and sends the files (tx, sendFile), while the
 * receiver dequeues and writes frames (rx, doReceive). A done exchange ends the chain. Each wait
 * for the PC uses a BlockingFunction keyed by a reply name such as ACCEPT or FORWARD_DONE, and a
 * null result is treated as no reply. The singleton's running flag, channel state, current request
 * and index are shared by both flows, and clearing the running flag stops the send and receive
 * loops.
 */
package com.xiaomi.remotecontrol.file;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import cody.bus.ElegantBus;

import com.melrino.mipad.R;
import com.obmerex.utils.data.ByteUtils;
import com.obmerex.utils.net.WifiUtils;
import com.xiaomi.remotecontrol.MiApp;
import com.xiaomi.remotecontrol.state.ConnectionStateManager;
import com.xiaomi.remotecontrol.util.GLog;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileTransferImpl {

    private static final String TAG = "FileTransferImpl";

    public static final int headerSize = 10;
    public static final int bytesPerFrame = 4000;
    /**
     * Size of each frame buffer. The first 10 bytes hold the header, so a data frame carries at
     * most 4086 file bytes.
     */
    public static final int bufferSize = 4096;

    /**
     * Reply names passed to the BlockingFunction waits below; FT_TIMEOUT is only compared against
     * error messages.
     */
    public static final String FT_RSP_ACCEPT = "ACCEPT";
    public static final String FT_FORWARD_NOTIFY = "FORWARD_NOTIFY";
    public static final String FT_FORWARD_RESULT = "FORWARD_RESULT";
    public static final String FT_DIRCT_RESULT = "DIRCT_RESULT";
    public static final String FT_FORWARD_DONE = "FORWARD_DONE";
    public static final String FT_TIMEOUT = "TIMEOUT";

    /**
     * Direct connection kinds returned by getDirectConnectionType. sessionStart appends _OUT or
     * _IN to LOCA, and receiveFileProgress swaps those two suffixes.
     */
    public static final String DIR_CONN_TYPE_UPNP = "UPNP";
    public static final String DIR_CONN_TYPE_HOLE = "HOLE";
    public static final String DIR_CONN_TYPE_LOCA = "LOCA";
    public static final String DIR_CONN_TYPE_NONE = "NONE";

    private static FileTransferImpl instance;

    /**
     * Bit field: bit 0 set means the direct channel is up, and any non-zero value means some file
     * channel is up. Both flows reset it to 0 when they end.
     */
    private int mChannelState = 0;
    /**
     * In sessionStart, bit 0 selects LOCA_OUT and bit 1 selects LOCA_IN; any non-zero value means
     * the connection is direct.
     */
    private int isDirectConnection = 0;
    private String directConnectionType = DIR_CONN_TYPE_NONE;

    /**
     * Request of the running transfer, set by sendFileProgress, receiveFileProgress and sendFile.
     * The channel steps, doReceive and cancelTransfer read it, so it must be set before they run.
     */
    private TransferFileEntry.Request mRequest;
    /**
     * Position of the file being handled. doReceive advances it after each completed file, and the
     * receive error path deletes the entry at this position.
     */
    private int currentIndex;
    /**
     * Selects sender or receiver behaviour in forwardChannelDo, transferDone and cancelTransfer.
     */
    private boolean isSendProcess = true;
    private boolean fileForwardChannelOnline = false;

    /**
     * Cleared by setRunning(false) to stop work: sendBuffer, sendFile and sendFileAsPackage throw,
     * and doReceive leaves its loop.
     */
    private final AtomicBoolean mAtomicRunning = new AtomicBoolean(false);
    /**
     * Waiter for FORWARD_DONE, created and registered by tx and consumed by transferDone on the
     * sending side.
     */
    private BlockingFunction<Boolean> mDoneFunction;

    /**
     * Lazily creates the single instance; synchronized so that concurrent first calls share one
     * object.
     */
    public static synchronized FileTransferImpl getInstance() {
        if (instance == null) {
            instance = new FileTransferImpl();
        }
        return instance;
    }

    private FileTransferImpl() {
        GLog.log(TAG, "[FT] FileTransferImpl start here!");
    }

    public boolean isRunning() {
        return mAtomicRunning.get();
    }

    public void setRunning(boolean running) {
        GLog.log(TAG, "[FT] setRunning: " + running);
        mAtomicRunning.set(running);
    }

    public boolean isFileChannelOk() {
        return mChannelState != 0;
    }

    public boolean isFileDirectOk() {
        return (mChannelState & 1) == 1;
    }

    public int getChannelState() {
        return mChannelState;
    }

    public void setChannelState(int channelState) {
        this.mChannelState = channelState;
    }

    public String getDirectConnectionType() {
        return directConnectionType;
    }

    public void setDirectConnectionType(String directConnectionType) {
        this.directConnectionType = directConnectionType;
    }

    public int getIsDirectConnection() {
        return isDirectConnection;
    }

    public boolean isDirectConnection() {
        return isDirectConnection != 0;
    }

    public void setDirectConnection(int direct) {
        this.isDirectConnection = direct;
    }

    public void setFileForwardChannelOnline(boolean fileForwardChannelOnline) {
        GLog.d(TAG, "[FT] setFileForwardChannelOnline ? " + fileForwardChannelOnline);
        this.fileForwardChannelOnline = fileForwardChannelOnline;
    }

    public boolean isFileForwardChannelOnline() {
        return fileForwardChannelOnline;
    }

    /**
     * Sends the transfer request and blocks an io thread for up to 10 s waiting for the PC's
     * ACCEPT reply, whose Boolean is passed on. A null result becomes an exception. Before
     * sending, the request is filled with the direct connection flag and, for direct connections,
     * the mode.
     */
    public Single<Boolean> sessionStart(final TransferFileEntry.Request request) {
        GLog.log(TAG, "[FT] sessionStart Start.");
        return Single.fromCallable(() -> {
            BlockingFunction<Boolean> function = new BlockingFunction<>(FT_RSP_ACCEPT, 10 * 1000L);
            final Boolean ok = function.call(() -> {
                request.isDirectConnection = isDirectConnection();
                if (request.isDirectConnection) {
                    String type = getDirectConnectionType();
                    int isDirect = 0;

                    switch (type) {
                        case DIR_CONN_TYPE_HOLE:
                            break;
                        case DIR_CONN_TYPE_LOCA:
                            isDirect = getIsDirectConnection();
                            // When both bits are set, bit 0 wins. For example, isDirect 3 gives
                            // LOCA_OUT, 2 gives LOCA_IN plus this device's local IP address in the
                            // request, and 0 leaves plain LOCA.
                            if ((isDirect & 1) == 1) {
                                type += "_OUT";
                            } else if ((isDirect & 2) == 2) {
                                type += "_IN";
                                request.ip = WifiUtils.getLocalIpAddress(MiApp.getAppContext());
                            }
                            break;
                        case DIR_CONN_TYPE_UPNP:
                            break;
                        default:
                            break;
                    }

                    GLog.log(TAG, "[FT] sessionStart mode: " + type + ", isDirectConnection: " + isDirect);
                    request.mode = type;
                }
                ConnectionStateManager.getInstance().sendRemoteCtrl("fileTransferRequestCmd", request);
            }, e -> GLog.e(TAG, e.getMessage()));

            if (ok != null) {
                return ok;
            } else {
                throw new Exception("PC未响应文件传输请求_sessionStart");
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Sets up the forwarded channel and blocks the caller. A receiver whose request was direct
     * first waits up to 10 s for the PC's forward notice, and returns false if that notice is
     * false. Unless the forward channel is already online, it then starts the file channel and
     * waits up to 10 s for FORWARD_RESULT. A direct sender also sends fileTransferForwardNotifyCmd
     * before starting the channel.
     */
    private Boolean forwardChannelDo() throws Exception {
        GLog.log(TAG, "[FT] forwardChannelDo Start.");
        Single.just(true).observeOn(AndroidSchedulers.mainThread()).subscribe(b -> {

        });

        // 收文件进程：等待PC的转发通知
        if (!isFileForwardChannelOnline() && !isSendProcess && mRequest.isDirectConnection) {
            // Nothing is sent here; the wait only listens for the notice.
            BlockingFunction<Boolean> function = new BlockingFunction<>(FT_FORWARD_NOTIFY, 10 * 1000L);
            final Boolean ok = function.call(() -> {
            }, e -> GLog.e(TAG, e.getMessage()));

            if (ok != null) {
                if (!ok) {
                    return false;
                }
            } else {
                throw new Exception("等待PC通知转发超时_forwardChannelDo");
            }
        }

        // Senders and non-direct receivers skip the notice wait and start here.
        if (isFileForwardChannelOnline()) {
            GLog.log(TAG, "[FT] forwardChannel already online");
            return true;
        }

        BlockingFunction<Boolean> function = new BlockingFunction<>(FT_FORWARD_RESULT, 10 * 1000L);
        final Boolean ok = function.call(() -> {
            if (isSendProcess && mRequest.isDirectConnection) {
                ConnectionStateManager.getInstance().sendRemoteCtrl("fileTransferForwardNotifyCmd", null);
            }
            ConnectionStateManager.getInstance().startFileChannel();
        }, e -> GLog.e(TAG, e.getMessage()));

        if (ok != null) {
            return ok;
        } else {
            throw new Exception("转发通道建立超时_forwardChannelDo");
        }
    }

    /**
     * Returns true at once when bit 0 of the channel state is set. Otherwise it starts the file
     * channel and waits up to 10 s for DIRCT_RESULT. A missing or false reply falls back to
     * forwardChannelDo. Only a false fallback result becomes the direct timeout exception; a
     * fallback timeout throws its own exception.
     */
    public Single<Boolean> directChannel(final String mode) {
        GLog.log(TAG, "[FT] directChannel Start.");
        Single.just(true).observeOn(AndroidSchedulers.mainThread()).subscribe(b -> {

        });
        return Single.fromCallable(() -> {

            /* 最多等待10s，等待直连建立 */
            if (isFileDirectOk()) {
                return true;
            }

            BlockingFunction<Boolean> function = new BlockingFunction<>(FT_DIRCT_RESULT, 10 * 1000L);
            Boolean ok = function.call(() -> {
                ConnectionStateManager.getInstance().startFileChannel();
            }, e -> GLog.e(TAG, e.getMessage()));

            if (ok == null || !ok) {
                // Reached both on a timeout and when the direct setup answered false.
                Boolean forwarded = forwardChannelDo();
                if (!forwarded) {
                    throw new Exception("直连通道建立超时_directChannel");
                }
                return forwarded;
            }

            return ok;
        }).subscribeOn(Schedulers.io());
    }

    public Single<Boolean> forwardChannel() {
        GLog.log(TAG, "[FT] forwardChannel");
        return Single.fromCallable(this::forwardChannelDo).subscribeOn(Schedulers.io());
    }

    /**
     * Wraps sendFile for the chain. The 40 s done wait it prepares is consumed later by
     * transferDone.
     */
    public Single<Boolean> tx() {
        GLog.log(TAG, "[FT] TX");
        return Single.fromCallable(() -> {
            // The PC confirms as soon as the last frame is in, and the queue drops replies nobody
            // waits for: transferDone's waiter listens from before the first frame.
            mDoneFunction = new BlockingFunction<>(FT_FORWARD_DONE, 40 * 1000L);
            BlockingFunMessageQueue.getInstance().register(FT_FORWARD_DONE, mDoneFunction);
            return sendFile(mRequest);
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Wraps doReceive so the receive loop blocks an io thread rather than the caller.
     */
    public Single<Boolean> rx() {
        GLog.log(TAG, "[FT] RX");
        return Single.fromCallable(this::doReceive).subscribeOn(Schedulers.io());
    }

    /**
     * The sender blocks on the waiter prepared by tx, so tx must have run earlier in the same
     * session. The receiver only sends the done command to the PC and succeeds at once.
     */
    public Single<Boolean> transferDone() {
        GLog.log(TAG, "[FT] Done");
        return Single.fromCallable(() -> {
            if (isSendProcess) {
                final BlockingFunction<Boolean> function = mDoneFunction;
                final Boolean ok = function.call(() -> {
                }, e -> GLog.e(TAG, e.getMessage()));
                if (ok != null) {
                    return ok;
                } else {
                    throw new Exception("PC接收完成通知超时_done");
                }
            } else {
                ConnectionStateManager.getInstance().sendRemoteCtrl("fileTransferDoneCmd", null);
                return true;
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * @param postEvent 是否推送事件
     * @param message   事件推送内容
     * @param canceledByUser false（系统错误取消），true（人为停止传输取消传输）
     * @param from      来源：1. send 2. sendProgress 3. rec
     */
    public void cancelTransfer(boolean postEvent, String message, boolean canceledByUser, int from) {
        // Needs mRequest to hold at least one file; the first entry is read here for logging only.
        TransferFileEntry.Information information = mRequest.list.get(0);
        GLog.log(TAG, "[FT] cancelTransfer, file info: " + information.toString() + ", from: " + from + ", reason: " + message);

        // Only from values 0 and 1 cancel every waiter on the message queue. The chains' own error
        // paths pass 2 and 3, which leave the waiters in place.
        if (from <= 1) {
            BlockingFunMessageQueue.getInstance().cancelAllSubscriber();
        }

        // The sender posts progress 100 carrying the reason, and the receiver posts a finished
        // event with status 1; both use currentIndex.
        if (postEvent) {
            if (isSendProcess) {
                ElegantBus.getDefault("file_transfer_progress_event")
                        .post(new TransferFileEntry.Progress(100, currentIndex, mRequest.list.size(), message));
            } else {
                ElegantBus.getDefault("file_transfer_finished_event")
                        .post(new TransferFileEntry.Receiver(mRequest, currentIndex, 1, message));
            }
        }

        setRunning(false);
    }

    /**
     * Pushes one frame through sendByteData and returns the count it reports, which is positive on
     * success. Results 0, -1 and -2 to -9 are retried after a 2 ms sleep, up to 3000 attempts
     * (about 6 s of sleeping). A result of -10 or lower fails at once. Each retry also throws if
     * the run was cancelled or the channel state dropped to 0. size2debug is only logged.
     */
    private int sendBuffer(byte[] bytes, int size, long size2debug) throws Exception {
        int retry = 0;
        int ret = 0;
        int maxRetry = 3000;
        ConnectionStateManager stateManager = ConnectionStateManager.getInstance();
        do {
            retry++;
            if (retry > maxRetry) {
                break;
            }
            if (mAtomicRunning.get()) {
                int state = getChannelState();
                ret = stateManager.sendByteData(3, bytes, size);
                if (ret == 0) {
                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                        GLog.e(TAG, e.getMessage());
                    }
                    GLog.log(TAG, "[FT] lib file resend_1: " + retry + " sent: " + ret + " ftstate:" + state + ", dyn_seq: " + size2debug);
                } else if (ret == -1) {
                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                        GLog.e(TAG, e.getMessage());
                    }
                    GLog.log(TAG, "[FT] lib file resend_2: " + retry + " sent: " + ret + " ftstate:" + state + ", dyn_seq: " + size2debug);
                } else if (ret <= 0 && ret > -10) {
                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                        GLog.e(TAG, e.getMessage());
                    }
                    GLog.log(TAG, "[FT] lib file resend_3: " + retry + " sent: " + ret + " ftstate:" + state + ", dyn_seq: " + size2debug);
                } else if (ret <= -10) {
                    throw new Exception("无网络" + "发送文件超时");
                } else { // 发送成功
                    break;
                }
                if (!isFileChannelOk()) {
                    throw new Exception("传输通道断开" + "，发送文件失败");
                }
            } else {
                throw new Exception("取消发送文件");
            }
        } while (true);

        if (retry > maxRetry) {
            throw new Exception("发送文件超时失败");
        }

        if (ret <= 0) {
            GLog.e(TAG, "[FT] send error: " + ret);
        }

        return ret;
    }

    /**
     * Sends the request's files in list order, checking the running flag before each file, then
     * posts the done event with 0. Resets currentIndex and stores the request; in the
     * sendFileProgress flow this is the same object tx passed in.
     */
    public boolean sendFile(TransferFileEntry.Request request) throws Exception {
        currentIndex = 0;
        mRequest = request;
        for (int i = 0; i < mRequest.list.size(); i++) {
            if (!mAtomicRunning.get()) {
                throw new Exception("取消发送文件");
            }
            sendFileAsPackage(mRequest.list.get(i));
        }

        ElegantBus.getDefault("file_transfer_done_event").post(0);

        GLog.e(TAG, "[FT] file transfer done");
        return true;
    }

    /**
     * Streams one file as frames that reuse a single 4096-byte buffer. Each read fills the buffer
     * after the 10-byte header, the header is then written in front, and the frame is sent. A
     * closing frame with flag 0 and length 0 ends the file. The stream is closed in finally,
     * including when sending throws.
     */
    public void sendFileAsPackage(TransferFileEntry.Information information) throws Exception {
        File file = information.file;
        final FileInputStream fileInputStream = new FileInputStream(file);
        final BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
        try {
        int bufferSize = FileTransferImpl.bufferSize;
        byte[] bufferArray = new byte[bufferSize];
        int len;
        int headLen = 10; //标志位1个字节，index 1个字节，random_key 4个字节，payload_len 4个字节
        int data_len = bufferSize - headLen;
        int progress = 0;
        long sendLen = 0;
        // read may return fewer than 4086 bytes, and len is the value written into the header. For
        // example, a 10000-byte file read in full chunks gives frames carrying 4086, 4086 and 1828
        // bytes.
        while ((len = bufferedInputStream.read(bufferArray, headLen, data_len)) != -1) {
            if (!mAtomicRunning.get()) {
                throw new Exception("取消发送文件");
            }

            int index = 0;
            bufferArray[index++] = 1; //1代表文件数据
            // The index is cut to one byte, so only entries 0 to 255 are distinct on the wire. The
            // receiver reads it back as unsigned.
            bufferArray[index++] = (byte) information.index;
            // The entry's random key, big-endian in bytes 2 to 5; the payload length follows in
            // bytes 6 to 9 in the same order.
            bufferArray[index++] = (byte) ((information.random >> 24) & 0xff);
            bufferArray[index++] = (byte) ((information.random >> 16) & 0xff);
            bufferArray[index++] = (byte) ((information.random >> 8) & 0xff);
            bufferArray[index++] = (byte) (information.random & 0xff);
            bufferArray[index++] = (byte) ((len >> 24) & 0xff);
            bufferArray[index++] = (byte) ((len >> 16) & 0xff);
            bufferArray[index++] = (byte) ((len >> 8) & 0xff);
            bufferArray[index++] = (byte) (len & 0xff);

            int sent = sendBufferV1(bufferArray, len + headLen);
            if (sent > 0) {
                // sent includes the header, so 10 is subtracted. For a 10000-byte file, progress
                // goes 40, 81 and then 100. The p < 100 test holds back the 100, which is posted
                // once after the loop.
                sendLen += sent - 10;
                int p = (int) (sendLen / (double) information.size * 100);
                if (p > progress && p < 100) {               //00 - 99
                    progress = p;
                    GLog.e(TAG, "[FT] sendFileAsPackage* progress " + progress);
                    ElegantBus.getDefault("file_transfer_progress_event")
                            .post(new TransferFileEntry.Progress(progress, information.index, mRequest.list.size(), ""));
                }
            }
        }

        GLog.e(TAG, "[FT] sendFileAsPackage* finished, sended:" + sendLen + ", fsize:" + file.length() + ", sendTotal ? " + (sendLen == file.length()));

        // The closing frame overwrites only the header and sends just those 10 bytes; the receiver
        // treats flag 0 as the end of the file.
        int index = 0;
        bufferArray[index++] = 0; //最后一个包，标志位为0
        bufferArray[index++] = (byte) information.index;
        bufferArray[index++] = (byte) ((information.random >> 24) & 0xff);
        bufferArray[index++] = (byte) ((information.random >> 16) & 0xff);
        bufferArray[index++] = (byte) ((information.random >> 8) & 0xff);
        bufferArray[index++] = (byte) (information.random & 0xff);
        bufferArray[index++] = 0;
        bufferArray[index++] = 0;
        bufferArray[index++] = 0;
        bufferArray[index++] = 0;

        // 文件发完后，进度设为100
        ElegantBus.getDefault("file_transfer_progress_event").post(new TransferFileEntry.Progress(100, information.index, mRequest.list.size(), ""));
        sendBufferV1(bufferArray, headLen);
        // len is -1 here, from the read that ended the loop.
        Log.d(TAG, len + " " + ByteUtils.bytes2Hex(bufferArray, 8));
        } finally {
            bufferedInputStream.close();
        }

    }

    /**
     * Sends a frame with 0 as the sequence value shown in the retry log.
     */
    private int sendBufferV1(byte[] bytes, int size) throws Exception {
        return sendBuffer(bytes, size, 0);
    }

    /**
     * Starts a send unless one is already running. The steps are the handshake, a direct or
     * forwarded channel chosen from the stored direct flag, tx, and then the done wait. A false
     * result from either of the first two steps becomes an exception. On the main thread, both
     * outcomes reset the forward flag and channel state, stop the file channel and clear the
     * running flag. Errors also go through cancelTransfer with from 2, so the message reaches the
     * progress listeners.
     */
    public void sendFileProgress(TransferFileEntry.Request request) {
        GLog.log(TAG, "[FT] sendFileProgress, request: " + request);
        if (isRunning()) {
            GLog.w(TAG, "[FT] sendFileProgress, isRunning, skip!");
            return;
        }
        isSendProcess = true;
        mRequest = request;
        setRunning(true);
        sessionStart(request)
                .flatMap(b -> {
                    if (b) {
                        if (isDirectConnection()) {
                            return directChannel(request.mode);
                        }
                        return forwardChannel();
                    } else {
                        throw new Exception("PC拒绝接收");
                    }
                })
                .flatMap(b -> {
                    if (b) {
                        return tx();
                    } else {
                        throw new Exception("通道未建立");
                    }
                })
                .flatMap(b -> transferDone())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(b -> {
                    GLog.log(TAG, "[FT] sendFileProgress -> transferDone, OK.");
                    setFileForwardChannelOnline(false);
                    setChannelState(0);
                    ConnectionStateManager.getInstance().stopFileChannel();
                    setRunning(false);
                }, throwable -> {
                    GLog.log(TAG, "[FT] sendFileProgress -> transferDone, error!");
                    setFileForwardChannelOnline(false);
                    setChannelState(0);
                    ConnectionStateManager.getInstance().stopFileChannel();

                    String msg = throwable.getMessage();
                    switch (String.valueOf(msg)) {
                        case FT_TIMEOUT:
                            break;
                        default:
                            break;
                    }

                    setRunning(false);
                    /* from 2：sendProgress */
                    // The reason (for example "PC拒绝接收", the PC refused) is shown to the user.
                    cancelTransfer(true, msg, false, 2);

                    GLog.e(TAG, msg);
                });
    }

    /**
     * Unbounded queue between receivePackage and doReceive; receiveFileProgress clears it before
     * each receive.
     */
    LinkedBlockingQueue<FileRxPackage> rxPackagesQueue = new LinkedBlockingQueue<>();

    /**
     * Queues the frame without copying the array, so the caller must not reuse the buffer
     * afterwards. size counts the 10-byte header.
     */
    public void receivePackage(byte[] buffer, int size) {
        rxPackagesQueue.offer(new FileRxPackage(buffer, size));
    }

    /**
     * Reads frames from the queue until the request's last file ends or the peer cancels. If the
     * running flag is cleared, the loop ends and the method returns true. It throws if no frame
     * arrives for 10 s or the wait is interrupted. A new output file is opened when the frame's
     * entry has no file yet. The header's length field is not read; the payload size comes from
     * pkg.size. The open stream is closed in finally.
     */
    public Boolean doReceive() throws Exception {
        GLog.log(TAG, "[FT] doReceive Start.");

        currentIndex = 0;
        FileOutputStream fileOutputStream = null;
        long len = 0;
        long recLen = 0;
        int index = 0;
        int receiveProgress = 0;

        try {
        while (mAtomicRunning.get()) {
            FileRxPackage pkg = null;
            try {
                pkg = rxPackagesQueue.poll(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                GLog.e(TAG, e.getMessage());
            }

            if (pkg == null) {
                throw new Exception("接收文件超时");
            }

            try {
                // The index is read as an unsigned byte and selects the request entry. The random
                // key bytes are read but not compared.
                index = pkg.bytes[1] & 0xFF;

                /* 随机key未做校验 */
                byte rkey_b1 = pkg.bytes[2];
                byte rkey_b2 = pkg.bytes[3];
                byte rkey_b3 = pkg.bytes[4];
                byte rkey_b4 = pkg.bytes[5];

                int fileRandomKey = mRequest.list.get(index).random;
                TransferFileEntry.Information information = mRequest.list.get(index);
                // First frame of an entry: the file is placed in Downloads, and a name that
                // resolves outside that directory throws IOException.
                if (information.file == null) {
                    String fileAbsolutePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

                    information.file = resolveInDirectory(fileAbsolutePath, information.name);

                    File file = information.file;
                    int nameIndex = 1;
                    // Tries up to 255 numbered names while the candidate exists. The regex splits
                    // at the last dot, so if report.v2.pdf exists the next candidates are
                    // report.v2(1).pdf and then report.v2(2).pdf. A name without a dot gets no
                    // suffix, as in notes(1). Each try starts from the original name, so suffixes
                    // never stack.
                    for (int k = 1; k < 256; k++) {
                        String fileName = information.name;
                        if (!file.exists()) {
                            break;
                        }
                        /* 文件名正则匹配，生成文件名后缀(1) */
                        Pattern p = Pattern.compile("(.*)\\.([^\\.]*)$");
                        Matcher m = p.matcher(fileName);
                        String suffix = "";
                        while (m.find()) {
                            m.group();
                            fileName = m.group(1);
                            suffix = "." + m.group(2);
                        }
                        fileName = fileName + "(" + nameIndex++ + ")" + suffix;
                        file = resolveInDirectory(fileAbsolutePath, fileName);
                    }
                    information.file = file;

                    GLog.log(TAG, "[FT] doReceive fileAbsolutePath: " + information.file.getAbsolutePath());
                    fileOutputStream = new FileOutputStream(information.file.getPath());
                    len = 0;
                    receiveProgress = 0; //00 - 99

                }

                // Appends pkg.size - 10 bytes from offset 10, so a closing frame of size 10
                // appends nothing. Progress uses the same truncated percentage as the sender and
                // holds back 100.
                fileOutputStream.write(pkg.bytes, 10, pkg.size - 10);

                len += pkg.size - 10;
                recLen = len;

                GLog.d(TAG, "[FT] doReceive done name: " + information.name + ", size: " + information.size
                        + ", received: " + recLen + ", pkg.bytes[0]: " + pkg.bytes[0]);

                int p = (int) (len / (double) information.size * 100);
                if (p > receiveProgress && p < 100) {
                    GLog.log(TAG, "[FT] doReceive progress: " + p);
                    receiveProgress = p;
                    ElegantBus.getDefault("file_transfer_progress_event").post(new TransferFileEntry.Progress(receiveProgress, information.index, mRequest.list.size(), ""));
                }
                // Flag 0 closes the file; the call returns after the request's last file, with
                // currentIndex on the file being received. Flag -1 (0xff on the wire) is the
                // peer's cancel and is reported as finished with status 2.
                if (pkg.bytes[0] == 0) {
                    fileOutputStream.close();
                    recLen = len;

                    GLog.log(TAG, "[FT] doReceive done name: " + information.name + ", size: " + information.size
                            + ", received: " + recLen);
                    // Asks the media scanner to scan the new file so it shows up
                    // in other apps.
                    MiApp.getAppContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(information.file)));
                    ElegantBus.getDefault("file_transfer_progress_event").post(new TransferFileEntry.Progress(100, information.index, mRequest.list.size(), ""));
                    // If more files remain the loop continues, and the next entry's first frame
                    // opens that entry's own file.
                    if (++currentIndex < mRequest.list.size()) {
                        continue;
                    }
                    ElegantBus.getDefault("file_transfer_finished_event").post(new TransferFileEntry.Receiver(mRequest, 0, 0, ""));
                    return true;
                } else if (-1 == pkg.bytes[0]) {
                    fileOutputStream.close();
                    recLen = len;

                    GLog.log(TAG, "[FT] doReceive canceled name: " + information.name + ", size: " + information.size
                            + ", received: " + recLen);

                    MiApp.getAppContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                    ElegantBus.getDefault("file_transfer_finished_event").post(new TransferFileEntry.Receiver(mRequest, 0, 2, MiApp.getAppContext().getString(R.string.cancel_transfertips)));
                    return true;
                }
            } catch (IOException e) {
                GLog.e(TAG, e.toString());
                throw e;
            }
        }
        } finally {
            // Closes the stream still open when the loop ends through an exception or a cleared
            // running flag.
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
        }

        GLog.log(TAG, "[FT] doReceive End.");

        return true;
    }

    /**
     * Rejects names whose canonical path is not strictly inside the directory. For example, with
     * directory /sdcard/Download, ../a.txt resolves to /sdcard/a.txt and throws. An empty name or
     * "." resolves to the directory itself and throws too. An accepted name is returned joined to
     * the uncanonicalized directory with a slash.
     */
    private static File resolveInDirectory(String directory, String name) throws IOException {
        File base = new File(directory).getCanonicalFile();
        File target = new File(base, name).getCanonicalFile();
        if (!target.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Invalid file name: " + name);
        }
        return new File(directory + "/" + name);
    }

    /**
     * Starts receiving the request. The steps are a direct or forwarded channel chosen from the
     * request's own flag, rx, and then the done command to the PC. On error it resets the channel
     * as the sender does and calls cancelTransfer with from 3 and an empty message. It then
     * deletes the file at currentIndex, the one being written, and keeps files finished before it.
     */
    public void receiveFileProgress(TransferFileEntry.Request request) {
        GLog.log(TAG, "[FT] receiveFileProgress Start.");
        mRequest = request;
        isSendProcess = false;
        // Frames left over from an earlier session are dropped before the accepted reply goes out;
        // frames of this one may arrive before doReceive starts reading.
        rxPackagesQueue.clear();
        setRunning(true);
        Single.just(true)
                .flatMap(b -> {
                    if (request.isDirectConnection) {
                        String mode = request.mode;
                        // The mode was set from the sender's side, so the LOCA suffixes are
                        // swapped for this side; other modes pass through unchanged.
                        switch (String.valueOf(request.mode)) {
                            case DIR_CONN_TYPE_LOCA + "_OUT":
                                mode = DIR_CONN_TYPE_LOCA + "_IN";
                                break;
                            case DIR_CONN_TYPE_LOCA + "_IN":
                                mode = DIR_CONN_TYPE_LOCA + "_OUT";
                                break;
                            default:
                                break;
                        }
                        return directChannel(mode);
                    } else {
                        return forwardChannel();
                    }
                })
                .flatMap(b -> {
                    if (b) {
                        return rx();
                    } else {
                        throw new Exception("接收文件异常");
                    }
                })
                .flatMap(b -> transferDone())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(b -> {
                    GLog.log(TAG, "[FT] receiveFileProgress -> transferDone OK");
                    setFileForwardChannelOnline(false);

                    setChannelState(0);
                    ConnectionStateManager.getInstance().stopFileChannel();
                    setRunning(false);
                }, throwable -> {
                    GLog.log(TAG, "[FT] receiveFileProgress -> transferDone error");
                    setFileForwardChannelOnline(false);
                    setChannelState(0);
                    ConnectionStateManager.getInstance().stopFileChannel();

                    String msg = throwable.getMessage();
                    switch (String.valueOf(msg)) {
                        case FT_TIMEOUT:
                            break;
                        default:
                            break;
                    }

                    setRunning(false);
                    cancelTransfer(true, "", false, 3);

                    try {
                        if (!isSendProcess) {
                            // If every file had completed, currentIndex equals the list size, so
                            // get throws and the catch below logs it.
                            TransferFileEntry.Information information = request.list.get(currentIndex);
                            File file = information.getFile();
                            if (file != null && file.exists()) {
                                file.delete();
                            }
                        }
                    } catch (Exception e) {
                        GLog.e(TAG, e.getMessage());
                    }

                    GLog.e(TAG, msg);
                });
    }


    /**
     * One received frame: the raw array and its used length, header included.
     */
    public static class FileRxPackage {

        public byte[] bytes;
        public int size;

        public FileRxPackage(byte[] bytes, int size) {
            this.bytes = bytes;
            this.size = size;
        }
    }

}
