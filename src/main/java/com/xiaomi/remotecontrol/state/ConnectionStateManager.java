/*
 * Runs a remote-desktop session as a nested state machine on its own worker looper. Native library
 * callbacks, network callbacks and public calls are all turned into messages. The states react to
 * those messages by starting or stopping the native library, refreshing device binding and
 * credentials through the account API, and posting bus events for the UI. The normal path runs
 * from InitState to RelayServerConnectingState, then to PcNotReadyState or MediaReadyState, then
 * to MediaPlayingState; failures fall back to InitState, and quit requests end in QuitState.
 * Connection details are kept in the shared ConnectionInfo. The mouse, touch, pen and keyboard
 * senders forward input only while in MediaPlayingState, and each of them pushes back a 30-minute
 * idle timeout.
 */
package com.xiaomi.remotecontrol.state;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.core.util.Pair;

import cody.bus.ElegantBus;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.melrino.mipad.data.CounterControl;
import com.melrino.mipad.data.KeyboardInfo;
import com.melrino.mipad.data.KeyboardSignaling;
import com.melrino.mipad.data.type.CounterControlType;
import com.melrino.mipad.data.type.KeyboardType;
import com.melrino.mipad.data.type.KeyboardVirtual;
import com.melrino.mipad.event.LibPcConfirmDisconnectEvent;
import com.melrino.mipad.event.LibStreamSizeChangeEvent;
import com.melrino.mipad.okgo.bean.DeviceBean;
import com.melrino.mipad.okgo.bean.DeviceCodeBean;
import com.xiaomi.remotecontrol.ApplicationConfig;
import com.xiaomi.remotecontrol.Constant;
import com.xiaomi.remotecontrol.MiApp;
import com.xiaomi.remotecontrol.common.Debounce;
import com.xiaomi.remotecontrol.entity.ClipboardData;
import com.xiaomi.remotecontrol.entity.MediaInfo;
import com.xiaomi.remotecontrol.entity.PcDetailedInfo;
import com.xiaomi.remotecontrol.entity.Shortcuts;
import com.xiaomi.remotecontrol.hid.HIDKeyboard;
import com.xiaomi.remotecontrol.hid.HIDStylus;
import com.xiaomi.remotecontrol.hid.HIDTouchPad;
import com.xiaomi.remotecontrol.hid.HIDTouchScreen;
import com.xiaomi.remotecontrol.hid.HidReport;
import com.xiaomi.remotecontrol.http.MiAccountApi;
import com.xiaomi.remotecontrol.jni.MiRdpNative;
import com.xiaomi.remotecontrol.jni.RemoteControlListener;
import com.xiaomi.remotecontrol.ui.surface.MainSurface;
import com.xiaomi.remotecontrol.ui.surface.MouseInfo;
import com.xiaomi.remotecontrol.util.DeviceUtil;
import com.xiaomi.remotecontrol.util.GLog;
import com.xiaomi.remotecontrol.util.IState;
import com.xiaomi.remotecontrol.util.MediaFileScanner;
import com.xiaomi.remotecontrol.util.State;
import com.xiaomi.remotecontrol.util.StateMachine;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Singleton whose message handling, enter and exit calls all run one at a time on the looper of
 * the HandlerThread created in getInstance.
 */
public class ConnectionStateManager extends StateMachine {
  private static final String TAG = "RemoteDesktopController";
  /**
   * Message codes are CMD_BASE plus a small offset. getWhatToString maps them back to readable
   * names for the logs.
   */
  private static final int CMD_BASE = 0x00010000;
  private static final int CMD_INIT_LIB = CMD_BASE + 1;
  // Successfully initialized the lib
  private static final int CMD_LIB_INITIALIZED = CMD_BASE + 2;
  // Successfully connected to the relay server
  private static final int CMD_RELAY_SERVER_CONNECTED = CMD_BASE + 3;
  private static final int CMD_RELAY_AUTH_FAILED = CMD_BASE + 4;
  private static final int CMD_PC_DETAILED_UPDATE = CMD_BASE + 5;
  private static final int CMD_MEDIA_INFO_UPDATE = CMD_BASE + 6;
  private static final int CMD_DECODED_MEDIA = CMD_BASE + 7;
  private static final int CMD_VIDEO_DECODED_TIMEOUT = CMD_BASE + 8;
  private static final int CMD_QUIT_REMOTE_CONTROL = CMD_BASE + 9;
  private static final int CMD_NETWORK_STATE_CHANGED = CMD_BASE + 16;
  private static final int CMD_TRY_AGAIN = CMD_BASE + 17;
  private static final int CMD_CREATE_MEDIA_CODEC = CMD_BASE + 18;
  private static final int CMD_DESTROY_MEDIA_CODEC = CMD_BASE + 19;
  private static final int CMD_SHORTCUT_CREATED = CMD_BASE + 20;
  private static final int CMD_SET_VIDEO_MODE = CMD_BASE + 21;
  private static final int CMD_SEND_CLIP_DATA = CMD_BASE + 22;
  // The relay server reported that it is busy
  private static final int CMD_RELAY_BUSY_FAILED = CMD_BASE + 23;
  private static final int CMD_USE_CONFLICT_KM = CMD_BASE + 24;
  // Some timeout commands
  private static final int CMD_TIMEOUT_CONNECTING = 65793;
  private static final int CMD_TIMEOUT_QUIT = 65794;

  private static final long SECOND = 1000L;
  private static final long MINUTE = SECOND * 60L;

  // The following are broadcast events posted on Elegant bus
  public static final String EVENT_STATE_CHANGED = "state_changed";

  /**
   * Bus keys for subscribers. The state-changed and media-info events carry 0 as their payload,
   * the network event carries the connected flag, and the disconnect and stream-size events carry
   * typed event objects.
   */
  public static final String EVENT_PC_DISCONNECTED = "pc_confirm_disconnected";
  public static final String EVENT_MEDIA_INFO_UPDATE = "media_info_update";
  public static final String EVENT_STREAM_SIZE_CHANGED = "event_stream_size_changed";
  public static final String EVENT_NETWORK_STATE_CHANGED = "network_state_changed";

  public static final String EVENT_CREATE_SHORTCUT = "create_shortcut_event";

  public static final String EVENT_FILE_TRANSFER_PROGRESS = "file_transfer_progress_event";
  public static final String EVENT_FILE_TRANSFER_DONE = "file_transfer_done_event";
  public static final String EVENT_FILE_TRANSFER_EXCEED = "file_transfer_exceed_event";
  public static final String EVENT_FILE_TRANSFER_FINISHED = "file_transfer_finished_event";

