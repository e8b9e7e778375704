/*
 * Each test starts from a remote screen that is already playing. connect calls openSession, which
 * sets up the tablet with an HEVC decoder, all-files access and a fresh external storage
 * directory, sets the server's limits, signs in, and waits until ConnectionStateManager reports
 * playing. Tests then act as the user through share, have PcPeerStandIn offer or refuse files, and
 * poll with Host.runUntil until files arrive or FileTransferManager stops running. Afterwards they
 * check the PC's received files, Downloads, toasts, dialogs and the notice views. openSession is
 * public and static, so it needs no test instance.
 */
package com.xiaomi.remotecontrol.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import com.melrino.mipad.R;
import com.melrino.standin.Host;
import com.melrino.standin.appserver.AppServerStandIn;
import com.melrino.standin.device.PcPeerStandIn;
import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.passport.standin.AccountStore;
import com.xiaomi.remotecontrol.ApplicationConfig;
import com.xiaomi.remotecontrol.http.MiAccountApi;
import com.xiaomi.remotecontrol.state.ConnectionStateManager;
import com.xiaomi.remotecontrol.state.DeviceBoundInfo;
import com.xiaomi.remotecontrol.ui.RemoteControlActivity;
import com.xiaomi.remotecontrol.ui.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

/**
 * Files between the tablet and the PC stand-in over a connected remote session: sending a file shared
 * into the app, receiving the PC's files into Downloads, and the refusals and limits on the way.
 */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {
    /**
     * The same id is used for the server's limits and for the signed-in account, so the limits
     * apply to the session's user.
     */
    private static final String USER = "10001";
    /** The server's per-file limit; the day's quota is this plus 50 MiB. */
    private static final long LIMIT = 26L * 1024 * 1024;

    /**
     * The PC side: tests read its received files and make it offer files or refuse the next one.
     */
    private final PcPeerStandIn mPc = PcPeerStandIn.get();
    private Application mApp;
    private ActivityController<RemoteControlActivity> mScreen;

    @Before
    public void connect() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // If the session never reaches playing, the assertion inside openSession fails the test
        // before any of its own steps run.
        mScreen = openSession(LIMIT);
    }

    /**
     * The remote screen over a playing session with the PC stand-in, opened the way LoginHandler opens
     * it: signed in, with the app server's token and a random code. The server's file transfer limit
     * is set first (the app reads it once per process).
     */
    public static ActivityController<RemoteControlActivity> openSession(long fileTransferLimit) throws Exception {
        // Host.start returns the app server whose file transfer limit is set further down.
        AppServerStandIn server = Host.start();
        Application app = RuntimeEnvironment.getApplication();
        // The tablet: an HEVC decoder, all-files access granted, shared storage.
        MediaFormat hevc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 3840, 2160);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.device.hevc.decoder")
                .setIsEncoder(false).setIsHardwareAccelerated(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(hevc)
                        .setIsEncoder(false)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build());
        // Grants this app's uid all-files access, so the received files can be written to shared
        // storage such as Downloads.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Each call points external storage at a new temporary directory, so every test starts
        // with an empty Downloads. The count of 130 in moreThan128FilesAllLand depends on this.
        ShadowEnvironment.setExternalStorageDirectory(Files.createTempDirectory("sdcard"));

        // The same value is passed for both limit arguments.
        server.setFileTransferLimit(USER, fileTransferLimit, fileTransferLimit);
        AccountStore.get(app).addAccount(new AccountInfo.Builder().userId(USER).build());
        ApplicationConfig config = ApplicationConfig.getInstance();
        // The token is taken from the second element of the pair that syncGetSSOCallback(0)
        // returns.
        config.setToken(MiAccountApi.syncGetSSOCallback(0).second.token);
        config.setRandomCode("482913");
        config.setCert("cert");
        config.setKey("key");
        // The PC is bound, online and has remote desktop enabled, and the pad is bound as the
        // current one. startRemoteControlActivity is given this state.
        DeviceBoundInfo bound = new DeviceBoundInfo();
        bound.pcBound = true;
        bound.pcOnline = true;
        bound.pcRdpEnabled = true;
        bound.padBound = DeviceBoundInfo.PAD_BOUND_CURRENT;
        // A bare activity plays the login screen. The intent it starts is read back with
        // getNextStartedActivity and used to build the remote screen's controller.
        Activity login = Robolectric.buildActivity(Activity.class).setup().get();
        RemoteControlActivity.startRemoteControlActivity(login, bound);
        ActivityController<RemoteControlActivity> screen = Robolectric.buildActivity(RemoteControlActivity.class,
                shadowOf(login).getNextStartedActivity()).setup();
        // Waits up to 15 s. Every test assumes the session is playing from here on.
        assertTrue(Host.runUntil(() -> ConnectionStateManager.getInstance().isPlaying(), 15000));
        return screen;
    }

    @Test
    public void sharedFileArrivesAtThePc() throws Exception {
        // 10,000 bytes seeded with their count, so each run sends the same content.
        byte[] content = randomBytes(10000);
        File file = write(new File(mApp.getCacheDir(), "report.pdf"), content);

        share(file);

        // The condition also waits for the manager to stop running, so the notice text is read
        // only after the transfer has ended and not just when the file shows up.
        assertTrue(Host.runUntil(() -> mPc.receivedFiles().containsKey("report.pdf") && !transferRunning(), 10000));
        assertArrayEquals(content, mPc.receivedFiles().get("report.pdf"));
        assertEquals(mApp.getString(R.string.send_file_complete), text(R.id.tvFileSendNotice));
    }

    @Test
    public void pcFilesLandInDownloads() throws Exception {
        // This resolves under the temporary storage directory that openSession set, so the folder
        // is created here before use.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // An existing notes.txt forces a name clash. The incoming file must land as notes(1).txt
        // while the old file keeps its content.
        write(new File(downloads, "notes.txt"), "older notes".getBytes());
        byte[] photo = randomBytes(9000);
        Map<String, byte[]> offer = new LinkedHashMap<>();
        offer.put("notes.txt", "PC notes".getBytes());
        offer.put("photo.jpg", photo);

        // offerFiles returns whether the offer was accepted for sending. LinkedHashMap keeps the
        // order: notes.txt first, then photo.jpg.
        assertTrue(mPc.offerFiles(offer));

        // The receive banner shows up only after the files are written; the file checks below run
        // once it is visible.
        assertTrue(Host.runUntil(() -> visible(R.id.ll_file_receive), 10000));
        assertEquals("older notes", new String(Files.readAllBytes(new File(downloads, "notes.txt").toPath())));
        assertEquals("PC notes", new String(Files.readAllBytes(new File(downloads, "notes(1).txt").toPath())));
        assertArrayEquals(photo, Files.readAllBytes(new File(downloads, "photo.jpg").toPath()));
        // At least one broadcast asks the media scanner to scan a file, so the saved files are
        // meant to show up in media apps.
        assertTrue(shadowOf(mApp).getBroadcastIntents().stream()
                .anyMatch(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())));
        // The banner opens the document picker.
        mScreen.get().findViewById(R.id.tv_file_receive_title).performClick();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(mScreen.get()).getNextStartedActivity().getAction());
    }

    @Test
    public void refusedSendSaysSoAtOnce() throws Exception {
        // Only the next file is refused; later sends in the same test would still be accepted.
        mPc.refuseNextFile();

        share(write(new File(mApp.getCacheDir(), "refused.txt"), "no thanks".getBytes()));

        // Well before the 10 s the sender waits for an answer.
        assertTrue(Host.runUntil(() -> visible(R.id.llFileSendNotice) && !transferRunning(), 5000));
        // Compared with a literal text rather than a string resource.
        assertEquals("PC拒绝接收", text(R.id.tvFileSendNotice));
        assertFalse(mPc.receivedFiles().containsKey("refused.txt"));
    }

    @Test
    public void fileOverTheLimitOrTheDaysQuotaIsStopped() throws Exception {
        // One byte over the limit. The toast is checked right after share with no polling, so the
        // size check must happen while the share is handled, with the message formatted with 26.
        share(sparse("big.bin", LIMIT + 1));
        assertEquals(mApp.getString(R.string.cannot_send_files_larger_than_20mb, 26), ShadowToast.getTextOfLatestToast());
        assertFalse(transferRunning());

        // Two files at the limit use all but 24 MiB of the day's 78 MiB; the third does not fit.
        for (String name : new String[]{"day1.bin", "day2.bin"}) {
            // Each file is exactly LIMIT bytes, so it passes the per-file check.
            share(sparse(name, LIMIT));
            // Up to 60 s each, since each file moves 26 MiB to the PC.
            assertTrue(Host.runUntil(() -> mPc.receivedFiles().containsKey(name) && !transferRunning(), 60000));
        }
        // After two 26 MiB files, 24 MiB of the day's quota is left, which is less than this
        // file's 26 MiB, so this one must be stopped.
        share(sparse("day3.bin", LIMIT));
        // The refusal comes as a dialog, and the test waits up to 3 s for it.
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing(), 3000));
        // Host.screen gives the screen's shown text, which must include the day's quota message.
        assertTrue(Host.screen(mScreen.get()).contains(
                mApp.getString(R.string.maximum_transmission_reached_on_the_day_transmission_failed)));
        assertFalse(transferRunning());
        assertFalse(mPc.receivedFiles().containsKey("day3.bin"));
    }

    @Test
    public void moreThan128FilesAllLand() throws Exception {
        Map<String, byte[]> offer = new LinkedHashMap<>();
        // 130 files, two past 128, named part0.txt to part129.txt with contents "part 0" to "part
        // 129".
        for (int i = 0; i < 130; i++) {
            offer.put("part" + i + ".txt", ("part " + i).getBytes());
        }

        assertTrue(mPc.offerFiles(offer));

        assertTrue(Host.runUntil(() -> visible(R.id.ll_file_receive), 15000));
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The last file offered has to arrive intact.
        assertEquals("part 129", new String(Files.readAllBytes(new File(downloads, "part129.txt").toPath())));
        // Counts every entry in Downloads. That the total is exactly 130 holds only because
        // openSession gives each test a new, empty storage directory.
        assertEquals(130, downloads.list().length);
    }

    // ---- the user ----

    /** Shares the file into the app from another app, which brings the remote screen back to the front. */
    private void share(File file) {
        // Shares by file URI, and FLAG_ACTIVITY_BROUGHT_TO_FRONT marks the launch as bringing the
        // running app forward.
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
                .addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // Only create is run on the splash activity.
        Robolectric.buildActivity(SplashActivity.class, send).create();
        // Pausing and resuming the remote screen plays its return to the front after the share.
        mScreen.pause().resume();
    }

    private boolean transferRunning() {
        // The manager's running flag is how tests tell that a transfer has ended.
        return FileTransferManager.getInstance().isRunning();
    }

    private boolean visible(int id) {
        // Only VISIBLE counts; INVISIBLE and GONE both read as hidden.
        return mScreen.get().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        // Assumes the id names a TextView on the remote screen.
        return ((TextView) mScreen.get().findViewById(id)).getText().toString();
    }

    private static byte[] randomBytes(int n) {
        byte[] bytes = new byte[n];
        // Seeded with n, so the same length always gives the same bytes.
        new Random(n).nextBytes(bytes);
        return bytes;
    }

    private static File write(File file, byte[] content) throws Exception {
        Files.write(file.toPath(), content);
        return file;
    }

    private File sparse(String name, long size) throws Exception {
        File file = new File(mApp.getCacheDir(), name);
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // setLength gives the file its full size without writing any content, so files of
            // LIMIT bytes cost no write time.
            raf.setLength(size);
        }
        return file;
    }
}
