/*
 * Carries one package-private flag, accepted, which is false unless set.
 */
package com.melrino.mipad.data.entity;

/**
 * @Description: 接收方
 */
public class FileTransferResponse {
    boolean accepted;
}
