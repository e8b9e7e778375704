/*
 * Builds pinned home-screen shortcuts from a Shortcuts entity. create first reads the
 * shortcut-creation app op through reflection. If the op is not allowed, it shows a dialog that
 * can open the system permission editor. Otherwise it starts an asynchronous icon lookup through
 * Glide: a server icon for the file's extension when scType is 1, then a server icon by hash, then
 * the Base64 icon, then the bundled default. createShortcut then asks the launcher to pin the
 * shortcut, with a PendingIntent broadcast to ShortcutReceiver. When a matching shortcut already
 * exists, it notifies ConnectionStateManager directly. The work finishes after create returns, so
 * its true result only means the process started.
 */
package com.xiaomi.remotecontrol.file.shortcut;

import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.melrino.mipad.R;
import com.obmerex.utils.FileUtils;
import com.obmerex.utils.ToastUtils;
import com.xiaomi.remotecontrol.MiApp;
import com.xiaomi.remotecontrol.entity.Shortcuts;
import com.xiaomi.remotecontrol.http.OkHttpHelper;
import com.xiaomi.remotecontrol.state.ConnectionStateManager;
import com.xiaomi.remotecontrol.ui.SplashActivity;
import com.xiaomi.remotecontrol.util.GLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import miuix.appcompat.app.AlertDialog;

public class ShortcutHelper {
    private static final String TAG = "ShortcutHelper";

