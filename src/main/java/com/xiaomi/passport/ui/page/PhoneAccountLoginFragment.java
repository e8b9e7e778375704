/*
 * Shows a one-tap login page where the user picks a phone account found for the device's SIM, then
 * either logs in or registers with it. The account list comes from the fragment arguments; if it
 * is missing or empty, a background query fetches it. updateViews then shows the query view, one
 * card, or two cards, or moves on to manual phone-number input when the list is empty. A card
 * click first requires the agreement to be accepted, then starts a login task or opens a register
 * dialog. releaseViews cancels the tasks and dismisses the dialog, and callbacks that touch the UI
 * first check isActivityAlive.
 */
package com.xiaomi.passport.ui.page;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.xiaomi.account.passportsdk.account_sso.R;
import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.accountsdk.account.serverpassthrougherror.data.PassThroughErrorInfo;
import com.xiaomi.passport.accountmanager.XiaomiAccountManager;
import com.xiaomi.passport.callback.LoginPhoneAccountCallback;
import com.xiaomi.passport.callback.RegisterPhoneAccountCallback;
import com.xiaomi.passport.task.BgTask;
import com.xiaomi.passport.ui.data.PhoneAccount;
import com.xiaomi.passport.ui.presenter.PhoneAutoLoginFragmentPresenter;
import com.xiaomi.passport.ui.utils.LoginAndRegisterController;
import com.xiaomi.passport.ui.utils.LoginFailedReasonHolder;
import com.xiaomi.passport.ui.view.AgreementView;
import com.xiaomi.passport.ui.view.PassportDialog;
import com.xiaomi.passport.ui.view.PhoneCard;
import com.xiaomi.passport.ui.view.QueryPhoneAccountViewHolder;
import com.xiaomi.passport.uicontroller.PhoneLoginController;
import com.xiaomi.passport.uicontroller.SimpleFutureTask;
import com.xiaomi.passport.utils.CountryCodePhoneNumber;
import com.xiaomi.passport.utils.MultiLangTextFormatter;
import com.xiaomi.phonenum.procedure.AccountPhoneNumberSourceFlag;

import java.util.List;

/*
 * 自动登录，选择已有账号或者输入账号。
 */
public class PhoneAccountLoginFragment extends BaseLoginFragment {
    /**
     * Bundle keys for the pending registration target; they are written only while the register
     * dialog is showing.
     */
    private final String KEY_SHOW_PHONE = "show_phone";
    private final String KEY_PHONE_ACCOUNT = "phone_account";

