package com.melrino.mipad.event;

// 文件大小超限
public class FileTransferExceedEvent  {
}
