/*
 * Callbacks a core reports through: status changes with a peer name, control text, audio/video
 * frames and typed byte data, each passed with the reporting core.
 */
package com.velnotra.sshare.core;

/**
 * Core events listener.
 * 
 */
public interface SShareCoreListener {
	
    public void displayStatus(SShareCore core, int status, String peerName);
    public void displayControlInfo(SShareCore core, int type, String info);
    public void avDataBack(SShareCore _core, byte[] f, int n,
			int i, int num);
    public void byteDataBack(SShareCore _core, int type, byte[] b, int len);
}