    /**
     * Held so that a repeated action cancels the earlier request first, and so that releaseViews
     * can cancel any request still in flight.
     */
    private SimpleFutureTask<AccountInfo> mRegisterPhoneAccountTask;
    private SimpleFutureTask<AccountInfo> mLoginPhoneAccountTask;
    private QueryPhoneAccountViewHolder mQueryPhoneAccountViewHolder;
    private Button mLoginOtherButton;
    private BgTask<List<PhoneAccount>> mQueryPhoneAccountTask;
    /**
     * Null means the accounts are not known yet and a query is pending; an empty list sends the
     * user to the phone-number input page.
     */
    private List<PhoneAccount> mPhoneAccountList;
    private PhoneCard mPhoneAccountCard1;
    private PhoneCard mPhoneAccountCard2;
    private AgreementView mAgreementView;
    private View mRootView;
    private PassportDialog registerDialog;
    /**
     * The formatted phone and account behind the current register dialog, kept so the dialog can
     * be rebuilt after the fragment is recreated.
     */
    private String mShowPhone;
    private PhoneAccount mPhoneAccount;
    /**
     * Read from the "account_phone_number_source_flag" argument (default 0) and passed to the
     * background query.
     */
    private int mAccountPhoneNumberSourceFlag;
    /**
     * Returned by getLoginTypeStatName; onCardClicked overwrites it to tell a registered number
     * from an unregistered one.
     */
    private String mStatLoginType = "一键登录";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.passport_fragment_phone_account_login, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initVars must run before initSettings, because the list it loads decides whether a query
        // starts; updateViews then draws whatever state is known.
        initVars();
        initSettings();
        updateViews();
        // Both values are present only when onSaveInstanceState saw an open register dialog, so
        // only that dialog is reopened.
        if (savedInstanceState != null) {
            mShowPhone = savedInstanceState.getString(KEY_SHOW_PHONE);
            mPhoneAccount = savedInstanceState.getParcelable(KEY_PHONE_ACCOUNT);
            if (mShowPhone != null && mPhoneAccount != null) {
                showIsRegisterDialog(mShowPhone, mPhoneAccount);
            }
        }
    }

    @Override
    public void onDestroyView() {
        releaseViews();
        super.onDestroyView();
    }

    @Override
    protected StatParams getStatParams() {
        // Picks the browse tip from the account count: 1 gives the single-SIM tip, 2 or more gives
        // the double-SIM tip, and 0 (no list yet, or an empty one) gives none.
        int accountNum = getAccountNum();
        if (accountNum == 1) {
            return new StatParams("一键登录页面", getString(R.string.passport_stat_tip_single_sim_login_page_browse));
        } else if (accountNum > 1) {
            return new StatParams("一键登录页面", getString(R.string.passport_stat_tip_double_sim_login_page_browse));
        } else {
            return new StatParams("一键登录页面", null);
        }
    }

    @Override
    protected String getLoginTypeStatName() {
        return mStatLoginType;
    }

    @Override
    public boolean isUserAgreementSelected() {
        // Before updateViews has bound an agreement view, the agreement counts as accepted.
        return mAgreementView == null || mAgreementView.isUserAgreedProtocol();
    }

    @Override
    public String getAgreements() {
        // Reads from whichever agreement view updateViews last bound, single or double.
        return mAgreementView.getAppAgreement();
    }

    @Override
    public void onCallAgreementConfirm( final View.OnClickListener onAgreeClick) {
        // Shows the base class agreement dialog and forwards the agree click to the caller's
        // listener.
        showAgreementDialog( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAgreeClick.onClick(v);
            }
        });
    }

    @Override
    public void setUserAgreementState(boolean isChecked) {
        if (mAgreementView != null) {
            mAgreementView.setUserAgreementSelected(isChecked);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves state only while the register dialog is visible, which keeps restore from opening
        // a dialog the user had already closed.
        if (registerDialog != null && registerDialog.isShowing()) {
            outState.putString(KEY_SHOW_PHONE, mShowPhone);
            outState.putParcelable(KEY_PHONE_ACCOUNT, mPhoneAccount);
        }
    }

    protected void initViews(View rootView) {
        mRootView = rootView;

        mQueryPhoneAccountViewHolder = new QueryPhoneAccountViewHolder(rootView.findViewById(R.id.query_phone_account));
        // Skipping cancels the running query before leaving, so the page no longer waits on its
        // result.
        mQueryPhoneAccountViewHolder.setOnActionClickListener(new QueryPhoneAccountViewHolder.OnActionClickListener() {
            @Override
            public void onSkipClicked(View view) {
                cancelQueryAccount();
                mLoginUIAction.gotoFragment(LoginFragmentType.INPUT_PHONE_NUMBER, null, true, false);
            }
        });

        mLoginOtherButton = rootView.findViewById(R.id.login_other);
        mLoginOtherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A count of exactly 1 logs the single-SIM stat; any other count, including 0,
                // logs the double-SIM one.
                if (getAccountNum() == 1) {
                    statClick(R.string.passport_stat_tip_single_sim_login_page_click_login_other);
                } else {
                    statClick(R.string.passport_stat_tip_double_sim_login_page_click_login_other);
                }
                mLoginUIAction.gotoFragment(LoginFragmentType.INPUT_PHONE_NUMBER, null, false, false);
            }
        });
    }

    private void initVars() {
        Bundle bundle = getFullArguments();
        mAccountPhoneNumberSourceFlag = bundle.getInt("account_phone_number_source_flag", 0);
        // A list this instance already holds, such as an earlier query result, takes precedence
        // over the arguments.
        mPhoneAccountList = mPhoneAccountList == null
                ? bundle.getParcelableArrayList("phone_accounts") : mPhoneAccountList;
    }

    private void initSettings() {
        // Queries only when there is no usable list. SNS login starts hidden, and updateViews may
        // show it once the list is known.
        if (mPhoneAccountList == null || mPhoneAccountList.isEmpty()) {
            queryPhoneAccount();
        }
        mLoginUIAction.showSNSLoginFragment(false);
    }

    private void releaseViews() {
        // Stops the pending query first, then cancels login and register tasks and dismisses the
        // dialog, nulling each so a later call finds nothing to release.
        cancelQueryAccount();
        mQueryPhoneAccountViewHolder.release();

        if (mLoginPhoneAccountTask != null) {
            mLoginPhoneAccountTask.cancel(true);
            mLoginPhoneAccountTask = null;
        }

        if (mRegisterPhoneAccountTask != null) {
            mRegisterPhoneAccountTask.cancel(true);
            mRegisterPhoneAccountTask = null;
        }
        if (registerDialog != null) {
            registerDialog.dismiss();
            registerDialog = null;
        }
    }

    private void updateViews() {
        // A null list means the query has not finished, so only the query view is shown.
        if (mPhoneAccountList == null) {
            mQueryPhoneAccountViewHolder.setVisible(true);
        } else {
            // Once the list is known, SNS visibility follows canShowSNS.
            mLoginUIAction.showSNSLoginFragment(canShowSNS());

            if (mPhoneAccountList.size() != 0) {
                mQueryPhoneAccountViewHolder.setVisible(false);

                View single = mRootView.findViewById(R.id.single_phone_account);
                View dual = mRootView.findViewById(R.id.double_phone_account);
                // One account uses the single layout. Any larger count uses the dual layout with
                // entries 0 and 1, so entries after the second are not shown.
                if (mPhoneAccountList.size() == 1) {
                    single.setVisibility(View.VISIBLE);
                    dual.setVisibility(View.GONE);
                    mAgreementView = single.findViewById(R.id.agreement_view_for_single);
                    mPhoneAccountCard1 = single.findViewById(R.id.phone_account_card);
                    mPhoneAccountCard1.update(mPhoneAccountList.get(0));
                    // In the single layout the login_or_register button starts the action; in the
                    // dual layout each card is itself clickable.
                    single.findViewById(R.id.login_or_register).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onCardClicked(v, mPhoneAccountList.get(0));
                        }
                    });
                } else {
                    single.setVisibility(View.GONE);
                    dual.setVisibility(View.VISIBLE);
                    mAgreementView = dual.findViewById(R.id.agreement_view_for_double);
                    mPhoneAccountCard1 = dual.findViewById(R.id.phone_account_card_1);
                    mPhoneAccountCard2 = dual.findViewById(R.id.phone_account_card_2);
                    mPhoneAccountCard1.update(mPhoneAccountList.get(0));
                    mPhoneAccountCard1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onCardClicked(v, mPhoneAccountList.get(0));
                        }
                    });
                    mPhoneAccountCard2.update(mPhoneAccountList.get(1));
                    mPhoneAccountCard2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onCardClicked(v, mPhoneAccountList.get(1));
                        }
                    });
                }
                mAgreementView.setLoginAgreementAndPrivacy(mLoginAgreementAndPrivacy);
                // Every account in the list is passed to the agreement view. Its visibility
                // follows mNeedShowUserAgreement.
                mAgreementView.updateUserAgreement(mPhoneAccountList.toArray(new PhoneAccount[0]));
                mAgreementView.setVisibility(mNeedShowUserAgreement ? View.VISIBLE : View.GONE);
            } else {
                mLoginUIAction.gotoFragment(LoginFragmentType.INPUT_PHONE_NUMBER, null, true, false);
            }
        }
    }

    // 检验用户是否被注册
    private void queryPhoneAccount() {
        // Cancels any earlier query so that at most one runs at a time.
        cancelQueryAccount();
        // The runnable is a static class holding only the application context, the sid and the
        // source flag.
        mQueryPhoneAccountTask = new BgTask<>(new QueryPhoneAccountBgRunnable(
                getContext().getApplicationContext(), mSid, mAccountPhoneNumberSourceFlag),

                new BgTask.SuccessResultRunnable<List<PhoneAccount>>() {
                    @Override
                    public void run(List<PhoneAccount> accountList) {
                        // Results that arrive after the activity has gone are dropped.
                        if (!isActivityAlive()) {
                            return;
                        }

                        // A null result navigates to the input page, but the null is still stored
                        // and updateViews still runs.
                        if (accountList == null) {
                            mLoginUIAction.gotoFragment(LoginFragmentType.INPUT_PHONE_NUMBER, null, true, false);
                        }
                        mPhoneAccountList = accountList;
                        updateViews();
                    }
                }, null);
        mQueryPhoneAccountTask.execute();
    }

    private void cancelQueryAccount() {
        if (mQueryPhoneAccountTask != null) {
            mQueryPhoneAccountTask.cancelAndRelease();
            mQueryPhoneAccountTask = null;
        }
    }

    private void onCardClicked(View v, final PhoneAccount phoneAccount) {
        // Logs the single-SIM stat for exactly one account, otherwise the double-SIM stat.
        if (getAccountNum() == 1) {
            statClick(R.string.passport_stat_tip_single_sim_login_page_click_login_now);
        } else {
            statClick(R.string.passport_stat_tip_double_sim_login_page_click_sim_login);
        }
        // 如果未同意协议就显示弹窗
        if (!mAgreementView.isUserAgreedProtocol()) {
            showAgreementDialog( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAgreementView.setUserAgreementSelected(true);
                    onCardClicked(v, phoneAccount);
                }
            });
            return;
        }
        // 显示登录或者注册
        if (phoneAccount.canLogin()) {
            mStatLoginType = "一键登录-已注册手机号";
            mLoginLoadingDialog.show(R.string.passport_dialog_doing_login);
            if (mLoginPhoneAccountTask != null) {
                mLoginPhoneAccountTask.cancel(true);
            }
            mLoginPhoneAccountTask = LoginAndRegisterController.loginPhoneAccount(getContext(), mSid,
                    phoneAccount, new _LoginPhoneAccountCallback(getContext()));
        } else {
            mStatLoginType = "一键登录-未注册手机号";
            // The phone number gets its country code and is forced left-to-right before being
            // stored for the dialog and for state saving.
            mShowPhone = MultiLangTextFormatter.forceLTR(CountryCodePhoneNumber.addPhoneWithCountyCode(phoneAccount.registerUserInfo.phone));
            mPhoneAccount = phoneAccount;
            showIsRegisterDialog(mShowPhone, phoneAccount);
        }
    }

    // 显示是否需要注册
    protected void showIsRegisterDialog(String showPhone, final PhoneAccount phoneAccount) {
        // Each call builds a new dialog and replaces the reference. The positive button shows
        // loading and starts registration, cancelling any earlier register task; the negative
        // button only closes.
        registerDialog = new PassportDialog(getContext());
        registerDialog.setTitle(getString(R.string.passport_register_dialog_title))
                .setMessage(String.format(getString(R.string.pasport_register_dialog_message), showPhone))
                .setPositiveButton(getString(R.string.passport_register_dialog_positive), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mLoginLoadingDialog.show(R.string.passport_dialog_doing_register);
                        if (mRegisterPhoneAccountTask != null) {
                            mRegisterPhoneAccountTask.cancel(true);
                        }

                        mRegisterPhoneAccountTask = LoginAndRegisterController.registerPhoneAccount(getContext(), mSid,
                                phoneAccount, new _RegisterPhoneAccountCallback(getContext()));
                    }
                })
                .setNegativeButton(getString(android.R.string.cancel), null)
                .show();
    }

    private int getAccountNum() {
        // Returns 0 when no list has been loaded yet.
        return mPhoneAccountList == null ? 0 : mPhoneAccountList.size();
    }

    /**
     * Hook that subclasses override to keep SNS login hidden.
     */
    protected boolean canShowSNS() {
        return true;
    }

    // 注册回调
    private class _RegisterPhoneAccountCallback extends RegisterPhoneAccountCallback {
        /**
         * Takes a context for the base callback.
         */
        public _RegisterPhoneAccountCallback(Context context) {
            super(context);
        }

        /**
         * On success, dismisses loading, stores the pass token, then finishes the activity with
         * the account and the agreement data.
         */
        @Override
        public void onRegisterSuccess(AccountInfo accountInfo) {
            if (!isActivityAlive()) {
                return;
            }
            mLoginLoadingDialog.dismiss();
            LoginAndRegisterController.storePassToken(context, accountInfo);
            LoginAndRegisterController.finishWithLoginResult(getActivity(), accountInfo, mLoginAgreementAndPrivacy);
        }

        @Override
        public void onRegisterFailed(String registerFailedMessage) {
            if (!isActivityAlive()) {
                return;
            }
            mLoginLoadingDialog.dismiss();
            showToast(registerFailedMessage);
        }

        @Override
        public void onTokenExpired() {
            // The base handling runs even when the activity is gone; only the navigation back to
            // phone input is skipped.
            super.onTokenExpired();
            if (!isActivityAlive()) {
                return;
            }
            mLoginUIAction.gotoFragment(LoginFragmentType.INPUT_PHONE_NUMBER, null, true, false);
        }

        @Override
        public void onServerError(PhoneLoginController.ErrorCode errorCode, PassThroughErrorInfo passThroughErrorInfo) {
            if (!isActivityAlive()) {
                return;
            }
            // Dismisses loading before the base class handles the error.
            mLoginLoadingDialog.dismiss();
            super.onServerError(errorCode, passThroughErrorInfo);
        }
    }

    // 登录回调
    private class _LoginPhoneAccountCallback extends LoginPhoneAccountCallback {

        /**
         * Takes a context for the base login callback.
         */
        protected _LoginPhoneAccountCallback(Context context) {
            super(context);
        }

        @Override
        public void onLoginSuccess(AccountInfo accountInfo) {
            if (!isActivityAlive()) {
                return;
            }

            // Mirrors register success: dismiss, store the token, finish with the result.
            mLoginLoadingDialog.dismiss();
            LoginAndRegisterController.storePassToken(getContext(), accountInfo);
            LoginAndRegisterController.finishWithLoginResult(getActivity(), accountInfo, mLoginAgreementAndPrivacy);
        }

        @Override
        public void onLoginFailed(String failedMessage) {
            if (!isActivityAlive()) {
                return;
            }
            // Records the failure message in LoginFailedReasonHolder before showing it.
            LoginFailedReasonHolder.set(failedMessage);
            mLoginLoadingDialog.dismiss();
            showToast(failedMessage);
        }

        @Override
        public void onNeedNotification(String description, String notificationUrl) {
            if (!isActivityAlive()) {
                return;
            }
            // Records "NeedNotification" as the reason, then opens the account manager's
            // notification activity for the given URL.
            LoginFailedReasonHolder.set("NeedNotification");
            mLoginLoadingDialog.dismiss();
            Intent notificationIntent = XiaomiAccountManager.get(context).getAccountNotificationActivityIntent("passportapi", notificationUrl, null, null);
            context.startActivity(notificationIntent);
        }

        @Override
        public void onTicketOrTokenInvalid() {
            // As with token expiry in registration, the base handling runs first and navigation
            // follows only if the activity is alive.
            super.onTicketOrTokenInvalid();
            if (!isActivityAlive()) {
                return;
            }
            mLoginUIAction.gotoFragment(LoginFragmentType.INPUT_PHONE_NUMBER, null, true, false);
        }

        @Override
        public void onTzSignInvalid() {
            // The base handling runs first; if the activity is alive, the user falls back to
            // phone-number input.
            super.onTzSignInvalid();
            if (!isActivityAlive()) {
                return;
            }
            mLoginUIAction.gotoFragment(LoginFragmentType.INPUT_PHONE_NUMBER, null, true, false);
        }

        @Override
        public void onServerError(PhoneLoginController.ErrorCode errorCode, PassThroughErrorInfo passThroughErrorInfo) {
            if (!isActivityAlive()) {
                return;
            }
            // Dismisses loading before the base class handles the error.
            mLoginLoadingDialog.dismiss();
            super.onServerError(errorCode, passThroughErrorInfo);
        }
    }

    /**
     * Background body of the account query. BgTask runs it and hands the result to the success
     * runnable in queryPhoneAccount.
     */
    private static class QueryPhoneAccountBgRunnable implements BgTask.BgTaskRunnable<List<PhoneAccount>> {

        public final Context appContext;
        public final String sid;
        public final int queryFlag;

        private QueryPhoneAccountBgRunnable(
                Context appContext, String sid, int queryFlag) {
            this.appContext = appContext;
            this.sid = sid;
            this.queryFlag = queryFlag;
        }

        @Override
        public List<PhoneAccount> run() {
            // Wraps the stored integer flag in AccountPhoneNumberSourceFlag and delegates the
            // lookup to PhoneAutoLoginFragmentPresenter.
            return PhoneAutoLoginFragmentPresenter.getPhoneAccount(appContext, sid,
                    new AccountPhoneNumberSourceFlag(queryFlag));
        }
    }
}
