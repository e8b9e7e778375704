package com.melrino.mipad.event;

//无网络
public class NoNetWorkEvent {
}
