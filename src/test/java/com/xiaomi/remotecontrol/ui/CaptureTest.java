/*
 * Opens a playing remote session through FileTransferTest.openSession and checks the screen's two
 * capture buttons. The screenshot is written through the content resolver into the gallery, and
 * the recording is a file in Pictures that the PC peer reports. Each test clicks a button and then
 * uses Host.runUntil to wait for the screen's banner and for the resolver or the peer to show the
 * outcome.
 */
package com.xiaomi.remotecontrol.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.melrino.mipad.R;
import com.melrino.standin.Host;
import com.melrino.standin.device.PcPeerStandIn;
import com.xiaomi.remotecontrol.file.FileTransferTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

/** The remote screen's screenshot and screen recording buttons over a playing session. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    /**
     * The recording path and key-frame request count read from this peer show what the session
     * asked of the PC.
     */
    private final PcPeerStandIn mPc = PcPeerStandIn.get();
    private ActivityController<RemoteControlActivity> mScreen;

    @Before
    public void connect() throws Exception {
        // The session is opened with 1024 × 1024 × 1024 = 1073741824 as its size argument.
        mScreen = FileTransferTest.openSession(1024L * 1024 * 1024);
    }

    @Test
    public void screenshotIsSavedToTheGallery() {
        // This device has no media provider: the resolver numbers inserted rows from 1 and writes
        // a row's content to the stream registered for it.
        ShadowContentResolver resolver = shadowOf(mScreen.get().getContentResolver());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Registers the Uri of row 1, which the first insert receives, so the image bytes land in
        // png.
        resolver.registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), png);

        mScreen.get().findViewById(R.id.btn_camera).performClick();

        assertTrue(Host.runUntil(() -> visible(R.id.llJP), 3000));
        assertEquals(mScreen.get().getString(R.string.screenshot_successfully_saved_to_system_album), text(R.id.tvJp));
        // The first insert is the screenshot's row.
        ContentValues item = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals(Environment.DIRECTORY_PICTURES, item.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertTrue(item.getAsString(MediaStore.Images.Media.DISPLAY_NAME).endsWith(".png"));
        // A PNG file starts with one signature byte followed by the letters PNG, at offsets 1 to
        // 3.
        assertEquals("PNG", new String(png.toByteArray(), 1, 3, StandardCharsets.US_ASCII));
        // Published once written.
        assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues()
                .getAsInteger(MediaStore.Images.Media.IS_PENDING));
    }

    @Test
    public void recordingLeavesAnMp4InPictures() {
        mScreen.get().findViewById(R.id.btn_computer_camera).performClick();

        // Recording counts as started once the peer reports a path and at least one key frame has
        // been asked for.
        assertTrue(Host.runUntil(() -> mPc.recordingPath() != null && mPc.keyFrameRequests() > 0, 3000));
        String path = mPc.recordingPath();
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        assertEquals(pictures, new File(path).getParentFile());
        assertTrue(path.endsWith(".mp4"));
        assertTrue(visible(R.id.llLuPing));

        // A second click on the same button stops the recording.
        mScreen.get().findViewById(R.id.btn_computer_camera).performClick();

        // The path clears when recording stops, and by then the file must hold data.
        assertTrue(Host.runUntil(() -> mPc.recordingPath() == null, 3000));
        assertEquals(mScreen.get().getString(R.string.screen_stopped), text(R.id.tvLuPing));
        assertTrue(new File(path).length() > 0);
    }

    private boolean visible(int id) {
        return mScreen.get().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) mScreen.get().findViewById(id)).getText().toString();
    }
}
