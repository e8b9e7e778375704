package com.melrino.mipad.event;

//更新证书
public class LibUpdateCertEvent {
}
