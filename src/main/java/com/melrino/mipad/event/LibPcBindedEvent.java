package com.melrino.mipad.event;

//PC绑定成功
public class LibPcBindedEvent {
}
