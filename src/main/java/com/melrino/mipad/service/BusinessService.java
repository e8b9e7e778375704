/*
 * Bound Android service that turns local user actions (touch, keyboard, mouse, clipboard, files,
 * recording, video) into JSON control messages or byte data, sent through the object returned by
 * businessManager.getLc(). onCreate builds the binder and starts a two-second clipboard poll. The
 * first onBind that has an intent creates the BusinessManager, registers it with
 * DeviceStateManager, and starts a one-second storage check and a state-polling thread. Most
 * outgoing commands go through apiAppRemoteCtrl or fileAppRemoteCtrl, and these re-arm a 30-minute
 * inactivity timer that can post a disconnect event. onDestroy cancels the timers, and nulling
 * timerHid also ends the polling thread.
 */
package com.melrino.mipad.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.TextureView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melrino.mipad.R;
import com.melrino.mipad.common.Debounce;
import com.melrino.mipad.data.CounterControl;
import com.melrino.mipad.data.KeyboardInfo;
import com.melrino.mipad.data.KeyboardSignaling;
import com.melrino.mipad.data.MouseInfo;
import com.melrino.mipad.data.TouchInfo;
import com.melrino.mipad.data.TwoTouchInfo;
import com.melrino.mipad.data.entity.ClipboardData;
import com.melrino.mipad.data.entity.CombineKey;
import com.melrino.mipad.data.entity.FileTransferRequest;
import com.melrino.mipad.data.entity.MouseData;
import com.melrino.mipad.data.entity.Shortcuts;
import com.melrino.mipad.data.type.CounterControlType;
import com.melrino.mipad.data.type.KeyboardType;
import com.melrino.mipad.data.type.KeyboardVirtual;
import com.melrino.mipad.data.type.TouchType;
import com.melrino.mipad.data.type.TowTouchType;
import com.melrino.mipad.event.LibPcConfirmDisconnetEvent;
import com.melrino.mipad.event.LibVideoSizeChangeEvent;
import com.melrino.mipad.service.DeviceStateManager.DSTATE;
import com.orhanobut.logger.Logger;
import com.velnotra.sshare.core.AndroidVideoWindowImpl;
import com.obmerex.utils.LogUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class BusinessService extends Service implements BusinessManager.ManagerListener {
    private static final String THIS_FILE = "BusinessService";
    BusinessManager businessManager;
    private BusinessServiceBind businessServiceBind;
    /**
     * System clipboard, set in onCreate and shared by the clipboard timer thread and
     * updateClipboard.
     */
    private ClipboardManager manager;
    /**
     * Last clipboard text sent or received, trimmed when it comes from the remote side. Comparing
     * against it stops the same text from being sent again on every two-second poll, and stops
     * text just received from being echoed back.
     */
    private String sendClipDataCache;
    boolean hasInited = false;
    /**
     * Guards onBind so the manager, timer and poll thread are only created once per service
     * instance.
     */
    boolean hasLibInited = false;

    /**
     * Inactivity timer that updateAutoClose re-arms on each outgoing command.
     */
    private Debounce autoCloseDebounce = new Debounce();

    /**
     * Its non-null value also keeps the state poll thread looping, so onDestroy must null it for
     * that thread to exit.
     */
    private Timer timerHid = new Timer();
    /**
     * Polled with a one-second timeout, so an item offered here wakes the state poll early and an
     * empty queue still lets it run about once a second.
     */
    LinkedBlockingQueue<Integer> statePollQueue = new LinkedBlockingQueue<>();
    private Timer clipDataTimer = new Timer();
    /**
     * Counts timerTaskHid ticks. It is only touched on the timer thread, which runs tasks one at a
     * time.
     */
    private int loopCount = 0;

    /**
     * Scheduled in onBind to start after 2000 ms and repeat every 1000 ms, so the storage check
     * below runs about every 30 seconds. Example: tick 30 is near 32 s after bind and tick 60 near
     * 62 s.
     */
    private TimerTask timerTaskHid = new TimerTask() {
        @Override
        public void run() {
            Thread.currentThread().setName("state poll");
            loopCount += 1;
            int mod = loopCount % 5;
            int modSec = 30;
            // every 30 ticks, stop an active recording when storage runs low
            if (loopCount % modSec == 0 && businessManager != null && businessManager.getLc() != null && businessManager.getLc().isRecoding()) {
                // Units are whatever LibUtils.getAvailableRom returns. Recording is stopped only
                // when the value is below 500 and a recording is active, and nothing restarts it.
                long availableRom = LibUtils.getAvailableRom();
                long minAvaliableRom = 500;
                if (availableRom < minAvaliableRom) {
                    Logger.d("lib api DS insufficient dis space auto stop recording");
                    businessManager.getLc().stopStreamRecord();
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        Logger.i(" ------ lib api service on bind ==== \r\n");
        // A null intent or an earlier successful init skips setup. Scheduling the same TimerTask a
        // second time would throw IllegalStateException, so the flag also protects
        // timerHid.schedule.
        if (!hasLibInited && intent != null) {
            Logger.i(" ------ lib api service on bind ==== start lib \r\n");
            DeviceStateManager deviceStateManager = DeviceStateManager.getInstance();
            businessManager = new BusinessManager(this, this);
            // DeviceStateManager needs this manager before the poll thread starts calling
            // prepareState and pollState.
            deviceStateManager.setBusinessManager(businessManager);
            timerHid.schedule(timerTaskHid, 2000, 1 * 1000);

            startPollThread();
            hasLibInited = true;
        }
        // Created in onCreate, so every bind returns the same binder, whether or not init ran this
        // time.
        return businessServiceBind;
    }

    /**
     * Starts an unnamed background thread. Each pass waits up to one second on statePollQueue,
     * ignores what it receives, then calls prepareState and then pollState in that order.
     * Exceptions from either call are logged and the loop goes on, so one failed poll does not
     * stop polling.
     */
    void startPollThread() {
        Runnable runnable = new Runnable() {
            public void run() {
                while (timerHid != null) {
                    try {
                        Integer s = statePollQueue.poll(1, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        Logger.e(e.getMessage());
                    }
                    try {
                        DeviceStateManager.getInstance().prepareState();
                        DeviceStateManager.getInstance().pollState();
                    } catch (Exception e) {
                        Logger.e(e.getMessage());
                    }
                }
            }
        };

        new Thread(runnable).start();
    }


    @Override
    public void onCreate() {
        super.onCreate();
        Logger.i(" ------ lib api service on onCreate \r\n");
        LogUtils.d("========BusinessService Create======");
        // The final true makes Android re-read the defaults from R.xml.preferences each time.
        // Existing user values are not overwritten, because setDefaultValues only fills keys that
        // have no value.
        PreferenceManager.setDefaultValues(this,
                R.xml.preferences, true);
        dumpInstalledFvscformation();

        manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        businessServiceBind = new BusinessServiceBind();

        // Starts after 1 s and repeats every 2 s, from onCreate on, and does not wait for onBind.
        // Exceptions from reading the clipboard are caught in sendClipData().
        clipDataTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Thread.currentThread().setName("clipDataTimer");
                businessServiceBind.sendClipData();
            }
        }, 1000, 2 * 1000);

    }

    @Override
    public void onDestroy() {
        Logger.d(" ====== lib api services OnDestroy! \r\n");
        super.onDestroy();
        // Cancels the storage task, and the null below makes the poll thread's while condition
        // false after its current wait of up to one second.
        timerHid.cancel();
        timerHid = null;
        autoCloseDebounce.destory();
        // Relies on onBind having created businessManager. If the service is destroyed without an
        // init bind, this dereference throws.
        businessManager.stopSSlib();

        clipDataTimer.cancel();
        clipDataTimer.purge();
        clipDataTimer = null;
    }

    /**
     * Runs when the 30-minute timer fires. With true it posts the disconnect event only if the
     * device state is AV_PLAYING or any constant declared after it in DSTATE. With false it only
     * logs.
     */
    private void autoCloseDebounceFun(Boolean autoAction) {
        if (autoAction) {
            if (DeviceStateManager.getInstance().getState().ordinal() >= DSTATE.AV_PLAYING.ordinal()) {
                Logger.d("lib api DS 30 minute no user opertate auto stop");
                EventBus.getDefault().post(new LibPcConfirmDisconnetEvent(31, true, "auto close 30 min"));
            }
        } else {
            Logger.d("lib api DS 30 minute no user opertate canceled");
        }
    }

    /**
     * Synchronized so concurrent callers from the binder, the timers and AsyncTask threads hand
     * tasks to autoCloseDebounce one at a time. objid is captured at scheduling time, and the log
     * compares it with the hash at firing time. Every caller in this class passes true.
     */
    public synchronized void updateAutoClose(boolean countdown) {
        int objid = autoCloseDebounce.hashCode();
        autoCloseDebounce.debounce(() -> {
            Logger.d("lib api DS 30 minute objecid " + objid + " rr " + autoCloseDebounce.hashCode());
            autoCloseDebounceFun(countdown);
        }, 30 * 60 * 1000);//30min
    }


    /**
     * Logs the app's versionCode, or "unknown" when the package manager cannot find this package.
     */
    private void dumpInstalledFvscformation() {
        PackageInfo info;
        try {
            PackageManager manager = getPackageManager();
            info = manager.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            info = null;
        }
        if (info != null) {
            Log.i("BusinessManager", "FwebIptv version is " + info.versionCode);
        } else {
            Log.i("BusinessManager", "FwebIptv version is unknown");
        }
    }

    public void apiStartLib() {
        businessManager.startSSlib();
    }

    public void apiStopLib() {
        // Runs stopSSlib on AsyncTask's default executor, so the caller does not block on it.
        // apiRestartLib instead stops and starts on the calling thread, in that order.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                businessManager.stopSSlib();
            }
        });
    }

    public void apiRestartLib() {
        businessManager.stopSSlib();
        businessManager.startSSlib();
    }

    public void apiSendCombineKey(CombineKey combineKey) {
        // Re-arms the timer here and again inside apiAppRemoteCtrl.
        updateAutoClose(true);
        apiAppRemoteCtrl("combineKeyCmd", combineKey);
    }

    public void apiSendRebootCmd() {
        apiAppRemoteCtrl("rebootCmd", null);
    }

    public void apiSendShutDownCmd() {
        apiAppRemoteCtrl("shutdownCmd", null);
    }

    public void apiSendLockScreenCmd() {
        apiAppRemoteCtrl("lockscreenCmd", null);
    }

    public void apiSendClipBoard(ClipboardData clipboardData) {
        // Logs the clipboard text in full.
        Logger.d(" CCCCCC clipboard send:" + clipboardData.msg);
        apiAppRemoteCtrl("clipboardCmd", clipboardData.msg);
    }

    public void apiSendLaunchShortCut(Shortcuts shortcuts) {
        Logger.d("SC apiSendLaunchShortCut");
        apiAppRemoteCtrl("launch", shortcuts);
    }

    public void apiSendQueryStatus() {
        apiAppRemoteCtrl("queryStatus", null);
    }

    public void apiSendFileTransferRequest(FileTransferRequest fileTransferRequest) {
        fileAppRemoteCtrl("fileTransferRequestCmd", fileTransferRequest);
    }

    /**
     * Reply to an incoming file transfer. The reason key is added only when reason is non-null, so
     * a null reason is left out of the JSON rather than written as null.
     */
    public void apiSendFileTransferResponse(boolean accepted, long file_index, long last_seq, String reason) {
        Map<String, Object> data = new HashMap<>();
        data.put("accepted", accepted);
        data.put("file_index", file_index);
        data.put("last_seq", last_seq);
        if (reason != null)
            data.put("reason", reason);
        fileAppRemoteCtrl("fileTransferResponseCmd", data);
        Log.i("BusinessManager", "apiSendFileTransferResponse, index = " + file_index + ", last_seq = " + last_seq);
    }

    /**
     * Same command type as the overload above, but it carries the peer ip and never a reason.
     */
    public void apiSendFileTransferResponse(boolean accepted, String ip, long file_index, long last_seq) {
        Map<String, Object> data = new HashMap<>();
        data.put("accepted", accepted);
        data.put("ip", ip);
        data.put("file_index", file_index);
        data.put("last_seq", last_seq);
        fileAppRemoteCtrl("fileTransferResponseCmd", data);
    }

    /**
     * Acknowledges received data up to last_seq for file_index. The resend value is passed through
     * as given.
     */
    public void apiSendFileConfirmSeq(long file_index, long last_seq, int resend) {
        Map<String, Object> data = new HashMap<>();
        data.put("file_index", file_index);
        data.put("last_seq", last_seq);
        data.put("resend", resend);
        fileAppRemoteCtrl("fileTransferConfirmSeq", data);
    }

    public void apiSendFileCloseChl() {
        fileAppRemoteCtrl("fileTransferCloseChlCmd", null);
    }

    public void apiSendFileCancelCmd() {
        fileAppRemoteCtrl("fileTransferForwardCancelCmd", null);
    }

    public void apiSendFileTransferDone(Object obj) {
        fileAppRemoteCtrl("fileTransferDoneCmd", obj);
    }

    public void apiSendFileTransferForwardNotify() {
        fileAppRemoteCtrl("fileTransferForwardNotifyCmd", null);
    }

    public void apiSendFileTransferStartDirect(String ip) {
        // Opens the file channel directly to the given ip. apiSendFileTransferStartForward instead
        // opens it through the server, with no address.
        businessManager.getLc().android_start_direct_file_chl(ip);
    }

    public void apiSendFileTransferStartForward() {
        businessManager.getLc().android_start_svr_file_chl();
    }

    public void apiSendFileTransferStopChannel() {
        Logger.d("lib api ctrl <<< stop file forward channel");
        try {
            businessManager.getLc().android_stop_file_chl();
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }

    public int apiSendFileData(byte[] data, int length) {
        // Channel 3 carries file bytes. A result of zero or less is logged and still returned, so
        // callers must check it themselves.
        int result = businessManager.getLc().android_sslib_send_byte_data(3, data, length);
        if (result <= 0) {
            Log.d("BusinessService", "lib send byte data error: " + result);
        }
        return result;
    }

    public int apiSendData(int chl, byte[] data, int length) {
        int result = businessManager.getLc().android_sslib_send_byte_data(chl, data, length);
        Log.i("BusinessService", "lib send byte data <<< " + result);
        if (result <= 0) {
            Log.d("BusinessService", "lib send byte data error ");
        }
        return result;
    }

    public void apiTest(String data) {
        Log.i("BusinessService", "test :  Message: " + data);
    }

    public void apiAppCtrl(String message) {
        Logger.i("lib api ctrl <<< " + message);
        // Channel 2 carries the JSON control strings built by apiAppRemoteCtrl, fileAppRemoteCtrl
        // and apiRequestStop.
        businessManager.getLc().android_sslib_send_string_data(2, message);
    }

    public void apiConnect(boolean freeChannel) {
        businessManager.apiConnect(freeChannel);
    }

    public void apiDisconnect() {
        businessManager.apiDisconnect();
    }

    /**
     * Builds a JSON envelope with oper 32, the next message sequence, dev 0, the command type and,
     * only when non-null, a data payload. Example: apiSendRebootCmd gives
     * {"oper":32,"seq":n,"dev":0,"type":"rebootCmd"}, with key order left to HashMap. Any
     * exception, including a null businessManager, is printed and swallowed, and then the
     * auto-close timer is not re-armed.
     */
    public void apiAppRemoteCtrl(String type, Object data) {
        LogUtils.d("type=" + type);
        try {
            // A new Gson is built on every call. The custom serializers control how the enum types
            // inside CounterControl and KeyboardSignaling payloads are written.
            Gson gson = new GsonBuilder().registerTypeAdapter(TouchType.class, new TouchType.TouchTypeSerializer())
                    .registerTypeAdapter(TowTouchType.class, new TowTouchType.TouchTypeSerializer())
                    .registerTypeAdapter(CounterControlType.class, new CounterControlType.CounterControlTypeSerializer())
                    .registerTypeAdapter(KeyboardType.class, new KeyboardType.KeyboardTypeSerializer())
                    .registerTypeAdapter(KeyboardVirtual.class, new KeyboardVirtual.KeyboardVirtualSerializer())
                    .create();
            Map<String, Object> request = new HashMap<>();
            request.put("oper", 32);
            request.put("seq", businessManager.getMsgSeq());
            request.put("dev", 0);
            request.put("type", type);
            if (data != null) {
                request.put("data", data);
            }
            String xml = gson.toJson(request);
            apiAppCtrl(xml);
            updateAutoClose(true);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void fileAppRemoteCtrl(String type, Object data) {
        LogUtils.d("type=" + type);
        try {
            Gson gson = new GsonBuilder().registerTypeAdapter(TouchType.class, new TouchType.TouchTypeSerializer())
                    .registerTypeAdapter(TowTouchType.class, new TowTouchType.TouchTypeSerializer())
                    .registerTypeAdapter(CounterControlType.class, new CounterControlType.CounterControlTypeSerializer())
                    .registerTypeAdapter(KeyboardType.class, new KeyboardType.KeyboardTypeSerializer())
                    .registerTypeAdapter(KeyboardVirtual.class, new KeyboardVirtual.KeyboardVirtualSerializer())
                    .excludeFieldsWithoutExposeAnnotation()
                    .create();
            Map<String, Object> request = new HashMap<>();
            request.put("oper", 32);
            request.put("seq", businessManager.getMsgSeq());
            request.put("dev", 0);
            request.put("type", type);
            if (data != null) {
                request.put("data", data);
            }
            String xml = gson.toJson(request);
            apiAppCtrl(xml);
            updateAutoClose(true);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends an envelope with oper 31 and no type or data. Unlike the other senders it does not
     * re-arm the auto-close timer.
     */
    public void apiRequestStop() {

        try {
            Gson gson = new GsonBuilder().registerTypeAdapter(TouchType.class, new TouchType.TouchTypeSerializer())
                    .registerTypeAdapter(CounterControlType.class, new CounterControlType.CounterControlTypeSerializer())
                    .create();
            Map<String, Object> request = new HashMap<>();
            request.put("oper", 31);
            request.put("seq", businessManager.getMsgSeq());
            request.put("dev", 0);
            String xml = gson.toJson(request);
            apiAppCtrl(xml);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void apiSendLogout() {
        apiAppRemoteCtrl("logoutCmd", null);
    }

    public void apiRequireKeyframe() {
        Logger.i("lib api ctrl <<< apiRequireKeyframe");
        businessManager.getLc().android_sslib_request_keyframe();
    }

    public void apiTakePhoto(String path) {
        // The path argument is not used. Only the takePhotoCMD command is sent.
        apiAppRemoteCtrl("takePhotoCMD", null);
    }

    /**
     * Writes to an .mp4 in the public Pictures folder, named by local time as
     * day-month-year-hour_minute_second. Returns true only when a PC resolution has been reported
     * and recordStream returns 0. Recordings started in the same second get the same path.
     */
    public boolean apiStartRecord() {
        Calendar c = Calendar.getInstance();
        @SuppressLint("SimpleDateFormat") SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy-HH_mm_ss");
        String formattedDate = df.format(c.getTime());
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + formattedDate + ".mp4";
        Logger.d("lib api recording " + path);
        LibVideoSizeChangeEvent resolutionEvt = DeviceStateManager.getInstance().getPcResolutionEvt();
        boolean isOK = false;
        if (resolutionEvt != null) {
            // Records at the resolution from the last LibVideoSizeChangeEvent kept by
            // DeviceStateManager, not at the view size.
            int result = businessManager.getLc().recordStream(path, resolutionEvt.width, resolutionEvt.height);
            if (result == 0) {
                isOK = true;
            }
        } else {
            Logger.w("lib api recording error null resolution");
        }
        return isOK;
    }

    public boolean apiIsRecoding() {
        boolean recodingState = businessManager.getLc().isRecoding();
        return recodingState;
    }

    public boolean apiStopRecord() {
        try {
            businessManager.getLc().stopStreamRecord();
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
        // Returns true even when stopping threw, so the result does not show whether recording
        // actually stopped.
        return true;
    }

    public void apiSetVideoMode(int mode) {
        // The mode request is dropped without notice unless remote control is enabled and the PC
        // power flag is set.
        if (DeviceStateManager.getInstance().isRemoteCtrlEnable() && DeviceStateManager.getInstance().isPcPowerPluging()) {
            businessManager.getLc().android_prefer_video_mode(mode);
        }
    }

    /////TextureView
    public void setVideoWindow(Object view, int width, int height) {
        // The view must be a TextureView or the cast throws ClassCastException. init sets the size
        // before the decoder starts on that surface.
        AndroidVideoWindowImpl.getInstance().init(width, height);
        AndroidVideoWindowImpl.getInstance().startDecoder((TextureView) view);
    }

    public void stopDecoder() {
        AndroidVideoWindowImpl.getInstance().stopDecoder();
    }

    /**
     * Restarts the decoder on the given view and requests a new keyframe.
     */
    public void restartVideoWindow(Object view, int width, int height) {
        AndroidVideoWindowImpl.getInstance().stopDecoder();
        AndroidVideoWindowImpl.getInstance().init(width, height);
        AndroidVideoWindowImpl.getInstance().startDecoder((TextureView) view);
        // A freshly started decoder cannot show inter-coded frames until a keyframe arrives, so
        // asking for one avoids a blank or corrupted picture.
        businessManager.getLc().android_sslib_request_keyframe();
    }

    public void libUpdateRandomCode(String randomCode) {
        Logger.d("lib api libUpdateRandomCode " + randomCode);
        businessManager.getLc().android_update_random(randomCode);
    }

    public boolean getDecoderReady() {
        boolean decoderStatus = AndroidVideoWindowImpl.getInstance().getDecoderStatus();
        return decoderStatus;
    }

    /**
     * Called by BusinessManager with text from the remote side. The cache is set before the
     * clipboard, so the next two-second poll sees equal text and does not send it back. A null
     * argument throws at trim().
     */
    @Override
    public void updateClipboard(String clipboard) {
        ClipData clip = ClipData.newPlainText(null, clipboard.trim());
        sendClipDataCache = clipboard.trim();
        manager.setPrimaryClip(clip);
    }

    public void android_resume_from_background(long suspend_time, long resume_time) {
        Logger.i("suspend_time:" + suspend_time + " resume_time:" + resume_time);
        businessManager.android_resume_from_background(suspend_time, resume_time);
    }


    public class BusinessServiceBind extends Binder {
        /**
         * Holds back queryResolutionCmd requests triggered by mouse positions.
         */
        private Debounce requestResolutionDebounce = new Debounce();

        public BusinessService getService() {
            return BusinessService.this;
        }

        /**
         * The touch is forwarded only while remote control is enabled and the state is exactly
         * AV_PLAYING. The inactivity timer is re-armed even when the event is dropped.
         */
        public void sendGestureEvent(TouchInfo touchInfo) {

            if (DeviceStateManager.getInstance().isRemoteCtrlEnable() && DeviceStateManager.getInstance().getState().equals(DSTATE.AV_PLAYING)) {
                CounterControl control = new CounterControl();
                control.setType(CounterControlType.TOUCH);
                control.setData(touchInfo);
                apiAppRemoteCtrl("touchInfo", control);
            }
            BusinessService.this.updateAutoClose(true);
        }

        public void sendGenericMotion(TwoTouchInfo twoTouchInfo) {
            if (DeviceStateManager.getInstance().isRemoteCtrlEnable() && DeviceStateManager.getInstance().getState().equals(DSTATE.AV_PLAYING)) {
                CounterControl control = new CounterControl();
                control.setType(CounterControlType.TowTouch);
                control.setData(twoTouchInfo);
                apiAppRemoteCtrl("touchInfo", control);
            }
            BusinessService.this.updateAutoClose(true);
        }

        /**
         * Wraps type, virtual flag and key list in a KeyboardSignaling inside a CounterControl of
         * type KEYBOARD. When the event is sent, the auto-close timer is re-armed up to three
         * times in total, here, inside apiAppRemoteCtrl and below.
         */
        public void sendKeyboardEvent(KeyboardType type, KeyboardVirtual virtual, List<KeyboardInfo> keyboardInfos) {
            BusinessService.this.updateAutoClose(true);
            if (DeviceStateManager.getInstance().isRemoteCtrlEnable() && DeviceStateManager.getInstance().getState().equals(DSTATE.AV_PLAYING)) {
                CounterControl control = new CounterControl();
                control.setType(CounterControlType.KEYBOARD);
                KeyboardSignaling keyboardSignaling = new KeyboardSignaling();
                keyboardSignaling.setType(type);
                keyboardSignaling.setVirtual(virtual);
                keyboardSignaling.setData(keyboardInfos);
                control.setData(keyboardSignaling);
                apiAppRemoteCtrl("touchInfo", control);
                BusinessService.this.updateAutoClose(true);
            }
            for (KeyboardInfo keyboardInfo : keyboardInfos) {
            }
        }


        /**
         * A non-null x below 1 also schedules a queryResolutionCmd through
         * requestResolutionDebounce with a 3000 ms delay. The mouse event itself is still sent
         * either way.
         */
        public void sendMouseEvent(MouseInfo mouseInfo) {
            BusinessService.this.updateAutoClose(true);
            if (DeviceStateManager.getInstance().isRemoteCtrlEnable() && DeviceStateManager.getInstance().getState().equals(DSTATE.AV_PLAYING)) {
                if (mouseInfo != null) {
                    Float x = mouseInfo.getX();
                    // x below 1 triggers a debounced resolution query
                    if (x != null && x < 1) {
                        requestResolutionDebounce.debounce(() -> apiAppRemoteCtrl("queryResolutionCmd", null), 3000);
                    }
                }
                CounterControl control = new CounterControl();
                control.setType(CounterControlType.MOUSE);
                control.setData(mouseInfo);
                apiAppRemoteCtrl("touchInfo", control);
            }
        }

        /**
         * Same gate as the MouseInfo overload, but with no resolution query.
         */
        public void sendMouseEvent(MouseData mouseData) {
            BusinessService.this.updateAutoClose(true);
            if (DeviceStateManager.getInstance().isRemoteCtrlEnable() && DeviceStateManager.getInstance().getState().equals(DSTATE.AV_PLAYING)) {
                CounterControl control = new CounterControl();
                control.setType(CounterControlType.MOUSE);
                control.setData(mouseData);
                apiAppRemoteCtrl("touchInfo", control);
            }
        }

        public Date getLastDecodeTime() {
            Date lastTime = AndroidVideoWindowImpl.getInstance().getLastDecodeTime();
            return lastTime;
        }

        public Date getLastDecodedOutTime() {
            Date lastTime = AndroidVideoWindowImpl.getInstance().getLastDecodedOutTime();
            return lastTime;
        }

        /**
         * Timer entry point. Any exception from reading the clipboard is logged as a warning, so
         * the timer task keeps running.
         */
        public void sendClipData() {
            try {
                sendClipData(manager.getPrimaryClip());
            } catch (Exception e) {
                Logger.w(e.getMessage());
            }
        }

        /**
         * Only the first item is read. Null clips, items without text and text equal to the cache
         * are skipped. The cache is updated before sending, so a failed send is not retried until
         * the clipboard text changes. Sending goes through ServiceConnectionManager to
         * apiSendClipBoard and then to a clipboardCmd envelope.
         */
        public void sendClipData(ClipData clipData) {
            if (clipData == null) {
                return;
            }
            ClipData.Item item = clipData.getItemAt(0);
            String clipString = null;
            if (item != null && item.getText() != null) {
                clipString = item.getText().toString();
            } else {
                return;
            }

            if (clipString.equals(sendClipDataCache)) {
                return;
            }

            sendClipDataCache = clipString;
            String finalClipString = clipString;
            ServiceConnectionManager.getMyService(service -> service.apiSendClipBoard(new ClipboardData(finalClipString)));
        }
    }
}
