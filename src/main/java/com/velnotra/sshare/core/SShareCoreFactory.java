package com.velnotra.sshare.core;

/**
 *  
 *  This is a central point to instantiate the core of the library.
 */
public abstract class SShareCoreFactory {
	private static String factoryName = "com.velnotra.sshare.core.SShareCoreFactoryImpl";
	static SShareCoreFactory theCoreFactory;
	
	
	/**
	 *  Set the factory instanciable class name
	 * @param factoryClassName implementation of the factory
	 */
	public static void setFactoryClassName(String factoryClassName) {
		// Takes effect only before the first instance() call. Once theCoreFactory is set, later
		// names are ignored.
		factoryName = factoryClassName;
	}
	
	/**
	 * Retrieve the factory.
	 * @return SShareCoreFactory object ie instanciate of factoryClassName
	 */
	public final static synchronized SShareCoreFactory instance() {
		
		// Creates the factory lazily by reflection. If that fails, it logs to stderr and returns
		// null, and the next call tries again.
		try{
			if(theCoreFactory == null){            		
				// The named class needs a no-arg constructor and must extend SShareCoreFactory.
				// Otherwise the resulting exception is caught below.
				theCoreFactory = (SShareCoreFactory) Class.forName(factoryName).newInstance();        	 
			}
		}catch (Exception  e) {
			System.err.println("Cannot instanciate factory [" + factoryName + "]");
		}
		
		return theCoreFactory;
	}
	
	/**
	 * Create a SShareCore
	 * @param listener which will be called when some events occurs.
	 * @param basePath base path handed to the native library
	 * @param userData user data handed to the native library
	 * @return SShareCore created SShareCore instance 
	 */
	public abstract SShareCore createSShareCore(SShareCoreListener listener, String basePath, 
			Object userData, String server_addr, int svr_port, String local_random, String host_ip, 
			String cacertfile) throws SShareCoreException;
}
