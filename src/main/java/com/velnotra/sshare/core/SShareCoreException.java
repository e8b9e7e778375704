/*
 * Checked exception that can wrap another throwable. It folds the cause's class name and message
 * into its own message and prints the cause's stack trace after its own.
 */
package com.velnotra.sshare.core;

/**
 * SShare Core Exception.
 *
 */
public class SShareCoreException extends Exception {
    /**
     * Throwable's own cause is never set by these constructors, so only the overridden
     * printStackTrace reports mE.
     */
    Throwable mE;

    public SShareCoreException() {
    }

    public SShareCoreException(String message) {
        super(message);
    }

    public SShareCoreException(Throwable e) {
        this(e.getClass().getName() + " " + e.getMessage());
        mE = e;
    }

    public SShareCoreException(String message, Throwable e) {
        super(message + "caused by [" + e.getClass().getName() + " " + e.getMessage() + "]");
        mE = e;
    }

    @Override
    public void printStackTrace() {
        super.printStackTrace();
        if (mE != null) {
            mE.printStackTrace();
        }
    }
}
