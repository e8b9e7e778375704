package com.melrino.mipad.event;

/**
 * Size of the decoded video stream, posted when the decoder reports its output format.
 */
public class LibStreamSizeChangeEvent {
    public int width;
    public int height;

    public LibStreamSizeChangeEvent(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return "LibStreamSizeChangeEvent{width=" + width + ", height=" + height + '}';
    }
}
