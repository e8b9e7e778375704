package com.xiaomi.smarthome.domain.log;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 快连的日志流程类型
 */
@StringDef(value = {KLogType.Common, KLogType.Common_Scan, KLogType.Combo, KLogType.AP_Secure,
        KLogType.AP, KLogType.Combo_Ble, KLogType.Common_Poll, KLogType.Plc_Gateway, KLogType.Choose_Wifi, KLogType
                .Camera_QR, KLogType.Log_Config})
@Retention(RetentionPolicy.SOURCE)
public @interface KLogType {
    //快连公共模块
    public static final String Common = "Common";
    //扫码相关
    public static final String Common_Scan = "Common-Scan";
    //Combo
    public static final String Combo = "Combo";
    //AP热点模式下的一些公共的事件记录（加密接口不可用、蓝牙不支持等）
    public static final String AP_Secure = "AP-Secure";
    //AP热点
    public static final String AP = "AP";
    //Combo 蓝牙相关流程的
    public static final String Combo_Ble = "Combo-Ble";
    //第三方使用的自己的轮询 及批量配网
    public static final String Common_Poll = "Common-Poll";
    //Plc-Gateway
    public static final String Plc_Gateway = "Plc-Gateway";
    //Choose-Wifi
    public static final String Choose_Wifi = "Choose-Wifi";
    //Camera-QR
    public static final String Camera_QR = "Camera-QR";
    //Log-Config
    public static final String Log_Config = "Log-Config";
}
