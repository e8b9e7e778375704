/*
 * Shows a swipeable, auto-advancing set of three intro pages with page dots, and starts single
 * sign-on when the enter button is tapped. A tap checks the network, disables the button and calls
 * ssoLogin. ssoLogin either hands an already visible account to LoginHandler with
 * CMD_AUTH_MI_ACCOUNT or launches the add-account login screen for a result. onActivityResult then
 * fetches an SSO token on a worker thread, stores the user name and token in ApplicationConfig and
 * asks LoginHandler to bind the device. Later steps arrive as integer results on three ElegantBus
 * channels, and each result forwards the next LoginHandler command or leaves for the login or
 * splash screen.
 */
package com.xiaomi.remotecontrol.ui;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;
import androidx.viewpager2.widget.ViewPager2;

import cody.bus.ElegantBus;
import cody.bus.ObserverWrapper;

import com.melrino.mipad.R;
import com.melrino.mipad.okgo.bean.OauthBean;
import com.xiaomi.mijia.MijiaHelper;
import com.xiaomi.passport.PassportSDK;
import com.xiaomi.passport.accountmanager.XiaomiAccountManager;
import com.xiaomi.passport.accountmanager.XiaomiAccountManagerCallback;
import com.xiaomi.passport.accountmanager.XiaomiAccountManagerFuture;
import com.xiaomi.passport.servicetoken.data.XmAccountVisibility;
import com.xiaomi.remotecontrol.ApplicationConfig;
import com.xiaomi.remotecontrol.http.MiAccountApi;
import com.xiaomi.remotecontrol.state.LoginHandler;
import com.xiaomi.remotecontrol.ui.adapter.GuideViewPagerAdapter;
import com.xiaomi.remotecontrol.util.GLog;
import com.xiaomi.remotecontrol.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

public class GuideActivity extends AppCompatActivity {
    private static final String TAG = "GuideActivity";
    /**
     * Request code that onActivityResult matches to pick out the return from the add-account login
     * screen.
     */
    private static final int REQUEST_CODE_ADD_ACCOUNT = 1;

    /**
     * Intro page layouts, in display order. Their count also sizes the dots array, so the R.id.ll
     * container must hold at least this many ImageView children.
     */
    private static final int[] GUIDE_VIEWS = new int[]{
            R.layout.guid_view1, R.layout.guid_view2, R.layout.guid_view3};

    private final LoginHandler mHandler = LoginHandler.getInstance();
    /**
     * Receives the user name, the first-install flag and the SSO token once the token request in
     * onActivityResult returns status 200.
     */
    private final ApplicationConfig mAppConfig = ApplicationConfig.getInstance();

