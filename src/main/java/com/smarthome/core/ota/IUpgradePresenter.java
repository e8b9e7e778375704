/*
 * Base for firmware upgrade presenters: subclasses supply checking, starting and teardown, and
 * downloadFirmware retries failed BleFirmwareUpgrader downloads before reporting to the caller.
 */
package com.smarthome.core.ota;

import android.text.TextUtils;

import com.xiaomi.smarthome.bluetooth.Response;
import com.xiaomi.smarthome.device.api.BleMeshFirmwareUpdateInfo;

public abstract class IUpgradePresenter {

    protected static final int DOWNLOAD_TRY_MAX_TIMES = 2;

    /**
     * Counts retries used so far, one counter per presenter, and is reset to zero after a success
     * or the final failure.
     */
    protected int downloadFirmwareTryTimes = 0;

    public abstract void onDestroy();

    public abstract boolean isUpdating();

    public abstract boolean isTestFirmware();

    public abstract void startUpgrade(BleMeshFirmwareUpdateInfo updateInfo);

    public abstract void checkIfNeedUpdate();

    protected void downloadFirmware(final String otaUrl, final Response.FirmwareUpgradeResponse response) {
        BleFirmwareUpgrader.downloadFirmware(otaUrl, new Response.FirmwareUpgradeResponse() {
            @Override
            public void onResponse(final int code, final String data, final String extra) {
                // A nonzero code or empty data both count as a failed attempt.
                if (code != 0 || TextUtils.isEmpty(data)) {

                    // Worked case: a failure at counter 0 makes it 1, a failure at 1 makes it 2,
                    // and a failure at 2 delivers the error, so the caller sees at most three
                    // tries and one failure callback.
                    if (downloadFirmwareTryTimes == DOWNLOAD_TRY_MAX_TIMES) {
                        response.onResponse(code, data, extra);
                        downloadFirmwareTryTimes = 0;
                    } else {
                        downloadFirmwareTryTimes++;
                        downloadFirmware(otaUrl, response);
                    }
                } else {
                    response.onResponse(code, data, extra);
                    downloadFirmwareTryTimes = 0;
                }
            }

            @Override
            public void onProgress(int percentage) {
                response.onProgress(percentage);
            }
        });
    }

}