  /**
   * Volatile so that the double-checked locking in getInstance never hands out a partly
   * constructed instance to another thread.
   */
  private static volatile ConnectionStateManager sInstance = null;

  private final MiRdpNative mRdpNative;
  private final Context mContext;
  private final ConnectionInfo mConnectionInfo;

  /**
   * The constructor nests these states. QuitState is a second root outside RunningState, so moving
   * to it runs the exit of every running state on the way out.
   */
  private final State mRunningState = new RunningState();
  private final State mInitState = new InitState();
  private final State mRelayServerConnectingState = new RelayServerConnectingState();
  private final State mRelayServerConnectedState = new RelayServerConnectedState();
  private final State mPcNotReadyState = new PcNotReadyState();
  private final State mPcConnectedState = new PcConnectedState();
  private final State mMediaReadyState = new MediaReadyState();
  private final State mMediaPlayingState = new MediaPlayingState();
  private final State mQuitState = new QuitState();

  private final ApplicationConfig mConfig;
  private ConnectivityManager mConnManager;
  private ConnectivityManager.NetworkCallback mNetworkCallback;
  private final ClipboardManager mClipboardManager;
  private ClipboardManager.OnPrimaryClipChangedListener mClipChangedListener;

  /**
   * Each native callback is wrapped in a message so that the states handle it on the worker looper
   * instead of on the caller's thread. The exceptions are onClipboardMsg and the size event posted
   * in onVideoSizeChanged, which run directly.
   */
  private final RemoteControlListener mNativeListener = new RemoteControlListener() {
    @Override
    public void onLibInitialized(String version) {
      Message msg = Message.obtain();
      msg.what = CMD_LIB_INITIALIZED;
      msg.obj = version;
      sendMessage(msg);
    }

    @Override
    public void onRelayServerConnected(int reason) {
      Message msg = Message.obtain();
      // Maps the relay result code to a command and keeps the code in arg1. For example, reason 2
      // becomes CMD_RELAY_AUTH_FAILED with arg1 = 2, and reason 3 becomes CMD_RELAY_BUSY_FAILED.
      switch (reason) {
        case 0x0:
          msg.what = CMD_RELAY_SERVER_CONNECTED;
          break;
        case 0x1:
        case 0x2:
          msg.what = CMD_RELAY_AUTH_FAILED;
          break;
        case 0x3:
          msg.what = CMD_RELAY_BUSY_FAILED;
          break;
        default:
          // An unknown reason throws on the calling thread, and no message is sent.
          throw new IllegalArgumentException("Illegal reason: " + reason);
      }

      msg.arg1 = reason;
      sendMessage(msg);
    }

    @Override
    public void onClipboardMsg(String obj) {
      // Applied straight to the local clipboard, outside the state machine, whatever the current
      // state is.
      updateClipboard(obj);
    }

    @Override
    public void onPcDetailedUpdate(PcDetailedInfo d) {
      Message msg = Message.obtain();
      msg.what = CMD_PC_DETAILED_UPDATE;
      msg.obj = d;
      sendMessage(msg);
    }

    @Override
    public void onMediaInfoUpdate(MediaInfo m) {
      Message msg = Message.obtain();
      msg.what = CMD_MEDIA_INFO_UPDATE;
      msg.obj = m;
      sendMessage(msg);
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
      // The size event is posted before CMD_DECODED_MEDIA. This is the signal that moves
      // MediaReadyState into MediaPlayingState.
      postVideoSizeChangedEvent(new LibStreamSizeChangeEvent(width, height));
      sendMessage(CMD_DECODED_MEDIA);
    }

    @Override
    public void onVideoDecodedTimeout() {
      sendMessage(CMD_VIDEO_DECODED_TIMEOUT);
    }

    @Override
    public void onPcDisconnectRdp(int disconnectReason) {
      // The reason travels in arg1 and is finally read by QuitState, which turns it into the
      // disconnect event.
      quitRemoteControl(disconnectReason);
    }

  };

  /**
   * Absolute path of the sshare directory under the app files directory. InitState sets it just
   * before starting the native library.
   */
  private String mBaseDir;

  /**
   * Lazily creates the worker HandlerThread and the machine together, so the first caller pays for
   * the thread start and the construction.
   */
  public static ConnectionStateManager getInstance() {
    if (sInstance == null) {
      synchronized (ConnectionStateManager.class) {
        if (sInstance == null) {
          HandlerThread worker = new HandlerThread(TAG);
          worker.start();
          sInstance = new ConnectionStateManager(worker.getLooper());
        }
      }
    }
    return sInstance;
  }

  /**
   * The network status is seeded once from DeviceUtil here, before any network callback exists.
   * start() then enters RunningState and InitState, which registers the network callback and
   * requests the offline shortcuts.
   */
  private ConnectionStateManager(Looper worker) {
    super(TAG, worker);
    mContext = MiApp.getAppContext();
    mClipboardManager = mContext.getSystemService(ClipboardManager.class);
    mConnectionInfo = new ConnectionInfo();
    mConnectionInfo.updateNetworkStatus(DeviceUtil.hasInternetAccess(mContext));
    mConfig = ApplicationConfig.getInstance();
    mRdpNative = new MiRdpNative(mNativeListener);

    addState(mRunningState);
    addState(mInitState, mRunningState);
    addState(mRelayServerConnectingState, mRunningState);
    addState(mRelayServerConnectedState, mRunningState);
    addState(mPcNotReadyState, mRelayServerConnectedState);
    addState(mPcConnectedState, mRelayServerConnectedState);
    addState(mMediaReadyState, mPcConnectedState);
    addState(mMediaPlayingState, mPcConnectedState);
    addState(mQuitState);
    setInitialState(mInitState);

    start();
  }

  public void initLib(DeviceBoundInfo info) {
    // The bound info is stored before the message is queued, so InitState and every later state
    // read the info passed here.
    mConnectionInfo.setDeviceBoundInfo(info);
    sendMessage(CMD_INIT_LIB);
  }

  public ConnectionInfo getConnectionInfo() {
    return mConnectionInfo;
  }

  /**
   * No transition in this class targets PcConnectedState directly. As a result, "connected" is
   * true only in its two media leaves.
   */
  public boolean isPcConnected() {
    IState curState = getCurrentState();
    return curState == mMediaReadyState || curState == mMediaPlayingState;
  }

