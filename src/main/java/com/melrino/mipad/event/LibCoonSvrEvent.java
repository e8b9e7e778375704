/*
 * Has no data; its empty constructor adds nothing beyond the default.
 */
package com.melrino.mipad.event;

//连接服务器成功
public class LibCoonSvrEvent{
    public LibCoonSvrEvent(){
    }
}
