/*
 * Carries the path string handed to the constructor, stored without checks.
 */
package com.melrino.mipad.event;

//录制完成返回
public class LibRecordDoneEvent {
    public String path;

    public LibRecordDoneEvent(String inPath){
        path=inPath;
    }
}
