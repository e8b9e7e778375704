/*
 * Tracks one process-wide connection and playback state machine for mirroring a PC's screen, and
 * turns state changes and decoder timing into EventBus events. Callers move it forward with
 * setState and setLastAvDataReceiveTime, while a periodic caller runs pollState, which reads
 * decoder timestamps from AndroidVideoWindowImpl to switch between AV_READY and AV_PLAYING.
 * pollState also enforces a two-minute limit on reaching playback. Every thirtieth poll it reports
 * a DeviceStatus snapshot to the server. Each setState call queues a token on the service's
 * statePollQueue, and a few flags survive activity recreation through the Bundle save and restore
 * pair.
 */
package com.melrino.mipad.service;

import android.os.Bundle;
import android.os.Process;
import android.util.Log;

import com.lzy.okgo.model.Response;
import com.melrino.mipad.R;
import com.melrino.mipad.activity.ConnectingStatusType;
import com.melrino.mipad.activity.GlobalConfig;
import com.melrino.mipad.common.FileTransferComponentRx;
import com.melrino.mipad.data.entity.ConnctionStatus;
import com.melrino.mipad.data.entity.DeviceStatus;
import com.melrino.mipad.event.LibDecodeReadyEvent;
import com.melrino.mipad.event.LibDecodeTimeoutEvent;
import com.melrino.mipad.event.LibPcConfirmDisconnetEvent;
import com.melrino.mipad.event.LibPcOnlineEvent;
import com.melrino.mipad.event.LibPcTryConnectEvent;
import com.melrino.mipad.event.LibStageChangedEvent;
import com.melrino.mipad.event.LibStreamSizeChangeEvent;
import com.melrino.mipad.event.LibVideoSizeChangeEvent;
import com.melrino.mipad.okgo.MiApi;
import com.melrino.mipad.okgo.MiOkGoHelper;
import com.melrino.mipad.okgo.bean.ResponseBean;
import com.melrino.mipad.okgo.callback.JsonCallback;
import com.orhanobut.logger.CsvFormatStrategy;
import com.orhanobut.logger.Logger;
import com.velnotra.sshare.core.AndroidVideoWindowImpl;
import com.velnotra.sshare.core.DecoderStats;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.greenrobot.eventbus.EventBus;

public class DeviceStateManager {
    private static final String THIS_FILE = "DeviceStateManager";

    /**
     * Values for directConnectionType; DIR_CONN_TYPE_NONE is the starting value.
     */
    static public final String DIR_CONN_TYPE_NONE = "NONE";
    static public final String DIR_CONN_TYPE_LOCA = "LOCA";
    static public final String DIR_CONN_TYPE_UPNP = "UPNP";
    static public final String DIR_CONN_TYPE_HOLE = "HOLE";

    private static DeviceStateManager instance;

    private Date startUpTime = new Date();

    private String buildTime = "2024-12-27 14:08:44";
    private String buildVersion = "4.3.4 434";

    private String libVersion = "";

    private Date lastAvDataReceiveTime = new Date();   // 最后一次视频传输的时间
    private Date lastDecodeTime = new Date();          // 最后一次视频解码的时间
    private Date lastActiveTime = new Date();          // 最后一次的查询状态时间


    private boolean isPcPowerPluging = true;
    private boolean isRemoteCtrlEnable = true;
    private boolean isPcBinded = false;
    private boolean MiActity_Ready;

    private LibVideoSizeChangeEvent pcResolutionEvt;      // 屏幕分辨率
    private LibStreamSizeChangeEvent streamResolutionEvt; // 传输码流
    private String playerInfo = "";
    private BusinessManager businessManager;
    /**
     * Set when the state enters AV_READY and cleared when it drops below AV_READY; pollState
     * measures its four-second decoder start grace period from it.
     */
    private Date AVReadyTime = null;
    /**
     * Kept as an int; isDirectConnection() treats any non-zero value as direct, and the raw value
     * is shown in toString.
     */
    private int isDirectConnection = 0;        // 是否直连
    private String directConnectionType = DIR_CONN_TYPE_NONE; // 连接类型
    /**
     * Bit flags: bit0 means the direct file channel is up and bit1 means the server file channel
     * is up; see isFileChannelOk, isFileDirectOk and justFileSvrOK.
     */
    private int fileChannelState;