    private ViewPager2 mViewPager;
    private TextView mEnterBtn;
    /**
     * One dot per page. Only the dot at currentIndex is enabled, and that marks the visible page.
     */
    private ImageView[] dots;
    /**
     * Index of the enabled dot, kept so that the previous dot can be disabled when the page
     * changes.
     */
    private int currentIndex;
    /**
     * Last page reported by onPageSelected. The auto-scroll task advances from this value, so a
     * swipe or dot tap also moves the scroll's starting point.
     */
    private int mCurrentPage;
    /**
     * Runs the auto-scroll task. onDestroy cancels and clears it.
     */
    private Timer mPageScrollTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // initView must run before startAutoScroll, because the scroll task reads mViewPager and
        // its adapter.
        initView();
        initMsgBus();
        startAutoScroll();
        // Initialises the passport SDK before any tap on the enter button can reach ssoLogin.
        PassportSDK.init(this, new PassportSDK.SDKInitParams(true, true));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Turns the enter button back on each time the activity resumes, for example after the
        // add-account screen returns, so the disabled state set by a tap does not persist.
        mEnterBtn.setEnabled(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the timer stops it from scheduling further page changes, and unregistering
        // the callback stops the pager from calling into this activity.
        if (mPageScrollTimer != null) {
            mPageScrollTimer.cancel();
            mPageScrollTimer = null;
        }
        if (mViewPager != null) {
            mViewPager.unregisterOnPageChangeCallback(pageChangeCallback);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Resets LoginHandler's start state on the way out, as openLoginOrSplash does before
        // opening the splash screen.
        LoginHandler.setStartState();
    }

    /**
     * Inflates one view per GUIDE_VIEWS layout into the pager, hooks up the page callback and the
     * dots, and wires the enter button to the network check and sign-in.
     */
    private void initView() {
        mEnterBtn = findViewById(R.id.btn_enter);
        mViewPager = findViewById(R.id.vp_guide);

        List<View> views = new ArrayList<>();

        for (int id : GUIDE_VIEWS) {
            // With a null parent, the root view's layout attributes are not turned into layout
            // parameters, so the adapter receives bare views.
            views.add(LayoutInflater.from(this).inflate(id, null));
        }

        GuideViewPagerAdapter adapter = new GuideViewPagerAdapter(views);
        mViewPager.setAdapter(adapter);
        mViewPager.registerOnPageChangeCallback(pageChangeCallback);
        // initDots runs after the adapter is set. It calls isRtl, which reads from mViewPager.
        initDots();

        mEnterBtn.setOnClickListener(view -> {
            // Without a network, only a toast is shown and the button stays enabled, so the user
            // can tap again.
            if (!NetworkUtil.isNetworkAvailable(this)) {
                Toast.makeText(this, getString(R.string.network_connection_failed_chec),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // Disabled to block repeated sign-in attempts. It is enabled again by onResume, by a
            // device_bound result of 1, or when a new account's SSO request returns a status other
            // than 200.
            mEnterBtn.setEnabled(false);
            // login in with SSO
            ssoLogin();
        });
    }

    /**
     * Subscribes to three bus channels, passing this activity as the owner of each observer.
     */
    private void initMsgBus() {
        // Result codes: 0 forwards CMD_BINDING_DEVICE to LoginHandler, 1 returns to the splash
        // screen, and 2 and 3 open the login screen. Any other value is logged.
        ElegantBus.getDefault("mi_account_authed", Integer.class)
                .observe(this, new ObserverWrapper<Integer>() {
                    @Override
                    public void onChanged(Integer result) {
                        // A null result is logged and dropped, because switching on a null Integer
                        // would throw when it is unboxed.
                        if (result == null) {
                            GLog.w(TAG, "EVENT_MI_ACCOUNT_AUTHED result is null");
                            return;
                        }
                        switch (result) {
                            case LoginHandler.EXTRA_AUTH_SUCCESS:
                                // After authentication succeeds, the flow moves straight on to
                                // device binding, with this activity passed as the context.
                                LoginHandler
                                        .sendMsgWithActivity(GuideActivity.this,
                                                LoginHandler.CMD_BINDING_DEVICE);
                                break;
                            case LoginHandler.EXTRA_AUTH_FAILED_RESTART:
                                // The restart failure resets state and returns to the splash
                                // screen. The login and expiry failures both open LoginActivity,
                                // which handles those two codes differently.
                                openLoginOrSplash(false);
                                break;
                            case LoginHandler.EXTRA_AUTH_FAILED_LOGIN:
                            case LoginHandler.EXTRA_AUTH_FAILED_EXPIRE:
                                openLoginOrSplash(true);
                                break;
                            default:
                                GLog.w(TAG, "EVENT_MI_ACCOUNT_AUTHED unknown result " +
                                        result);
                                break;
                        }
                    }
                });
        // Result codes: 0 forwards CMD_GET_RANDOM_CODE, 1 re-enables the enter button, and other
        // values are logged.
        ElegantBus.getDefault("device_bound", Integer.class)
                .observe(this, new ObserverWrapper<Integer>() {
                    @Override
                    public void onChanged(Integer result) {
                        if (result == null) {
                            GLog.w(TAG, "EVENT_DEVICE_BOUND result is null");
                            return;
                        }
                        switch (result) {
                            // Once the device is bound, the flow moves on to the random-code
                            // request.
                            case LoginHandler.EXTRA_SUCCESS:
                                LoginHandler
                                        .sendMsgWithActivity(GuideActivity.this,
                                                LoginHandler.CMD_GET_RANDOM_CODE);
                                break;
                            case LoginHandler.EXTRA_FAILED:
                                mEnterBtn.setEnabled(true);
                                break;
                            default:
                                GLog.w(TAG, "EVENT_DEVICE_BOUND unknown result " +
                                        result);
                                break;
                        }
                    }
                });
        // Only result 0 is acted on here, by forwarding CMD_JUMP_LAPTOP.
        ElegantBus.getDefault("laptop_match", Integer.class)
                .observe(this, new ObserverWrapper<Integer>() {
                    @Override
                    public void onChanged(Integer result) {
                        if (result == null) {
                            GLog.w(TAG, "EVENT_LAPTOP_MATCH result is null");
                            return;
                        }
                        switch (result) {
                            // Any value other than success, including failure codes, is only
                            // logged on this channel.
                            case LoginHandler.EXTRA_SUCCESS:
                                LoginHandler
                                        .sendMsgWithActivity(GuideActivity.this,
                                                LoginHandler.CMD_JUMP_LAPTOP);
                                break;
                            default:
                                GLog.w(TAG, "EVENT_LAPTOP_MATCH unknown result " +
                                        result);
                                break;
                        }
                    }
                });
    }

    /**
     * @param toLogin true opens the login screen, false returns to the splash screen
     */
    private void openLoginOrSplash(boolean toLogin) {
        Intent intent;
        if (toLogin) {
            intent = new Intent(GuideActivity.this, LoginActivity.class);
        } else {
            // Only the splash path resets the start state before leaving.
            LoginHandler.setStartState();
            intent = new Intent(GuideActivity.this, SplashActivity.class);
        }
        startActivity(intent);
        // finish closes the guide, so pressing Back on the new screen does not return to it.
        finish();
    }

    /**
     * Keeps mCurrentPage and the dot row in step with the shown page, whether the page changed by
     * swipe, timer or dot tap.
     */
    private final ViewPager2.OnPageChangeCallback pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position) {
            // The log shows the pager index and its right-to-left mirror. For example, with three
            // pages, position 0 logs as actual position 2.
            GLog.d(TAG, "position:" + position + ",actualPosition:" +
                    (isRtl() ? (mViewPager.getAdapter().getItemCount() - 1 - position) : position));

            mCurrentPage = position;
            setCurrentDotPosition(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
        }
    };

    private void startAutoScroll() {
        // The timer runs on its own thread, so each tick posts its work to the main looper, where
        // the pager may be changed.
        Handler handler = new Handler(Looper.getMainLooper());

        mPageScrollTimer = new Timer();
        // The first tick comes after 3 seconds, and later ticks follow every 3 seconds.
        mPageScrollTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                handler.post(() -> {
                    // Each tick selects the page after mCurrentPage with a smooth scroll. Starting
                    // from page 0 with three pages, the first two ticks select pages 1 and 2.
                    if (mCurrentPage <= mViewPager.getAdapter().getItemCount() - 1) {
                        mViewPager.setCurrentItem(++mCurrentPage, true);
                    }
                });
            }
        }, 3_000, 3_000);
    }

    /**
     * Takes the first GUIDE_VIEWS.length children of R.id.ll as the dots. It hides them from
     * accessibility services, disables every dot, then enables the starting one.
     */
    private void initDots() {
        LinearLayout ll = findViewById(R.id.ll);

        dots = new ImageView[GUIDE_VIEWS.length];

        for (int i = 0; i < GUIDE_VIEWS.length; i++) {
            dots[i] = (ImageView) ll.getChildAt(i);
            dots[i].setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            dots[i].setEnabled(false);
            int finalI = i;
            // A dot tap moves both the page and the dot. Whichever of this call and the page
            // callback's call runs second returns early, because currentIndex already matches.
            dots[i].setOnClickListener(view -> {
                setCurrentView(finalI);
                setCurrentDotPosition(finalI);
            });
        }

        // The starting dot is the last one in right-to-left layouts and the first otherwise. With
        // three pages, that is index 2 or index 0.
        currentIndex = isRtl() ? GUIDE_VIEWS.length - 1 : 0;
        dots[currentIndex].setEnabled(true);
    }

    private void setCurrentView(int position) {
        if (position < 0 || position > GUIDE_VIEWS.length) {
            return;
        }

        mViewPager.setCurrentItem(position);
    }

    /**
     * Enables the dot for position and disables the previous one. A repeat of the current index
     * changes nothing, so two calls for the same page are harmless.
     */
    private void setCurrentDotPosition(int position) {
        if (position < 0 || position > GUIDE_VIEWS.length || currentIndex == position) {
            return;
        }

        dots[position].setEnabled(true);
        dots[currentIndex].setEnabled(false);

        currentIndex = position;
    }

    /**
     * Reads the layout direction from the pager's configuration, so mViewPager must be assigned
     * before this is called.
     */
    private boolean isRtl() {
        int layoutDirection = mViewPager.getContext()
                .getResources().getConfiguration().getLayoutDirection();
        boolean isRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL;

        GLog.d(TAG, "rtl:" + isRtl);
        return isRtl;
    }

    /**
     * Uses the system Xiaomi account if there is one, otherwise opens the account login page.
     */
    private void ssoLogin() {
        // The manager is set up with the application context on each attempt, before it is first
        // used.
        XiaomiAccountManager.setup(getApplicationContext(), true);
        XiaomiAccountManager.get(getApplicationContext())
                .makeAccountVisible(new XiaomiAccountManagerCallback<XmAccountVisibility>() {
                    @Override
                    public void run
                            (XiaomiAccountManagerFuture<XmAccountVisibility> future) {
                        try {
                            final XmAccountVisibility xmAccountVisibility = future.get();
                            // When no account is visible, the manager is asked to add one. Its
                            // result bundle carries the login page's intent under the key
                            // "intent".
                            if (xmAccountVisibility.account == null) {

                                XiaomiAccountManager.get(getApplicationContext())
                                        .addXiaomiAccount("remotecontrol", null,
                                                new AccountManagerCallback<Bundle>() {
                                            @Override
                                            public void run
                                                    (AccountManagerFuture<Bundle> future) {
                                                try {
                                                    Bundle bundle = future.getResult();
                                                    final Intent loginIntent =
                                                            bundle.getParcelable("intent");
                                                    // If the bundle holds no intent, this callback does
                                                    // nothing more.
                                                    if (loginIntent != null) {
                                                        GLog.d(TAG, "have no login system account, "
                                                                + "jump to the login page");
                                                        // jump to the login page
                                                        GuideActivity.this.startActivityForResult(
                                                                loginIntent, REQUEST_CODE_ADD_ACCOUNT);
                                                    }
                                                } catch (Exception e) {
                                                    // Failures are printed, the user is told and the
                                                    // button is enabled again.
                                                    e.printStackTrace();
                                                    notifySignInFailed();
                                                }
                                            }
                                        }, null);
                            } else {
                                // The handler signs the account in and answers on
                                // mi_account_authed.
                                LoginHandler.sendMsgWithActivity(GuideActivity.this, LoginHandler.CMD_AUTH_MI_ACCOUNT);
                            }
                        } catch (ExecutionException e) {
                            // Failures are printed, the user is told and the button is enabled
                            // again.
                            e.printStackTrace();
                            notifySignInFailed();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            notifySignInFailed();
                        }
                    }
                }, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the add-account return is handled here. Other request codes get nothing beyond the
        // base class call.
        if (REQUEST_CODE_ADD_ACCOUNT == requestCode) {
            if (resultCode == RESULT_OK) {
                // After a successful login, account visibility is requested again, and the token
                // work starts only if an account comes back.
                XiaomiAccountManager.get(getApplicationContext())
                        .makeAccountVisible(new XiaomiAccountManagerCallback<XmAccountVisibility>() {
                            @Override
                            public void run
                                    (XiaomiAccountManagerFuture<XmAccountVisibility> future) {
                                try {
                                    final XmAccountVisibility xmAccountVisibility = future.get();
                                    if (xmAccountVisibility.account == null) {
                                        GLog.w(TAG, "can not get account");
                                    } else {
                                        // The service-token check, the account lookup and the
                                        // blocking SSO request run on a new thread. Button changes
                                        // from that thread go through runOnUiThread.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                MijiaHelper.checkServiceToken
                                                        (getApplicationContext(), true);
                                                Account xiaomiAccount =
                                                        XiaomiAccountManager.get
                                                        (getApplicationContext())
                                                        .getXiaomiAccount();

                                                // onResume has already re-enabled the button by this
                                                // point, so it is disabled again to block a second
                                                // tap while the token request runs.
                                                updateEnterBtnStatusInThread(false);

                                                if (xiaomiAccount != null) {
                                                    GLog.d(TAG, "login system account successfully, "
                                                            + "return to GuideActivity");

                                                    // get sso code
                                                    Pair<Integer, OauthBean> pair =
                                                            MiAccountApi.syncGetSSOCallback(0);
                                                    // Any other status, such as 401 or 500, re-enables
                                                    // the button and stops without saving anything.
                                                    if (pair.first != 200) {
                                                        GLog.d(TAG, "get sso token failed from server, "
                                                                + "code = " + pair.first);
                                                        updateEnterBtnStatusInThread(true);

                                                        return;
                                                    }

                                                    // The user name is read from the account's user data
                                                    // under "acc_user_name". It is stored together with
                                                    // the first-install flag and the token before
                                                    // binding is requested.
                                                    mAppConfig.setUserName(
                                                            XiaomiAccountManager.get
                                                                    (getApplicationContext())
                                                                    .getUserData(xiaomiAccount,
                                                                            "acc_user_name"));
                                                    mAppConfig.setFirstInstall(false);
                                                    mAppConfig.setToken(pair.second.token);
                                                    LoginHandler
                                                            .sendMsgWithActivity
                                                                    (GuideActivity.this,
                                                                    LoginHandler.CMD_BINDING_DEVICE);
                                                }
                                            }
                                        }).start();
                                    }
                                } catch (ExecutionException e) {
                                    // Failures here are only printed. The button keeps whatever
                                    // state onResume gave it.
                                    e.printStackTrace();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, null);
            } else {
                // A cancelled or failed login is only logged. onResume, which runs after this,
                // re-enables the button.
                GLog.w(TAG, "add account failed");
            }
        }
    }

    /**
     * Posts the enabled change to the UI thread, so that worker threads and account-manager
     * callbacks can call this.
     */
    private void updateEnterBtnStatusInThread(boolean enable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // views may only be changed on the UI thread
                mEnterBtn.setEnabled(enable);
            }
        });
    }

    /**
     * Re-enables the button and shows the login-failed toast, both posted to the UI thread, so
     * account-manager callbacks can call this.
     */
    private void notifySignInFailed() {
        updateEnterBtnStatusInThread(true);
        runOnUiThread(() -> Toast.makeText(GuideActivity.this, getString(R.string.login_failed),
                Toast.LENGTH_SHORT).show());
    }
}