  public boolean isMediaReady() {
    IState curState = getCurrentState();
    return curState == mMediaReadyState;
  }

  public boolean isPlaying() {
    IState curState = getCurrentState();
    return curState == mMediaPlayingState;
  }

  /**
   * Safe to call from any thread. RunningState defers this message and switches to QuitState,
   * which then posts the disconnect event with this reason.
   */
  public void quitRemoteControl(int disconnectReason) {
    Message msg = Message.obtain();
    msg.what = CMD_QUIT_REMOTE_CONTROL;
    msg.arg1 = disconnectReason;
    sendMessage(msg);
  }

  /**
   * Only InitState (full refresh and re-init) and PcNotReadyState (bounded retry) act on this. In
   * other states, RunningState consumes it without effect.
   */
  public void tryAgain() {
    sendMessage(CMD_TRY_AGAIN);
  }

  /**
   * The surface is handed to the native player only while a PcConnectedState descendant is
   * current. Otherwise RunningState drops the request.
   */
  public void createMediaCodec(MainSurface surface) {
    Message msg = Message.obtain();
    msg.what = CMD_CREATE_MEDIA_CODEC;
    msg.obj = surface;
    sendMessage(msg);
  }

  public void destroyMediaCodec() {
    sendMessage(CMD_DESTROY_MEDIA_CODEC);
  }

  @Override
  protected String getWhatToString(int what) {
    String name;
    switch (what) {
      case CMD_INIT_LIB:
        name = "CMD_INIT_LIB";
        break;
      case CMD_LIB_INITIALIZED:
        name = "CMD_LIB_INITIALIZED";
        break;
      case CMD_RELAY_SERVER_CONNECTED:
        name = "CMD_RELAY_SERVER_CONNECTED";
        break;
      case CMD_RELAY_AUTH_FAILED:
        name = "CMD_RELAY_AUTH_FAILED";
        break;
      case CMD_PC_DETAILED_UPDATE:
        name = "CMD_PC_DETAILED_UPDATE";
        break;
      case CMD_MEDIA_INFO_UPDATE:
        name = "CMD_MEDIA_INFO_UPDATE";
        break;
      case CMD_DECODED_MEDIA:
        name = "CMD_DECODED_MEDIA";
        break;
      case CMD_VIDEO_DECODED_TIMEOUT:
        name = "CMD_VIDEO_DECODED_TIMEOUT";
        break;
      case CMD_QUIT_REMOTE_CONTROL:
        name = "CMD_QUIT_REMOTE_CONTROL";
        break;
      case CMD_TIMEOUT_CONNECTING:
        name = "CMD_TIMEOUT_CONNECTING";
        break;
      case CMD_NETWORK_STATE_CHANGED:
        name = "CMD_NETWORK_STATE_CHANGED";
        break;
      case CMD_TIMEOUT_QUIT:
        name = "CMD_TIMEOUT_QUIT";
        break;
      case CMD_SHORTCUT_CREATED:
        name = "CMD_SHORTCUT_CREATED";
        break;
      case CMD_TRY_AGAIN:
        name = "CMD_TRY_AGAIN";
        break;
      case CMD_CREATE_MEDIA_CODEC:
        name = "CMD_CREATE_MEDIA_CODEC";
        break;
      case CMD_DESTROY_MEDIA_CODEC:
        name = "CMD_DESTROY_MEDIA_CODEC";
        break;
      case CMD_SET_VIDEO_MODE:
        name = "CMD_SET_VIDEO_MODE";
        break;
      case CMD_SEND_CLIP_DATA:
        name = "CMD_SEND_CLIP_DATA";
        break;
      case CMD_RELAY_BUSY_FAILED:
        name = "CMD_RELAY_BUSY_FAILED";
        break;
      default:
        name = Integer.toHexString(what);
        break;
    }
    return name;
  }

  private void logStateAndMessage(Message message, State state) {
    GLog.v(TAG,
        "state=" + state.getName() + " msg=" + getWhatToString(message.what) + " arg1=" +
            message.arg1 + " arg2=" + message.arg2 + " obj=" + message.obj);
  }

  /**
   * The busy flag decides whether an auth failure is retried. InitState and
   * RelayServerConnectingState skip the retry while it is set.
   */
  public void updateServerState(boolean serverBusy) {
    if (mConnectionInfo != null) {
      mConnectionInfo.updateServerState(serverBusy);
    }
  }

  /**
   * Blocking account call on the worker looper. It returns false on a non-200 code or an empty
   * list. Fields of a device kind absent from the list keep their previous values, and if the list
   * holds several entries of one kind, the last one wins.
   */
  private boolean updateDeviceBoundInfo() {
    Pair<Integer, List<DeviceBean>> pair = MiAccountApi.syncGetDeviceBound();
    int code = pair.first;
    if (code != 200) {
      return false;
    }
    List<DeviceBean> list = pair.second;
    if (list == null || list.isEmpty()) {
      return false;
    }
    DeviceBoundInfo info = mConnectionInfo.getDeviceBoundInfo();
    for (DeviceBean d : list) {
      // enableRemoteCtrl may be null; Boolean.TRUE.equals treats null as false.
      if (d.deviceType == Constant.DEVICE_TYPE_PC) {
        info.pcBound = true;
        info.pcOnline = d.isOnline == 1;
        info.pcRdpEnabled = Boolean.TRUE.equals(d.enableRemoteCtrl);
      } else {
        // The pad is marked as this device only when its uniqid equals this install's unique id.
        // Any other pad is recorded as bound elsewhere, along with its name.
        if (mConfig.getDeviceUniqueId().equals(d.uniqid)) {
          info.padBound = DeviceBoundInfo.PAD_BOUND_CURRENT;
        } else {
          info.padBound = DeviceBoundInfo.PAD_BOUND_OTHER;
        }
        info.boundPadName = d.deviceName;
      }
    }

    return true;
  }

  /**
   * Fetches fresh code, cert and key for this device and stores them in the config. InitState
   * passes these to the native library on the next start. Returns false on a non-200 code and
   * leaves the old values unchanged.
   */
  private boolean updateRandomCode() {
    Pair<Integer, DeviceCodeBean> pair = MiAccountApi.syncGetDeviceCode(mConfig.getDeviceUniqueId());
    int code = pair.first;
    if (code != 200) {
      return false;
    }
    DeviceCodeBean c = pair.second;
    mConfig.setRandomCode(c.code);
    mConfig.setCert(c.cert);
    mConfig.setKey(c.key);
    // An empty or missing token keeps the previously stored one.
    if (c.token != null && !c.token.isEmpty()) {
      mConfig.setToken(c.token);
    }
    DeviceBoundInfo info = mConnectionInfo.getDeviceBoundInfo();
    // A bound but offline PC triggers a synchronous push request, so the worker looper waits for
    // it as well.
    if (info.pcBound && !info.pcOnline) {
      MiAccountApi.syncPostAzurePush();
    }
    return true;
  }

