/*
 * Holds one process-wide binding to BusinessService in static fields shared by every caller.
 * bindService asks the global context to bind, and the shared ServiceConnection later stores the
 * service, pushes GlobalConfig's random code into it, marks it bound and posts a
 * ServiceBindedEvent on the default EventBus. Callers reach the service through getMyService or
 * getBusinessServiceBind, which run their callback only when the needed object exists.
 * unbindService resets the state only when the bound flag is set, and stopService stops the
 * library, unbinds and stops the service in that order, but only while a service reference is
 * held.
 */
package com.melrino.mipad.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.melrino.mipad.activity.GlobalConfig;
import com.melrino.mipad.event.ServiceBindedEvent;
import com.orhanobut.logger.Logger;

import org.greenrobot.eventbus.EventBus;

public class ServiceConnectionManager {

    /**
     * Run only when the requested object is non-null, so work placed in it is skipped while no
     * service is held.
     */
    public interface NotNullCallback<T>{
        public void doit(T t);
    }

    private static BusinessService businessService;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected or unbindService;
     * getBusinessServiceBind and unbindService act only while it is true.
     */
    private static boolean isServiceBound = false;

    private static int serviceBindingCount = 0;

    private static ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

            // The cast succeeds only for the binder type BusinessService returns; any other
            // IBinder would throw ClassCastException here.
            businessService = ((BusinessService.BusinessServiceBind)iBinder).getService();

            Logger.d(" ------ ServiceConnection onServiceConnected()");

            // Every connect, including a reconnect, hands the service the current random code from
            // GlobalConfig.
            businessService.libUpdateRandomCode(GlobalConfig.getInstance().getRandomCode());

            isServiceBound = true;

            // false marks an event raised by the connection callback; bindService posts true when
            // a service was already held.
            EventBus.getDefault().post(new ServiceBindedEvent(false));
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared here: businessService keeps its reference, so getMyService
            // still returns it while getBusinessServiceBind returns null.
            isServiceBound = false;

            Logger.d(" ====== ServiceConnection onServiceDisconnected()");
        }
    };

    public static ServiceConnection getServiceConnection(){
        return serviceConnection;
    }

    //有可能会返回空， 要做null判断
    public static BusinessService getMyService(NotNullCallback<BusinessService> cb){

        // The callback runs synchronously on the caller's thread; the same value, possibly null,
        // is returned either way.
        if(businessService!=null){
            cb.doit(businessService);
        }

        return businessService;
    }

    public static BusinessService.BusinessServiceBind getBusinessServiceBind(NotNullCallback<BusinessService.BusinessServiceBind> cb){

        // Needs both the flag and the reference; either missing gives null and the callback is
        // skipped.
        if(isServiceBound == true && businessService!=null){
            BusinessService.BusinessServiceBind cb1 = businessService.getBusinessServiceBind();

            if(cb1!=null){
                cb.doit(cb1);
            }

            return businessService.getBusinessServiceBind();
        }

        return null;
    }

    public static void bindService(){

        Logger.d("bindService");
        Intent intent = new Intent(GlobalConfig.getInstance().getCtx(), BusinessService.class);

        // Binding is asynchronous: with BIND_AUTO_CREATE the service is created if needed, and
        // businessService is filled in later by onServiceConnected.
        GlobalConfig.getInstance().getCtx().bindService(intent,
                serviceConnection,
                Context.BIND_AUTO_CREATE);

        // When a service from an earlier bind is still held, listeners get an event and the code
        // is refreshed at once instead of waiting for the callback.
        if(businessService!=null){
            EventBus.getDefault().post(new ServiceBindedEvent(true));
            businessService.libUpdateRandomCode(GlobalConfig.getInstance().getRandomCode());
        }

    }

    public static void unbindService(){

        if(isServiceBound == true){
            //Service unbound.
            try {
                // Frame 1 of a fresh Throwable's stack is the caller of this method, so the log
                // names who unbound; any failure while logging is ignored.
                Throwable ex = new Throwable();
                Logger.d("unbindService Trace: "
                        + " file " + ex.getStackTrace()[1].getFileName()
                        + " class " + ex.getStackTrace()[1].getClassName()
                        + " method " + ex.getStackTrace()[1].getMethodName()
                        + " line " + ex.getStackTrace()[1].getLineNumber());
            }catch(Throwable exception){

            }

            try{
                // The platform throws IllegalArgumentException for a connection that is not
                // registered; it is swallowed so the reset below still runs.
                GlobalConfig.getInstance().getCtx().unbindService(serviceConnection);
            }catch (Exception e){

            }


            businessService = null;
            isServiceBound = false;
        }
    }

    public static void stopService(final Context ctx){
        //Stops the background service.

        try {
            // Same caller trace as in unbindService, logged before anything is stopped.
            Throwable ex = new Throwable();
            Logger.d("stopService Trace: "
                    + " file " + ex.getStackTrace()[1].getFileName()
                    + " class " + ex.getStackTrace()[1].getClassName()
                    + " method " + ex.getStackTrace()[1].getMethodName()
                    + " line " + ex.getStackTrace()[1].getLineNumber());
        }catch(Throwable exception){

        }


        // Nothing below runs without a held service: the library is stopped while still bound,
        // then the service is unbound and stopped, and the device state returns to INIT.
        getMyService((service)->{
            service.apiStopLib();
            // This nulls businessService, but the lambda's service parameter still holds the
            // reference.
            unbindService();

            ctx.stopService(new Intent(ctx, BusinessService.class));

            DeviceStateManager.getInstance().setState(DeviceStateManager.DSTATE.INIT);

            Logger.i(" stop service called ");
        });


    }

}
