/*
 * Default factory. It loads the native sshare library once, when the class is initialized, and
 * builds an SShareCoreImpl, turning an IOException from that constructor into an
 * SShareCoreException.
 */
package com.velnotra.sshare.core;

import android.util.Log;

import java.io.IOException;

/**
 * This is the default implementation of the 
 * SShareFactory.
 * 
 */

public class SShareCoreFactoryImpl extends SShareCoreFactory{
	private static final String THIS_FILE = "SShareCoreFactoryImpl";
	static {

		// A load failure is only logged, so the class still initializes; the failure then surfaces
		// as an error when SShareCoreImpl first calls a native method.
		try {
			System.loadLibrary("sshare");
		} catch(Throwable t) {
			Log.w(THIS_FILE, "Unable to load mandatory library sshare!");
		}
	}
	@Override
	public SShareCore createSShareCore(SShareCoreListener listener, String basePath, Object userData,
			String server_addr, int svr_port, String local_random, String host_ip, String cacertfile)
			throws SShareCoreException {
		try { 
			return new SShareCoreImpl(listener, basePath, userData, server_addr, svr_port, local_random, host_ip, cacertfile); 
		} catch (IOException e) {
			throw new SShareCoreException("Cannot create SShareCore", e);
		} 
	}
}