  /**
   * Called from the enter of the Init, relay-connecting, PC-not-ready, media-ready and playing
   * states. The payload is always 0, so subscribers query isPlaying and similar methods for the
   * actual state.
   */
  private void postStateChangedEvent() {
    GLog.log(TAG, "postStateChangedEvent " + getCurrentState().getName());
    ElegantBus.getDefault(EVENT_STATE_CHANGED).post(0);
  }

  private void postDisconnectedEvent(LibPcConfirmDisconnectEvent disconnectEvent) {
    ElegantBus.getDefault(EVENT_PC_DISCONNECTED, LibPcConfirmDisconnectEvent.class)
        .post(disconnectEvent);
  }

  private void postMediaUpdateInfoEvent() {
    GLog.v(TAG, "postMediaUpdateInfoEvent");
    ElegantBus.getDefault(EVENT_MEDIA_INFO_UPDATE).post(0);
  }

  private void postVideoSizeChangedEvent(LibStreamSizeChangeEvent event) {
    ElegantBus.getDefault(EVENT_STREAM_SIZE_CHANGED, LibStreamSizeChangeEvent.class).post(event);
  }

  /**
   * Informs both sides: UI subscribers through the bus, and the state machine through
   * CMD_NETWORK_STATE_CHANGED.
   */
  private void postNetworkStateChangedEvent(boolean connected) {
    GLog.v(TAG, "postStateChangedEvent " + getCurrentState().getName());
    ElegantBus.getDefault(EVENT_NETWORK_STATE_CHANGED).post(connected);
    sendNetworkStateChange(connected);
  }


  /**
   * Path of the recording in progress, kept so that stopRecording can scan the same file.
   */
  private String mVideoFile;

  public boolean isRecording() {
    return mRdpNative.recordingStream();
  }

  /**
   * The file name comes from the current time at one-second resolution, so two recordings started
   * within the same second would share a name. The file goes in the public Pictures directory with
   * an .mp4 suffix.
   */
  public void startRecording() {
    Calendar now = Calendar.getInstance();
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH_mm_ss", Locale.CHINA);
    String fileName = formatter.format(now.getTime());
    String videoPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        + "/"
        + fileName
        + ".mp4";
    mVideoFile = videoPath;
    mRdpNative.startRecordStream(videoPath);
  }

  public void stopRecording() {
    mRdpNative.stopRecordStream();
    MediaFileScanner.scan(mVideoFile);
  }

  /**
   * The configured video mode is applied before connect, so the stream opens in that mode.
   */
  public void tryDirectConnect() {
    mRdpNative.setVideoMode(mConfig.getVideoMode());
    mRdpNative.connect();
  }

  public void setVideoMode() {
    sendMessage(CMD_SET_VIDEO_MODE);
  }

  /**
   * Shared by all mouse events, so repeated triggers collapse into fewer resolution queries.
   */
  private final Debounce mRequestResolutionDebounce = new Debounce();

  public void sendMouseEvent(MouseInfo mouseInfo) {
    if (isPlaying()) {
      if (mouseInfo != null) {
        Float x = mouseInfo.getX();
        // Only a non-null x below 1 schedules the resolution query, passing 3000 to the Debounce.
        if (x != null && x < 1) {
          mRequestResolutionDebounce.debounce(
              () -> mRdpNative.apiAppRemoteCtrl("queryResolutionCmd", null), 3000);
        }
      }
      // A null mouseInfo is still sent as the control's data. Mouse controls go out as
      // "touchInfo", while the HID senders below use "hidInfo" with the report's hex string.
      CounterControl<MouseInfo> control = new CounterControl<>();
      control.setType(CounterControlType.MOUSE);
      control.setData(mouseInfo);
      sendUserCtrl("touchInfo", control);
    }
  }

  /**
   * Same pattern as the touch-screen and pen senders: while playing, the HID report is serialized
   * with toHex and sent through sendUserCtrl.
   */
  public void sendTouchPadEvent(HIDTouchPad touchPad) {
    if (isPlaying()) {
      CounterControl<String> control = new CounterControl<>();
      control.setType(CounterControlType.TOUCH_PAD);
      control.setData(touchPad.toHex());
      sendUserCtrl("hidInfo", control);
    }
  }

  public void sendTouchScreenEvent(HIDTouchScreen touchScreen) {
    if (isPlaying()) {
      CounterControl<String> control = new CounterControl<>();
      control.setType(CounterControlType.TOUCH_SCREEN);
      control.setData(touchScreen.toHex());
      sendUserCtrl("hidInfo", control);
    }
  }

  public void sendPenEvent(HIDStylus pen) {
    if (isPlaying()) {
      CounterControl<String> control = new CounterControl<>();
      control.setType(CounterControlType.PEN);
      control.setData(pen.toHex());
      sendUserCtrl("hidInfo", control);
    }
  }

  public void sendKeyboardEvent(KeyboardType type, KeyboardVirtual virtual, List<KeyboardInfo> data) {
    // An empty list is rejected before any index access, so data.get(0) below always has an
    // element.
    if (data.isEmpty() || !isPlaying()) {
      GLog.e(TAG, "sendKeyboardEvent: not ready!!!");
      return;
    }
    // Virtual keys send the whole list inside one KeyboardSignaling. Otherwise only the first
    // entry becomes a HID report, and the remaining entries are not sent.
    if (virtual == KeyboardVirtual.VIRTUAL) {
      CounterControl<KeyboardSignaling> control = new CounterControl<>();
      control.setType(CounterControlType.KEYBOARD);
      KeyboardSignaling signaling = new KeyboardSignaling();
      signaling.setType(type);
      signaling.setVirtual(virtual);
      signaling.setData(data);
      control.setData(signaling);
      sendUserCtrl("touchInfo", control);
    } else {
      HIDKeyboard hidKeyboard = HidReport.generateHIDKeyboard(data.get(0));
      CounterControl<String> control = new CounterControl<>();
      control.setType(CounterControlType.KEYBOARD);
      control.setData(hidKeyboard.toHex());
      sendUserCtrl("hidInfo", control);
    }
  }

