/*
 * Runs one-file transfers between this device and a peer as a single shared instance, either
 * sending a file as numbered frames or writing received frames into a file. A background thread
 * takes pending files from the FileManager and starts sendFileProgres, which chains the session
 * request, channel setup (direct with forward fallback, or forward) and sendFile on RxJava io
 * threads. receiveFileProgres chains channel setup, doReceive and transferDone. Peer
 * acknowledgements arrive through setFileTransferState into a FIFO that the send-side loops drain,
 * while incoming frames arrive through receivePackage into a blocking queue read by doReceive. The
 * running flag is checked inside the send, wait and receive loops and acts as the cancel signal,
 * and req, isSendProcess and currentIndex belong to whichever transfer is active.
 */
package com.melrino.mipad.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;

import com.melrino.mipad.R;
import com.melrino.mipad.activity.GlobalConfig;
import com.melrino.mipad.application.MFMiApp;
import com.melrino.mipad.data.entity.FileTransferInfo;
import com.melrino.mipad.data.entity.FileTransferRequest;
import com.melrino.mipad.event.FileTransferDoneEvent;
import com.melrino.mipad.event.FileTransferReceiveDoneEvent;
import com.melrino.mipad.event.FileTransferSendProgressEvent;
import com.melrino.mipad.event.LibFileTransferResponseEvent;
import com.melrino.mipad.service.BusinessService;
import com.melrino.mipad.service.DeviceStateManager;
import com.melrino.mipad.service.ServiceConnectionManager;
import com.orhanobut.logger.LogUtils;
import com.orhanobut.logger.Logger;
import com.obmerex.utils.ToastUtils;
import com.obmerex.utils.data.ByteUtils;
import com.obmerex.utils.net.WifiUtils;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;

public class FileTransferComponentRx {

    private static final String TAG = FileTransferComponentRx.class.getSimpleName();

    /**
     * Event keys passed to BlockingFunction, each naming the peer reply a wait below is for;
     * FT_TIMEOUT is only compared against error messages in the failure handlers.
     */
    public static final String FT_FORWARD_NOTIFY = "FORWARD_NOTIFY";
    public static final String FT_DIRCT_RESULT = "DIRCT_RESULT";
    public static final String FT_FORWARD_RESULT = "FORWARD_RESULT";
    public static final String FT_FORWARD_DONE = "FORWARD_DONE";
    public static final String FT_RSP_ACCEPT = "ACCEPT";
    public static final String FT_TIMEOUT = "TIMEOUT";

    private static FileTransferComponentRx instance;
    /**
     * True while a transfer chain is active; the sync thread starts nothing while it is set, and
     * clearing it makes the send and receive loops throw or stop.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Epoch milliseconds of the last true-to-false change of running; the sync thread waits 12 s
     * after it before starting the next file and 120 s before closing an idle forward channel.
     */
    private long stopRunningTime = 0;
    /**
     * Raised by the sync thread once the same file index has been started more than three times in
     * a row; cleared whenever media is not ready.
     */
    private boolean stopTrasnferFlag;
    /**
     * Selects sender or receiver behaviour in the channel, done and cancel steps; set at the start
     * of sendFileProgres and receiveFileProgres.
     */
    private boolean isSendProcess = true;
    private int currentIndex;
    /**
     * Request of the transfer in progress; only the first file of its list is transferred, the
     * list size is used only in progress events.
     */
    private FileTransferRequest req;

    private FileManagerSync syncThread;
    private final boolean SHOW_DEBUG_TIP = true;

    /**
     * Creates the instance lazily under the class lock, so concurrent first calls still share one
     * instance and one sync thread.
     */
    public static FileTransferComponentRx getInstance(FileManager fm) {
        synchronized (FileTransferComponentRx.class) {
            if (instance == null) {
                instance = new FileTransferComponentRx();
            }
            if(fm != null) {
                instance.setFileManager(fm);
            }
            return instance;
        }
    }

    public boolean isRunning() {
        return running.get();
    }

    public boolean getStopTransferFlag() {
        return stopTrasnferFlag;
    }
    /**
     * Records stopRunningTime only on a true-to-false change, so repeated setRunning(false) calls
     * do not push back the sync thread's restart delay.
     */
    public void setRunning(boolean r) {
        Logger.d("setRunning:" + r);
        if (isRunning() && !r) {
           stopRunningTime = System.currentTimeMillis();
        }
        running.set(r);
    }

    /**
     * The first non-null manager wins; later calls with a different manager leave the field
     * unchanged.
     */
    public void setFileManager(FileManager fm) {
        if(this.fMng == null) {
            this.fMng = fm;
        }
    }
    /**
     * Starts the sync thread at once; it stays idle until a FileManager is set, because its loop
     * does nothing while fMng is null.
     */
    private FileTransferComponentRx() {
        Logger.d("FileTransferComponentRx start here !");
        syncThread = new FileManagerSync();
        syncThread.start();
        fileState = new Vector();
        stopTrasnferFlag = false;
        fMng = null;
    }

    /**
     * Producer side of the acknowledgement FIFO; events are appended under this object's lock and
     * taken from the head by getFileTransferState.
     */
    public void setFileTransferState(LibFileTransferResponseEvent fstate ) {
        synchronized (this) {
            fileState.addElement(fstate);
        }
    }

    /**
     * Returns the oldest queued event, or null when the queue is empty; every caller polls it in a
     * loop and treats null as nothing arrived yet.
     */
    private LibFileTransferResponseEvent getFileTransferState() {
        LibFileTransferResponseEvent retState = null;
        synchronized (this) {
            int size = fileState.size();
            if(size > 0 ) {
                retState = (LibFileTransferResponseEvent) fileState.remove(0);
            }
        }
        return retState;
    }

