/*
 * Base for account UI fragments: it reports page views and clicks to the stat service and offers
 * helpers for arguments, toasts and host-activity checks. Each subclass supplies StatParams.
 * onResume logs a "view" event with the view tip and a ref taken from the fragment's own
 * arguments, else from a hosting BaseActivity, else "Unknown". Click events are tagged with the
 * subclass's fragment ref name instead.
 */
package com.xiaomi.passport.ui.page;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.xiaomi.account.passportsdk.account_sso.R;
import com.xiaomi.accountsdk.account.stat.AccountStatInterface;
import com.xiaomi.passport.ui.BaseActivity;
import com.xiaomi.passport.ui.utils.AccountToast;

import java.util.Map;

public abstract class BaseFragment extends Fragment {

    protected abstract StatParams getStatParams();

    @Override
    public void onResume() {
        super.onResume();
        AccountStatInterface.getInstance().statEventWithTip("view",
                getStatParams().mStatViewTip, "ref", getPageRef());
    }

    public Bundle getFullArguments() {
        Bundle result = new Bundle();
        Bundle arguments = getArguments();
        // Needs an attached activity, since getActivity() is dereferenced without a null check.
        Bundle intentBundle = getActivity().getIntent().getExtras();
        if (intentBundle != null) {
            result.putAll(intentBundle);
        }
        // Arguments are copied after intent extras, so a key present in both keeps the fragment
        // argument's value.
        if (arguments != null) {
            result.putAll(arguments);
        }
        return result;
    }

    public String getName() {
        return this.getClass().getSimpleName();
    }

    public void showToast(String message) {
        // A null or empty message falls back to the generic unknown-error string.
        if (TextUtils.isEmpty(message)) {
            message = getString(R.string.passport_unknown_error);
        }
        AccountToast.showToastMessage(getActivity(), message);
    }

    protected boolean isActivityAlive(){
        return getActivity() != null && !getActivity().isFinishing()
                && !getActivity().isDestroyed();
    }

    private String getPageRef() {
        Bundle bundle = getArguments();
        if (bundle != null && !TextUtils.isEmpty(bundle.getString("ref"))) {
            return bundle.getString("ref");
        } else {
            final FragmentActivity activity = getActivity();
            if (activity instanceof BaseActivity) {
                return ((BaseActivity) activity).getPageRef();
            } else {
                return "Unknown";
            }
        }
    }

    protected void statClick(int clickTipId) {
        AccountStatInterface.getInstance().statEventWithTip("click",
                getString(clickTipId), "ref", getStatParams().mFragmentRefName);
    }

    protected void statClick(int clickTipId, Map<String, Object> extraParams) {
        // Writes into the caller's map, replacing any existing "ref" entry, so the map must be
        // non-null and mutable.
        extraParams.put("ref", getStatParams().mFragmentRefName);
        AccountStatInterface.getInstance().statEventWithTip("click",
                getString(clickTipId), extraParams);
    }

    public static class StatParams {
        public final String mFragmentRefName;
        public final String mStatViewTip;

        public StatParams(String fragmentRefName, String statViewTip) {
            mFragmentRefName = fragmentRefName;
            mStatViewTip = statViewTip;
        }
    }
}
