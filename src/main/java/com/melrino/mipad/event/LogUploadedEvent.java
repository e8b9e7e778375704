/*
 * Carries a result string, stored unchanged in a public field.
 */
package com.melrino.mipad.event;

public class LogUploadedEvent {
    public String result;
    public LogUploadedEvent(String result) {
        this.result = result;
    }
}
