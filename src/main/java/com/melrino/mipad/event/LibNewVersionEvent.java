package com.melrino.mipad.event;

//新版本
public class LibNewVersionEvent {
}
