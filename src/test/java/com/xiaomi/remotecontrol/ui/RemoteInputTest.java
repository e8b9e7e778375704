/*
 * Drives the remote control screen with taps, drags, physical keys, the soft keyboard, the
 * on-screen mouse and multi-touch, and checks the JSON control messages the PC peer records. Each
 * test first signs in, opens the screen and waits until the session plays and the surface has been
 * sized to the stream; each test closes the screen afterwards. Before acting, a test notes the
 * current size of mPc.sentControl(), then reads only the messages of one type added after that
 * index through RemoteSessionTest.sent. Tests run in name order, and z_ comes last because it ends
 * the session and the app.
 */
package com.xiaomi.remotecontrol.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.melrino.mipad.R;
import com.melrino.mipad.widget.KeyboardEditText;
import com.melrino.mipad.widget.MiLogOutDialog;
import com.melrino.standin.Host;
import com.melrino.standin.device.PcPeerStandIn;
import com.xiaomi.remotecontrol.ApplicationConfig;
import com.xiaomi.remotecontrol.state.ConnectionStateManager;
import com.xiaomi.remotecontrol.ui.surface.DraggableMouserView;
import com.xiaomi.remotecontrol.ui.surface.MainSurface;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import java.util.List;

/** Input on the remote screen reaching the PC stand-in as touchInfo / hidInfo messages. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RemoteInputTest {
    /**
     * The PC screen size reported for the session; RemoteSessionTest expects the surface source
     * size to be 1920 by 1080 after connecting.
     */
    private static final float SOURCE_WIDTH = 1920;
    private static final float SOURCE_HEIGHT = 1080;

    /**
     * A single PC peer is kept for the whole run, so its sent list keeps growing across tests;
     * this is why every check starts from a recorded index.
     */
    private final PcPeerStandIn mPc = PcPeerStandIn.get();
    private ActivityController<RemoteControlActivity> mController;
    private RemoteControlActivity mScreen;
    private MainSurface mSurface;

    @Before
    public void playing() {
        RemoteSessionTest.signedInAndBound();
        mController = RemoteSessionTest.openRemoteScreen();
        mScreen = mController.get();
        assertTrue(Host.runUntil(RemoteSessionTest::playing, 10_000));
        // The surface is looked up only after playing(), so its layout size reflects the stream
        // and not the empty view.
        mSurface = mScreen.findViewById(R.id.main_texture_view);
        // The surface is fitted to the stream once the first frame arrived.
        assertTrue(Host.runUntil(() -> mSurface.getLayoutParams().width > 0, 2000));
    }

    @After
    public void closeScreen() {
        // HID mode is switched back off after each test, so e_ does not turn the touches of later
        // tests, such as f_, into hidInfo reports.
        ApplicationConfig.getInstance().setSupportMiIOT(false);
        RemoteSessionTest.close(mController);
    }

    /** PC source pixels per surface pixel: the PC's screen is shown fitted into the surface. */
    private float scale() {
        // For example, with a surface 960 px wide the scale is 2.0, and a touch at surface x 100
        // is expected at PC x 200.
        return SOURCE_WIDTH / mSurface.getLayoutParams().width;
    }

    private float scaleY() {
        // The vertical factor is computed on its own from the surface height; for example, a
        // height of 540 gives 2.0, and surface y 60 maps to PC y 120.
        return SOURCE_HEIGHT / mSurface.getLayoutParams().height;
    }

    /**
     * Builds a one-pointer event with pointer id 0 and pressure 0.5 at (x, y). down is the
     * gesture's start time and at is this event's time. All later events of a gesture pass the
     * same down value.
     */
    private static MotionEvent touch(long down, long at, int action, float x, float y, int source, int tool) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
        props[0].id = 0;
        props[0].toolType = tool;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].x = x;
        coords[0].y = y;
        coords[0].pressure = 0.5f;
        // After the coordinates come metaState 0, buttonState 0, x and y precision 1, deviceId 0
        // and edgeFlags 0, then the given input source and flags 0.
        return MotionEvent.obtain(down, at, action, 1, props, coords, 0, 0, 1, 1, 0, 0, source, 0);
    }

    private static JsonObject data(JsonObject msg) {
        // Messages are nested: the outer object holds type and data, and data again holds a type
        // and a data payload, so data(data(msg)) reaches fields such as x or left.
        return msg.getAsJsonObject("data");
    }

    @Test
    public void a_tapClicksTheMouseAtThePcPixel() {
        // The index is taken before the events are dispatched, so messages from setUp or earlier
        // tests are not counted.
        int from = mPc.sentControl().size();
        long t = SystemClock.uptimeMillis();
        mSurface.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 100, 60,
                InputDevice.SOURCE_TOUCHSCREEN, MotionEvent.TOOL_TYPE_FINGER));
        mSurface.dispatchTouchEvent(touch(t, t + 40, MotionEvent.ACTION_UP, 100, 60,
                InputDevice.SOURCE_TOUCHSCREEN, MotionEvent.TOOL_TYPE_FINGER));
        // At least two are awaited, not exactly two, and only the first two are read: the press
        // and the release.
        assertTrue(Host.runUntil(() -> RemoteSessionTest.sent(from, "touchInfo").size() >= 2, 3000));

        List<JsonObject> clicks = RemoteSessionTest.sent(from, "touchInfo");
        JsonObject down = data(clicks.get(0));
        JsonObject up = data(clicks.get(1));
        assertEquals("mouse", down.get("type").getAsString());
        // The press sends left 1 and the release left 0, both at the tapped point converted to PC
        // pixels.
        assertEquals(1, data(down).get("left").getAsInt());
        assertEquals(0, data(up).get("left").getAsInt());
        assertEquals(100 * scale(), data(down).get("x").getAsFloat(), 0.01);
        assertEquals(60 * scaleY(), data(down).get("y").getAsFloat(), 0.01);
    }

    @Test
    public void b_physicalKeyGoesAsHidKeyboardReport() {
        int from = mPc.sentControl().size();
        long t = SystemClock.uptimeMillis();
        // Scan code 30 and a repeat count of 0 are given with KEYCODE_A, and the source is the
        // keyboard, so the event reaches the activity as a physical key.
        mScreen.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, 0, 3, 30, 0,
                InputDevice.SOURCE_KEYBOARD));
        mScreen.dispatchKeyEvent(new KeyEvent(t, t + 50, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, 0, 0, 3, 30, 0,
                InputDevice.SOURCE_KEYBOARD));
        assertTrue(Host.runUntil(() -> RemoteSessionTest.sent(from, "hidInfo").size() == 2, 3000));

        List<JsonObject> reports = RemoteSessionTest.sent(from, "hidInfo");
        assertEquals("keyboard", data(reports.get(0)).get("type").getAsString());
        // [modifiers][reserved][key1..key6]: usage 0x04 is "a".
        assertEquals("0000040000000000", data(reports.get(0)).get("data").getAsString());
        // Releasing the key sends an empty report, with all eight bytes zero.
        assertEquals("0000000000000000", data(reports.get(1)).get("data").getAsString());

        // With Shift held, Shift goes in the modifiers and "a" still takes the first key slot.
        int shiftFrom = mPc.sentControl().size();
        // Both the generic and the left Shift meta bits are set, as a real left Shift press would
        // report them.
        int shift = KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON;
        t = SystemClock.uptimeMillis();
        mScreen.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0, shift, 3, 42, 0,
                InputDevice.SOURCE_KEYBOARD));
        mScreen.dispatchKeyEvent(new KeyEvent(t, t + 20, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, shift, 3, 30, 0,
                InputDevice.SOURCE_KEYBOARD));
        mScreen.dispatchKeyEvent(new KeyEvent(t, t + 50, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, 0, shift, 3, 30, 0,
                InputDevice.SOURCE_KEYBOARD));
        mScreen.dispatchKeyEvent(new KeyEvent(t, t + 70, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0, 3, 42, 0,
                InputDevice.SOURCE_KEYBOARD));
        // Four reports are expected, one per down or up event. The third one (A released while
        // Shift is held) is not checked here.
        assertTrue(Host.runUntil(() -> RemoteSessionTest.sent(shiftFrom, "hidInfo").size() == 4, 3000));

        reports = RemoteSessionTest.sent(shiftFrom, "hidInfo");
        // Modifier byte 02 is Left Shift in the USB HID keyboard report, sent as soon as Shift
        // alone goes down.
        assertEquals("0200000000000000", data(reports.get(0)).get("data").getAsString());
        assertEquals("0200040000000000", data(reports.get(1)).get("data").getAsString());
        assertEquals("0000000000000000", data(reports.get(3)).get("data").getAsString());
    }

    @Test
    public void c_softKeyboardAndShortcutBarSendKeys() {
        // The activity is put in multi-window mode before the keyboard button is clicked.
        shadowOf(mScreen).setInMultiWindowMode(true);
        mScreen.findViewById(R.id.btn_keyboard).performClick();
        int from = mPc.sentControl().size();

        KeyboardEditText input = mScreen.findViewById(R.id.input);
        // Committing text through the input connection acts as an input method would, without any
        // key events.
        input.onCreateInputConnection(new EditorInfo()).commitText("hi", 1);
        // The shortcut-key bar above the keyboard: Ctrl+C as one combination.
        View bar = mScreen.findViewById(R.id.linearButtons);
        assertTrue(clickText(bar, "Ctrl+C"));
        assertTrue(Host.runUntil(() -> RemoteSessionTest.sent(from, "touchInfo").size() == 2, 3000));

        List<JsonObject> keys = RemoteSessionTest.sent(from, "touchInfo");
        // The whole payload is compared as text, so Gson's field order, which follows insertion
        // order, must match too. Text from the soft keyboard goes as type 0 with the full string,
        // and the shortcut goes as type 5 with one entry per key.
        assertEquals("{\"type\":\"keyboard\",\"data\":{\"virtual\":1,\"type\":0,\"data\":[{\"str\":\"hi\",\"action\":0,\"usageId\":0}]}}",
                data(keys.get(0)).toString());
        assertEquals("{\"type\":\"keyboard\",\"data\":{\"virtual\":1,\"type\":5,\"data\":[{\"str\":\"Ctrl\",\"action\":0,\"usageId\":0},"
                + "{\"str\":\"c\",\"action\":0,\"usageId\":0}]}}", data(keys.get(1)).toString());
    }

    /**
     * Searches the view tree depth first and clicks the first TextView whose text equals text. It
     * returns false if nothing matches. performClick returns false when the view has no click
     * listener, so the caller's assert also needs the button to handle the click.
     */
    private static boolean clickText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.performClick();
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (clickText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void d_virtualMouseClicksAndMovesThePcCursor() {
        mScreen.findViewById(R.id.btn_mouse).performClick();
        DraggableMouserView mouse = mScreen.findViewById(R.id.draggableMouserView);
        assertEquals(View.VISIBLE, mouse.getVisibility());
        View container = mouse.findViewById(R.id.containerView);
        View left = mouse.findViewById(R.id.iv_mouser_left);
        // Below a bar, the mouse's own touch coordinates are not the window's.
        mouse.setTranslationY(40);
        // Window positions include the 40 px shift. The touch point in the mouse's own frame is
        // therefore the button's window position minus the mouse's, plus half the button size. For
        // example, a button at window x 300 in a mouse at 200, 80 px wide, is hit at x 140.
        int[] self = new int[2];
        mouse.getLocationInWindow(self);
        int[] at = new int[2];
        left.getLocationInWindow(at);
        int from = mPc.sentControl().size();

        // Press and release the left button: it shows pressed while held.
        long t = SystemClock.uptimeMillis();
        float bx = at[0] - self[0] + left.getWidth() / 2f;
        float by = at[1] - self[1] + left.getHeight() / 2f;
        mouse.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, bx, by, InputDevice.SOURCE_TOUCHSCREEN, MotionEvent.TOOL_TYPE_FINGER));
        // The background drawable's resource id shows the pressed or normal state; it changes at
        // the down and up events.
        assertEquals(R.drawable.ic_mouse_top_left_pressed, shadowOf(left.getBackground()).getCreatedFromResId());
        mouse.dispatchTouchEvent(touch(t, t + 30, MotionEvent.ACTION_UP, bx, by, InputDevice.SOURCE_TOUCHSCREEN, MotionEvent.TOOL_TYPE_FINGER));
        assertEquals(R.drawable.ic_mouse_top_left_normal, shadowOf(left.getBackground()).getCreatedFromResId());
        // Drag the mouse body 60 px to the right, as a finger moves, in steps: the PC cursor follows.
        // Held by its left edge, clear of the buttons.
        float gx = container.getLeft() + 10;
        float gy = container.getTop() + container.getHeight() / 2f;
        // The container's left edge before the drag; after the drag it must lie exactly 60 px
        // further right.
        int startLeft = container.getLeft();
        t = SystemClock.uptimeMillis();
        mouse.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, gx, gy, InputDevice.SOURCE_TOUCHSCREEN, MotionEvent.TOOL_TYPE_FINGER));
        // Moves at dx 0, 20, 40 and 60, then one more at 60, all sharing the down time t with
        // rising event times.
        for (int dx = 0; dx <= 60; dx += 20) {
            mouse.dispatchTouchEvent(touch(t, t + 20 + dx, MotionEvent.ACTION_MOVE, gx + dx, gy, InputDevice.SOURCE_TOUCHSCREEN, MotionEvent.TOOL_TYPE_FINGER));
        }
        mouse.dispatchTouchEvent(touch(t, t + 100, MotionEvent.ACTION_MOVE, gx + 60, gy, InputDevice.SOURCE_TOUCHSCREEN, MotionEvent.TOOL_TYPE_FINGER));
        mouse.dispatchTouchEvent(touch(t, t + 120, MotionEvent.ACTION_UP, gx + 60, gy, InputDevice.SOURCE_TOUCHSCREEN, MotionEvent.TOOL_TYPE_FINGER));
        assertEquals(startLeft + 60, container.getLeft());
        // Four messages: left press, left release, and two cursor positions.
        assertTrue(Host.runUntil(() -> RemoteSessionTest.sent(from, "touchInfo").size() == 4, 3000));

        List<JsonObject> msgs = RemoteSessionTest.sent(from, "touchInfo");
        assertEquals(1, data(data(msgs.get(0))).get("left").getAsInt());
        // The button press carries no position, only the button state.
        assertFalse(data(data(msgs.get(0))).has("x"));
        assertEquals(0, data(data(msgs.get(1))).get("left").getAsInt());
        // Moves under 50 px are held back: the cursor goes from the start to the end position.
        float x1 = data(data(msgs.get(2))).get("x").getAsFloat();
        float x2 = data(data(msgs.get(3))).get("x").getAsFloat();
        // For example, with a scale of 2.0 the two reported x values are 120 PC pixels apart.
        assertEquals(60 * scale(), x2 - x1, 0.01);

        // The scroll-up button turns the PC's wheel up a notch.
        View up = mouse.findViewById(R.id.mouser_cursor_up);
        up.getLocationInWindow(at);
        // A fresh index, so only the wheel message is read and the mouse messages above are
        // skipped.
        int wheelFrom = mPc.sentControl().size();
        t = SystemClock.uptimeMillis();
        float ux = at[0] - self[0] + up.getWidth() / 2f;
        float uy = at[1] - self[1] + up.getHeight() / 2f;
        mouse.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, ux, uy, InputDevice.SOURCE_TOUCHSCREEN, MotionEvent.TOOL_TYPE_FINGER));
        mouse.dispatchTouchEvent(touch(t, t + 30, MotionEvent.ACTION_UP, ux, uy, InputDevice.SOURCE_TOUCHSCREEN, MotionEvent.TOOL_TYPE_FINGER));
        assertTrue(Host.runUntil(() -> RemoteSessionTest.sent(wheelFrom, "touchInfo").size() == 1, 3000));
        JsonObject wheel = data(data(RemoteSessionTest.sent(wheelFrom, "touchInfo").get(0)));
        // The wheel message is type 1, and a negative y is taken as the upward turn.
        assertEquals(1, wheel.get("type").getAsInt());
        assertTrue(wheel.get("y").getAsFloat() < 0);
    }

    @Test
    public void e_onAMijiaLaptopFingerAndPenGoAsHidReports() {
        // With this flag set, screen touches go as hidInfo reports instead of touchInfo mouse
        // messages.
        ApplicationConfig.getInstance().setSupportMiIOT(true);
        int from = mPc.sentControl().size();
        long t = SystemClock.uptimeMillis();
        mSurface.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 100, 60,
                InputDevice.SOURCE_TOUCHSCREEN, MotionEvent.TOOL_TYPE_FINGER));
        // The stylus event reuses the same time and point but has a stylus source and tool, so it
        // yields a pen report rather than a second touch contact.
        mSurface.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 100, 60,
                InputDevice.SOURCE_STYLUS, MotionEvent.TOOL_TYPE_STYLUS));
        assertTrue(Host.runUntil(() -> RemoteSessionTest.sent(from, "hidInfo").size() == 2, 3000));

        List<JsonObject> reports = RemoteSessionTest.sent(from, "hidInfo");
        // Touch screen: [tip|in range][contact 0][x LE][y LE][1 contact], x and y in 0..0x7FFF of the PC screen.
        String screen = data(reports.get(0)).get("data").getAsString();
        assertEquals("touchScreen", data(reports.get(0)).get("type").getAsString());
        // Byte 03 sets tip and in range, and byte 00 is contact 0. x starts at hex digit 4, y at
        // digit 8, and the contact count at digit 12.
        assertEquals("0300", screen.substring(0, 4));
        // For example, with a scale of 2.0: 200 / 1920 × 0x7FFF ≈ 3413, with a tolerance of 1 for
        // rounding.
        assertEquals(100 * scale() / SOURCE_WIDTH * 0x7FFF, le16(screen, 4), 1);
        assertEquals(60 * scaleY() / SOURCE_HEIGHT * 0x7FFF, le16(screen, 8), 1);
        assertEquals("01", screen.substring(12));
        // Pen: [tip|in range][x LE][y LE][pressure LE][tilts], x and y in the pen's logical range.
        String pen = data(reports.get(1)).get("data").getAsString();
        assertEquals("pen", data(reports.get(1)).get("type").getAsString());
        assertEquals("11", pen.substring(0, 2));
        // The pen's x and y are scaled the same way, but against the pen's own ranges. The
        // pressure word at digit 10 is expected to be 0x1000 for the helper's pressure of 0.5.
        assertEquals(100 * scale() / SOURCE_WIDTH * 21240, le16(pen, 2), 1);
        assertEquals(60 * scaleY() / SOURCE_HEIGHT * 15980, le16(pen, 6), 1);
        assertEquals(0x1000, le16(pen, 10));

        // A second finger touching down is a new contact: tip and in range, contact 1, 2 contacts.
        int secondFrom = mPc.sentControl().size();
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i].x = 100 + 100 * i;
            coords[i].y = 60;
            coords[i].pressure = 0.5f;
        }
        // ACTION_POINTER_DOWN (5), with pointer index 1 placed in the index bits (shift 8), gives
        // 0x105: the second pointer, at x 200, has gone down.
        int pointerDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        mSurface.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, pointerDown, 2, props, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0));
        assertTrue(Host.runUntil(() -> RemoteSessionTest.sent(secondFrom, "hidInfo").size() == 1, 3000));

        String second = data(RemoteSessionTest.sent(secondFrom, "hidInfo").get(0)).get("data").getAsString();
        // The report for the new pointer names contact 01 and a count of 02.
        assertEquals("0301", second.substring(0, 4));
        assertEquals("02", second.substring(12));
    }

    @Test
    public void f_straightDragMovesThePcCursor() {
        int from = mPc.sentControl().size();
        long t = SystemClock.uptimeMillis();
        // One finger drags straight to the right: y does not change.
        mSurface.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 100, 60,
                InputDevice.SOURCE_TOUCHSCREEN, MotionEvent.TOOL_TYPE_FINGER));
        mSurface.dispatchTouchEvent(touch(t, t + 20, MotionEvent.ACTION_MOVE, 160, 60,
                InputDevice.SOURCE_TOUCHSCREEN, MotionEvent.TOOL_TYPE_FINGER));
        mSurface.dispatchTouchEvent(touch(t, t + 40, MotionEvent.ACTION_MOVE, 220, 60,
                InputDevice.SOURCE_TOUCHSCREEN, MotionEvent.TOOL_TYPE_FINGER));
        mSurface.dispatchTouchEvent(touch(t, t + 60, MotionEvent.ACTION_UP, 220, 60,
                InputDevice.SOURCE_TOUCHSCREEN, MotionEvent.TOOL_TYPE_FINGER));
        assertTrue(Host.runUntil(() -> RemoteSessionTest.sent(from, "touchInfo").size() == 2, 3000));

        // The PC cursor follows the finger, button up.
        List<JsonObject> moves = RemoteSessionTest.sent(from, "touchInfo");
        JsonObject end = data(data(moves.get(1)));
        assertEquals("mouse", data(moves.get(1)).get("type").getAsString());
        assertEquals(0, end.get("left").getAsInt());
        assertEquals(160 * scale(), data(data(moves.get(0))).get("x").getAsFloat(), 0.01);
        assertEquals(220 * scale(), end.get("x").getAsFloat(), 0.01);
        assertEquals(60 * scaleY(), end.get("y").getAsFloat(), 0.01);
    }

    /** The little-endian 16-bit value at hex digit {@code at}. */
    private static int le16(String hex, int at) {
        // Swaps the two bytes of a four-digit slice. For example, digits "550D" become "0D55",
        // which is 3413.
        return Integer.parseInt(hex.substring(at + 2, at + 4) + hex.substring(at, at + 2), 16);
    }

    /** Input keeps the session open; 30 minutes without any close it, and the app, with its notice. */
    @Test
    public void z_thirtyMinutesWithoutInputCloseTheSession() {
        // idleFor moves the main looper's clock forward, so the idle timer runs without real
        // waiting. At 29 minutes the session must still be playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29));
        assertFalse(Host.runUntil(() -> !ConnectionStateManager.getInstance().isPlaying(), 500));

        // Two more minutes, 31 in total, pass the 30-minute limit. Then the logout dialog shows
        // and the app sends the oper 31 close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof MiLogOutDialog, 3000));
        assertTrue(mPc.sentControl().contains("{\"oper\":31,\"dev\":0}"));
        String shown = Host.screen(mScreen);
        assertTrue(shown, shown.contains(String.format(mScreen.getString(R.string.quit_out_no_ctrl), 30)));
        // The action is empty: the app is expected to end by itself after its notice.
        assertTrue(Host.appEnds(() -> { }, 10_000));
    }
}
