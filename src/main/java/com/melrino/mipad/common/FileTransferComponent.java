/*
 * Moves files one at a time between this device and a peer through BusinessService, using one
 * shared singleton. Sending runs on a background thread. It cuts each file of the request into
 * packets of a 10-byte header plus up to 4086 data bytes, sends each through trySend with retries,
 * and ends each file with a header-only packet. Receiving is driven by the caller: receiveFile
 * arms the shared state, and each packet passed to doReceive is appended to a file in public
 * Downloads. Progress, completion and cancellation go out as EventBus events, and both directions
 * share req, isRunning and currentIndex.
 */
package com.melrino.mipad.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.melrino.mipad.R;
import com.melrino.mipad.activity.GlobalConfig;
import com.melrino.mipad.application.MFMiApp;
import com.melrino.mipad.data.entity.FileTransferInfo;
import com.melrino.mipad.data.entity.FileTransferRequest;
import com.melrino.mipad.event.FileTransferDoneEvent;
import com.melrino.mipad.event.FileTransferOpenFailEvent;
import com.melrino.mipad.event.FileTransferReceiveDoneEvent;
import com.melrino.mipad.event.FileTransferSendProgressEvent;
import com.melrino.mipad.service.BusinessService;
import com.melrino.mipad.service.ServiceConnectionManager;
import com.orhanobut.logger.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

/**
 * 文件传输管理类： 支持串行传输
 */
public class FileTransferComponent {
    private static final String TAG = "FileTransferComponent";
    /**
     * Whole packet size; the first headerSize bytes are the header, so each packet carries at most
     * 4086 file bytes.
     */
    public static final int bufferSize = 1024 * 4;
    /**
     * Header layout: byte 0 is the flag (1 data, 0 end of file, -1 canceled), byte 1 is the file
     * index, bytes 2-5 hold the file's random value big-endian, and bytes 6-9 hold the payload
     * length big-endian.
     */
    public static final int headerSize = 10;
    private int currentIndex;
    /**
     * Set by sendFile or receiveFile and cleared on cancel, on the end of the send loop or on a
     * receive end packet; the send loops poll it to stop early.
     */
    private boolean isRunning;
    private static FileTransferComponent instance;

    private FileTransferComponent() {
    }
    private FileTransferRequest req;
    /**
     * True for sending, false once doReceive has run; cancelTransfer uses it to choose which event
     * to post.
     */
    private boolean isSendOrReceive = true;
    private Debounce debounce = new Debounce();
    /**
     * Action handed to the debounce: with delete true it removes the partly received file at that
     * index and cancels the transfer, otherwise it only logs.
     */
    private void debounceFun(boolean delete,int index){
        if(delete){
            Logger.d("FT Throttler reset state");
            FileTransferRequest req = getReq();
            if (req!=null){
                File file = req.list.get(index).getFile();
                if (file.exists())
                    file.delete();
            }
            cancelTransfer(true,"");
        }else {
            Logger.d("FT Throttler reset canceled");
        }
    }

