/*
 * Wraps one incoming FileTransferRequest in a public field set by the constructor.
 */
package com.melrino.mipad.event;

import com.melrino.mipad.data.entity.FileTransferRequest;

public class LibFileTransferRequestEvent {

    public FileTransferRequest req;
    public LibFileTransferRequestEvent(FileTransferRequest req){
        this.req=req;
    }

}
