package com.melrino.mipad.event;

//鉴权串或证书不正确
public class LibAuthFailedEvent {
}
