/*
 * Declares a single callback that receives an int message code and a Bundle.
 */
package com.xiaomi.smarthome.domain.process.message;

import android.os.Bundle;

public interface ConfigMessageLister {

    public void onMessageArrived(int what, Bundle bundle);
}