    public void setFileForwardChannelOnline(boolean fileForwardChannelOnline) {

        Logger.d(fileForwardChannelOnline);
        this.fileForwardChannelOnline = fileForwardChannelOnline;
    }

    public boolean isFileForwardChannelOnline() {

        return fileForwardChannelOnline;
    }

    /**
     * Declared after its accessors; it is only logged and reported through toString.
     */
    private boolean fileForwardChannelOnline;


    private DecoderStats decoderStats = new DecoderStats();
    /**
     * Counts consecutive polls in AV_READY or AV_PLAYING without a fresh decoded frame, is reset
     * to 0 by a fresh one, and is passed in LibDecodeTimeoutEvent.
     */
    private int timeoutCount = 0;
    private int pollLogCount = 0;
    /**
     * Start of the two-minute window for reaching AV_PLAYING; null means the watchdog in pollState
     * is off.
     */
    private Date stateInitTime = null;
    private int uiStatus = ConnectingStatusType.CONNECTING.type;

    /**
     * The declaration order matters: isMediaReady, setState and pollState compare ordinals, so
     * inserting or reordering constants changes which states count as below AV_READY or
     * AV_PLAYING.
     */
    public enum DSTATE {
        INIT,
        SVR_CONNECTING,
        SVR_CONNECTED,
        PC_ONLINE,
        PC_TRYCONNECT,
        PC_CONNECTING,
        PC_CONNECTED,
        AV_READY,
        AV_PLAYING,
        PAD_QUIT
    }

    private DSTATE state = DSTATE.INIT;

    /**
     * Thread-safe queue that addLogs only appends to.
     */
    private final ConcurrentLinkedQueue<String> logs = new ConcurrentLinkedQueue<>();

    private DeviceStateManager() {
        state = DSTATE.INIT;
        startUpTime = new Date();
    }

    public void setMiActityReady(boolean b) {
        MiActity_Ready = b;
    }

    /**
     * Restores the flags written by onSaveInstanceState under the same DS_ keys. The defaults
     * (true, true, false) match the fields' initial values, so a Bundle without the keys leaves
     * the behaviour as on a fresh start.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        boolean isPcPowerPluging = savedInstanceState.getBoolean("DS_isPcPowerPluging", true);
        boolean isRemoteCtrlEnable = savedInstanceState.getBoolean("DS_isRemoteCtrlEnable", true);
        boolean isPcBinded = savedInstanceState.getBoolean("DS_isPcBinded", false);
        this.setPcPowerPluging(isPcPowerPluging);
        this.setRemoteCtrlEnable(isRemoteCtrlEnable);
        this.setPcBinded(isPcBinded);
        Logger.d("isPcPowerPluging:" + this.isPcPowerPluging + " isRemoteCtrlEnable:" + this.isRemoteCtrlEnable + " isPcBinded:" + this.isPcBinded);
    }

    public void onSaveInstanceState(Bundle outState) {
        Logger.d("isPcPowerPluging:" + this.isPcPowerPluging + " isRemoteCtrlEnable:" + this.isRemoteCtrlEnable + " isPcBinded:" + this.isPcBinded);
        outState.putBoolean("DS_isPcPowerPluging", this.isPcPowerPluging);
        outState.putBoolean("DS_isRemoteCtrlEnable", this.isRemoteCtrlEnable);
        outState.putBoolean("DS_isPcBinded", this.isPcBinded);
    }

    /**
     * Only moves lastActiveTime to now; the two long values are computed but never read.
     */
    public void prepareState() {
        Date nowTime = new Date();
        long nowTimeL = nowTime.getTime();
        long lastActiveTimeL = lastActiveTime.getTime();
        lastActiveTime = nowTime;
    }

