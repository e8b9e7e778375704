/*
 * Holds the laptop screen's state and sends device commands through MijiaHelper, using the bound
 * device's did. loadData fetches the device properties, folds them into a LaptopUiState and posts
 * it to a single LiveData, paired with the manual-refresh flag; request failures post null
 * instead. The power, sleep and wake actions fire and forget, only logging failures.
 * queryCurrentStatus runs a blocking single-status query on a three-thread pool and reports the
 * result to a listener, falling back to -1 after one second. Clearing the ViewModel shuts that
 * pool down.
 */
package com.xiaomi.laptop;

import android.text.TextUtils;

import androidx.core.util.Pair;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.gson.reflect.TypeToken;
import com.xiaomi.mijia.IMIoTSpec;
import com.xiaomi.mijia.MijiaHelper;
import com.xiaomi.mijia.bean.IotResponse;
import com.xiaomi.mijia.bean.IotResponseBean;
import com.xiaomi.remotecontrol.state.DeviceBoundInfo;
import com.xiaomi.remotecontrol.util.GLog;
import com.xiaomi.remotecontrol.util.GsonUtil;
import com.xiaomi.smarthome.core.entity.net.NetError;
import com.xiaomi.smarthome.core.entity.net.NetResult;
import com.xiaomi.smarthome.core.server.internal.NetCallback;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class LaptopViewModel extends ViewModel {

    private static final String TAG = "LaptopViewModel";

    /**
     * Runs the blocking syncQueryLaptopStatus calls; with three threads, at most three queries
     * wait on their latches at once and later ones queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);

    /**
     * The pair's first value is the manual-refresh flag from loadData and its second is the parsed
     * state. The whole value is null when the request fails, while the pair holds a null state
     * when the reply parsed but carried no usable reading.
     */
    private final MutableLiveData<Pair<Boolean, LaptopUiState>> laptopUiState = new MutableLiveData<>();

    /**
     * Receives the laptop status from queryCurrentStatus, or -1 on timeout or error.
     */
    public interface LaptopStatusListener {
        void onLaptopStatusChanged(int laptopStatus);
    }

    public MutableLiveData<Pair<Boolean, LaptopUiState>> getLaptopUiState() {
        return laptopUiState;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Interrupts threads blocked in syncQueryLaptopStatus so their waits end, and rejects any
        // queries submitted afterwards.
        executor.shutdownNow();
    }

    /**
     * 加载笔记本最新信息
     *
     * @param isRefreshShowToast 是否手动刷新（显示toast）
     */
    public void loadData(boolean isRefreshShowToast, DeviceBoundInfo deviceInfo) {
        if (deviceInfo == null) {
            return;
        }
        // Each branch uses postValue because the callback may arrive off the main thread; if
        // several posts land before the main thread runs, observers may see only the last.
        MijiaHelper.asyncGetLaptopStatus(deviceInfo.did, new NetCallback<NetResult, NetError>() {
            @Override
            public void onSuccess(NetResult netResult) {
                if (netResult == null) {
                    GLog.w(TAG, "asyncGetLaptopStatus onSuccess, but data is invalid");
                    laptopUiState.postValue(null);
                    return;
                }
                if (netResult.mCode != 0) {
                    GLog.d(TAG, "asyncGetLaptopStatus onSuccess, but data is invalid, netResult = " + netResult);
                    laptopUiState.postValue(null);
                    return;
                }
                // Converts the raw response into per-property replies; a null or empty result
                // makes parseIotResponse return null, so the posted pair carries a null state.
                IotResponseBean<List<IotResponse>> iotResponseBean = GsonUtil.toJavaObject(netResult.mResponse, new TypeToken<IotResponseBean<List<IotResponse>>>() {

                });
                laptopUiState.postValue(new Pair<>(isRefreshShowToast, parseIotResponse(iotResponseBean)));
            }

            @Override
            public void onFailure(NetError netError) {
                // Posted like an invalid reply: observers keep the card and stop the refresh.
                GLog.d(TAG, netError.toString());
                laptopUiState.postValue(null);
            }

            @Override
            public void onCache(NetResult netResult) {

            }
        });
    }
    private LaptopUiState parseIotResponse(IotResponseBean<List<IotResponse>> response) {
        if (response == null || response.result == null || response.result.isEmpty()) {
            GLog.w(TAG, "parseIotResponse data is invalid");
            return null;
        }
        // Each value starts at -1 and stays so unless a matching item reports code 0; a later item
        // with the same siid overwrites an earlier one.
        int laptopStatus = -1;
        int laptopBattery = -1;
        int laptopCpuTemperature = -1;
        int laptopChargingState = -1;
        for (IotResponse item : response.result) {
            if (item == null) {
                continue;
            }
            // Laptop status and CPU temperature match on siid alone, while the battery service
            // needs piid to tell battery level from charging state.
            if (item.siid == IMIoTSpec.Service.LAPTOP.value()) {
                laptopStatus = item.code == 0 ? item.value : -1;
            } else if (item.siid == IMIoTSpec.Service.CPU_MANAGEMENT.value()) {
                laptopCpuTemperature = item.code == 0 ? item.value : -1;
            } else if (item.siid == IMIoTSpec.Service.BATTERY.value() && item.piid == IMIoTSpec.PROPERTY_BATTERY_LEVEL) {
                laptopBattery = item.code == 0 ? item.value : -1;
            } else if (item.siid == IMIoTSpec.Service.BATTERY.value() && item.piid == IMIoTSpec.PROPERTY_CHARGING_STATE) {
                laptopChargingState = item.code == 0 ? item.value : -1;
            }
        }
        // Charging state is left out of this check, so a reply whose only valid value is charging
        // state still yields null. Example: a status item with code 0 and value 1, plus failed
        // battery and CPU items, gives LaptopUiState(1, -1, -1, -1).
        if (laptopStatus == -1 && laptopBattery == -1 && laptopCpuTemperature == -1) {
            //如果以上全部为-1，表示获取异常
            return null;
        }
        return new LaptopUiState(laptopStatus, laptopBattery, laptopChargingState, laptopCpuTemperature);
    }

    /**
     * 开关机
     *
     * @param turnOn 是否开机
     */
    public void turnOnOffLaptop(boolean turnOn, DeviceBoundInfo deviceInfo) {
        if (deviceInfo == null) {
            return;
        }
        // Nothing is posted after the action, so the UI sees the new state only through a later
        // loadData or status query.
        MijiaHelper.asyncSendAction(deviceInfo.did, turnOn ? IMIoTSpec.ACTION_LAPTOP_TURN_ON : IMIoTSpec.ACTION_LAPTOP_TURN_OFF, new NetCallback<NetResult, NetError>() {
            @Override
            public void onSuccess(NetResult netResult) {
            }

            @Override
            public void onFailure(NetError netError) {
                GLog.d(TAG, netError.toString());
            }

            @Override
            public void onCache(NetResult netResult) {

            }
        });
    }

    /**
     * 休眠
     */
    public void sleepLaptop(DeviceBoundInfo deviceInfo) {
        if (deviceInfo == null) {
            return;
        }
        MijiaHelper.asyncSendAction(deviceInfo.did, IMIoTSpec.ACTION_LAPTOP_SLEEP_MODE_ON, new NetCallback<NetResult, NetError>() {
            @Override
            public void onSuccess(NetResult netResult) {
            }

            @Override
            public void onFailure(NetError netError) {
                GLog.d(TAG, netError.toString());
            }

            @Override
            public void onCache(NetResult netResult) {

            }
        });
    }

    /**
     * 唤醒
     */
    public void awakeLaptop(DeviceBoundInfo deviceInfo) {
        if (deviceInfo == null) {
            return;
        }
        // Wake sends the same action as power on.
        MijiaHelper.asyncSendAction(deviceInfo.did, IMIoTSpec.ACTION_LAPTOP_TURN_ON, new NetCallback<NetResult, NetError>() {
            @Override
            public void onSuccess(NetResult netResult) {
            }

            @Override
            public void onFailure(NetError netError) {
                GLog.d(TAG, netError.toString());
            }

            @Override
            public void onCache(NetResult netResult) {

            }
        });
    }

    /**
     * 查询笔记本当前状态
     *
     * @param deviceInfo   设备信息
     * @param laptopStatus 状态回调，超时或异常时返回-1
     */
    public void queryCurrentStatus(DeviceBoundInfo deviceInfo, LaptopStatusListener laptopStatus) {
        if (deviceInfo == null || laptopStatus == null) {
            return;
        }
        // The one-second timeout starts here, so time spent queued behind other queries counts
        // toward it. On timeout the listener receives -1 and a late result is ignored, because a
        // completed future cannot be completed again. The listener runs on whichever thread
        // completes the future, not the main thread.
        CompletableFuture.supplyAsync(() -> {
                    return syncQueryLaptopStatus(deviceInfo.did);
                }, executor).completeOnTimeout(-1, 1, TimeUnit.SECONDS)
                .thenAccept(laptopStatus::onLaptopStatusChanged);
    }

    /**
     * 同步查询笔记本当前状态
     *
     * @param deviceId 设备的DID
     * @return int 返回当前笔记本状态，-1异常
     */
    private int syncQueryLaptopStatus(String deviceId) {
        // A one-element array lets the anonymous callback write the result, because captured
        // locals must be effectively final.
        int[] result = new int[]{-1};
        if (TextUtils.isEmpty(deviceId)) {
            return result[0];
        }
        // The latch turns the async callback into a blocking call; onSuccess and onFailure both
        // count it down, but onCache does not.
        CountDownLatch countDownLatch = new CountDownLatch(1);
        MijiaHelper.queryLaptopStatus(deviceId, new NetCallback<NetResult, NetError>() {
            @Override
            public void onSuccess(NetResult netResult) {
                if (netResult != null && netResult.mCode == 0) {
                    result[0] = parseLaptopStatus(netResult.mResponse);
                }
                countDownLatch.countDown();
            }

            @Override
            public void onFailure(NetError netError) {
                countDownLatch.countDown();
            }

            @Override
            public void onCache(NetResult netResult) {
            }
        });
        try {
            // Waits with no limit: the caller's timeout only completes the future early, and this
            // pool thread stays here until a callback fires or the thread is interrupted. On
            // interrupt, the catch logs and returns the current result, which is -1 unless
            // onSuccess already set it.
            countDownLatch.await();
        } catch (Exception e) {
            GLog.e(TAG, "syncQueryLaptopStatus error", e);
        }
        return result[0];
    }

    /**
     * 解析笔记本当前状态
     *
     * @param netResultStr 网络请求结果
     * @return int 返回当前笔记本状态，-1异常
     */
    private int parseLaptopStatus(String netResultStr) {
        try {
            IotResponseBean<List<IotResponse>> iotResponseBean = GsonUtil.toJavaObject(netResultStr, new TypeToken<IotResponseBean<List<IotResponse>>>() {
            });
            if (iotResponseBean == null || iotResponseBean.result == null || iotResponseBean.result.isEmpty()) {
                GLog.w(TAG, "parseLaptopStatus data is invalid");
                return -1;
            }
            // Returns the value of the first non-null laptop-service item, matched by siid alone.
            // If that item has a nonzero code the result is -1, even when a later item would have
            // succeeded.
            for (IotResponse item : iotResponseBean.result) {
                if (item == null) {
                    continue;
                }
                if (item.siid == IMIoTSpec.Service.LAPTOP.value()) {
                    return item.code == 0 ? item.value : -1;
                }
            }
        } catch (Exception e) {
            // Any parse or conversion error ends here and the method returns -1.
            GLog.e(TAG, "parseLaptopStatus error", e);
        }
        return -1;
    }

    /**
     * Reads result.code from a JSON reply; invalid JSON, a missing or non-object result, or a
     * missing code is logged and gives -1.
     */
    private int parseActionCode(String netResultStr) {
        int code = -1;
        try {
            JSONObject result = new JSONObject(netResultStr);
            JSONObject jsonObject = result.getJSONObject("result");
            code = jsonObject.getInt("code");
        } catch (Exception e) {
            GLog.e(TAG, "parseActionCode error", e);
        }
        return code;
    }
}
