/*
 * Confirmation-style dialog with a title, a message and sure/cancel buttons. Each setter stores
 * its value in a field and, if onCreate has already found the views, applies it at once; otherwise
 * initData applies the stored values during onCreate. Either button runs its optional listener and
 * then dismisses. show also schedules an automatic dismiss 300 ms later, so the dialog closes on
 * its own.
 */
package com.melrino.mipad.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melrino.mipad.R;

public class HidKeyDialog extends Dialog {
    /**
     * Either listener may stay null; the click still dismisses the dialog.
     */
    private onCancelOnclickListener cancelOnclickListener;
    private onSureOnclickListener sureOnclickListener;
    /**
     * These view fields are null until onCreate runs, which is why every setter checks them before
     * touching a view.
     */
    TextView title;
    TextView tv_sure;
    TextView tv_cancel;
    TextView message;
    View lineView;

    /**
     * Kept so that text set before the dialog is shown still reaches the views in initData.
     */
    String titleStr, messageStr;
    String sureStr,cancelStr;
    /**
     * initData applies this after messageStr, so when both are set, the spannable text is the one
     * displayed.
     */
    SpannableString messageSb;


    public HidKeyDialog(Context context) {
        super(context, R.style.DialogScaleStyle);
    }


    @SuppressLint("WrongConstant")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_custom_hide_keyboard_title);
        // The dialog can only be closed by the buttons, the back key or the timed dismiss in show.
        setCanceledOnTouchOutside(false);
        getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        title = findViewById(R.id.tv_title);
        message = findViewById(R.id.tv_content);
        tv_cancel = findViewById(R.id.tv_cancel);
        tv_sure = findViewById(R.id.tv_sure);
        lineView = findViewById(R.id.lineView);

        // Must run after the findViewById calls above, because both methods write to those view
        // fields.
        initData();
        initEvent();
    }


    private void initView() {

    }

    private void initData() {
        // The title and message views become visible only when text was supplied; otherwise they
        // keep the visibility the layout gives them.
        if(null != titleStr){
            title.setVisibility(View.VISIBLE);
            title.setText(titleStr);
        }
        if(null != messageStr){
            message.setVisibility(View.VISIBLE);
            message.setText(messageStr);
        }
        if(null != messageSb){
            message.setVisibility(View.VISIBLE);
            message.setText(messageSb);
        }

        // The buttons keep their layout text unless replacement text was stored.
        if (null != sureStr){
            tv_sure.setText(sureStr);
        }
        if (null != cancelStr){
            tv_cancel.setText(cancelStr);
        }
    }



    private void initEvent() {
        tv_sure.setOnClickListener(v -> {
            if (null != sureOnclickListener) {
                sureOnclickListener.onSureClick();
            }
            // Dismisses after the listener returns, on both buttons, so a listener cannot keep the
            // dialog open.
            dismiss();
        });

        tv_cancel.setOnClickListener(v -> {
            if (null != cancelOnclickListener) {
                cancelOnclickListener.onCancelClick();
            }
            dismiss();
        });
    }

    /**
     * 设置标题
     */
    public void setTitle(String title) {
        this.titleStr = title;
        if(null != this.title && null != this.titleStr){
            this.title.setVisibility(View.VISIBLE);
            this.title.setText(this.titleStr);
        }
    }

    /**
     * 设置要提示的文字
     */
    public void setMessage(String message) {
        this.messageStr = message;
        if(null != this.message && null != this.messageStr){
            this.message.setVisibility(View.VISIBLE);
            this.message.setText(this.messageStr);
        }
    }

    /**
     * 设置要提示的文字
     */
    public void setMessage(SpannableString message) {
        this.messageSb = message;
        if(null != this.message && null != this.messageSb){
            this.message.setVisibility(View.VISIBLE);
            this.message.setText(this.messageSb);
        }
    }

    /**
     * 隐藏取消按钮
     */
    public void hideCancelView() {
        // Before onCreate this does nothing and is not remembered. Hiding either button also hides
        // the divider.
        if (null != tv_cancel) {
            tv_cancel.setVisibility(View.GONE);
            lineView.setVisibility(View.GONE);
        }
    }

    /**
     * 显示取消按钮
     */
    public void showCancelView() {
        if (null != tv_cancel) {
            tv_cancel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 隐藏确定按钮
     */
    public void hideSureView() {
        if (null != tv_sure) {
            tv_sure.setVisibility(View.GONE);
            lineView.setVisibility(View.GONE);
        }
    }

    /**
     * 显示确定按钮
     */
    public void showSureView() {
        if (null != tv_sure) {
            tv_sure.setVisibility(View.VISIBLE);
        }
    }


    /**
     * 设置取消按钮的显示内容和监听
     */
    public void setCancelOnclickListener(String cancel,onCancelOnclickListener listener) {
        this.cancelOnclickListener = listener;
        // A null label keeps any earlier label and replaces only the listener.
        if (null != cancel) {
            this.cancelStr = cancel;
        }

        if (null != cancelStr && null != tv_cancel) {
            this.tv_cancel.setText(cancelStr);
        }
    }

    /**
     * 设置确定按钮的显示内容和监听
     */
    public void setSureOnclickListener(String sure, onSureOnclickListener listener) {
        this.sureOnclickListener = listener;
        if (null != sure) {
            this.sureStr = sure;
        }
        // Once the views exist, the sure button is hidden when no label was ever given. For
        // example, setSureOnclickListener(null, l) after show hides it unless an earlier call
        // stored text.
        if (null != sureStr && null != tv_sure) {
            tv_sure.setText(sureStr);
        }else {
            if (null != tv_sure) {
                tv_sure.setVisibility(View.GONE);
            }
        }
    }


    public interface onCancelOnclickListener {
        public void onCancelClick();
    }

    public interface onSureOnclickListener {
        public void onSureClick();
    }


    @Override
    public void show() {
        // The no-argument Handler posts to the calling thread's looper, so the dismiss runs there
        // 300 ms after show is called.
        new Handler().postDelayed(() -> dismiss(), 300);
        super.show();
    }
}