    /**
     * Waits up to 40 s after a file's frames were sent for the peer's verdict. Type 1 events
     * update and persist last_seq and, with resend_req 1, return false so the caller sends again
     * from that sequence; a type 2 event confirms the file and returns true. Events for another
     * index are logged and discarded. A timeout also returns false, and a cleared running flag
     * throws.
     */
    private boolean waitAfterSendFile(FileTransferInfo fileInfo) throws Exception {
        long startTime = System.currentTimeMillis();
        long endTime = startTime + 40*1000; //40s
        while(true) {
            LibFileTransferResponseEvent state = getFileTransferState();
            while(state != null){
                if(fileInfo.file_index == state.f_index) {
                    if(state.type == 1) {
                        if(fileInfo.last_seq != state.f_last_seq) {
                            Logger.d("waitAfterSendFile, Waring here: the file index: = " + state.f_index
                                    + ", file last seq : " + state.f_last_seq);
                            fileInfo.setLastSeq(state.f_last_seq);
                            fMng.saveTransferLastSeq(state.f_index, state.f_last_seq, 1);
                        }

                        if(state.resend_req == 1) {
                            Logger.d("waitAfterSendFile, get resend message");
                            return false;
                        }
                    } else if(state.type == 2) {
                        fMng.confirmFileTransferOk(fileInfo, DeviceStateManager.getInstance().isFileDirectOk());
                        return true;
                    }
                } else {
                    Logger.d("waitAfterSendFile, Error here: the file index index= "
                            + state.f_index + ", not equal file : " + fileInfo.toString());
                }
                // Checked per event so a long backlog does not delay cancellation.
                if(!isRunning()) {
                    break;
                }
                state = getFileTransferState();
            }

            if(!isRunning()) {
                Logger.d("waitAfterSendFile, cancel file transfer ???");
                throw new Exception("Cancel file transfer ???.," + LogUtils.getFileLine());
            }
            // Polls every 100 ms; the deadline is tested only after sleeping, so the wait can run
            // about 100 ms past 40 s.
            SystemClock.sleep(100);
            if(endTime < System.currentTimeMillis()) {
                Logger.d("waitAfterSendFile, timeout 40s.");
                break;
            }
        }
        return false;
    }

    /**
     * Waits about 5 s (50 polls, 100 ms apart) for the peer's type 0 event for the first file,
     * syncs last_seq to it, then alternates sendFileAsPackage and waitAfterSendFile until the peer
     * reports the file complete. Events of other types polled during this wait are dropped.
     * Returns false when no matching type 0 event arrives in time.
     */
    private boolean sendFile(FileTransferRequest request) throws Exception{
        List<FileTransferInfo> fileList = request.list;
        FileTransferInfo info = fileList.get(0);
        int count = 0;
        do {
            LibFileTransferResponseEvent state = getFileTransferState();
            if(state != null && state.type == 0) {
                // tx passes req itself, so sfInfo and info are the same object and the resume
                // point set here is where sendFileAsPackage starts.
                FileTransferInfo sfInfo = req.list.get(0);
                if(sfInfo.file_index == state.f_index) {
                    boolean resend = false;
                    // The peer's last_seq is the resume point: 25 means 25 frames of 4000 bytes
                    // are already held, so sending restarts at byte 100000.
                    if(sfInfo.last_seq != state.f_last_seq) {
                        Logger.d("Waring here: the rcv response seq = " + state.f_index
                                + ", file last seq : " + sfInfo.last_seq);
                        sfInfo.setLastSeq(state.f_last_seq);
                        sfInfo.setDynamicSeq(state.f_last_seq);
                        fMng.saveTransferLastSeq(state.f_index, state.f_last_seq, 1);
                    }
                    // resend becomes true only when waitAfterSendFile saw a type 2 event; a resend
                    // request or 40 s of silence sends the file again from the updated last_seq.
                    while(!resend) {
                        sendFileAsPackage(info);
                        resend = waitAfterSendFile(info);
                    }
                    EventBus.getDefault().post(new FileTransferDoneEvent());
                    Logger.d("FT file transfer done");
                    return true;
                } else {
                    Logger.d("Error here: the rcv response index= " + state.f_index
                            + ", not equal file : " + sfInfo.toString());
                }
            }
            count++;
            SystemClock.sleep(100);
        }while(count < 50);
        Logger.d("Error here: don't get the response info here: " + info.toString());
        return false;
    }



