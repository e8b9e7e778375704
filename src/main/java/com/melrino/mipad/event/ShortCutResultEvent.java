/*
 * Has no constructor, so all three fields start as zero or null.
 */
package com.melrino.mipad.event;

public class ShortCutResultEvent {
    public int id;//快捷方式ID
    public String scName; //显示名
    public String scPath; //绝对路径,路径转换后的结果
}
