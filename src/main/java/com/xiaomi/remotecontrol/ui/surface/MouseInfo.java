/*
 * Holds one mouse event: a type (the manager uses 0 for moves and clicks, 1 for wheel), three
 * button states, and nullable coordinates.
 */
package com.xiaomi.remotecontrol.ui.surface;

public class MouseInfo {

    private int type;
    private int left;
    private int right;
    private int medium;
    private Float x;
    private Float y;

    /**
     * Copies field by field; the Float coordinates are immutable, so sharing them is harmless.
     */
    public MouseInfo(MouseInfo mouseInfo) {
        this.type = mouseInfo.type;
        this.left = mouseInfo.left;
        this.right = mouseInfo.right;
        this.medium = mouseInfo.medium;
        this.x = mouseInfo.x;
        this.y = mouseInfo.y;
    }

    public MouseInfo(int type, int left, int right, int medium, Float x, Float y) {
        this.type = type;
        this.left = left;
        this.right = right;
        this.medium = medium;
        this.x = x;
        this.y = y;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getLeft() {
        return left;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public int getRight() {
        return right;
    }

    public void setRight(int right) {
        this.right = right;
    }

    public int getMedium() {
        return medium;
    }

    public void setMedium(int medium) {
        this.medium = medium;
    }

    public Float getX() {
        return x;
    }

    public void setX(Float x) {
        this.x = x;
    }

    public Float getY() {
        return y;
    }

    public void setY(Float y) {
        this.y = y;
    }

    /**
     * Clicks sent without a position have null coordinates and skip the distance filter.
     */
    public boolean isXYEffective() {
        return getX() != null && getY() != null;
    }

    /**
     * Compares the type and all three buttons, but not the coordinates. It returns false when the
     * argument is null or the argument's type is 1. Only the argument's type is checked against 1,
     * so the check is not symmetric.
     */
    public boolean isSameType(MouseInfo mouseInfo) {
        //滚轮事件(类型1)不视为同类型
        if ((null == mouseInfo) ||
                (mouseInfo.getType() == 1)) {
            return false;
        }
        return (mouseInfo.getType() == getType())
                && (mouseInfo.getLeft() == getLeft())
                && (mouseInfo.getRight() == getRight())
                && (mouseInfo.getMedium() == getMedium());
    }

    @Override
    public String toString() {
        return "MouseInfo{" +
                "type=" + type +
                ", left=" + left +
                ", right=" + right +
                ", medium=" + medium +
                ", x=" + x +
                ", y=" + y +
                '}';
    }
}