    /**
     * Glide loads the URL as a Bitmap requested at 144 by 144 pixels and caches both the source
     * and the resized result on disk (DiskCacheStrategy.ALL). The result arrives after this method
     * returns, through cb.onOk with the Bitmap or cb.onError. Callers cast the Object back to
     * Bitmap, so any follow-up work must happen inside those callbacks.
     */
    public static void loadIcon(Context context, String imageUrl, final OkHttpHelper.CommonCallBack cb) {
        RequestOptions requestOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .override(144, 144);

        Glide.with(context)
                .asBitmap()
                .load(imageUrl)
                .apply(requestOptions)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, Transition<? super Bitmap>transition) {
                        cb.onOk(resource);
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        // The error callback always receives null, so handlers must not read its
                        // argument.
                        cb.onError(null);
                    }
                });
    }

    /**
     * An scType of 1 is handled as a file shortcut: the icon is looked up by the file extension of
     * longLabel, and a failed load falls back to loadIconAndCreate. Any other scType goes straight
     * to that fallback. Each branch ends in a call to createShortcut.
     */
    public static void createShortcutWithGlideImage(final Context context, final String shortcutId, final String shortLabel, final String longLabel, final String iconHashName, final String iconBase64, final Class<?> targetActivity, int scType) {
        if (scType == 1) {
            //file short
            final String shortCutUrl = getImageUrlByFilepath(longLabel);
            loadIcon(context, shortCutUrl, new OkHttpHelper.CommonCallBack<Object>() {
                @Override
                public void onOk(@NonNull Object data) {
                    Bitmap bitmap = (Bitmap) data;
                    createShortcut(context, shortcutId, shortLabel, longLabel, bitmap, targetActivity);
                }


                @Override
                public void onError(@Nullable Object data) {
                    loadIconAndCreate(context, shortcutId, shortLabel, longLabel, iconHashName, iconBase64, targetActivity);
                }
            });
        } else {
            loadIconAndCreate(context, shortcutId, shortLabel, longLabel, iconHashName, iconBase64, targetActivity);
        }
    }

    /**
     * Tries icons in this order: a server icon named by iconHashName, then the decoded iconBase64,
     * then R.mipmap.icon_defaut_shortcut. A null or empty hash skips the network load entirely,
     * and a null or empty Base64 string skips decoding.
     */
    private static void loadIconAndCreate(final Context context, final String shortcutId, final String shortLabel, final String longLabel, final String iconHashName, final String iconBase64, final Class<?> targetActivity) {
        if (iconHashName != null && !iconHashName.isEmpty()) {
            // Load Bitmap from URL
            final String imageUrl = getImageUrlByHash(iconHashName);
            loadIcon(context, imageUrl, new OkHttpHelper.CommonCallBack<Object>() {
                @Override
                public void onOk(@NonNull Object data) {
                    Bitmap bitmap = (Bitmap) data;
                    createShortcut(context, shortcutId, shortLabel, longLabel, bitmap, targetActivity);
                }

                @Override
                public void onError(@Nullable Object data) {
                    // Use Bitmap from Base64
                    if (iconBase64 != null && !iconBase64.isEmpty()) {
                        Bitmap bitmap = null;
                        // Base64.decode throws IllegalArgumentException on malformed input, and
                        // BitmapFactory returns null for bytes that are not an image. Both cases
                        // reach the default icon below.
                        try {
                            bitmap = base64ToBitmap(iconBase64);
                        } catch (IllegalArgumentException e) {
                            GLog.e(TAG, e.getMessage());
                        }
                        if (bitmap == null) {
                            bitmap = iconToBitmap(context, R.mipmap.icon_defaut_shortcut);
                        }
                        createShortcut(context, shortcutId, shortLabel, longLabel, bitmap, targetActivity);
                    } else {
                        Bitmap bitmap = iconToBitmap(context, R.mipmap.icon_defaut_shortcut);
                        createShortcut(context, shortcutId, shortLabel, longLabel, bitmap, targetActivity);
                    }
                }
            });
        } else {
            Bitmap bitmap = iconToBitmap(context, R.mipmap.icon_defaut_shortcut);
            createShortcut(context, shortcutId, shortLabel, longLabel, bitmap, targetActivity);
        }
    }

    /**
     * A shortcut counts as existing when any pinned or dynamic shortcut has an equal short label.
     * Ids are not compared. createShortcut fills the short label from its longLabel argument,
     * which is the path.
     */
    private static boolean isShortcutExists(Context context, ShortcutInfoCompat shortcut) {
        List<ShortcutInfoCompat> existingShortcuts = ShortcutManagerCompat.getShortcuts(context, ShortcutManagerCompat.FLAG_MATCH_PINNED | ShortcutManagerCompat.FLAG_MATCH_DYNAMIC);
        for (ShortcutInfoCompat existingShortcut : existingShortcuts) {
            if (existingShortcut.getShortLabel().equals(shortcut.getShortLabel())) {
                GLog.log(TAG, "[SC] isShortcutExists true " + shortcut.getShortLabel());
                return true;
            }
        }
        GLog.e(TAG, "[SC] isShortcutExists false");
        return false;
    }

    public static String getImageUrlByFilepath(String filepath) {
        // The server icon name is the extension that FileUtils.getFileExtension returns, plus
        // ".png", under the base URL from MiApp.
        return MiApp.getBaseUrl() + "/download/icons/" + FileUtils.getFileExtension(filepath) + ".png";
    }

    public static String getImageUrlByHash(String iconHash) {
        return MiApp.getBaseUrl() + "/download/icons/" + iconHash + ".png";
    }

    /**
     * Uses Base64.DEFAULT decoding. Throws IllegalArgumentException on bad input and returns null
     * when the decoded bytes are not a supported image.
     */
    public static Bitmap base64ToBitmap(String base64Icon) {
        byte[] decodedString = Base64.decode(base64Icon, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }

    public static Bitmap iconToBitmap(Context context, int id) {
        return BitmapFactory.decodeResource(context.getResources(), id);
    }

    /**
     * Returns false when the app op is not allowed or the reflective check fails. Either way no
     * shortcut is built. In the settings branch, the listener receives onClick(null) before the
     * permission editor opens. A true result comes back before the icon load and the pin request
     * have finished.
     */
    public static boolean create(Context context, Shortcuts shortcut, View.OnClickListener listener) {
        try {
            if (!checkPermission(context)) {
                new AlertDialog.Builder(context)
                        .setMessage(context.getString(R.string.shortcut_list_update_detected_update))
                        .setPositiveButton(context.getString(R.string.go_to_settings), (dialog, which) -> {
                            if (listener != null) {
                                listener.onClick(null);
                            }
                            Toast.makeText(context, context.getString(R.string.please_open_desktop_shortcut_permissions2), Toast.LENGTH_SHORT).show();
                            openShortcutPermission(context);
                        })
                        .setNegativeButton(context.getString(R.string.later), (dialog, which) -> {
                            Toast.makeText(context, context.getString(R.string.later_on_please_go_to_the_grant_settings), Toast.LENGTH_SHORT).show();
                        })
                        .create()
                        .show();
                return false;
            }
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            GLog.e(TAG, e.getMessage());
            return false;
        }
        // The id must be an integer in text form, because createShortcut runs Integer.parseInt on
        // it. A non-numeric id throws NumberFormatException inside the Glide callback, not here.
        createShortcutWithGlideImage(context, shortcut.getId().toString(), shortcut.getScName(), shortcut.getScPath(), shortcut.getIconHashName(), shortcut.getIcon(), SplashActivity.class, shortcut.getScType());
        return true;
    }

    private static void createShortcut(Context context, String shortcutId, String shortLabel, String longLabel, Bitmap bitmap, Class<?> targetActivity) {
        // The launch intent carries id, name and path as extras with the action "ACTION_SHORTCUT",
        // so the target activity can tell a shortcut launch apart and know which entry was opened.
        Intent shortcutIntent = new Intent(context, targetActivity);
        shortcutIntent.setAction("ACTION_SHORTCUT");
        shortcutIntent.putExtra("id", Integer.parseInt(shortcutId));
        shortcutIntent.putExtra("name", shortLabel);
        shortcutIntent.putExtra("path", longLabel);

        IconCompat icon = IconCompat.createWithBitmap(bitmap);

        // The short label is taken from longLabel (the path) and the long label from shortLabel
        // (the name). isShortcutExists matches on the short label.
        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(context, shortcutId)
                .setShortLabel(longLabel)
                .setLongLabel(shortLabel)
                .setIcon(icon)
                .setIntent(shortcutIntent)
                .build();

        if (!isShortcutExists(context, shortcut)) {
            GLog.log(TAG, "[SC] createShortcut* shortcutId: " + shortcutId);
            Intent successIntent = new Intent(context, ShortcutReceiver.class);
            successIntent.setAction("com.xiaomi.remotecontrol.SHORTCUT_RESULT");
            successIntent.putExtra("id", Integer.parseInt(shortcutId));
            successIntent.putExtra("name", shortLabel);
            successIntent.putExtra("path", longLabel);
            // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier pending broadcast that
            // matches this intent, so only the newest pin request's callback stays live.
            // FLAG_IMMUTABLE stops the holder of the IntentSender from filling in the extras.
            PendingIntent successPendingIntent = PendingIntent.getBroadcast(context, 0, successIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            GLog.log(TAG, "[SC] createShortcut requestPinShortcut: " + successIntent.toUri(0));
            // requestPinShortcut returns true once the launcher has accepted the request. The
            // success broadcast reaches ShortcutReceiver only after the shortcut is actually
            // pinned.
            boolean result = ShortcutManagerCompat.requestPinShortcut(context, shortcut, successPendingIntent.getIntentSender());
            ToastUtils.show(result ? context.getString(R.string.short_cut_create_result_ok) : context.getString(R.string.short_cut_create_result_failed));
        } else {
            // This sends the same id-based notification that ShortcutReceiver sends after a pin
            // succeeds, so callers see one signal whether the shortcut is new or already present.
            int id = Integer.parseInt(shortcutId);
            ConnectionStateManager.getInstance().notifyShortcutCreated(id);
            ToastUtils.show(context.getString(R.string.short_cut_created_already));
        }
    }

    /**
     * The integer-op overload of AppOpsManager.checkOpNoThrow is not part of the public API, so it
     * is looked up reflectively. Lookup or invocation failures propagate as the declared checked
     * exceptions. Only MODE_ALLOWED counts as granted; every other mode, including MODE_IGNORED
     * and MODE_DEFAULT, returns false.
     */
    public static boolean checkPermission(Context context) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        // MIUI app op for creating desktop shortcuts, queried via reflection
        final int OP_CREATE_DESKTOP_SHORTCUT = 10017;
        AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        String pkg = context.getPackageName();
        int uid = context.getApplicationInfo().uid;
        @SuppressLint("DiscouragedPrivateApi") final Method checkOpNoThrowMethod = Class.forName(AppOpsManager.class.getName()).getDeclaredMethod("checkOpNoThrow", int.class, int.class, String.class);
        int result = (int) checkOpNoThrowMethod.invoke(ops, OP_CREATE_DESKTOP_SHORTCUT, uid, pkg);
        return result == AppOpsManager.MODE_ALLOWED;
    }

    public static void openShortcutPermission(Context context) {
        try {
            // Opens the system security app's permission editor for this package through an
            // explicit component. If that component is missing, the failure (such as
            // ActivityNotFoundException) is logged and swallowed, so the caller gets no signal.
            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.putExtra("extra_pkgname", context.getPackageName());
            intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity"));
            context.startActivity(intent);
        } catch (Exception e) {
            GLog.e(TAG,"[SC] openShortcutPermission 小米应用权限 Exception:" + e.getMessage());
            e.printStackTrace();
        }
    }
}
