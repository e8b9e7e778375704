/*
 * Request payload with a transfer mode, a peer IP, three flags that default to false and a
 * FileTransferInfo list that starts empty; every field is @Expose for Gson.
 */
package com.melrino.mipad.data.entity;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class FileTransferRequest{
    @Expose
    public String mode;
    @Expose
    public String ip;

    @Expose
    public boolean isTakePhoto = false;
    @Expose
    public boolean isClipboardRequest = false;
    @Expose
    public boolean isDirectConnection = false;

    @Expose
    public List<FileTransferInfo> list = new ArrayList<>();
}