    /**
     * Meant to be called repeatedly; pollLogCount drives logging every 10th call and status
     * reporting every 30th call.
     */
    public void pollState() {

        pollLogCount++;
        if (pollLogCount % 10 == 0) {
            Logger.i(this.toString());
        }

        Date lastPktInTime = null;
        Date lastvdecTime = null;
        int timeOut = 1;
        switch (state) {
            case INIT:
                // Stuck in INIT while the UI shows no network: the UI is notified again with old
                // and new state equal.
                if (uiStatus == ConnectingStatusType.CONNECTED_NO_NETWORK.type.intValue()) {
                    EventBus.getDefault().post(new LibStageChangedEvent(state, state));
                }
                break;
            case PC_ONLINE:
                // In PC_ONLINE and PC_TRYCONNECT the matching event is sent on every poll, but
                // only while the PC is powered and remote control is allowed; the ternary
                // therefore always yields 1.
                if (isPcPowerPluging && isRemoteCtrlEnable) {
                    EventBus.getDefault().post(new LibPcOnlineEvent(isPcPowerPluging ? 1 : 0, isRemoteCtrlEnable));
                }
                break;
            case PC_TRYCONNECT:
                if (isPcPowerPluging && isRemoteCtrlEnable) {
                    EventBus.getDefault().post(new LibPcTryConnectEvent(isPcPowerPluging ? 1 : 0));
                }
                break;
            case AV_READY:
                if (businessManager != null && businessManager.getLc() != null) {
                    lastPktInTime = AndroidVideoWindowImpl.getInstance().getLastDecodeTime();
                }
                if (businessManager != null && businessManager.getLc() != null) {
                    lastvdecTime = AndroidVideoWindowImpl.getInstance().getLastDecodedOutTime();
                }
                timeOut = 1;
                if (lastPktInTime == null) {
                    // No decoder input yet: after more than 4000 ms in AV_READY with the activity
                    // ready this branch only logs, and timeoutCount keeps rising below.
                    if (MiActity_Ready && (new Date().getTime() - AVReadyTime.getTime()) > 4000) {
                        android.util.Log.d(THIS_FILE, "Recv stream, decoder not start, try to restart it!! ");
                        Logger.d("Recv stream, decoder not start, try to restart it!! ");
                    }
                } else {
                    if (lastvdecTime != null) {
                        // Despite its name this value is whole seconds, truncated: 2900 ms since
                        // the last decoded frame gives 2 and counts as fresh, while 3000 ms gives
                        // 3 and posts LibDecodeTimeoutEvent.
                        int ms = (int)((new Date().getTime() - lastvdecTime.getTime()) / 1000);
                        if (ms <= 2) {
                            timeOut = 0;
                        } else {
                            EventBus.getDefault().post(new LibDecodeTimeoutEvent(timeoutCount));
                        }
                    }
                }
                if (timeOut != 0) {
                    timeoutCount++;
                } else {
                    timeoutCount = 0;
                }
                // A frame decoded within about two seconds announces LibDecodeReadyEvent on every
                // such poll; the move to AV_PLAYING happens through whoever handles it.
                if (timeOut == 0) { // 如果Decoder返回解码结果
                    EventBus.getDefault().post(new LibDecodeReadyEvent());
                }
                break;

            case AV_PLAYING:
                if (businessManager != null && businessManager.getLc() != null) {
                    lastvdecTime = AndroidVideoWindowImpl.getInstance().getLastDecodedOutTime();
                }
                timeOut = 1;
                if (lastvdecTime != null) {
                    // The same truncated-seconds check as in AV_READY, but with a 10-second
                    // window. For example, 10999 ms gives 10 and playback continues, while 11000
                    // ms gives 11 and the state drops back to AV_READY.
                    int ms = (int)((new Date().getTime() - lastvdecTime.getTime()) / 1000);
                    if (ms <= 10) {
                        timeOut = 0;
                    }
                }
                if (timeOut != 0) {
                    timeoutCount++;
                } else {
                    timeoutCount = 0;
                }
                if (timeOut != 0) {
                    setState(DSTATE.AV_READY);
                }
                // Re-sends the current stage on each poll until the UI status is
                // CONNECTED_PLAYING, so a missed stage event does not leave the UI stale.
                if (uiStatus != ConnectingStatusType.CONNECTED_PLAYING.type.intValue()) {
                    EventBus.getDefault().post(new LibStageChangedEvent(state, state));
                }
                // The only place lastDecodeTime is written; it becomes null when no business
                // manager or library handle is present.
                lastDecodeTime = lastvdecTime;
                break;
            default:
                break;
        }

        // Watchdog for states before AV_PLAYING. Once more than 120 whole seconds have passed
        // since stateInitTime (for example 121), it posts a disconnect with code 31 once and
        // clears the timer so it does not fire again.
        if (getState().ordinal() < DSTATE.AV_PLAYING.ordinal()) {
            if (stateInitTime != null) {
                int ms = (int)((new Date().getTime() - stateInitTime.getTime()) / 1000);
                if (ms > 10 * 12) { // 不播放超过 2 分钟重启
                    EventBus.getDefault().post(new LibPcConfirmDisconnetEvent(31, true, "超过2分钟，认为初始化失败，退出应用降低功耗"));
                    setStateInitTime(null);
                }
            }
        }

        // Reports a status snapshot to the server every 30th poll; the result is ignored and a
        // failure changes no local state.
        if (pollLogCount % 30 == 0) { // 定时上报 DeviceStatus
            DeviceStatus deviceStatus = new DeviceStatus();
            deviceStatus.setState(getState().name());
            deviceStatus.setBuildTime(buildTime);
            deviceStatus.setLibVersion(libVersion);
            deviceStatus.setBuildVersion(buildVersion);
            deviceStatus.setIsPcPowerPluging(isPcPowerPluging);
            deviceStatus.setIsPcBinded(isPcBinded);
            deviceStatus.setPid(Process.myPid());
            deviceStatus.setUiStatus(ConnectingStatusType.statusType(uiStatus).tip);
            deviceStatus.setUniqid(GlobalConfig.getInstance().getDeviceUiniqID());
            deviceStatus.setDeviceType(0);
            deviceStatus.startTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).format(startUpTime));
            // Whole seconds since the singleton was built, narrowed to int.
            deviceStatus.setRunningDuration(Long.valueOf((System.currentTimeMillis() - startUpTime.getTime()) / 1000).intValue());