  /**
   * Every user input resets the idle timer before it reaches the native library.
   */
  private void sendUserCtrl(String type, Object control) {
    updateAutoClose();
    sendRemoteCtrl(type, control);
  }

  /**
   * Synchronized because input senders call it from outside the worker looper. Any pending timeout
   * is removed before a new one is scheduled, so only the latest deadline fires.
   */
  public synchronized void updateAutoClose() {
    if (hasMessages(CMD_TIMEOUT_QUIT)) {
      removeMessages(CMD_TIMEOUT_QUIT);
    }
    // MINUTE * 30 = 60000 * 30 = 1,800,000 ms. When it fires, RunningState sends the stop request
    // and quits.
    sendMessageDelayed(CMD_TIMEOUT_QUIT, MINUTE * 30);
  }

  /**
   * Sends directly, with no isPlaying check and no idle-timer reset, unlike the input senders.
   */
  public void sendRemoteCtrl(String type, Object control) {
    mRdpNative.apiAppRemoteCtrl(type, control);
  }

  /**
   * Pass-through to the native library; the result code is returned unchanged.
   */
  public int sendByteData(int type, byte[] data, int len) {
    return mRdpNative.sendByteData(type, data, len);
  }

  public int startFileChannel() {
    return mRdpNative.startFileChannel();
  }

  public int stopFileChannel() {
    return mRdpNative.stopFileChannel();
  }


  public void sendQueryStatus() {
    mRdpNative.apiAppRemoteCtrl("queryStatus", null);
  }

  /**
   * Builds {"oper":31,"dev":0} and sends it as control data of type 2. Any exception is logged
   * instead of being thrown to the caller.
   */
  public void sendStopRequest() {
    try {
      JsonObject json = new JsonObject();
      json.add("oper", new JsonPrimitive(31));
      json.add("dev", new JsonPrimitive(0));
      mRdpNative.sendControlData(2, json.toString());
    } catch (Exception e) {
      GLog.e(TAG, "sendStopRequest: ", e);
    }
  }

  /**
   * Sends the chosen monitor's id and name with oper 34 as control data of type 2. Failures are
   * only logged.
   */
  public void sendMonitorSelected(MediaInfo.Monitor monitor) {
    try {
      JsonObject json = new JsonObject();
      json.add("oper", new JsonPrimitive(34));
      json.add("id", new JsonPrimitive(monitor.id));
      json.add("name", new JsonPrimitive(monitor.name));
      mRdpNative.sendControlData(2, json.toString());
    } catch (Exception e) {
      GLog.e(TAG, "sendMonitorSelected: ", e);
    }
  }

  /**
   * These commands carry a null payload. Like sendRemoteCtrl, they are sent regardless of state.
   */
  public void sendShutdownCmd() {
    mRdpNative.apiAppRemoteCtrl("shutdownCmd", null);
  }

  public void sendLogout() {
    mRdpNative.apiAppRemoteCtrl("logoutCmd", null);
  }

  public void sendRebootCmd() {
    mRdpNative.apiAppRemoteCtrl("rebootCmd", null);
  }

  public void sendLockScreenCmd() {
    mRdpNative.apiAppRemoteCtrl("lockscreenCmd", null);
  }

  /**
   * Values carried in arg1 of CMD_NETWORK_STATE_CHANGED.
   */
  private static final int NETWORK_INVALIDATE = 0;
  private static final int NETWORK_VALIDATE = 1;

  private void registerNetworkCallback() {
    mConnManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    // clearCapabilities removes the default capabilities from the request. The callback then fires
    // only for validated non-VPN networks.
    NetworkRequest request = new NetworkRequest.Builder()
        .clearCapabilities()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        .build();
    mNetworkCallback = new ConnectivityManager.NetworkCallback() {
      // Tracks every matching network currently up, so losing one network while another remains
      // does not report offline.
      private final Set<Network> mValidNetworks = new HashSet<>();

      @Override
      public void onLost(Network network) {
        GLog.d(TAG, "onLost network " + network);
        mValidNetworks.remove(network);
        // Offline is reported only when the last tracked network is lost.
        if (!mValidNetworks.isEmpty()) {
          return;
        }
        mConnectionInfo.updateNetworkStatus(false);
        postNetworkStateChangedEvent(false);
      }

      @Override
      public void onAvailable(Network network) {
        GLog.d(TAG, "onAvailable network " + network);
        mValidNetworks.add(network);
        // Each available network reports online, including the networks already up when the
        // callback is registered.
        mConnectionInfo.updateNetworkStatus(true);
        postNetworkStateChangedEvent(true);
      }
    };
    mConnManager.registerNetworkCallback(request, mNetworkCallback);
  }

  /**
   * Called from the network callback's thread. The states see the change later as a message on the
   * worker looper.
   */
  private void sendNetworkStateChange(boolean connected) {
    Message msg = Message.obtain();
    msg.what = CMD_NETWORK_STATE_CHANGED;
    msg.arg1 = connected ? NETWORK_VALIDATE : NETWORK_INVALIDATE;
    sendMessage(msg);
  }

  /**
   * Both fields are null until RunningState has registered the callback, so the check allows
   * unregistering before any registration.
   */
  private void unregisterNetworkCallback() {
    if (mConnManager != null && mNetworkCallback != null) {
      mConnManager.unregisterNetworkCallback(mNetworkCallback);
    }
  }

  /**
   * Posts one create-shortcut bus event per shortcut that the account API returns.
   */
  public void requestShortcutsOffline() {
    List<Shortcuts> shortcuts = MiAccountApi.getShortcutsOffline();
    for (Shortcuts sc : shortcuts) {
      notifyCreateShortcut(sc);
    }
  }

  public void notifyCreateShortcut(Shortcuts shortcuts) {
    ElegantBus.getDefault(EVENT_CREATE_SHORTCUT).post(shortcuts);
  }

  /**
   * The id is boxed into msg.obj, and RunningState unboxes it with an int cast before reporting
   * it.
   */
  public void notifyShortcutCreated(int scId) {
    Message msg = Message.obtain();
    msg.what = CMD_SHORTCUT_CREATED;
    msg.obj = scId;
    sendMessage(msg);
  }

  public void launchPcApp(Shortcuts shortcuts) {
    GLog.d(TAG, "launchPcApp sc: " + shortcuts);
    sendRemoteCtrl("launch", shortcuts);
  }

  public static final String SELF_LABEL = "universalClipData";

