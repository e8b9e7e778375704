/*
 * Response envelope pairing a typed data payload with a StateBean status.
 */
package com.melrino.mipad.okgo.bean;

import java.io.Serializable;

public class ResponseBean<T> implements Serializable {
   public T data;
   public StateBean state;

}
