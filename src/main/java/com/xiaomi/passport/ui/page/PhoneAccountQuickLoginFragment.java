/*
 * Shows the one-tap login page as a bottom half-height dialog inside LayoutWrapperActivity, with
 * SNS login always hidden. onCreateView makes the window translucent, replaces the back header
 * with a close button and shrinks the page, saving the original header views. onDestroyView puts
 * all of these back before the base teardown.
 */
package com.xiaomi.passport.ui.page;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.xiaomi.account.passportsdk.account_sso.R;
import com.xiaomi.passport.ui.internal.LayoutWrapperActivity;

/**
 * 手机号一键登录页面
 * <p>
 * Fragment#getActivity()将返回LayoutWrapperActivity
 */
public class PhoneAccountQuickLoginFragment extends PhoneAccountLoginFragment {
    private LayoutWrapperActivity mAttachedActivity;
    private View mInitHeaderStartView;
    private View mInitHeaderEndView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to any other context throws at once, because the window and header changes
        // need LayoutWrapperActivity.
        if (context instanceof LayoutWrapperActivity) {
            mAttachedActivity = (LayoutWrapperActivity) context;
        } else {
            throw new IllegalStateException("only LayoutWrapperActivity can use this fragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.passport_fragment_phone_account_quick_login, container, false);
        initViews(view);

        // 背景变成透明
        mAttachedActivity.getWindow().setBackgroundDrawableResource(R.color.passport_black_20_percent);
        // 隐藏back
        mInitHeaderStartView = mAttachedActivity.getHeaderStartView();
        // The original start and end header views are saved first so onDestroyView can restore
        // them.
        mAttachedActivity.setHeaderStartView(null);
        // 显示关闭按钮
        mInitHeaderEndView = mAttachedActivity.getHeaderEndView();
        View endView = View.inflate(getContext(), R.layout.passport_layout_phone_accuount_quick_login_dialog_end_view, null);
        // The close button ends the whole activity, not only this page.
        endView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 结束会话
                getActivity().finish();
            }
        });
        endView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mAttachedActivity.setHeaderEndView(endView);
        // 使用半透明弹窗
        mAttachedActivity.setPageBackupGround(R.drawable.halfdialog_shape);
        // Page height comes from a dimension resource, with the page anchored to the bottom.
        mAttachedActivity.setPageHeight((int) getResources().getDimension(R.dimen.passport_phone_account_quick_login_dialog_height),
                Gravity.BOTTOM);
        return view;
    }

    @Override
    public void onDestroyView() {
        // 恢复Activity的效果
        mAttachedActivity.getWindow().setBackgroundDrawableResource(R.color.passport_activity_bg_color);
        mAttachedActivity.setHeaderStartView(mInitHeaderStartView);
        mAttachedActivity.setHeaderEndView(mInitHeaderEndView);
        mAttachedActivity.setPageBackupGround(R.color.passport_activity_bg_color);
        mAttachedActivity.setPageHeight(ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP);
        super.onDestroyView();
    }

    @Override
    protected boolean canShowSNS() {
        // Keeps SNS login hidden even after the account list loads.
        return false;
    }
}
