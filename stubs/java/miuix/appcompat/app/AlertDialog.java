/* Stand-in for the miuix UI library (not served): thin classes over androidx, only the members this app calls. */
package miuix.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * The miuix alert dialog. Each one holds a real androidx AlertDialog, built by {@link Builder#create()},
 * and passes show, dismiss and the cancel settings on to it. Button, item and dismiss listeners get that
 * androidx dialog as their DialogInterface.
 */
public class AlertDialog implements DialogInterface {

    private final androidx.appcompat.app.AlertDialog mDialog;

    AlertDialog(androidx.appcompat.app.AlertDialog dialog) {
        mDialog = dialog;
    }

    public void show() {
        mDialog.show();
    }

    @Override
    public void dismiss() {
        mDialog.dismiss();
    }

    @Override
    public void cancel() {
        mDialog.cancel();
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }

    public void setCancelable(boolean cancelable) {
        mDialog.setCancelable(cancelable);
    }

    public void setCanceledOnTouchOutside(boolean cancel) {
        mDialog.setCanceledOnTouchOutside(cancel);
    }

    /**
     * Collects the dialog's content and settings. create() may be called more than once: each call builds
     * a new dialog from the values set so far.
     */
    public static class Builder {
        private final Context mContext;
        private CharSequence mTitle;
        private CharSequence mMessage;
        private View mView;
        private CharSequence mPositiveText;
        private DialogInterface.OnClickListener mPositiveListener;
        private CharSequence mNegativeText;
        private DialogInterface.OnClickListener mNegativeListener;
        private CharSequence[] mItems;
        private int mCheckedItem = -1;
        private DialogInterface.OnClickListener mItemsListener;
        private DialogInterface.OnDismissListener mOnDismissListener;
        private boolean mHapticFeedbackEnabled = true;
        private boolean mEnableEnterAnim = true;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder setTitle(int titleId) {
            return setTitle(mContext.getText(titleId));
        }

        public Builder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        public Builder setMessage(int messageId) {
            return setMessage(mContext.getText(messageId));
        }

        public Builder setView(View view) {
            mView = view;
            return this;
        }

        /**
         * A click on the button runs the listener (if any) and then dismisses the dialog.
         */
        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            mPositiveText = text;
            mPositiveListener = listener;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            return setPositiveButton(mContext.getText(textId), listener);
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            mNegativeText = text;
            mNegativeListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            return setNegativeButton(mContext.getText(textId), listener);
        }

        /**
         * A radio list with checkedItem selected (-1 for none). A tap checks the row and reports its
         * index to the listener, without closing the dialog.
         */
        public Builder setSingleChoiceItems(CharSequence[] items, int checkedItem,
                                            DialogInterface.OnClickListener listener) {
            mItems = items;
            mCheckedItem = checkedItem;
            mItemsListener = listener;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            mOnDismissListener = listener;
            return this;
        }

        /**
         * Whether the dialog's views give haptic feedback on touch.
         */
        public Builder setHapticFeedbackEnabled(boolean enabled) {
            mHapticFeedbackEnabled = enabled;
            return this;
        }

        /**
         * Whether the dialog's window plays its enter (and exit) animation.
         */
        public Builder setEnableEnterAnim(boolean enable) {
            mEnableEnterAnim = enable;
            return this;
        }

        public AlertDialog create() {
            androidx.appcompat.app.AlertDialog.Builder b = new androidx.appcompat.app.AlertDialog.Builder(mContext);
            if (mTitle != null) {
                b.setTitle(mTitle);
            }
            if (mMessage != null) {
                b.setMessage(mMessage);
            }
            if (mView != null) {
                b.setView(mView);
            }
            if (mPositiveText != null) {
                b.setPositiveButton(mPositiveText, mPositiveListener);
            }
            if (mNegativeText != null) {
                b.setNegativeButton(mNegativeText, mNegativeListener);
            }
            if (mItems != null) {
                b.setSingleChoiceItems(mItems, mCheckedItem, mItemsListener);
            }
            if (mOnDismissListener != null) {
                b.setOnDismissListener(mOnDismissListener);
            }
            final androidx.appcompat.app.AlertDialog dialog = b.create();
            final boolean haptic = mHapticFeedbackEnabled;
            dialog.setOnShowListener(d -> {
                Window window = dialog.getWindow();
                if (window != null) {
                    setHapticFeedbackEnabled(window.getDecorView(), haptic);
                }
            });
            if (!mEnableEnterAnim && dialog.getWindow() != null) {
                dialog.getWindow().setWindowAnimations(0);
            }
            return new AlertDialog(dialog);
        }

        private static void setHapticFeedbackEnabled(View view, boolean enabled) {
            view.setHapticFeedbackEnabled(enabled);
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    setHapticFeedbackEnabled(group.getChildAt(i), enabled);
                }
            }
        }
    }
}