  public void updateClipboard(String remoteText) {
    GLog.d(TAG, "update clipboard text: " + remoteText);
    final ClipData clip;
    // A plain-text clip is built first only to obtain its description and item. It is then rebuilt
    // under SELF_LABEL.
    ClipData cb = clip = ClipData.newPlainText(null, remoteText);
    if (cb != null) {
      if (clip.getItemCount() > 0) {
        try {
          ClipDescription description = cb.getDescription();
          String[] mimeTypes = description.filterMimeTypes("*/*");
          String[] types = (mimeTypes == null || mimeTypes.length == 0) ? new String[]{description.getMimeType(0)} : mimeTypes;
          // Tagging with SELF_LABEL lets sendClipDataInternal recognize this clip when the change
          // listener fires, so remote text is not sent back to the PC.
          ClipData newClip = new ClipData(SELF_LABEL, types, clip.getItemAt(0));
          mClipboardManager.setPrimaryClip(newClip);
        } catch (Exception e) {
          GLog.e(TAG, "modification failed:" + e);
        }
      }
    }
  }

  /**
   * Registers for clipboard changes and then sends the current clip once, so the PC receives
   * whatever was copied before playback started.
   */
  private void initClipboard() {
    mClipChangedListener = () -> {
      GLog.d(TAG, "mClipChangedListener");
      sendClipDataInternal();
    };
    mClipboardManager.addPrimaryClipChangedListener(mClipChangedListener);
    sendClipDataInternal();
  }

  private void stopClipboard() {
    mClipboardManager.removePrimaryClipChangedListener(mClipChangedListener);
  }

  public void sendClipData() {
    sendMessage(CMD_SEND_CLIP_DATA);
  }

  private String mLastSendClipData;


  /**
   * Called from the clipboard listener and from CMD_SEND_CLIP_DATA. It returns early when no
   * primary clip can be read.
   */
  public void sendClipDataInternal() {
    ClipData clip = mClipboardManager.getPrimaryClip();
    if (clip == null) {
      return;
    }
    CharSequence label = null;
    if (clip.getDescription() != null) {
      label = clip.getDescription().getLabel();
      GLog.i(TAG, "label： " + label);
    }
    // Skip clips that were set from the remote side
    if (label != null && SELF_LABEL.contentEquals(label)) {
      GLog.i(TAG, "filter invalid content");
      return;
    }
    // Only the first item's text is sent. Non-text items produce no message.
    ClipData.Item item = clip.getItemAt(0);
    CharSequence cs = item.getText();
    if (cs != null) {
      String newText = cs.toString();
      GLog.i(TAG, "newText: " + newText + ",ready for sending");
      sendRemoteCtrl("clipboardCmd", new ClipboardData(newText).msg);
    }
  }

  /**
   * Root of the running chain. Its enter and exit bracket the whole connected life cycle: network
   * monitoring starts on enter, and the native library is stopped when the chain is left for
   * QuitState.
   */
  class RunningState extends State {
    @Override
    public void enter() {
      super.enter();

      registerNetworkCallback();
    }

    @Override
    public void exit() {
      super.exit();

      unregisterNetworkCallback();
      mRdpNative.stop();
    }

    @Override
    public boolean processMessage(Message msg) {
      // handled stays true even in the default case. Every message unhandled by a child state
      // therefore ends here, is logged, and is dropped.
      boolean handled = true;
      switch (msg.what) {
        case CMD_SHORTCUT_CREATED:
          int scId = (int) msg.obj;
          MiAccountApi.notifyShortcutCreated(scId);
          break;
        // Deliberately falls through: the PC is told to stop, then the timeout is deferred to
        // QuitState like a normal quit.
        case CMD_TIMEOUT_QUIT:
          sendStopRequest();
        case CMD_QUIT_REMOTE_CONTROL:
          // The message is deferred before the transition, so QuitState receives the same code and
          // arg1 after it is entered.
          deferMessage(msg);
          transitionTo(mQuitState);
          break;
        case CMD_RELAY_SERVER_CONNECTED:
          GLog.d(TAG, "relay server connected");
          // do nothing
          break;
        default:
          break;
      }
      if (handled) {
        logStateAndMessage(msg, this);
      }
      return handled;
    }
  }

  /**
   * Idle and retry state. It is entered at start and after every relay or network failure, and it
   * waits for an init, a retry or a returning network.
   */
  class InitState extends State {
    @Override
    public void enter() {
      super.enter();

      postStateChangedEvent();
      // Re-runs on every return to this state, so the shortcut events are posted again each time.
      requestShortcutsOffline();
    }

    @Override
    public void exit() {
      super.exit();
    }

    @Override
    public boolean processMessage(Message msg) {
      boolean handled = true;
      switch (msg.what) {
        case CMD_NETWORK_STATE_CHANGED:
          // A lost network is ignored. A regained network falls through to CMD_INIT_LIB and
          // restarts the library with the current credentials.
          if (msg.arg1 == NETWORK_INVALIDATE) {
            break;
          }
          // Network is available again: init the lib
        case CMD_INIT_LIB:
          // Make sure the sshare directory exists
          try {
            // The leading slash is joined under getFilesDir as a child path. A failure is logged,
            // and the start continues with whatever mBaseDir holds.
            File file = new File(mContext.getFilesDir(), "/sshare/");
            mBaseDir = file.getAbsolutePath();
            if (!file.exists()) {
              boolean success = file.mkdirs();
              GLog.d(TAG, "create " + mBaseDir + " success=" + success);
            }
          } catch (Exception e) {
            GLog.e(TAG, "init lib", e);
          }
          GLog.d(TAG, "start init lib debugLevel=" + mConfig.getLogLevel() + " baseDir=" + mBaseDir);
          // Completion comes back asynchronously through onLibInitialized as CMD_LIB_INITIALIZED.
          mRdpNative.start(mConfig.getLogLevel(), mBaseDir, mConfig.getUserId(), mConfig.getRandomCode(), mConfig.getCert(), mConfig.getKey());
          break;
        case CMD_LIB_INITIALIZED:
          // Records the native version, then waits for the relay result in
          // RelayServerConnectingState.
          mConnectionInfo.setLibVersion((String) msg.obj);
          transitionTo(mRelayServerConnectingState);
          break;
        case CMD_RELAY_AUTH_FAILED:
          // This usually arrives deferred from a connecting state. While the server is marked
          // busy, nothing is retried until tryAgain clears the flag.
          if (mConnectionInfo.serverBusy()) {
            break;
          }
          if (!updateRandomCode()) {
            break;
          }
          sendMessage(CMD_INIT_LIB);
          break;
        case CMD_RELAY_BUSY_FAILED:
          // Held back until the next transition. RelayServerConnectingState then handles it by
          // marking the server busy and coming back here.
          deferMessage(msg);
          break;
        case CMD_TRY_AGAIN:
          // Full retry: refresh binding, quit if this pad was kicked out, refresh credentials,
          // clear the busy flag, then re-init. Any failed step leaves the machine idle in this
          // state.
          if (!updateDeviceBoundInfo()) {
            break;
          }
          if (mConnectionInfo.getDeviceBoundInfo().kickedOut()) {
            quitRemoteControl(0x1F);
            break;
          }
          if (!updateRandomCode()) {
            break;
          }
          updateServerState(false);
          sendMessage(CMD_INIT_LIB);
          break;
        default:
          handled = false;
      }
      if (handled) {
        logStateAndMessage(msg, this);
      }
      return handled;
    }
  }