    public static synchronized FileTransferComponent getInstance() {
        if (instance == null)
            instance = new FileTransferComponent();

        return instance;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void setRunning(boolean running) {
        isRunning = running;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    /**
     * On the send side a cancel posts a 100 percent progress event carrying the message; on the
     * receive side it posts a receive-done event with status 1. The running flag is cleared even
     * when cancel is false.
     */
    public void cancelTransfer(boolean cancel,String cancelMsg) {
        if (cancel){
            if (isSendOrReceive){
                EventBus.getDefault().post(new FileTransferSendProgressEvent(100, currentIndex, req.list.size(),cancelMsg));
            }else {
                EventBus.getDefault().post(new FileTransferReceiveDoneEvent(req, currentIndex, 1, cancelMsg));
            }
        }
        setRunning(false);
    }
    /**
     * Only arms the shared state; data arrives later through doReceive. Returns false without
     * changes while another transfer runs.
     */
    public boolean receiveFile(FileTransferRequest req) {
        if (isRunning)
            return false;
        isRunning = true;
        setCurrentIndex(0);
        this.req = req;
        return true;
    }

    /**
     * Output for the file being received, opened on its first packet and kept open across
     * doReceive calls.
     */
    FileOutputStream fos;
    int recprogess = 0;
    long received = 0;
    Handler handler = new Handler(Looper.getMainLooper());
    public void doReceive(byte[] data, int len){
        if(!isRunning )
            return;
        isSendOrReceive = false;
        try {
            // idx picks the entry of req.list; a null file field on that entry marks the first
            // packet of that file.
            int idx = data[1];
            int r = ( data[2] << 24) | ( 0 << 0 )|
                    ( data[3] << 16) | ( data[4] << 8) |
                    ( data[5] << 0 );
            int rreq = req.list.get(idx).random;
            FileTransferInfo info =  req.list.get(idx);
            if(info.file == null) {
                String mPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
                String name = new File(info.name).getName();
                info.file = new File(mPath + "/" + name);
                // Finds a free name by inserting a counter before the last extension, e.g. a.txt,
                // then a(1).txt, then a(2).txt; a name without a dot becomes a(1). fname restarts
                // from name each pass, so suffixes never pile up, and the last candidate, (255),
                // is used without an existence check.
                for (int i = 1; i < 256; i++) {
                    String fname = name;
                    if (!info.file.exists()) {
                        break;
                    }
                    String reg = "(.*)\\.([^\\.]*)$";
                    Matcher matcher = Pattern.compile(reg).matcher(fname);
                    String replace = "";
                    while (matcher.find()) {
                        String s1 = matcher.group();
                        fname = matcher.group(1);
                        replace = "." + matcher.group(2);
                    }
                    info.file = new File(mPath + "/" + fname + "(" + i + ")" + replace);
                }

                Logger.d("lib api receive: " + info.file.getAbsolutePath());
                fos = new FileOutputStream(info.file.getPath());
                // Progress counters are per file, so they reset only when a new file is opened.
                recprogess = 0;
                received = 0;
            }
            //READY TO FILE

            fos.write(data,headerSize,len - headerSize);
            // Each full packet adds 4086 bytes; for an info.size of 40860 that is 10 percent per
            // packet.
            received += len - headerSize;
            int crprogress = (int) ((double) received / (double) info.size * 100);
            // Every packet hands the debounce a 5000 ms action that deletes the partial file and
            // cancels the transfer.
            debounce.debounce(()->{
                Logger.d("FT received"+received+" "+info.toString());
                debounceFun(true,info.index);
            },5000);
            // Only rising values below 100 are posted; the end-packet path posts 100 itself.
            if(crprogress > recprogess && crprogress < 100) {
                recprogess = crprogress;
                Logger.d("lib api fie receive progress "+recprogess);
                EventBus.getDefault().post(new FileTransferSendProgressEvent(recprogess, info.index, req.list.size(),""));
            }

            if (fos!=null){
                // End packet: the file is closed, the media scanner is told about it, 100 percent
                // and status 0 are posted, and the session ends, so later packets are dropped
                // until receiveFile runs again. It then hands the debounce the log-only action.
                if ( 0 == data[0]) {
                    isRunning = false;
                    fos.close();
                    Logger.d("lib api fie receive done " + info.name + " " + info.size + " " + received );
                    MFMiApp.getAppContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(info.file)));
                    EventBus.getDefault().post(new FileTransferSendProgressEvent(100, info.index, req.list.size(),""));
                    EventBus.getDefault().post(new FileTransferReceiveDoneEvent(req,idx,0,""));
                    debounce.debounce(()->debounceFun(false,info.index),5000);
                }
            }
            if (fos!=null){
                // A flag byte of 0xFF reads as -1 and means the sender canceled; status 2 carries
                // the canceled tip, and the scan covers the whole external storage directory.
                if ( -1 == data[0]) {
                    isRunning = false;
                    fos.close();
                    Logger.d("lib api fie receive canceled " + info.name + " " + info.size + " " + received );
                    MFMiApp.getAppContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                    EventBus.getDefault().post(new FileTransferReceiveDoneEvent(req,idx,2,GlobalConfig.getInstance().getCtx().getString(R.string.cancel_transfertips)));
                    debounce.debounce(()->debounceFun(false,info.index),5000);
                }
            }
        } catch (IOException e) {
            // I/O failures are only logged; the stream stays open and the running flag stays set.
            Logger.e(e.toString());
        }
        return;
    }

