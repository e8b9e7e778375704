/*
 * Provisioning outcomes, each pairing a numeric code with a Chinese detail text that
 * KLog.logFinish writes as "[finish=code][step=type] detail". Codes are grouped by range: 0 to 13
 * for general causes, the 100s for the AP hotspot, the 200s for QR scanning and the 300s for
 * Combo.
 */
package com.xiaomi.smarthome.domain.log;

public enum KResultCode {
    Success(0, "配网成功"), //配网成功
    ShuiHuo(1, "水货问题"),
    LocationPermissionClosed(2, "地理位置权限未打开"), //Android权限未打开
    /**
     * Declaration order differs from numeric order here, so ordinal() cannot stand in for
     * getResultCode().
     */
    BluetoothPermissionClosed(13, "Android12的蓝牙权限未授予"), //Android 12蓝牙权限未授予
    WlanClosed(3, "WLAN 关闭"), //WIFI未打开
    USER_WANTED_CANCEL(4, "用户主动取消配网"), //用户主动取消配网
    DeviceBindByOther(5, "设备已被他人绑定"), //设备已被他人绑定
    BluetoothIsNotOpen(6, "蓝牙未打开"), //蓝牙未打开
    ScanTimeOut(7, "扫描设备超时"), //扫描设备超时
    NOBindKey(8, "没有BindKey"), //没有BindKey
    DropManualConnect(9, "放弃手动连接Ap热点"), //放弃手动连接Ap热点
    PollDeviceTimeOut(10, "向服务器轮训设备超时"), //向服务器轮训设备超时
    ManualConnectFail(11, "手动连接Ap热点失败"),//手动连接Ap热点失败
    PollDeviceTimeOutRefreshQR(12, "CheckBindKey超时，尝试刷新二维码"),

    /**
     * Ap模式配网相关
     */
    ApConnectFail(100, "连接Ap热点失败"), //连接Ap热点失败
    ApConfigRouterFail(101, "发送配网数据失败"), //发送配网数据失败

    /**
     * 扫码相关
     */
    QRBitmapIsNull(200, "二维码图片是空"), //二维码图片是空
    QRNotHearVoice(201, "用户未点击：二维码扫描成功"), //用户未点击：二维码扫描成功

    /**
     * Combo相关
     */
    ComboConnect4BleFail(301, "连接蓝牙失败"), //Combo连接蓝牙失败
    ComboConfig4BleFail(302, "通过蓝牙发送配网数据失败"), //Combo走蓝牙发送配网数据失败
    ComboAuthFail(303, "Combo 设备授权登录失败"),
    ComboWifiPwdWrong(304, "密码错误"),
    ComboNetNotAvailable(305, "外网不通"),
    ComboRouterNotExist(306, "找不到路由器"),
    ComboDHCPFail(307, "DHCP 失败"),
    ComboLessWifiRssi(308, "网络不佳"),
    ComboConnectApFail(309, "连接Ap失败"),
    ComboConfig4ApFail(310, "Combo走Ap发送配网数据失败"),
    /**
     * -1 marks an outcome that has not been set yet and lies outside every real range.
     */
    None(-1, "nothing"); //默认值 未初始化
    private int resultCode;

    private String detail;

    KResultCode(int resultCode, String detail) {
        this.resultCode = resultCode;
        this.detail = detail;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getDetail() {
        return detail;
    }
}