  /**
   * Waits for the relay's verdict and for the first PC details. These details decide whether the
   * session goes to MediaReadyState or PcNotReadyState.
   */
  class RelayServerConnectingState extends State {
    @Override
    public void enter() {
      super.enter();

      postStateChangedEvent();
    }

    @Override
    public void exit() {
      super.exit();
    }

    @Override
    public boolean processMessage(Message msg) {
      boolean handled = true;
      switch (msg.what) {
        case CMD_RELAY_AUTH_FAILED:
          // Try the best to connect
          if (!mConnectionInfo.serverBusy()) {
            mRdpNative.stop();
            // If binding cannot be refreshed, the network is marked down and InitState waits for a
            // network change or a retry.
            if (!updateDeviceBoundInfo()) {
              mConnectionInfo.updateNetworkStatus(false);
              transitionTo(mInitState);
            } else {
              if (mConnectionInfo.getDeviceBoundInfo().kickedOut()) {
                quitRemoteControl(0x1F);
              } else {
                // Deferring the failure makes InitState refresh the credentials and re-init once
                // the transition completes.
                deferMessage(msg);
                transitionTo(mInitState);
              }
            }
          }

          break;
        case CMD_RELAY_BUSY_FAILED:
          // The busy flag set here blocks automatic auth retries until tryAgain resets it.
          updateServerState(true);
          mRdpNative.stop();
          transitionTo(mInitState);
          break;
        case CMD_PC_DETAILED_UPDATE:
          PcDetailedInfo d = (PcDetailedInfo) msg.obj;
          mConnectionInfo.updateDeviceBoundInfo(d);

          DeviceBoundInfo info = mConnectionInfo.getDeviceBoundInfo();
          // Moving to MediaReadyState also enters PcConnectedState, whose enter queries the
          // resolution and starts the direct connection.
          if (info.pcReady()) {
            transitionTo(mMediaReadyState);
          } else {
            transitionTo(mPcNotReadyState);
          }
          break;
        case CMD_NETWORK_STATE_CHANGED:
          // Only a lost network matters here. The library is stopped and the session restarts from
          // InitState.
          if (msg.arg1 == NETWORK_INVALIDATE) {
            mRdpNative.stop();
            transitionTo(mInitState);
          }
          break;
        default:
          handled = false;
      }
      if (handled) {
        logStateAndMessage(msg, this);
      }
      return handled;
    }
  }


  /**
   * Parent of the PC states. Its exit stops the native library whenever the session leaves for
   * InitState or QuitState.
   */
  class RelayServerConnectedState extends State {
    @Override
    public void enter() {
      super.enter();
    }

    @Override
    public void exit() {
      super.exit();

      mRdpNative.stop();
    }

    @Override
    public boolean processMessage(Message msg) {
      boolean handled = true;
      switch (msg.what) {
        case CMD_MEDIA_INFO_UPDATE:
          MediaInfo m = (MediaInfo) msg.obj;
          mConnectionInfo.setMediaInfo(m);
          postMediaUpdateInfoEvent();
          break;
        // Unlike RelayServerConnectingState, this does not check the busy flag before retrying.
        case CMD_RELAY_AUTH_FAILED:
          // Try the best to connect
          mRdpNative.stop();
          if (!updateDeviceBoundInfo()) {
            mConnectionInfo.updateNetworkStatus(false);
            transitionTo(mInitState);
          } else {
            if (mConnectionInfo.getDeviceBoundInfo().kickedOut()) {
              quitRemoteControl(0x1F);
            } else {
              deferMessage(msg);
              transitionTo(mInitState);
            }
          }
          break;
        case CMD_NETWORK_STATE_CHANGED:
          if (msg.arg1 == NETWORK_INVALIDATE) {
            mRdpNative.stop();
            transitionTo(mInitState);
          }
          break;
        default:
          handled = false;
      }
      if (handled) {
        logStateAndMessage(msg, this);
      }
      return handled;
    }
  }

  /**
   * The PC is known but not yet ready for streaming. This state polls its status and allows two
   * extra retries before doing a full refresh.
   */
  class PcNotReadyState extends State {
    private int mTryCount = 0;

    @Override
    public void enter() {
      super.enter();

      postStateChangedEvent();
      mRdpNative.stopShare();

      sendQueryStatus();
      // The entry itself counts as one attempt. Because the counter belongs to the state object,
      // it persists between entries and is reset in exit.
      mTryCount += 1;
    }

    @Override
    public void exit() {
      super.exit();

      mTryCount = 0;
    }

    @Override
    public boolean processMessage(Message msg) {
      boolean handled = true;
      switch (msg.what) {
        case CMD_PC_DETAILED_UPDATE: {
          PcDetailedInfo d = (PcDetailedInfo) msg.obj;
          mConnectionInfo.updateDeviceBoundInfo(d);

          DeviceBoundInfo info = mConnectionInfo.getDeviceBoundInfo();
          // The PC remaining not ready leaves the machine in this state, waiting for the next
          // update or retry.
          if (info.pcReady()) {
            transitionTo(mMediaReadyState);
          }
        }
        break;
        case CMD_TRY_AGAIN:
          mTryCount += 1;
          // Worked example: entry sets the count to 1. The first retry makes it 2, which is below
          // 3, so the PC is pushed if offline and queried again. The second retry makes it 3, so
          // the retry is deferred to InitState for a full refresh.
          if (mTryCount < 3) {
            // Push a wake-up to the PC if it is offline, then query its status again
            if (!mConnectionInfo.getDeviceBoundInfo().pcOnline) {
              MiAccountApi.asyncPostAzurePush();
            }
            sendQueryStatus();
          } else {
            deferMessage(msg);
            transitionTo(mInitState);
          }
          break;
        default:
          handled = false;
      }
      if (handled) {
        logStateAndMessage(msg, this);
      }
      return handled;
    }
  }

