/*
 * A Binder handle that runs itself on the shared thread pool via execute(). Remote cancel() calls
 * are routed to the subclass's onCancel, and the subclass also supplies run().
 */
package com.xiaomi.smarthome.network;

import android.os.RemoteException;

import com.xiaomi.smarthome.core.server.IServerHandle;
import com.xiaomi.smarthome.library.common.threadpool.ThreadPoolManager;

public abstract class NetworkAsyncTask extends IServerHandle.Stub implements Runnable {

    public void execute(){
        ThreadPoolManager.executeTask(this);
    }

    @Override
    public final void cancel() throws RemoteException {
        onCancel();
    }

    public abstract void onCancel();
}
