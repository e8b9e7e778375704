/*
 * Carries one send-progress report; the constructor copies its four values unchecked into public,
 * mutable fields.
 */
package com.melrino.mipad.event;

public class FileTransferSendProgressEvent {
    // 文件传输发送进度
    public int progress;
    public int index;
    public int total;
    public String reason;

    public FileTransferSendProgressEvent(int progress, int index, int total, String reason){
        this.progress=progress;
        this.index=index;
        this.total=total;
        this.reason=reason;
    }
}
