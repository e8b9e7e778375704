/*
 * Holds a position x, y plus press and event codes and a per-button state list, which the
 * constructor creates empty so callers can append to it directly.
 */
package com.melrino.mipad.data.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 鼠标数据
 */
public class MouseData {

    public float x;
    public float y;
    public int press;
    public int event;
    public List<MouseDataState> btns;

    public MouseData(float x, float y){
        this.x = x;
        this.y = y;
        btns = new ArrayList<>();
    }
}
