/*
 * Immutable snapshot of one laptop reading handed to the UI; each int holds the reported value, or
 * -1 when that value could not be read.
 */
package com.xiaomi.laptop;

public class LaptopUiState {
    //笔记本状态 -1异常
    public final int laptopStatus;
    //电池电量
    public final int laptopBattery;
    //充电状态
    public final int laptopChargingState;
    //CPU温度
    public final int laptopCpuTemperature;

    /**
     * Values are stored as given, with no range check.
     */
    public LaptopUiState(int laptopStatus, int laptopBattery, int laptopChargingState, int laptopCpuTemperature) {
        this.laptopStatus = laptopStatus;
        this.laptopBattery = laptopBattery;
        this.laptopChargingState = laptopChargingState;
        this.laptopCpuTemperature = laptopCpuTemperature;
    }
}
