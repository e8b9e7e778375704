/*
 * Carries a list of key names forming one key combination, stored by reference.
 */
package com.melrino.mipad.data.entity;

import java.util.List;

/**
 * @Description: 组合键
 */
public class CombineKey {


    public List<String> keys;

    public CombineKey(List<String> keys){
        this.keys = keys;
    }
}
