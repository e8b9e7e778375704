package com.melrino.mipad.event;

//Video Mode
public class VideoModeSetEvent {
}
