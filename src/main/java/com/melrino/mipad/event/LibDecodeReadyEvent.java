package com.melrino.mipad.event;

//解码完成
public class LibDecodeReadyEvent {
}