    /**
     * Returns at once; the thread sends the entries in list order, and a cancel seen before the
     * next entry starts ends the thread without a done event.
     */
    public boolean sendFile(FileTransferRequest req) {
        if (isRunning)
            return false;
        isSendOrReceive = true;
        isRunning = true;
        setCurrentIndex(0);
        this.req = req;
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i=0;i<FileTransferComponent.this.req.list.size();++i){
                    if(!isRunning)
                        return;
                    doSend(FileTransferComponent.this.req.list.get(i));
                }
                isRunning = false;
                EventBus.getDefault().post(new FileTransferDoneEvent());
                Logger.d("FT file transfer done");
            }
        }).start();
        return true;
    }
    /**
     * Writes the first len+1 bytes of src as two uppercase hex digits each. For example, len 8
     * gives 9 bytes and 18 chars. If src is shorter, the remaining chars stay zero.
     */
    public String bytes2Hex(byte[] src, int len) {
        char[] hexDigits = "0123456789ABCDEF".toCharArray();
        char[] hex = new char[2 * ( len + 1 ) ];
        int index = 0;

        for (byte b : src) {
            int v = b & 0xFF;
            hex[index++] = hexDigits[v >>> 4];
            hex[index++] = hexDigits[v & 0xF];
            if( (index / 2 ) > len){
                break;
            }
        }
        return new String(hex);
    }
    public void doSend(final FileTransferInfo info) {
        File file = info.file;
        try (final FileInputStream fis = new FileInputStream(file)) {
            try (final BufferedInputStream bis = new BufferedInputStream(fis)) {
                final byte[] bytes = new byte[bufferSize];
                int progress = 0;
                long sended = 0;
                int len = 0;
                // The read fills the buffer after the header, and the header is written around it.
                // isRunning is checked after each read, so a cancel stops the loop before the next
                // packet is sent.
                for (; -1 != (len = bis.read(bytes, headerSize, bufferSize - headerSize)) && isRunning;) {
                    bytes[0] = 1;
                    bytes[1] = (byte) info.index;
                    bytes[2] = (byte) ((info.random >> 24) & 0xFF);
                    bytes[3] = (byte) ((info.random >> 16) & 0xFF);
                    bytes[4] = (byte) ((info.random >> 8) & 0xFF);
                    bytes[5] = (byte) ((info.random >> 0) & 0xFF);
                    bytes[6] = (byte) ((len >> 24) & 0xFF);
                    bytes[7] = (byte) ((len >> 16) & 0xFF);
                    bytes[8] = (byte) ((len >> 8) & 0xFF);
                    bytes[9] = (byte) ((len >> 0) & 0xFF);
                    int trysended = trySend(bytes, len + headerSize);
                    if (trysended > 0) {
                        // Counts only payload bytes, dropping the header from what the service
                        // reports as sent.
                        sended += trysended - headerSize;
                        int p = (int) ((double) sended / (double) info.size * 100);
                        if(p > progress && p < 100) {
                            Logger.d("lib api fie trans progress "+p);
                            progress = p;
                            EventBus.getDefault().post(new FileTransferSendProgressEvent(progress, info.index, req.list.size(),""));
                        }
                    } else {
                        // trySend gave up, so cancel; this clears isRunning and ends the loop.
                        cancelTransfer(true, "");
                    }
                }
                // A canceled file gets no end packet.
                if (!isRunning)
                    return;
                Logger.d("lib api fie trans finished"+" sended:"+sended + " fsize:"+file.length()+ " "+(sended == file.length()));
                // End-of-file packet: flag 0 and a length of zero, so the receiver writes nothing
                // more and closes the file.
                bytes[0] = 0;
                bytes[1] = (byte) info.index;
                bytes[2] = (byte) ((info.random >> 24) & 0xFF);
                bytes[3] = (byte) ((info.random >> 16) & 0xFF);
                bytes[4] = (byte) ((info.random >> 8) & 0xFF);
                bytes[5] = (byte) ((info.random >> 0) & 0xFF);
                bytes[6] = 0;
                bytes[7] = 0;
                bytes[8] = 0;
                bytes[9] = 0;

                // 100 percent is posted before the end packet goes out and whether or not it is
                // delivered.
                EventBus.getDefault().post(new FileTransferSendProgressEvent(100, info.index, req.list.size(),""));
                trySend(bytes,headerSize);
                Log.d(TAG,""+len + " " + bytes2Hex(bytes,8));
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            // Failures to open the file land here; the caller is told which entry failed and the
            // whole transfer is canceled.
            e.printStackTrace();
            EventBus.getDefault().post(new FileTransferOpenFailEvent(info));
            cancelTransfer(true, "");
        }
    }

    /**
     * Tries up to 3000 times, sleeping 100 ms after each attempt that returns zero or less, so the
     * wait is about 300 s at most. It returns the last result, or 0 if no service is available on
     * the first attempt.
     */
    private int trySend(byte[] bytes, int len){
        int trysended = 0;
        for(int c = 0; c<3000; c++) {
            // The service is looked up again on every attempt, so a dropped connection ends the
            // retries.
            BusinessService service = ServiceConnectionManager.getMyService((name)->{});
            if(service == null)
                break;
            trysended = service.apiSendFileData(bytes, len);
            if (trysended <= 0) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                Logger.d("lib file resend "+ (c + 1));
            } else
                break;
        }
        return trysended;
    }

    public boolean isSendOrReceive() {
        return isSendOrReceive;
    }

    public void setSendOrReceive(boolean sendOrReceive) {
        isSendOrReceive = sendOrReceive;
    }

    public FileTransferRequest getReq() {
        return req;
    }

    public void setReq(FileTransferRequest req) {
        this.req = req;
    }
    /**
     * Gives a six-digit value from 100000 to 999999, which fits the four random bytes of the
     * header.
     */
    public int getRandom(){
        return new Random().nextInt(900000)+100000;
    }
}
