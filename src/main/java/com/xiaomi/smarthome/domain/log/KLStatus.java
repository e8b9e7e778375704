/*
 * Status strings for provisioning log lines; KLog puts Start and finish into bracketed prefixes.
 */
package com.xiaomi.smarthome.domain.log;

public interface KLStatus {

    /**
     * 流程开始
     */
    public final static String Start = "start";

    /**
     * 流程结束
     */
    public final static String finish = "finish";

    /**
     * 流程进行中
     */
    public final static String Doing = "doing";
}
