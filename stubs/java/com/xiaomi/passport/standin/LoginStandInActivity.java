/* Stand-in for the maker's passport SDK login screen (sign-in service, not served): a user-id field and a "Sign in" button, built in code, that sign the user into the local account store. */
package com.xiaomi.passport.standin;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.accountsdk.account.data.AccountInfo;

/**
 * Login page the account adapters hand out (addXiaomiAccount's "intent", login and confirm
 * intents). Signing in stores the account in {@link AccountStore} and finishes with RESULT_OK and
 * the account's name and type; leaving without signing in finishes with RESULT_CANCELED. An
 * AccountAuthenticatorResponse passed under "accountAuthenticatorResponse" hears the same outcome.
 * The views carry the tags "user_id" and "sign_in".
 */
public class LoginStandInActivity extends Activity {

    public static final String EXTRA_SERVICE_ID = "service_id";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String TAG_USER_ID = "user_id";
    public static final String TAG_SIGN_IN = "sign_in";

    private EditText mUserIdView;
    private AccountAuthenticatorResponse mResponse;
    private boolean mAnswered;

    /**
     * Intent for this page. sid names the service asking (may be null), userId fills the field
     * (may be null), options are copied into the extras and response is told the outcome.
     */
    public static Intent newIntent(Context context, String sid, String userId, Bundle options, Parcelable response) {
        Intent intent = new Intent(context, LoginStandInActivity.class);
        if (options != null) {
            intent.putExtras(options);
        }
        intent.putExtra(EXTRA_SERVICE_ID, sid);
        intent.putExtra(EXTRA_USER_ID, userId);
        if (response != null) {
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        }
        return intent;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Parcelable response = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        mResponse = response instanceof AccountAuthenticatorResponse ? (AccountAuthenticatorResponse) response : null;
        String sid = getIntent().getStringExtra(EXTRA_SERVICE_ID);

        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(this);
        title.setText(TextUtils.isEmpty(sid) ? "Sign in to your Xiaomi account"
                : "Sign in to your Xiaomi account for " + sid);
        root.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        mUserIdView = new EditText(this);
        mUserIdView.setTag(TAG_USER_ID);
        mUserIdView.setHint("User ID");
        mUserIdView.setSingleLine(true);
        mUserIdView.setInputType(InputType.TYPE_CLASS_TEXT);
        String userId = getIntent().getStringExtra(EXTRA_USER_ID);
        if (savedInstanceState == null && userId != null) {
            mUserIdView.setText(userId);
        }
        root.addView(mUserIdView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        Button signIn = new Button(this);
        signIn.setTag(TAG_SIGN_IN);
        signIn.setText("Sign in");
        signIn.setOnClickListener(v -> signIn());
        root.addView(signIn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);
    }

    private void signIn() {
        String userId = mUserIdView.getText().toString().trim();
        if (userId.isEmpty()) {
            mUserIdView.setError("Enter a user ID");
            return;
        }
        AccountStore store = AccountStore.get(this);
        if (!store.addAccount(new AccountInfo.Builder().userId(userId).build())) {
            Account current = store.getAccount();
            mUserIdView.setError("Another account is signed in: " + (current == null ? "" : current.name));
            return;
        }
        Account account = store.getAccount();
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        mAnswered = true;
        if (mResponse != null) {
            mResponse.onResult(result);
        }
        setResult(RESULT_OK, new Intent().putExtras(result));
        finish();
    }

    @Override
    protected void onDestroy() {
        // Leaving the page without signing in tells a waiting caller it was canceled.
        if (isFinishing() && !mAnswered && mResponse != null) {
            mAnswered = true;
            mResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
        }
        super.onDestroy();
    }
}