    /**
     * Streams the file from frame last_seq onward as frames of a 10-byte header plus up to 4000
     * payload bytes, then sends a header-only stop frame. Between frames it drains queued peer
     * events, restarting from a newer last_seq when a resend is requested, and throttles when too
     * many frames are unacknowledged. Throws on cancel, on more than 500 unacknowledged frames, or
     * when sendBuffer fails.
     */
    public void sendFileAsPackage(FileTransferInfo fileInfo) throws Exception {
        Logger.d("sendFileAsPackage, FTRX, file info: " + fileInfo.toString());
        File file = fileInfo.file;
        FileInputStream is = new FileInputStream(file);
        BufferedInputStream fis = new BufferedInputStream(is);


        // Payload is read at offset headerSize, so a full frame uses 10 + 4000 = 4010 of the 4096
        // bytes; buf and buffer are the same array.
        byte[] buffer = new byte[bufferSize];
        byte[] buf = buffer;

        long dyna_seq = 0;
        long totalSentBytes = 0;
        int percent = 0;
        int hasRead = 0;

        fileInfo.setDynamicSeq(fileInfo.last_seq);
        // Resume offset and starting percentage: last_seq 25 in a 1,000,000-byte file skips 100000
        // bytes and starts the progress at 10.
        totalSentBytes = fileInfo.last_seq  * bytesPerFrame;
        percent = (int)((double)totalSentBytes / (double)(fileInfo.size) * 100);
        fis.skip(fileInfo.last_seq  * bytesPerFrame);
        fileInfo.setDynamicSeq(fileInfo.last_seq);

        try {
        // read may return fewer than 4000 bytes; hasRead goes into the header so the receiver
        // writes exactly that many.
        while ((hasRead = fis.read(buf,headerSize,bytesPerFrame)) != -1) {
            if(!running.get()){
                throw new Exception("取消发送文件," + LogUtils.getFileLine());
            }

            //check GetyState
            boolean reSend = false;
            // Events consumed here are not put back on the queue, whatever their type.
            LibFileTransferResponseEvent state = getFileTransferState();
            while(state != null) {
                if(fileInfo.file_index == state.f_index) {
                    if(fileInfo.last_seq != state.f_last_seq) {
                        Logger.d("Waring here: the file index: = " + state.f_index
                        + ", file last seq : " + fileInfo.last_seq);
                        fileInfo.setLastSeq(state.f_last_seq);
                        fMng.saveTransferLastSeq(state.f_index, state.f_last_seq, 1);
                    }
                    // Resend: reopen the file, skip to the peer's last_seq, reset the dynamic
                    // sequence and drop the frame just read; continue then reads the first frame
                    // at the new position.
                    if(state.resend_req == 1) {
                        fis.close();
                        is = new FileInputStream(file);
                        fis = new BufferedInputStream(is);

                        totalSentBytes = fileInfo.last_seq  * bytesPerFrame;
                        percent = (int)((double)totalSentBytes / (double)(fileInfo.size) * 100);
                        fis.skip(fileInfo.last_seq  * bytesPerFrame);
                        fileInfo.setDynamicSeq(fileInfo.last_seq);
                        Logger.d("sendFileAsPackage, resend got, file info:" + fileInfo.toString());
                        reSend = true;
                        break;
                    }
                } else {
                    Logger.d("Error here: the rcv last seq index= " + state.f_index + ", not equal file : "
                            + fileInfo.toString());
                }
                state = getFileTransferState();
            }

            if(reSend) {
                continue;
            }

            //get new cmd
            buffer[0] = 0x01;
            // Header layout: byte 0 frame type (1 data, 0 stop), bytes 1-2 file index big-endian,
            // bytes 3-5 a 24-bit sequence, bytes 6-9 the payload length. Only the low 16 bits of
            // the index and 24 bits of the sequence fit in the frame.
            buffer[1] = (byte) ((fileInfo.file_index >> 8) & 0xFF);
            buffer[2] = (byte) ((fileInfo.file_index >> 0) & 0xFF);
            // Sequence numbers continue from last_seq; the receiver accepts a data frame only when
            // it is exactly one above its own dynamic sequence.
            dyna_seq = fileInfo.addDynamicSeq();
            buffer[3] = (byte) ((dyna_seq >> 16) & 0xFF);
            buffer[4] = (byte) ((dyna_seq >> 8) & 0xFF);
            buffer[5] = (byte) ((dyna_seq >> 0) & 0xFF);

            buffer[6] = (byte) (hasRead >> 24 & 0xFF);
            buffer[7] = (byte) (hasRead >> 16 & 0xFF);
            buffer[8] = (byte) (hasRead >> 8 & 0xFF);
            buffer[9] = (byte) (hasRead >> 0 & 0xFF);

            int sendBytes = sendBuffer(buffer, hasRead+headerSize, dyna_seq);
            if(sendBytes > 0) {
                // Progress counts payload only; an event is posted on each whole-percent rise
                // below 100, and 100 is posted once after the last frame.
                totalSentBytes += (sendBytes - headerSize);
                int curPercent = (int)((double)totalSentBytes / (double)(fileInfo.size) * 100);
                if(curPercent > percent && curPercent < 100) {
                    Logger.d("lib api fie trans progress " + curPercent + ", last dyna seq: " + fileInfo.getDynamicSeq());
                    EventBus.getDefault().post(new FileTransferSendProgressEvent(curPercent, fileInfo.index,
                            req.list.size(), ""));
                    percent = curPercent;
                }
            }

            // Flow control against the receiver's acknowledgements, which it sends about every 10
            // frames: with last_seq 100, sequences 501 to 600 sleep 100 ms per frame and 601 or
            // more aborts the send.
            if (fileInfo.last_seq + 500 < fileInfo.getDynamicSeq()) {
                throw new Exception("Long time not to get confirmation, stop send..," + LogUtils.getFileLine());
            } else if(fileInfo.last_seq     + 400 < fileInfo.getDynamicSeq()) {
                SystemClock.sleep(100);
            }
        } //end while
        } finally {
            // Closes the current streams, including ones reopened by a resend.
            fis.close();
            is.close();
        }
        Logger.d("lib api fie trans finished sended:" + totalSentBytes
                + " fsize:" + file.length() + " " + (totalSentBytes == file.length()));
        //send stop cmd

        buffer[0] = 0x00;
        // Stop frame: type 0, same index, the next sequence and zero length; the receiver runs its
        // MD5 check when it gets this frame.
        buffer[1] = (byte) ((fileInfo.file_index >> 8) & 0xFF);
        buffer[2] = (byte) ((fileInfo.file_index >> 0) & 0xFF);
        dyna_seq = fileInfo.addDynamicSeq();
        buffer[3] = (byte) ((dyna_seq >> 16) & 0xFF);
        buffer[4] = (byte) ((dyna_seq >> 8) & 0xFF);
        buffer[5] = (byte) ((dyna_seq >> 0) & 0xFF);

        buffer[6] = 0x00;
        buffer[7] = 0x00;
        buffer[8] = 0x00;
        buffer[9] = 0x00;
        EventBus.getDefault().post(new FileTransferSendProgressEvent(100, fileInfo.index,
                req.list.size(), ""));
        // The -1 only appears in sendBuffer's log lines; the stop frame's real sequence is already
        // in the header.
        sendBuffer(buffer, headerSize, -1);
        Logger.d(TAG, hasRead + " " +  ByteUtils.bytes2Hex(buffer, 8));
        return ;
    }

