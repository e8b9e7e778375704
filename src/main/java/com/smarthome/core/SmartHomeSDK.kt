/*
 * Singleton entry point that wires the SDK together. init sets the environment, MMKV storage, the
 * Bluetooth context, the network dependency and the quick-connect provider, and it stores the host
 * API and config. onLoginSuccess turns a SmartTokenInfo into the account manager's stored account
 * and applies the config's server choice. onLogoutSuccess clears the accounts and drops the
 * config. The stored config is shared state read by onLoginSuccess and isST, so init must run
 * before login for its server settings to take effect.
 */
package com.smarthome.core

import android.content.Context
import android.util.Pair
import com.smarthome.core.device.SmartDeviceManager
import com.smarthome.core.network.NetworkDepApiImpl
import com.smarthome.core.network.SmartTokenInfo
import com.smarthome.core.plc.QuickConnectProviderImpl
import com.tencent.mmkv.MMKV
import com.tencent.mmkv.MMKVLogLevel
import com.xiaomi.smarthome.core.entity.net.NetRequest
import com.xiaomi.smarthome.core.server.internal.account.MiJiaAccountManager
import com.xiaomi.smarthome.core.server.internal.globaldynamicsetting.GlobalDynamicSettingManager
import com.xiaomi.smarthome.frame.server_compact.ServerBean
import com.xiaomi.smarthome.framework.redpoint.ServerTimerManager
import com.xiaomi.smarthome.kuailian.QuickConnectManager
import com.xiaomi.smarthome.library.MiJiaEnvironment
import com.xiaomi.smarthome.library.bluetooth.BluetoothContextManager
import com.xiaomi.smarthome.library.log.LogType
import com.xiaomi.smarthome.library.log.MiJiaLog
import com.xiaomi.smarthome.network.NetworkDepApi
import com.xiaomi.youpin.login.entity.account.LoginMiAccount
import com.xiaomi.youpin.login.entity.account.MiServiceTokenInfo

/**
控制点SDK入口，负责SDK初始化
 */
object SmartHomeSDK {
    var context: Context? = null
    /**
     * Set by init and never reset here; getSmartManger only logs when it is false.
     */
    internal var isInit = false
    private var sHostApi: HostApi? = null
    private var mSmartConfig: SmartConfig? = null
    private val TAG = "SmartHomeSDK"
    /**
     * Created along with the object, so the same manager exists even before init.
     */
    private val smartDeviceManager = SmartDeviceManager()
    @JvmField
    var METHOD_GET = "GET"
    @JvmField
    val METHOD_POST = "POST"

    fun init(context: Context, coreHostApi: HostApi, config: SmartConfig){
        val builder = MiJiaEnvironment.Builder()
            .setContext(context)

            .setIsDebugBuildType(true)
                .setIsReleaseBuildType(false)
                .setIsSdkBuildType(false)
                .setIsInGreyPublish(false)
                .setIsDevChannel(false)

            .setHostPath("api.mijia.tech")
                .setMidPath("/app")

            .setOriginFrom("Laptop")
                .setSid("mijia")
                .setSid_st("miot-third-test")
                .setWithOutPrefix(true)
        MiJiaEnvironment.setEnvironment(builder.build())
        NetRequest.appendPath = "/laptop"

        //MMKV 初始化
        MMKV.initialize(context, MMKVLogLevel.LevelError)
        // MMKV must be initialized before any MMKV instance is used, so storage-backed code should
        // not run before init.
        MMKV.disableProcessModeChecker()

        // Set before the rest of the setup, so it is already true if a later step throws.
        isInit = true
        sHostApi = coreHostApi
        mSmartConfig = config


        SmartHomeSDK.context = context
        BluetoothContextManager.setContext(
            context,
            false
        )



        NetworkDepApi.sInstance = NetworkDepApiImpl()


        // QuickconnectProvider初始化
        QuickConnectManager.setQuickConnectProvider(QuickConnectProviderImpl())

    }

    fun getHostApi(): HostApi? {
        return sHostApi
    }

    fun onLoginSuccess(smartTokenInfo: SmartTokenInfo) {
        // Builds one token entry from the login fields; it is the only element of the list handed
        // to setAuthenInfo.
        val info = MiServiceTokenInfo(smartTokenInfo.sid, smartTokenInfo.cUserId, smartTokenInfo.serviceToken, smartTokenInfo.ssecurity, smartTokenInfo.domain, smartTokenInfo.timeDiff)
        val miAccount = LoginMiAccount()
        val miServiceTokenInfos = arrayListOf<MiServiceTokenInfo>()
        miServiceTokenInfos.add(info)
        miAccount.setAuthenInfo(smartTokenInfo.miId, smartTokenInfo.passToken, true, miServiceTokenInfos)
        // Clear, then set, then save: the new account takes the place of what was held before it
        // is persisted.
        MiJiaAccountManager.getInstance().clearAllAccount()
        MiJiaAccountManager.getInstance().setMiAccount(miAccount)
        MiJiaAccountManager.getInstance().saveAccount()
        // Skipped when no config is held, e.g. before init or after onLogoutSuccess, so no server
        // setting is applied.
        mSmartConfig?.let {
            //设置服务器
            GlobalDynamicSettingManager.getInstance().setServerEnv(it.serverEnv)
            // isSt takes priority: when it is true, a fixed ServerBean is used and defaultServer,
            // including a region picked by setServerEnv, is ignored.
            if (it.isSt)
                GlobalDynamicSettingManager.getInstance().setServer(ServerBean("st", "st", "Staging"))
            else
                GlobalDynamicSettingManager.getInstance().setServer(it.defaultServer)
        }
    }

    fun onLogoutSuccess() {
        MiJiaAccountManager.getInstance().clearAllAccount()
        // With the config gone, a later login without another init applies no server settings, and
        // isST returns false.
        mSmartConfig = null
    }

    fun getServerTimeSync(): Pair<Long, Boolean> {
       return ServerTimerManager.getServerTimeSync()
    }

    fun getSmartManger(): SmartDeviceManager {
        // Logs instead of failing and still returns the manager when init has not run.
        if (!isInit) {
            MiJiaLog.writeLogOnAll(LogType.DEVICE_LIST, TAG, "getSmartManger not init")
        }
        return smartDeviceManager
    }

    fun isST(): Boolean {
        // False both when the flag is unset and when no config is held.
        return mSmartConfig?.isSt?:false
    }

    fun setHostApi(coreHostApi: HostApi) {
        sHostApi = coreHostApi
    }

}
