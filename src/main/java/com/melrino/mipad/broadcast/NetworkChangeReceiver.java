/*
 * Reacts to connectivity broadcasts by debouncing them for 2000 ms and then acting only when the
 * settled state changes. onReceive checks the active network and schedules debounceFun through the
 * shared Debounce. debounceFun compares the result with the avaiable flag: regaining the network
 * rebinds the service through ServiceConnectionManager, and losing it posts a NoNetWorkEvent.
 * destroy releases the Debounce and nulls it, so broadcasts after that schedule nothing.
 */
package com.melrino.mipad.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melrino.mipad.common.Debounce;
import com.melrino.mipad.event.NoNetWorkEvent;
import com.melrino.mipad.service.ServiceConnectionManager;
import com.orhanobut.logger.Logger;

import org.greenrobot.eventbus.EventBus;

public class NetworkChangeReceiver extends BroadcastReceiver {

    Context context ;
    Debounce debounce = new Debounce() ;
    /**
     * Last settled state; because it starts true, a first "available" result does nothing, while a
     * first "lost" result posts the event.
     */
    boolean avaiable = true ;

    public void debounceFun(Boolean isNetworkAvailable){
        // Custom method to handle network state change
        if (isNetworkAvailable) {
            Logger.d("\\\\\\ network is available old state=" + avaiable );
            // Network is available
            if(!avaiable){
                avaiable = true ;
                // Bind failures are swallowed after the flag is already set to true, so a failed
                // bind is not retried until the network drops and returns.
                try {
                    ServiceConnectionManager.bindService();
                } catch (Exception e) { }
            }
        } else {
            Logger.d("////// network is not available old state=" + avaiable);
            // No network connection
            if(avaiable){
                avaiable = false ;
                try {
                    nn();
                } catch (Exception e) { }
            }
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context ;
        // Call the method to check network state
        boolean isNetworkAvailable = isNetworkAvailable(context);

        // Each branch passes only the state it read at this moment into the scheduled task, so
        // debounceFun never rechecks connectivity itself.
        if(isNetworkAvailable){
            if(debounce!=null){
                debounce.debounce(() -> {
                    debounceFun(true);
                } ,2000);
            }
        }else{
            if(debounce!=null){
                debounce.debounce(() -> {
                    debounceFun(false);
                }, 2000);
            }
        }
    }

    public void nn(){
        EventBus.getDefault().post(new NoNetWorkEvent());
    }

    private boolean isNetworkAvailable(Context context) {
        boolean isAvailable = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            isAvailable = activeNetwork != null && activeNetwork.isConnected();
        }
        return isAvailable;
    }

    public void destroy(){
        if(debounce!=null){
            debounce.destory();
            debounce = null ;
        }
    }
}
