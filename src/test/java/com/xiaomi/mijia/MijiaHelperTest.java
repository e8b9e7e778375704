/*
 * Checks MijiaHelper's cloud path under Robolectric: handing the account's service token to the
 * SDK, signing device-list calls, renewing a refused token, how ServiceHaltInterceptor treats a
 * 429, and failing on an empty did. The cloud tests first call signIn, which starts Host,
 * registers one account and one laptop for it, and returns the stored account. keptToken reads
 * what the account store holds for the "mijia" sid, so assertions can compare it with the token
 * the SDK holds through AccountDepApi.
 */
package com.xiaomi.mijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.Application;

import com.melrino.standin.Host;
import com.melrino.standin.cloud.SmartHomeCloudStandIn;
import com.smarthome.core.network.SmartTokenInfo;
import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.passport.accountmanager.XiaomiAccountManager;
import com.xiaomi.passport.standin.AccountStore;
import com.xiaomi.smarthome.account.AccountDepApi;
import com.xiaomi.smarthome.core.entity.net.NetError;
import com.xiaomi.smarthome.core.entity.net.NetResult;
import com.xiaomi.smarthome.core.server.internal.NetCallback;
import com.xiaomi.smarthome.core.server.internal.api.ServiceHaltInterceptor;
import com.xiaomi.smarthome.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MijiaHelperTest {

    /**
     * The laptop is registered under the same userId as the account, so the signed device-list
     * call should find exactly this one device.
     */
    private static Account signIn(String userId, String did) {
        Host.start();
        Application app = RuntimeEnvironment.getApplication();
        // Each test has a new application; the account manager singleton would keep the first one.
        XiaomiAccountManager.reget(app);
        AccountStore.get(app).addAccount(new AccountInfo.Builder().userId(userId).build());
        SmartHomeCloudStandIn.get().addLaptop(userId, did, "Laptop " + userId, "HomeNet");
        return AccountStore.get(app).getAccount();
    }

    private static String keptToken(Account account) {
        return AccountStore.get(RuntimeEnvironment.getApplication()).peekServiceToken(account, "mijia").serviceToken;
    }

    @Test
    public void tokenHandOffTakesServerTimeAndSignsCloudCalls() {
        Account account = signIn("2001", "did-2001");

        // Hands the store's token to the SDK. The assertions below compare the SDK's copy with the
        // store's and check the time offset it took from the reply.
        SmartTokenInfo info = MijiaHelper.checkServiceToken(RuntimeEnvironment.getApplication(), true);

        assertNotNull(info);
        // The SDK's token for the mijia sid must equal the store's token, so the hand-off passed
        // along the token the account holds.
        assertEquals(keptToken(account), AccountDepApi.getInstance().getMiServiceToken("mijia").serviceToken);
        // The cloud runs on this machine: its clock is ours, to the Date header's second.
        assertTrue("offset " + info.getTimeDiff(), Math.abs(info.getTimeDiff()) < 1500);
        // Only did-2001 was registered for user 2001, so the list holds exactly that one device.
        ArrayList<Device> devices = MijiaHelper.syncGetUserDeviceList();
        assertEquals(1, devices.size());
        assertEquals("did-2001", devices.get(0).did);
    }

    @Test
    public void refusedTokenIsRenewedAndTheCallSentAgain() throws InterruptedException {
        Account account = signIn("2002", "did-2002");
        MijiaHelper.checkServiceToken(RuntimeEnvironment.getApplication(), true);
        // Kept from before the renewal, so the SDK's token after the call can be shown to differ
        // from it.
        String handedOver = keptToken(account);
        // The SDK renews a refused token only when it is older than 10 s (else it signs out).
        Thread.sleep(10_500);
        // The store now holds a new token while the SDK still holds the old one. The test expects
        // the cloud to refuse the old one on the next call.
        AccountStore.get(RuntimeEnvironment.getApplication()).refreshServiceToken(account, "mijia");

        // The call must still return the device: the refused request has to be followed by a
        // renewal and a second send.
        ArrayList<Device> devices = MijiaHelper.syncGetUserDeviceList();

        assertEquals(1, devices.size());
        String renewed = AccountDepApi.getInstance().getMiServiceToken("mijia").serviceToken;
        // The SDK ends up with a token other than the one handed over, and it is the same one the
        // store holds after its refresh.
        assertNotEquals(handedOver, renewed);
        assertEquals(keptToken(account), renewed);
    }

    @Test
    public void busyReplyThatIsNoHaltKeepsItsBody() throws IOException {
        String body = "{\"code\":-3,\"message\":\"busy\"}";
        // The cloud's reply is made in place: 429 with a code other than the halt code.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new ServiceHaltInterceptor())
                .addInterceptor(chain -> new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                        .code(429).message("Too Many Requests")
                        .body(ResponseBody.create(body, MediaType.get("application/json"))).build())
                .build();
        // No request reaches the network. The second interceptor builds the reply itself without
        // calling chain.proceed, so localhost is never contacted.
        try (Response response = client.newCall(new Request.Builder().url("http://localhost/app/home/device_list").build()).execute()) {
            assertEquals(429, response.code());
            // Reading the full body here shows it is still intact after ServiceHaltInterceptor
            // inspected the 429.
            assertEquals(body, response.body().string());
        }
    }

    @Test
    public void emptyDidFailsAtOnce() {
        // Only failures are recorded; the success and cache callbacks do nothing.
        List<NetError> errors = new ArrayList<>();
        NetCallback<NetResult, NetError> callback = new NetCallback<NetResult, NetError>() {
            @Override
            public void onSuccess(NetResult result) {
            }

            @Override
            public void onFailure(NetError error) {
                errors.add(error);
            }

            @Override
            public void onCache(NetResult result) {
            }
        };

        // Each of the three calls gets an empty did.
        MijiaHelper.queryLaptopStatus("", callback);
        MijiaHelper.asyncGetLaptopStatus("", callback);
        MijiaHelper.asyncSendAction("", IMIoTSpec.ACTION_LAPTOP_TURN_ON, callback);

        // The count is checked at once, without waiting, so all three failures must have been
        // delivered during the calls themselves.
        assertEquals(3, errors.size());
    }
}
