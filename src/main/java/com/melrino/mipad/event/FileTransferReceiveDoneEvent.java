/*
 * Reports how receiving a file request ended: the request, an index, one result code and a reason
 * text. toString prints all four; for example, idx 2, resultType 1 and reason "x" render as idx=2,
 * resultType=1, reason='x'.
 */
package com.melrino.mipad.event;

import com.melrino.mipad.data.entity.FileTransferRequest;

public class FileTransferReceiveDoneEvent {
    // 文件传输接收完成
    public FileTransferRequest req; // 来请求
    public int idx;
    public int resultType; // 结果
    public String reason; // 原因

    public static final int FT_REC_TYPE_DONE=0; // 成功
    public static final int FT_REC_TYPE_TIMEOUT=1; // 超时
    public static final int FT_REC_TYPE_CANCEL=2; // 取消
    public static final int FT_REC_TYPE_MD5_CHECK_FAIL=3; // MD5校验失败


    /**
     * Values are stored as given, and resultType is not checked against the four codes.
     */
    public FileTransferReceiveDoneEvent(FileTransferRequest req, int idx, int resultType, String reason){
        this.req=req;
        this.idx=idx;
        this.resultType=resultType;
        this.reason=reason;
    }

    @Override
    public String toString() {
        return "FileTransferReceiveDoneEvent{" +
                "req=" + req +
                ", idx=" + idx +
                ", resultType=" + resultType +
                ", reason='" + reason + '\'' +
                '}';
    }
}
