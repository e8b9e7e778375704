/*
 * EditText that turns text changes and key events into string notifications for one listener. A
 * TextWatcher compares each edit's before and after lengths to report an inserted string, a
 * BackSpace or a replaced word. The editor action and a wrapped InputConnection add Enter and
 * BackSpace reports for keys that change no text. Notifications are dropped while no listener is
 * set.
 */
package com.melrino.mipad.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;

import com.melrino.mipad.data.type.KeyboardType;

public class KeyboardEditText extends AppCompatEditText {

    /**
     * Only one listener is held; addKeyboardListener replaces any earlier one.
     */
    private KeyboardListener keyboardListener;

    public KeyboardEditText(@NonNull Context context) {
        super(context);
        init();
    }

    public KeyboardEditText(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KeyboardEditText(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The watcher is registered in every constructor through init, so each instance reports
        // its edits.
        addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Growth means an insertion. For example, when "he" at start 0 (before 2) becomes
                // "hel" (count 3), the slice from start+before to start+count, (2,3), yields "l".
                if (count > before) {
                    //删除联想部分文字
                    CharSequence currentText = s.subSequence(start + before, start + count);
                    // Any inserted text containing a newline is reported as a single Enter, and
                    // the rest of that text is not sent.
                    String data = currentText.toString();
                    if (data.contains("\n")) {
                        keyPressNotification(KeyboardType.SINGLE, "Enter");
                    } else {
                        // Exactly one whitespace character, such as a space or a tab, which trim
                        // removes, is reported as "Space". Longer text is sent as typed.
                        if (data.length() == 1 && data.trim().length() == 0) {
                            //如果输入的仅仅是空格
                            keyPressNotification(KeyboardType.SINGLE, "Space");
                        } else {
                            keyPressNotification(KeyboardType.SINGLE, currentText.toString());
                        }
                    }
                } else if (count < before) {
                    // A shrink sends one BackSpace however many characters were removed.
                    keyPressNotification(KeyboardType.SINGLE, "BackSpace");
                } else {
                    // Equal lengths mean a same-length replacement such as "teh" becoming "the" at
                    // start 0 with before and count 3. The whole new span "the" is sent as
                    // ASSOCIATED_WORDS.
                    CharSequence currentText = s.subSequence(start, start + count);
                    keyPressNotification(KeyboardType.ASSOCIATED_WORDS, currentText.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }

        });

        // Reports Enter only when a key event accompanies the action and it is the key-up. The
        // listener returns true, so the editor action is always consumed.
        setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
            if (event != null) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    keyPressNotification(KeyboardType.SINGLE, "Enter");
                }
            }
            return true;
        });

        // Returning false leaves hardware keys to the default EditText handling.
        setOnKeyListener((view, i, keyEvent) -> {
            return false;
        });
    }

    private void keyPressNotification(KeyboardType type, String data) {
        if (keyboardListener != null) {
            keyboardListener.keyPressNotification(type, data);
        }
    }

    public void addKeyboardListener(KeyboardListener keyboardListener) {
        this.keyboardListener = keyboardListener;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Wraps the input connection the superclass creates so that key events sent by the input
        // method pass through sendKeyEvent below.
        KeyboardInputConnection keyboardInputConnection = new KeyboardInputConnection(
                super.onCreateInputConnection(outAttrs), true);
        return keyboardInputConnection;
    }


    public interface KeyboardListener {
        void keyPressNotification(KeyboardType type, String data);
    }

    public class KeyboardInputConnection extends InputConnectionWrapper {

        public KeyboardInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // Only key-up is reported, so each press produces one notification, not two.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                // Key code 67 reports BackSpace and 66 reports Enter. Every event, reported or
                // not, is then forwarded to the wrapped connection.
                if (event.getKeyCode() == 67) {
                    //删除一个字符
                    keyPressNotification(KeyboardType.SINGLE, "BackSpace");
                } else if (event.getKeyCode() == 66) {
                    keyPressNotification(KeyboardType.SINGLE, "Enter");
                }
            }
            return super.sendKeyEvent(event);
        }
    }


}