    /**
     * Hands one frame to the bound service, retrying up to 3000 times with 2 ms pauses when
     * apiSendFileData returns 0, -1 or anything from -2 to -9. A positive return ends the loop and
     * is returned to the caller. A return of -10 or lower, a missing service, a dropped file
     * channel, a cleared running flag or running out of attempts each throw.
     */
    private int sendBuffer(byte[] buffer, int length, long dyna_seq) throws Exception {

        int count= 0;
        int resend = 0;
        int state = 0;
        while(true) {
            count++;
            if(count > 3000) {
                break;
            }
            if(!running.get()){
                throw new Exception("取消发送文件," + LogUtils.getFileLine());
            }

            // Looked up on every attempt so a service that goes away mid-transfer is noticed; the
            // callback passed here does nothing.
            BusinessService mService = ServiceConnectionManager.getMyService(service -> {});
            state = DeviceStateManager.getInstance().getFileChannelState();
            if (mService == null) {
                throw new Exception("无服务发送文件超时," + LogUtils.getFileLine());
            }

            //write  data to lib
            resend = mService.apiSendFileData(buffer, length);
            if(resend == 0) {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    Logger.e(e.getMessage());
                }
                Logger.d("lib file resend_1: " + count +  " sent: " + resend + " ftstate:"+ state + ", dyn_seq: " + dyna_seq);
            } else if(resend == -1) {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    Logger.e(e.getMessage());
                }
                Logger.d("lib file resend_2: " + count + " sent: " + resend + " ftstate:"+ state + ", dyn_seq: " + dyna_seq);
            } else if (resend > 0){
                break;
            } else if (resend <= -10) {
                throw new Exception("无网络发送文件超时," + LogUtils.getFileLine());
            } else {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    Logger.e(e.getMessage());
                }
                Logger.d("lib file resend_3: " + count + " sent: " + resend + " ftstate:"+ state + ", dyn_seq: " + dyna_seq);
            }

            // Reached only after an unsuccessful attempt, since a positive return breaks out
            // first.
            if(!DeviceStateManager.getInstance().isFileChannelOk()) {
                throw new Exception("传输通道断开，发送文件失败," + LogUtils.getFileLine());
            }
        }
        if(count > 3000) {
            throw new Exception("发送文件超时失败," + LogUtils.getFileLine());
        }
        if(resend <= 0) {
            Logger.d("send error: " + resend );
        }

        return resend;
    }

    /**
     * Incoming frames, filled by receivePackage and read by doReceive; receiveFileProgres clears
     * it so frames left from an earlier session are not written.
     */
    LinkedBlockingQueue<FileRxPackage> rxPackagesQueue = new LinkedBlockingQueue<FileRxPackage>();

    /**
     * One received frame; size is the valid length, which may be shorter than the array.
     */
    public static class FileRxPackage{
        public int size;
        public byte[] bytes;

        public FileRxPackage(byte[] buf, int size) {
            this.bytes = buf;
            this.size = size;
        }
    }

    /**
     * offer on this unbounded queue does not block; the array is stored by reference, so the
     * caller must not reuse it for the next frame.
     */
    public void receivePackage(byte[] buf, int ret) {
        rxPackagesQueue.offer(new FileRxPackage(buf, ret));
    }

    /**
     * Writes frames of the first file into its target, resuming at last_seq * 4000 bytes. Data
     * frames (type 1) must carry the file's index and the next sequence; type 0 ends the file and
     * triggers an MD5 check; type -1 means the peer cancelled. Every 10 accepted frames it
     * acknowledges the sequence so the sender keeps sending, and on a gap it asks for a resend
     * from the last good sequence. Throws after about 10 s without frames or on an I/O error.
     */
    public Boolean doReceive() throws Exception {
        currentIndex = 0;
        FileTransferInfo fileInfo = req.list.get(currentIndex);
        long totalReceived = fileInfo.last_seq  * bytesPerFrame;
        int lastnotify = (int)((double)totalReceived / (double) (fileInfo.size) * 100);

        // Mode rws writes content and metadata to storage before each write returns, so the bytes
        // behind a persisted last_seq are already stored.
        RandomAccessFile out = new RandomAccessFile(fileInfo.file, "rws");
        out.seek(totalReceived);
        Logger.d("doReceive, FTRX, file: " + fileInfo.toString() + ", file length: " + out.length());
        while (running.get()) {
            FileRxPackage pack = null;
            int tryCount = 0;
            // Up to 10 one-second polls while running; once running is cleared a null poll ends
            // the wait at once and the timeout exception below is thrown.
            while (tryCount < 10) {
                try {
                    pack = rxPackagesQueue.poll(1, TimeUnit.SECONDS);
                    if(pack == null && running.get()) {
                        tryCount++;
                        continue;
                    }
                } catch (InterruptedException e) {
                    Logger.e(e.getMessage());
                }
                break;
            }
            if(pack == null) {
                out.close();
                throw new Exception("接收文件超时_doReceive," +  LogUtils.getFileLine());
            }
            try {
                long nextIndex = 0;
                long nextSeq = 0;
                // Decodes the big-endian index (bytes 1-2) and 24-bit sequence (bytes 3-5) written
                // by sendFileAsPackage.
                nextIndex = (((long) (pack.bytes[1] & 0xFF)) << 8) | nextIndex;
                nextIndex = (((long) (pack.bytes[2] & 0xFF)) << 0) | nextIndex;

                nextSeq = (((long) (pack.bytes[3] & 0xFF)) << 16) | nextSeq;
                nextSeq = (((long) (pack.bytes[4] & 0xFF)) << 8) | nextSeq;
                nextSeq = (((long) (pack.bytes[5] & 0xFF)) << 0) | nextSeq;

                Logger.d("doReceive, FTRX, Recv bytes(1~5): " +  Integer.toHexString(pack.bytes[1]&0xFF) + ","
                        +Integer.toHexString(pack.bytes[2]&0xFF) +","+ Integer.toHexString(pack.bytes[3]&0xFF)+","
                        + Integer.toHexString(pack.bytes[4]&0xFF) +","+ Integer.toHexString(pack.bytes[5]&0xFF) + ", f_seq =" + nextSeq);
                boolean indexOK = nextIndex == fileInfo.file_index;
                boolean seqOk = nextSeq == fileInfo.getDynamicSeq() + 1;
                // Stop frames are accepted whatever their sequence.
                if(pack.bytes[0] == 0) {
                    seqOk = true;
                }
                if (!indexOK || !seqOk ||out == null) {
                    // Only a gap asks for a resend: with dynamic sequence 57, frame 59 resets
                    // last_seq to 57 and asks the sender to restart there, while a repeated frame
                    // 57 or older is dropped without a reply.
                    if (nextSeq >= fileInfo.getDynamicSeq() + 2) {
                        fileInfo.setLastSeq(fileInfo.getDynamicSeq());
                        fMng.saveTransferLastSeq(fileInfo.file_index, fileInfo.getDynamicSeq(), 0);
                        ServiceConnectionManager.getMyService(service -> {
                            service.apiSendFileConfirmSeq(fileInfo.file_index,
                                    fileInfo.getDynamicSeq(), 1);   //need resend
                        });
                    }

                    Logger.d("File rcv with wrong index = " + nextIndex + "or seq = " + nextSeq
                            + ", file : " + fileInfo.toString());
                    continue;
                }

                // Only data frames advance the sequence, so a stop frame leaves it at the last
                // data frame.
                if(1 == pack.bytes[0]) {
                    fileInfo.setDynamicSeq(nextSeq);
                }

                // pack.size includes the header, so a full 4010-byte frame writes 4000 bytes.
                out.write(pack.bytes, headerSize, pack.size - headerSize);
                totalReceived += (pack.size - headerSize);
                int curnotify = (int)((double)totalReceived / (double) (fileInfo.size) * 100);
                if (curnotify > lastnotify && curnotify < 100) {
                    Logger.d("lib api fie receive progress " + curnotify);
                    EventBus.getDefault().post(new FileTransferSendProgressEvent(curnotify, fileInfo.index,
                            req.list.size(), ""));
                    lastnotify = curnotify;
                }
                // Stop frame: the file is closed before hashing. On a match the media scanner is
                // told about the file, done events are posted, the manager confirms it, and
                // file_index with the final sequence goes back to the peer.
                if (out != null && pack.bytes[0] == 0) {
                    out.close();
                    String calMd5 = fileInfo.getFileMD5(fileInfo.file);
                    if (calMd5.equals(fileInfo.file_md5)) {
                        Logger.d("lib api fie receive done " + fileInfo.name + " " + fileInfo.size + " " + totalReceived);
                        MFMiApp.getAppContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                Uri.fromFile(fileInfo.file)));
                        EventBus.getDefault().post(new FileTransferSendProgressEvent(100, fileInfo.index,
                                req.list.size(), ""));
                        EventBus.getDefault().post(new FileTransferReceiveDoneEvent(req, 0, 0, ""));
                        fMng.confirmFileTransferOk(fileInfo, DeviceStateManager.getInstance().isDirectConnection());
                        HashMap map = new HashMap<>();
                        map.put("file_index", fileInfo.file_index);
                        map.put("last_seq", fileInfo.getDynamicSeq());

                        ServiceConnectionManager.getMyService(service -> {
                            service.apiSendFileTransferDone(map);
                        });
                        break;
                    } else {
                        // MD5 mismatch: ask the peer to resend from sequence 0, persist 0, and
                        // reopen the file so writing starts again at offset 0.
                        Logger.d("lib api fie receive done, but MD5 check failed " + fileInfo.name + " " + fileInfo.size + " " + totalReceived);
                        ServiceConnectionManager.getMyService(service -> {
                            service.apiSendFileConfirmSeq(fileInfo.file_index, 0, 1);
                        });
                        fileInfo.setLastSeq(0);
                        fileInfo.setDynamicSeq(0);
                        fMng.saveTransferLastSeq(fileInfo.file_index, 0, 0);
                        out = new RandomAccessFile(fileInfo.file, "rws");

                        totalReceived = 0;
                        lastnotify = 0;
                    }
                }

                //canceled by remote
                if(out != null && -1 == pack.bytes[0]) {
                    // Type -1 frame from the peer: status 2 with the cancel text is posted and the
                    // loop ends.
                    out.close();
                    Logger.d("lib api fie receive canceled " + fileInfo.name + " " + fileInfo.size + " " + totalReceived);
                    // The scan request names the external storage root rather than the partial
                    // file.
                    MFMiApp.getAppContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                    EventBus.getDefault().post(
                            new FileTransferReceiveDoneEvent(req, 0, 2,
                                    GlobalConfig.getInstance().getCtx().getString(R.string.cancel_transfertips)));
                    break;
                }

                // Acknowledges each time the sequence is 10 past the last confirmation: at
                // last_seq 40 the ack goes out on frame 50 and last_seq moves to 50, which keeps
                // the sender below its 400 and 500 frame limits.
                if(fileInfo.getDynamicSeq() >= fileInfo.last_seq + 10) {
                    ServiceConnectionManager.getMyService(service -> {
                        service.apiSendFileConfirmSeq(fileInfo.file_index, fileInfo.getDynamicSeq(), 0);
                    });
                    fileInfo.setLastSeq(fileInfo.getDynamicSeq());
                    fMng.saveTransferLastSeq(fileInfo.file_index, nextSeq, 0);
                    Logger.d("Send file confirm seq info, file : " + fileInfo.toString());
                }
            } catch (IOException e) {
                // Closes the file before the error propagates so the handle is not left open.
                out.close();
                Logger.e(e.toString());
                throw e;
            }
        }
        out.close();
        return true;
    }


    /**
     * Sends the transfer request and blocks an io thread until the peer's FT_RSP_ACCEPT result or
     * the 10000L limit; a null result fails the Single with an exception, while false is passed on
     * and rejected by sendFileProgres.
     */
    public Single<Boolean> sessionStart(FileTransferRequest request) {
        Logger.d("sessionStart, FTRX");
        return Single.fromCallable(() -> {
            Boolean confirm = new BlockingFunction<Boolean>(FT_RSP_ACCEPT, 10000L)
                    .call(() -> {
                        // For direct links the mode string is built from the channel type: for
                        // LOCA, bit 0x01 of the connection flags gives LOCA_OUT, otherwise bit
                        // 0x02 gives LOCA_IN with this device's local IP attached; UPNP and HOLE
                        // pass unchanged.
                        request.isDirectConnection = DeviceStateManager.getInstance().isDirectConnection();
                        if (request.isDirectConnection) {
                            String channel = DeviceStateManager.getInstance().getDirectConnectionType();
                            int dir = 0;
                            switch (channel) {
                                case "LOCA":
                                    dir = DeviceStateManager.getInstance().getIsDirectConnection();
                                    if ((dir & 0x01) == 0x01) {
                                        channel = channel + "_OUT";
                                    } else if ((dir & 0x02) == 0x02) {
                                        channel = channel + "_IN";
                                        String ip = WifiUtils.getLocalIpAddress(GlobalConfig.getInstance().getCtx());
                                        request.ip = ip;
                                    }
                                    break;
                                case "UPNP":
                                    break;
                                case "HOLE":
                                    break;
                            }
                            Logger.d("FTRX: " + channel + " " + dir);
                            request.mode = channel;
                        }
                        ServiceConnectionManager.getMyService(busisnessService -> {
                            busisnessService.apiSendFileTransferRequest(request);
                        });
                    }, e -> Logger.e(e.getMessage()));
            if (confirm == null) {
                throw new Exception("PC未响应文件传输请求_sessionStart," + LogUtils.getFileLine());
            } else {
                return confirm;
            }
        }).subscribeOn(Schedulers.io());

    }

    /**
     * Brings up the relayed channel. A receiver on a direct request first waits for the peer's
     * FT_FORWARD_NOTIFY, throwing on null and returning false on false. If the forward channel is
     * already online it returns true; otherwise it asks the service to start forwarding, a
     * direct-connection sender notifying the peer first, and waits for FT_FORWARD_RESULT.
     */
    private Boolean forwardChannelDo() throws Exception{
        Logger.d("FTRX");
        // The toast is posted to the main thread because this method runs on an io thread.
        Single.just(true).observeOn(AndroidSchedulers.mainThread()).subscribe(
                aBoolean -> {
                    ToastUtils.showLong("转发");
                });

        if (!DeviceStateManager.getInstance().isFileForwardChannelOnline() && !isSendProcess && req.isDirectConnection) {
            Boolean canDo = new BlockingFunction<Boolean>(FT_FORWARD_NOTIFY, 10000L).call(() -> {
                        // do   nothing
                    }  ,e -> Logger.e(e.getMessage()));
            if (canDo == null) {
                throw new Exception("等待PC通知转发超时_forwardChannelDo," + LogUtils.getFileLine());
            } else if(!canDo) {
                return false;
            }
        }

        if (DeviceStateManager.getInstance().isFileForwardChannelOnline()) {
            Logger.d("forwardChannel already online");
            return true;
        }

        Boolean confirm1 = new BlockingFunction<Boolean>(FT_FORWARD_RESULT, 10000L).call(() -> {
                    if(isSendProcess && req.isDirectConnection) {
                        ServiceConnectionManager.getMyService(busisnessService -> {
                            busisnessService.apiSendFileTransferForwardNotify();
                        });
                    }
                    ServiceConnectionManager.getMyService(busisnessService -> {
                        busisnessService.apiSendFileTransferStartForward();
                    });
                }
                ,e -> Logger.e(e.getMessage()));
        if (confirm1 == null)
            throw new Exception("转发通道建立超时_forwardChannelDo," + LogUtils.getFileLine());
        else {
            return confirm1;
        }
    }

    /**
     * Returns true at once if the direct channel is already up; otherwise requests one in the
     * given mode and, when FT_DIRCT_RESULT is false or absent, falls back to forwardChannelDo on
     * the same io thread. Throws only when both fail.
     */
    public Single<Boolean> directChannel(String mode) {
        Logger.d("FTRX");
        // This toast is shown when the Single is built, not when it runs.
        Single.just(true).observeOn(AndroidSchedulers.mainThread()).subscribe(
                aBoolean -> {
                    ToastUtils.showLong("直连");
                });

        return Single.fromCallable(() -> {
            if (DeviceStateManager.getInstance().isFileDirectOk()) {
                return true;
            }
            Boolean confirm =  new BlockingFunction<Boolean>(FT_DIRCT_RESULT, 10000L).call(() ->
                    {
                        ServiceConnectionManager.getMyService(businessService -> {
                            businessService.apiSendFileTransferStartDirect(mode);
                        });
                    }
                    ,e -> Logger.e(e.getMessage()));
            if (confirm != null && confirm) { //直连成功
                return confirm;
            } else {
                Boolean confirm1 = forwardChannelDo();
                 if(confirm1 != null && confirm1){
                     return confirm1;
                 } else {
                     throw new Exception("直连通道建立超时_directChannel," + LogUtils.getFileLine());
                 }
            }
        }).subscribeOn(Schedulers.io());

    }

    /**
     * 转发通道
     */
    public Single<Boolean> forwardChannel() {
        Logger.d("FTRX");
        // forwardChannelDo runs on an io thread only when the Single is subscribed.
        return Single.fromCallable(() -> forwardChannelDo()).subscribeOn(Schedulers.io());
    }


    /**
     * 发送
     */
    public Single<Boolean> tx() {
        Logger.d("FTRX");
        // sendFile reads req, so sendFileProgres must set it before this Single runs.
        return Single.fromCallable(() -> sendFile(req)).subscribeOn(Schedulers.io());
    }

    /**
     * 接收
     */
    public Single<Boolean> rx() {
        Logger.d("FTRX");
        // doReceive reads req and rxPackagesQueue, both prepared by receiveFileProgres.
        return Single.fromCallable(() -> doReceive()).subscribeOn(Schedulers.io());
    }

    /**
     * 通知接收完成
     */
    public Single<Boolean> transferDone() {
        Logger.d("FTRX");
        // A sender waits up to 40000L for FT_FORWARD_DONE; receiveFileProgres sets isSendProcess
        // false, so in that chain this completes with true at once.
        return Single.fromCallable(() -> {
            if (isSendProcess) {
                Boolean confirm = new BlockingFunction<Boolean>(FT_FORWARD_DONE,
                        40000L).call(()->
                                {}  ,e -> Logger.e(e.getMessage()));
                if (confirm == null) {
                    throw new Exception("PC接收完成通知超时_done," + LogUtils.getFileLine());
                } else {
                    return confirm;
                }
            } else {
                return true;
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Closes the file channel only when the manager has nothing more to send, so files sent back
     * to back reuse it; the channel-close call goes out only on the sending side.
     */
    public void tryStopFileConn() {
        if(!fMng.haveMorePendingFileForSending()) {
            DeviceStateManager.getInstance().setFileForwardChannelOnline(false);
            DeviceStateManager.getInstance().setFileChannelState(0);
            ServiceConnectionManager.getMyService(businessService -> {
                businessService.apiSendFileTransferStopChannel();
            });
            if(isSendProcess) {
                ServiceConnectionManager.getMyService(businessService -> {
                    businessService.apiSendFileCloseChl();
                });
            }
        }
    }

    /**
     * 操作流程
     * @param req
     */
    public void sendFileProgres(FileTransferRequest req) {
        // Sets req and running before building the chain, so the sync thread starts no other file
        // meanwhile; both outcomes clear running on the main thread.
        Logger.d("sendFileProgres,FTRX");
        isSendProcess = true;
        this.req = req;
        setRunning(true);
        // Chain: request accepted, then a channel (direct if the link is direct, else forward),
        // then tx; any exception, refusal included, skips to the error handler.
        sessionStart(req).flatMap(bool -> {
            if (!bool) {
                throw new Exception("PC拒绝接收," + LogUtils.getFileLine());
            }

            if (DeviceStateManager.getInstance().isDirectConnection()) {
                return directChannel(req.mode);
            } else {
                return forwardChannel();
            }
        }).flatMap(aBoolean -> {
            if (!aBoolean)
                throw new Exception("通道未建立," + LogUtils.getFileLine());
            else {
                return tx();
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(
                aBoolean -> {
                    Logger.d("sendFileProgres, OK");
                    tryStopFileConn();
                    setRunning(false);
                }, throwable -> {
                    // On failure: close the channel if idle, stop, post the failure event through
                    // cancelTransfer, tell the peer to cancel and show the message.
                    Logger.d("sendFileProgres, error here with error: " + throwable.getMessage());
                    tryStopFileConn();
                    String error = throwable.getMessage() != null ? throwable.getMessage() : throwable.toString();
                    switch (error) {
                        case FT_TIMEOUT:
                            break;
                        default:
                            break;
                    }
                    setRunning(false);
                    cancelTransfer(true, "", false, 2);
                    ServiceConnectionManager.getMyService(busisnessService -> {
                        busisnessService.apiSendFileCancelCmd();
                    });
                    ToastUtils.showLong(error);
                    Logger.e(error);
                });
    }

    public void receiveFileProgres(FileTransferRequest request) {
        // Receiver side: clears leftover frames, then sets up the channel, runs doReceive and
        // finishes with transferDone.
        Logger.d("receiveFileProgres, FTRX");
        this.req = request;
        isSendProcess = false;
        rxPackagesQueue.clear();
        setRunning(true);

        Single.just(true).flatMap(aBoolean -> {
            if (request.isDirectConnection) {
                String mode = request.mode;
                switch (request.mode){
                    // Each side asks for the opposite local role: a request in LOCA_IN mode is
                    // answered with LOCA_OUT and the reverse; other modes are kept.
                    case "LOCA_IN":
                        mode = "LOCA_OUT";
                        break;
                    case "LOCA_OUT":
                        mode = "LOCA_IN";
                        break;
                }
                return directChannel(mode);
            } else {
                return forwardChannel();
            }
        }).flatMap(aBoolean -> {
            if (!aBoolean){
                throw new Exception("接收文件异常," + LogUtils.getFileLine());
            }
            return rx();
        }).flatMap(aBoolean -> transferDone())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(
                aBoolean -> {
                    Logger.d("receiveFileProgres, OK");
                    setRunning(false);

                }, throwable -> {
                    Logger.d("receiveFileProgres, error here with error: " + throwable.getMessage());
                    String errorMsg = throwable.getMessage() != null ? throwable.getMessage() : throwable.toString();
                    switch (errorMsg) {
                        case FT_TIMEOUT:
                            break;
                        default:
                            break;
                    }
                    setRunning(false);
                    cancelTransfer(true, "", false, 3);
                    ToastUtils.showLong(errorMsg);
                    Logger.e(errorMsg);
                });
    }

    /**
     * Posts the failure event for the active side and clears running. Only from values of 1 or
     * less also cancel every pending BlockingFunction wait; the handlers in this class pass 2 and
     * 3. req must be set, since its first file is logged.
     */
    public void cancelTransfer(boolean isAsyn, String errorMsg, boolean pcNotify, int from) {
        Logger.d("cancelTransfer, file info: " + req.list.get(0).toString() + ", from: " + from);
        if(from <= 1) {
            BlockinkFunMessageQueue.getInstance().cancelAllSubscriber();
        }
        if(isAsyn) {
            if(isSendProcess) {
                EventBus.getDefault().post(new FileTransferSendProgressEvent(100, currentIndex, req.list.size(), errorMsg));
            } else {
                EventBus.getDefault().post(new FileTransferReceiveDoneEvent(req, currentIndex, 1, errorMsg));
            }
        }

        setRunning(false);
    }

    /**
     * Frame geometry shared by sender and receiver: a 10-byte header plus up to 4000 payload bytes
     * fits in the 4096-byte buffer.
     */
    public static final int headerSize = 10;
    public static final int bufferSize = 4096;
    public static final int bytesPerFrame = 4000;
    /**
     * FIFO of peer events, guarded by this object's lock in its two accessor methods.
     */
    private Vector fileState;
    /**
     * Non-zero ends the sync thread's loop.
     */
    private int quit_thread;
    private FileManager fMng;

    /**
     * Polls every 100 ms. While idle with a manager set, it starts the next pending file once
     * media is ready and 12 s have passed since the last stop; the same file index is started at
     * most three times in a row, after which stopTrasnferFlag is raised instead. With nothing
     * pending it closes a forward channel left idle for 120 s.
     */
    private class FileManagerSync extends Thread {
        public void run() {
            FileTransferInfo fileInfo = null;
            int count = 0;
            // File index of the file last started; -1 means none.
            long lastSeq = -1;
            while (quit_thread == 0) {
                if(fMng == null || isRunning()) {
                    //do nothing;
                } else if(fMng.haveMorePendingFileForSending() && DeviceStateManager.getInstance().isMediaReady()) {
                    if( stopRunningTime + 12000L < System.currentTimeMillis())  {
                        fileInfo = fMng.getFileInfo();
                        FileTransferRequest request = new FileTransferRequest();
                        request.list.clear();
                        request.list.add(fileInfo);
                        // Counts consecutive starts of one index: index 7 started three times
                        // gives count 3, and a fourth pass only raises the flag until media
                        // readiness drops.
                        if(lastSeq == fileInfo.file_index) {
                            count++;
                        } else {
                            lastSeq = fileInfo.file_index;
                            count = 1;
                        }
                        if(count <= 3) {
                            try {
                                // sendFileProgres returns once the chain is subscribed, with
                                // running already set, so the next loop passes stay idle.
                                sendFileProgres(request);
                            } catch (Exception e) {
                                Logger.e(e.getMessage());
                                SystemClock.sleep(100);
                                continue;
                            }
                        } else {
                            stopTrasnferFlag = true;
                        }
                    }
                } else if(DeviceStateManager.getInstance().isFileForwardChannelOnline() &&
                        (stopRunningTime + 120000L < System.currentTimeMillis())) {
                    tryStopFileConn();
                }

                // Losing media readiness resets the attempt count and flag so the same file can be
                // tried again later.
                if(!DeviceStateManager.getInstance().isMediaReady()) {
                    stopTrasnferFlag = false;
                    lastSeq = -1;
                    count = 0;
                }

                SystemClock.sleep(100);
            }
        }
    }

    /**
     * Sets the quit flag, interrupts and joins for up to 250 ms. SystemClock.sleep ignores
     * interrupts, so the loop ends at its next check after the current 100 ms pause, and the join
     * may return before that.
     */
    public void stopSyncThread() {
        quit_thread = 1;
        if (syncThread != null) {
            syncThread.interrupt();
            try {
                syncThread.join(250);
            } catch (InterruptedException e) {
                // ignore
            }
            syncThread = null;
        }
    }
}
