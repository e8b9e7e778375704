/*
 * Callback that receives either a list of AppUpdate64 entries or an integer failure code.
 */
package com.xiaomi.market.sdk;

import java.util.List;

public interface IGetAppsCallback {
    public void onLoadSuccess(List<AppUpdate64> list);
    public void onLoadFailed(int code);
}
