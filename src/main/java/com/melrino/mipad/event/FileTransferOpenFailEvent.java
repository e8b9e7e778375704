/*
 * Wraps one FileTransferInfo, exposed both as a public field and through getFile.
 */
package com.melrino.mipad.event;

import com.melrino.mipad.data.entity.FileTransferInfo;

public class FileTransferOpenFailEvent {
    public FileTransferInfo fInfo;
    public FileTransferOpenFailEvent(FileTransferInfo info){
        fInfo=info;
    }
    public FileTransferInfo getFile(){
        return fInfo;
    }
}
