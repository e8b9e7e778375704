/*
 * Runs under Robolectric in name order. Before each test, RemoteSessionTest signs in and binds;
 * after it, the test's screen is closed. The a-tests register shortcuts on the app server, which
 * reach the app either when the screen first plays or through a push from PcPeerStandIn. They wait
 * for the server to mark each shortcut done, then inspect the pinned ShortcutInfo through
 * ShortcutManager. The b-test starts the splash screen with a pinned shortcut's intent and reads
 * what the PC launched. The c-test shares a content URI served by NotesAppFiles and waits for the
 * file on the PC. startSplashWhileRunning plays a hot start for the last two.
 */
package com.xiaomi.remotecontrol.file.shortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melrino.mipad.R;
import com.melrino.standin.Host;
import com.melrino.standin.appserver.AppServerStandIn;
import com.melrino.standin.device.PcPeerStandIn;
import com.xiaomi.remotecontrol.ui.RemoteControlActivity;
import com.xiaomi.remotecontrol.ui.RemoteSessionTest;
import com.xiaomi.remotecontrol.ui.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

/**
 * Launcher shortcuts pushed by the app server or the PC, starting the app from one, and sharing files
 * into the app. The first test makes the process's first connection (when the app asks the server for
 * shortcuts), so the tests run in name order.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShortcutTest {
    /**
     * Shortcuts are added for the same user that RemoteSessionTest signs in.
     */
    private static final String USER = RemoteSessionTest.USER;
    /**
     * An app-op code passed to setMode as it is; a4 switches it between ignored and allowed.
     */
    private static final int OP_CREATE_DESKTOP_SHORTCUT = 10017;

    private final PcPeerStandIn mPc = PcPeerStandIn.get();
    private final Application mApp = RuntimeEnvironment.getApplication();
    private AppServerStandIn mServer;
    private ActivityController<RemoteControlActivity> mScreen;

    @Before
    public void setUp() {
        // The server returned here is the one the tests add shortcuts to and ask whether they are
        // done.
        mServer = RemoteSessionTest.signedInAndBound();
    }

    @After
    public void tearDown() {
        // Hands the screen this test opened to RemoteSessionTest.close.
        RemoteSessionTest.close(mScreen);
    }

    /**
     * Pinned shortcut ids are decimal strings, so id 7 is matched against "7". Returns null when
     * no such shortcut is pinned.
     */
    private ShortcutInfo pinned(int id) {
        for (ShortcutInfo info : mApp.getSystemService(ShortcutManager.class).getPinnedShortcuts()) {
            if (info.getId().equals(String.valueOf(id))) {
                return info;
            }
        }
        return null;
    }

    private static Bitmap iconOf(ShortcutInfo info) {
        // The icon and its bitmap are read through ReflectionHelpers by method name.
        Icon icon = ReflectionHelpers.callInstanceMethod(info, "getIcon");
        return ReflectionHelpers.callInstanceMethod(icon, "getBitmap");
    }

    private RemoteControlActivity playingScreen() {
        // Kept in mScreen so tearDown closes it. The method then waits up to 10 s for the session
        // to play.
        mScreen = RemoteSessionTest.openRemoteScreen();
        assertTrue(Host.runUntil(RemoteSessionTest::playing, 10_000));
        return mScreen.get();
    }

    /** The launcher starts the app's launcher activity while the app runs in its task (a hot start). */
    private void startSplashWhileRunning(Intent intent) {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, intent);
        // Marks the splash as not the root of its task, which is how it sees that it was started
        // into the app's running task.
        shadowOf(splash.get()).setIsTaskRoot(false);
        // Not the task's root: the splash screen finishes in onCreate (so Android skips its onStart).
        splash.create();
        // The splash must already be finishing after create, before the test destroys it.
        assertTrue(splash.get().isFinishing());
        splash.destroy();
        // Back in front: the remote screen resumes.
        mScreen.pause().resume();
    }

    // ---- job 1: shortcuts from the server and the PC ----

    @Test
    public void a1_serverShortcutIsPinnedWithItsIconAndReportedDone() {
        // The shortcut exists on the server before the screen plays and no PC push follows, so the
        // app must fetch it itself once it connects.
        int id = mServer.addShortcut(USER, "report", "C:\\Users\\me\\Documents\\report.docx");
        playingScreen();

        assertTrue(Host.runUntil(() -> mServer.isShortcutDone(id), 10_000));
        ShortcutInfo info = pinned(id);
        assertNotNull(info);
        // The short label carries the path and the long label carries the name given to
        // addShortcut.
        assertEquals("C:\\Users\\me\\Documents\\report.docx", info.getShortLabel().toString());
        assertEquals("report", info.getLongLabel().toString());
        Intent launch = info.getIntent();
        // The launch intent goes to SplashActivity with action ACTION_SHORTCUT and the server id
        // as its int extra "id". -1 is only the missing-extra default.
        assertEquals("ACTION_SHORTCUT", launch.getAction());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(id, launch.getIntExtra("id", -1));
        // The icon is the server's one for the file type, not the app's default.
        assertTrue(mServer.requests().toString().contains("GET /download/icons/docx.png"));
        assertFalse(iconOf(info).sameAs(BitmapFactory.decodeResource(mApp.getResources(), R.mipmap.icon_defaut_shortcut)));
    }

    @Test
    public void a2_pcShortcutWithoutAServerIconGetsTheDefaultIcon() {
        playingScreen();
        // Added after the screen plays, so the shortcut reaches the app only through the PC's push
        // below.
        int id = mServer.addShortcut(USER, "tool", "C:\\tools\\tool.xyz");

        // shortcutJson gives the server's record for this id, and the PC pushes it as it is.
        assertTrue(mPc.pushShortcut(mServer.shortcutJson(id)));
        assertTrue(Host.runUntil(() -> mServer.isShortcutDone(id), 10_000));
        // sameAs compares pixels, so the pinned icon must match the app's default shortcut bitmap
        // decoded from resources.
        assertTrue(iconOf(pinned(id)).sameAs(
                BitmapFactory.decodeResource(mApp.getResources(), R.mipmap.icon_defaut_shortcut)));
    }

    @Test
    public void a2b_pcShortcutWhoseIconIsNoImageGetsTheDefaultIcon() {
        // As on a device, bytes that are no image decode to nothing.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        playingScreen();
        // The icon data is not an image, neither under its hash on the server nor as Base64.
        String notAnImage = Base64.getEncoder().encodeToString("not an image".getBytes(StandardCharsets.UTF_8));
        // notAnImage is Base64 of plain text, so decoding it gives bytes that yield no bitmap.
        int id = mServer.addShortcut(USER, "notes", "C:\\notes\\notes.xyz", 1, notAnImage);

        assertTrue(mPc.pushShortcut(mServer.shortcutJson(id)));
        assertTrue(Host.runUntil(() -> mServer.isShortcutDone(id), 10_000));
        assertTrue(iconOf(pinned(id)).sameAs(
                BitmapFactory.decodeResource(mApp.getResources(), R.mipmap.icon_defaut_shortcut)));
    }

    @Test
    public void a3_existingShortcutIsOnlyReportedDone() {
        playingScreen();
        int first = mServer.addShortcut(USER, "report", "C:\\Users\\me\\Documents\\report.docx");
        // The first push is waited on until done, so the second push finds the shortcut already
        // pinned.
        assertTrue(mPc.pushShortcut(mServer.shortcutJson(first)));
        assertTrue(Host.runUntil(() -> mServer.isShortcutDone(first), 10_000));

        // The PC pushes the same file again: no second pin request, the new one is done at once.
        int again = mServer.addShortcut(USER, "report", "C:\\Users\\me\\Documents\\report.docx");
        assertTrue(mPc.pushShortcut(mServer.shortcutJson(again)));
        assertTrue(Host.runUntil(() -> mServer.isShortcutDone(again), 10_000));
        // Two pushes of the same path leave exactly one pinned shortcut.
        assertEquals(1, mApp.getSystemService(ShortcutManager.class).getPinnedShortcuts().size());
    }

    @Test
    public void a4_withoutThePermissionADialogLeadsToSettingsAndResumeCreatesIt() {
        RemoteControlActivity screen = playingScreen();
        AppOpsManager ops = mApp.getSystemService(AppOpsManager.class);
        // Denied for this app's uid before the push, so the app cannot pin and must ask the user.
        shadowOf(ops).setMode(OP_CREATE_DESKTOP_SHORTCUT, mApp.getApplicationInfo().uid, mApp.getPackageName(),
                AppOpsManager.MODE_IGNORED);
        int id = mServer.addShortcut(USER, "budget", "D:\\budget.xlsx");

        assertTrue(mPc.pushShortcut(mServer.shortcutJson(id)));
        // Waits for an AlertDialog in particular, not just any dialog, to be showing.
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 5000));
        assertTrue(Host.screen(screen).contains(screen.getString(R.string.shortcut_list_update_detected_update)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper's queued work so the activity that the click starts is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        // Only the package of the started component is checked.
        assertEquals("com.miui.securitycenter", settings.getComponent().getPackageName());
        // Nothing is reported done while the permission is still denied.
        assertFalse(mServer.isShortcutDone(id));

        // The user allows shortcuts and comes back.
        shadowOf(ops).setMode(OP_CREATE_DESKTOP_SHORTCUT, mApp.getApplicationInfo().uid, mApp.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // No new push is made: resuming alone must make the app create the pending shortcut.
        mScreen.pause().resume();
        assertTrue(Host.runUntil(() -> mServer.isShortcutDone(id), 10_000));
        assertNotNull(pinned(id));
    }

    // ---- job 2: starting the app from a pinned shortcut ----

    @Test
    public void b_pinnedShortcutLaunchesItsPathOnThePc() {
        playingScreen();
        int id = mServer.addShortcut(USER, "slides", "E:\\talks\\slides.pptx");
        assertTrue(mPc.pushShortcut(mServer.shortcutJson(id)));
        // Waits for the pin itself rather than the done report, since its intent is needed next.
        assertTrue(Host.runUntil(() -> pinned(id) != null, 10_000));

        startSplashWhileRunning(pinned(id).getIntent());

        assertTrue(Host.runUntil(() -> !mPc.launchedShortcuts().isEmpty(), 5000));
        // The PC records each launch as JSON. The first record carries the id, name and path that
        // addShortcut set.
        JsonObject launched = JsonParser.parseString(mPc.launchedShortcuts().get(0)).getAsJsonObject();
        assertEquals(id, launched.get("id").getAsInt());
        assertEquals("slides", launched.get("scName").getAsString());
        assertEquals("E:\\talks\\slides.pptx", launched.get("scPath").getAsString());
    }

    // ---- job 3: sharing a file into the app ----

    @Test
    public void c_sharedFileReachesThePc() throws Exception {
        playingScreen();
        AppOpsManager ops = mApp.getSystemService(AppOpsManager.class);
        // Grants all-files access before the share.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, mApp.getApplicationInfo().uid,
                mApp.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Registers the provider under AUTHORITY, so the content URI below resolves to it.
        Robolectric.setupContentProvider(NotesAppFiles.class, NotesAppFiles.AUTHORITY);

        // setClass sends the share straight to SplashActivity. The URI ends in 42, but the
        // provider serves the same file for any URI.
        Intent share = new Intent(Intent.ACTION_SEND).setClass(mApp, SplashActivity.class).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://" + NotesAppFiles.AUTHORITY + "/42"));
        startSplashWhileRunning(share);

        // The PC keys the file by the provider's display name, notes.txt, not by anything in the
        // URI.
        assertTrue(Host.runUntil(() -> mPc.receivedFiles().containsKey("notes.txt"), 20_000));
        assertEquals("meeting notes", new String(mPc.receivedFiles().get("notes.txt"), StandardCharsets.UTF_8));
    }

    /** Another app's provider: it serves its own file, named only by its display name. */
    public static class NotesAppFiles extends ContentProvider {
        /**
         * The authority that both the registration and the shared URI use.
         */
        static final String AUTHORITY = "com.example.notes.files";
        private File mFile;

        @Override
        public boolean onCreate() {
            // Makes a temporary file holding the 13 bytes of "meeting notes", whose name the app
            // never sees.
            try {
                mFile = Files.createTempFile("note", ".bin").toFile();
                Files.write(mFile.toPath(), "meeting notes".getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                // onCreate cannot throw a checked exception, so the IOException is wrapped.
                throw new UncheckedIOException(e);
            }
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Answers every query with the same single row of display name and size, whatever
            // projection, selection or order is asked for.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            // The size is the file's length, 13 bytes.
            cursor.addRow(new Object[]{"notes.txt", mFile.length()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the same file read-only whatever uri and mode are given.
            return ParcelFileDescriptor.open(mFile, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports text/plain, the same type the share intent declares.
            return "text/plain";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The provider changes nothing: insert returns null, and delete and update report 0
            // rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