            MiApi.apiDevicestatus_post_info_1(deviceStatus).execute(new JsonCallback<ResponseBean<DeviceStatus>>() {
                @Override
                public void onSuccess(Response<ResponseBean<DeviceStatus>> response) {
                }
            });
        }
    }

    /**
     * Lazy singleton; being synchronized, concurrent first calls cannot create two instances.
     */
    public synchronized static DeviceStateManager getInstance() {
        if (instance == null) {
            instance = new DeviceStateManager();
        }
        return instance;
    }


    public Date getLastAvDataReceiveTime() {
        return lastAvDataReceiveTime;
    }

    /**
     * A null time is ignored. Otherwise the time is stored first. If media is already ready
     * nothing else happens; if the PC is powered and remote control is enabled, it asks the
     * service to connect and for a keyframe, skipped when ret is 2, then enters AV_READY. With
     * either flag off, only the time is updated.
     */
    public void setLastAvDataReceiveTime(Date lastAvDataReceiveTime, int ret) {
        if (lastAvDataReceiveTime != null) {
            this.lastAvDataReceiveTime = lastAvDataReceiveTime;
            if (state == DSTATE.AV_READY || state == DSTATE.AV_PLAYING) {
                return;
            }
            if (isPcPowerPluging && isRemoteCtrlEnable) {
                Logger.d("connect called ");
                ServiceConnectionManager.getMyService(service -> {
                    service.apiConnect(false);

                });
                if (ret != 2) {
                    ServiceConnectionManager.getMyService(service -> service.apiRequireKeyframe());
                }

                Log.d(THIS_FILE, "Devlin: change to AV_READY !");
                setState(DSTATE.AV_READY);
            }
        }
    }

    public Date getLastDecodeTime() {
        return lastDecodeTime;
    }


    public LibVideoSizeChangeEvent getPcResolutionEvt() {
        return pcResolutionEvt;
    }

    /**
     * Sticky posting keeps the latest resolution for subscribers that register later;
     * setStreamResolutionEvt works the same way.
     */
    public void setPcResolutionEvt(LibVideoSizeChangeEvent pcResolutionEvt) {
        this.pcResolutionEvt = pcResolutionEvt;
        EventBus.getDefault().postSticky(pcResolutionEvt);
    }

    public String getLibVersion() {
        return libVersion;
    }

    public void setLibVersion(String libVersion) {
        this.libVersion = libVersion;
    }

    /**
     * Must be given a non-null manager, since it is dereferenced at once. It starts the library,
     * then resets the state to INIT, which also restarts the init watchdog when the state was
     * already INIT.
     */
    public void setBusinessManager(BusinessManager businessManager) {
        this.businessManager = businessManager;
        Log.d(THIS_FILE, "Devlin: start lib here.");
        businessManager.startSSlib();
        setState(DSTATE.INIT);
    }

    public Date getLastActiveTime() {
        return lastActiveTime;
    }

    public DSTATE getState() {
        return state;
    }

    /**
     * True for AV_READY, AV_PLAYING and PAD_QUIT because of the enum order.
     */
    public boolean isMediaReady() {
        return state.ordinal() >= DSTATE.AV_READY.ordinal();
    }

    /**
     * Order matters here. Cleanup keyed on the new state runs first: dropping below AV_READY
     * clears AVReadyTime and cancels any running file transfer. The watchdog timer is keyed on the
     * state being left: it starts when leaving INIT and stops when leaving AV_PLAYING. Once in
     * PAD_QUIT the method returns before any event or change, so PAD_QUIT is final.
     */
    public void setState(DSTATE state) {
        if (state.ordinal() < DSTATE.AV_READY.ordinal()) {
            AVReadyTime = null;
        }

        if (state.ordinal() < DSTATE.AV_READY.ordinal()) {
            if (FileTransferComponentRx.getInstance(null).isRunning()) {
                FileTransferComponentRx.getInstance(null).cancelTransfer(true, GlobalConfig.getInstance().getCtx().getString(R.string.pcdisconnected_file_transfer_stop), false, 1);
            }
        }
        CsvFormatStrategy.csvMEethodCount = 4;    // 因为开启 csv 日志后 logger 会修改 method count，这里在 setState 修改为 4 后 还原即可
        if (this.state == DSTATE.INIT)
            setStateInitTime(new Date());
        if (this.state == DSTATE.AV_PLAYING)
            setStateInitTime(null);
        if (this.state == DSTATE.PAD_QUIT) {
            Log.d(THIS_FILE, "By Devlin, in PAD_QUIT, all the event stopped, waint for quit here ");
            Logger.d("in PAD_QUIT, all the event stopped, waint for quit here");
            return;
        }
        // Starts the grace period that pollState uses for the decoder in AV_READY.
        if (state == DSTATE.AV_READY) {
            AVReadyTime = new Date();
        }

        // the event carries the previous state, so it is posted before the state is replaced
        EventBus.getDefault().post(new LibStageChangedEvent(this.state, state));
        this.state = state;
        Logger.d("lib api set state: " + this.toString());

        CsvFormatStrategy.csvMEethodCount = 0;
        // Runs for each accepted transition, after the new state is stored.
        ServiceConnectionManager.getMyService(s -> {
            s.statePollQueue.offer(Integer.valueOf(1));
        });
    }


    public boolean isPcPowerPluging() {
        return isPcPowerPluging;
    }

    public void setPcPowerPluging(boolean isPcPowerPluging) {
        this.isPcPowerPluging = isPcPowerPluging;
    }

    public String getPlayerInfo() {
        return playerInfo;
    }

    public void setPlayerInfo(String playerInfo) {
        this.playerInfo = playerInfo;
    }

    public void addLogs(String log) {
        logs.add(log);
    }

    public LibStreamSizeChangeEvent getStreamResolutionEvt() {
        return streamResolutionEvt;
    }

    public void setStreamResolutionEvt(LibStreamSizeChangeEvent streamResolutionEvt) {
        this.streamResolutionEvt = streamResolutionEvt;
        EventBus.getDefault().postSticky(streamResolutionEvt);
    }

    public boolean isRemoteCtrlEnable() {
        return isRemoteCtrlEnable;
    }

    public void setRemoteCtrlEnable(boolean isRemoteCtrlEnable) {
        this.isRemoteCtrlEnable = isRemoteCtrlEnable;
    }

    public boolean isPcBinded() {
        return isPcBinded;
    }

    /**
     * Logs the caller from stack frame 1 to trace who changes the binding; any exception while
     * building the trace is swallowed so the setter itself cannot fail.
     */
    public void setPcBinded(boolean isPcBinded) {
        this.isPcBinded = isPcBinded;
        try {
            Throwable throwable = new Throwable();
            Logger.d("setPcBinded " + this.isPcBinded + " Trace:  file " + throwable.getStackTrace()[1].getFileName() + " class " + throwable.getStackTrace()[1].getClassName() + " method " + throwable.getStackTrace()[1].getMethodName() + " line " + throwable.getStackTrace()[1].getLineNumber());
        } catch (Throwable e) {
        }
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

    /**
     * Stores the value and posts the connection type (1 for any non-zero value, else 0) to the
     * server; the response is ignored.
     */
    public void setDirectConnection(int isDirectConnection) {
        this.isDirectConnection = isDirectConnection;
        ConnctionStatus connctionStatus = new ConnctionStatus();
        connctionStatus.setConnType(isDirectConnection != 0 ? 1 : 0);
        connctionStatus.setDevType(0);
        MiApi.apiConnctionstatus_post_info_1(connctionStatus).execute(new JsonCallback<ResponseBean<ConnctionStatus>>() {
            @Override
            public void onSuccess(Response<ResponseBean<ConnctionStatus>> response) {
            }
        });
    }

    /**
     * True when either file channel bit is set.
     */
    public boolean isFileChannelOk() {
        return fileChannelState != 0;  // bit0: 1=fileDirect; bit1:1=fileSvr;
    }

    public boolean isFileDirectOk() {
        return (fileChannelState & 1) == 1;
    }

    /**
     * True only when bit1 is set and bit0 is clear. For example, 2 gives true, 3 gives false and 6
     * gives true because 6 & 3 is 2.
     */
    public boolean justFileSvrOK() {
        return (fileChannelState & 3) == 2;  // bit0: 1=fileDirect; bit1:1=fileSvr;
    }

    public int getFileChannelState() {
        return fileChannelState;
    }

    public void setFileChannelState(int fileChannelState) {
        this.fileChannelState = fileChannelState;
    }

    public void setLastDecodeTime(Date decTime) {
    }

    public DecoderStats getDecoderStats() {
        return decoderStats;
    }

    public void setDecoderStats(DecoderStats decoderStats) {
        this.decoderStats = decoderStats;
    }

    public Date getStateInitTime() {
        return stateInitTime;
    }

    public void setStateInitTime(Date stateInitTime) {
        this.stateInitTime = stateInitTime;
    }

    public int getUiStatus() {
        return uiStatus;
    }

    /**
     * Stores the raw value after logging its tip text; CONNECTED_PC_OFFLINE gets an extra log
     * line.
     */
    public void setUiStatus(int uiStatus) {
        if (uiStatus == ConnectingStatusType.CONNECTED_PC_OFFLINE.type) {
            Log.d(MiOkGoHelper.TAG, "offline status");
        }
        Logger.d("MS %%%%%% 这里是设置UI的状态显示 setStatus " + ConnectingStatusType.statusType(uiStatus).tip);

        this.uiStatus = uiStatus;
    }

    @Override
    public String toString() {
        return "DeviceStateManager{" +
                "state=" + state +
                ", uiStatus=" + ConnectingStatusType.statusType(uiStatus).tip +
                ", pid=" + Process.myPid() +
                ", tid=" + Process.myTid() +
                ", isPcPowerPluging=" + isPcPowerPluging +
                ", isRemoteCtrlEnable=" + isRemoteCtrlEnable +
                ", isPcBinded=" + isPcBinded +
                ", fileChannelState=" + fileChannelState +
                ", fileForwardChannelOnline=" + fileForwardChannelOnline +
                ", isDirectConnection=" + isDirectConnection() +
                ", directConnectionType=" + getDirectConnectionType() +
                ", directConnectionValue=" + getIsDirectConnection() +
                ", timeoutCount=" + timeoutCount +
                ", buildTime='" + buildTime + '\'' +
                ", buildVersion='" + buildVersion + '\'' +
                ", libVersion='" + libVersion + '\'' +
                ", pcResolutionEvt=" + pcResolutionEvt +
                ", streamResolutionEvt=" + streamResolutionEvt +
                ", decoderStats=" + decoderStats.toString() +
                ", lastAvDataReceiveTime=" + lastAvDataReceiveTime +
                ", lastPktInTime=" + ((businessManager != null && businessManager.getLc() != null) ? AndroidVideoWindowImpl.getInstance().getLastDecodeTime() : "") +
                ", lastDecodeOutTime=" + lastDecodeTime +
                ", lastActiveTime=" + lastActiveTime +
                '}';
    }
}
