package com.melrino.mipad.event;

//解码准备完毕
public class LibAVReadyEvent {
}
