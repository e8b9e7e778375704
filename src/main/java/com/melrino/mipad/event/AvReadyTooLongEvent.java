package com.melrino.mipad.event;

//音视频准备时间过长
public class AvReadyTooLongEvent {
}