  /**
   * Common parent of the two media states. Its enter runs once per arrival from outside, so moves
   * between MediaReadyState and MediaPlayingState do not reconnect.
   */
  class PcConnectedState extends State {
    @Override
    public void enter() {
      super.enter();
      mRdpNative.apiAppRemoteCtrl("queryResolutionCmd", null);
      tryDirectConnect();
    }

    @Override
    public void exit() {
      super.exit();

      // Clears the media info. If the PC was ready, an update with online=false is merged in, so
      // the stored details no longer show the PC as available.
      mConnectionInfo.setMediaInfo(new MediaInfo());
      if (mConnectionInfo.getDeviceBoundInfo().pcReady()) {
        PcDetailedInfo info = new PcDetailedInfo();
        info.online = false;
        mConnectionInfo.updateDeviceBoundInfo(info);
      }
      mRdpNative.stopShare();
    }

    @Override
    public boolean processMessage(Message msg) {
      boolean handled = true;
      switch (msg.what) {
        case CMD_PC_DETAILED_UPDATE:
          PcDetailedInfo d = (PcDetailedInfo) msg.obj;
          mConnectionInfo.updateDeviceBoundInfo(d);

          // While a session is up, an update that disables RDP is only logged, and the current
          // connection is kept.
          if (!mConnectionInfo.getDeviceBoundInfo().pcRdpEnabled) {
            GLog.d(TAG, "we are connecting, ignore PC RDP disabled...");
            break;
          }
          DeviceBoundInfo info = mConnectionInfo.getDeviceBoundInfo();
          // A still-ready PC triggers a new direct connect with the current video mode. Otherwise
          // the session falls back to polling in PcNotReadyState.
          if (info.pcReady()) {
            tryDirectConnect();
          } else {
            transitionTo(mPcNotReadyState);
          }
          break;
        case CMD_MEDIA_INFO_UPDATE:
          MediaInfo m = (MediaInfo) msg.obj;
          mConnectionInfo.setMediaInfo(m);
          postMediaUpdateInfoEvent();
          break;
        case CMD_SET_VIDEO_MODE:
          // Applies the mode stored in the config at the time the message is handled, not at the
          // time setVideoMode was called.
          mRdpNative.setVideoMode(ApplicationConfig.getInstance().getVideoMode());
          break;
        case CMD_CREATE_MEDIA_CODEC:
          mRdpNative.startMediaPlayer((MainSurface) msg.obj);
          break;
        case CMD_DESTROY_MEDIA_CODEC:
          mRdpNative.destroyMediaPlayer();
          break;
        default:
          handled = false;
      }
      if (handled) {
        logStateAndMessage(msg, this);
      }
      return handled;
    }
  }

  /**
   * Connected but not yet decoding. The first video size callback promotes it to playing, and
   * without one it gives up after 10 seconds.
   */
  class MediaReadyState extends State {
    @Override
    public void enter() {
      super.enter();

      postStateChangedEvent();
      // 10 * SECOND = 10,000 ms. The timeout is also restarted when playback falls back here after
      // a decode timeout.
      sendMessageDelayed(CMD_TIMEOUT_CONNECTING, 10 * SECOND);
    }

    @Override
    public void exit() {
      super.exit();
      // Removed on exit so a stale timeout cannot fire after the state has been left and later
      // re-entered.
      removeMessages(CMD_TIMEOUT_CONNECTING);
    }

    @Override
    public boolean processMessage(Message msg) {
      boolean handled = true;
      switch (msg.what) {
        case CMD_DECODED_MEDIA:
          transitionTo(mMediaPlayingState);
          break;
        case CMD_TIMEOUT_CONNECTING:
          transitionTo(mPcNotReadyState);
          break;
        default:
          handled = false;
      }
      if (handled) {
        logStateAndMessage(msg, this);
      }
      return handled;
    }
  }

  /**
   * Streaming state. Clipboard syncing and the native player exist only while this state is
   * current.
   */
  class MediaPlayingState extends State {
    @Override
    public void enter() {
      super.enter();
      postStateChangedEvent();
      initClipboard();
    }

    @Override
    public void exit() {
      super.exit();
      // The native player is destroyed on every exit, including a fallback to MediaReadyState
      // after a decode timeout.
      mRdpNative.destroyMediaPlayer();
      stopClipboard();
    }

    @Override
    public boolean processMessage(Message msg) {
      boolean handled = true;
      switch (msg.what) {
        case CMD_VIDEO_DECODED_TIMEOUT:
          transitionTo(mMediaReadyState);
          break;
        // Only this state acts on sendClipData. In any other state, RunningState drops the
        // request.
        case CMD_SEND_CLIP_DATA:
          sendClipDataInternal();
          break;
        default:
          handled = false;
      }
      if (handled) {
        logStateAndMessage(msg, this);
      }
      return handled;
    }
  }

  /**
   * Terminal root state with no parent. No transition in this class leaves it, and messages it
   * does not handle are returned as unhandled.
   */
  class QuitState extends State {
    @Override
    public void enter() {
      super.enter();
      LoginHandler.setStartState();
    }

    @Override
    public void exit() {
      super.exit();
    }

    @Override
    public boolean processMessage(Message msg) {
      boolean handled = true;
      switch (msg.what) {
        case CMD_QUIT_REMOTE_CONTROL:
          String text = "q";
          // Disconnect reason 40 gets the keyboard-and-mouse-sharing conflict text; every other
          // reason gets "q".
          if (msg.arg1 == 40) {
            text = "conflict_with_keyboard_and_mouse_sharing";
          }
          postDisconnectedEvent(new LibPcConfirmDisconnectEvent(msg.arg1, false, text));
          break;
        // Reached through the deferral in RunningState after 30 minutes without user input. It
        // reports reason 0x1F with the flag set to true.
        case CMD_TIMEOUT_QUIT:
          GLog.w(TAG, "30 minutes of inactivity, closing the connection");
          postDisconnectedEvent(new LibPcConfirmDisconnectEvent(0x1F, true, "reason_no_ctrl"));
          break;
        default:
          handled = false;
      }
      if (handled) {
        logStateAndMessage(msg, this);
      }
      return handled;
    }
  }

}
