/*
 * Creates pinned home-screen shortcuts that reopen a target activity with an id, a host name and a
 * file path, after picking an icon through a fallback chain. createShortcutWithGlideImage starts
 * the chain. It tries an icon named after the file extension (only when isHashName is 1), then an
 * icon named by hash, then a Base64 image, then the bundled default. Each remote step is an
 * asynchronous Glide load, and its failure callback starts the next step. createShortcut then asks
 * the launcher to pin the shortcut, or posts a ShortCutResultEvent at once when a shortcut for the
 * same path already exists.
 */
package com.obmerex.utils;

import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.melrino.mipad.R;
import com.melrino.mipad.activity.GlobalConfig;
import com.melrino.mipad.broadcast.MiShortcutResultReceiver;
import com.melrino.mipad.event.ShortCutResultEvent;
import com.melrino.mipad.okgo.MiOkGoHelper;
import com.orhanobut.logger.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ShortcutHelper {

    public final static int CREATED_SUCCESSFULLY = 1;
    public final static int CREATION_FAILED = 0;
    public final static int NO_PERMISSION = -1;

    /**
     * Loads url as a bitmap resized to 144x144 with DiskCacheStrategy.ALL and reports back
     * asynchronously. onOk receives the Bitmap, which callers cast back, and onError always
     * receives null.
     */
    public static void loadIcon(Context context, String url, MiOkGoHelper.CommonCallBack cb) {
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .override(144, 144);
        Glide.with(context)
                .asBitmap()
                .load(url)
                .apply(options)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        cb.onOk(resource);
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        cb.onError(null);
                    }
                });
    }


    public static void createShortcutWithGlideImage(final Context context,
                                                    final String shortcutId/*"id"*/,
                                                    final String shortLabel,//host name
                                                    final String longLabel,//file path
                                                    final String iconHashName/*"hash_name"*/,
                                                    final String fileName,
                                                    final String imgB64,//base64
                                                    final Class<?> targetActivity,
                                                    int isHashName
    ) {

        // Only the value 1 tries the extension icon first; any other value skips straight to the
        // hash-based stage.
        if (isHashName == 1) {
            // The URL is built from the extension of longLabel, so an extension "pdf" asks for an
            // icon file ending in "pdf.png".
            String imageUrl = getImageUrlByFilepath(longLabel);
            loadIcon(context, imageUrl, new MiOkGoHelper.CommonCallBack() {
                @Override
                public void onOk(Object response) {
                    Bitmap iconBitmap = (Bitmap) response;
                    createShortcut(context, shortcutId, shortLabel, longLabel, iconBitmap, targetActivity);
                }

                @Override
                public void onError(Object response) {
                    // A failed extension icon does not stop the chain: the hash icon, the Base64
                    // image and the default icon are still tried.
                    loadIconAndCreate(context, shortcutId, shortLabel, longLabel, iconHashName, imgB64, targetActivity);
                }
            });
        } else {
            loadIconAndCreate(context, shortcutId, shortLabel, longLabel, iconHashName, imgB64, targetActivity);
        }
    }

    private static void loadIconAndCreate(final Context context,
                                          final String shortcutId, //"id"
                                          final String shortLabel, //host name
                                          final String longLabel, //file path
                                          final String hashName, //"hash_name"
                                          final String imgB64, //base64
                                          final Class<?> targetActivity) {
        // A null or empty hashName goes straight to the default icon, even when imgB64 holds an
        // image, because the Base64 step is only reached from a failed hash load.
        if (hashName != null && !hashName.isEmpty()) {
            String iconUrl = getImageUrlByHash(hashName);
            loadIcon(context, iconUrl, new MiOkGoHelper.CommonCallBack() {
                @Override
                public void onOk(Object response) {
                    Bitmap iconBitmap = (Bitmap) response;
                    createShortcut(context, shortcutId, shortLabel, longLabel, iconBitmap, targetActivity);
                }

                @Override
                public void onError(Object response) {
                    if (imgB64 != null && !imgB64.isEmpty()) {
                        Bitmap iconBitmap = null;
                        try {
                            // Base64.decode throws IllegalArgumentException on malformed text, and
                            // decodeByteArray returns null for bytes that are not an image. In
                            // both cases iconBitmap stays null and the default icon below is used.
                            iconBitmap = base64ToBitmap(imgB64);
                        } catch (IllegalArgumentException e) {
                            Logger.e(e.getMessage());
                        }
                        if (iconBitmap == null) {
                            iconBitmap = iconToBitmap(context, R.mipmap.icon_defaut_shortcut);
                        }
                        createShortcut(context, shortcutId, shortLabel, longLabel, iconBitmap, targetActivity);
                    } else {
                        Bitmap defaultBitmap = iconToBitmap(context, R.mipmap.icon_defaut_shortcut);
                        createShortcut(context, shortcutId, shortLabel, longLabel, defaultBitmap, targetActivity);
                    }
                }
            });
        } else {
            Bitmap defaultBitmap = iconToBitmap(context, R.mipmap.icon_defaut_shortcut);
            createShortcut(context, shortcutId, shortLabel, longLabel, defaultBitmap, targetActivity);
        }
    }

    /**
     * Finds duplicates by short label only, among this app's dynamic and pinned shortcuts.
     * createShortcut sets the short label to the file path, so two shortcuts for the same path
     * count as one even when their ids differ.
     */
    private static boolean isShortcutExists(Context context, ShortcutInfoCompat shortcut) {
        List<ShortcutInfoCompat> shortcutInfoCompatList = ShortcutManagerCompat.getShortcuts(context,
                ShortcutManagerCompat.FLAG_MATCH_DYNAMIC | ShortcutManagerCompat.FLAG_MATCH_PINNED);
        for (ShortcutInfoCompat shortcutInfoCompat : shortcutInfoCompatList) {
            if (shortcutInfoCompat.getShortLabel().equals(shortcut.getShortLabel())) {
                Logger.d("SC isShortcutExists true " + shortcut.getShortLabel());
                return true;
            }
        }
        Logger.d("SC isShortcutExists false");
        return false;
    }

    public static String getImageUrlByFilepath(String str) {
        String ext = FileUtils.getFileExtension(str);

        return "https://assets.example/download/icons/" + ext +".png";
    }

    /**
     * Uses str as the icon name as given, so "abc" asks for "abc.png" under the same base path.
     */
    public static String getImageUrlByHash(String str) {

        return "https://assets.example/download/icons/" + str +".png";
    }

    public static Bitmap base64ToBitmap(String base64) {
        byte[] decode = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decode, 0, decode.length);
    }

    /**
     * Decodes a bundled resource into a Bitmap at the density chosen by the context's resources.
     */
    public static Bitmap iconToBitmap(Context context, int drawableId) {
        return BitmapFactory.decodeResource(context.getResources(), drawableId);
    }

    /**
     * shortcutId must be a decimal integer string, because it is parsed with Integer.parseInt for
     * the extras and for the event; a non-numeric id throws NumberFormatException. The raw string
     * is still used as the shortcut id and in the result broadcast.
     */
    private static void createShortcut(Context context,
                                       String shortcutId, //"id"
                                       String scName, //host name
                                       String scPath, //file path
                                       Bitmap iconBitmap, final Class<?> targetActivity) {
        Intent intent = new Intent(context, targetActivity);
        // The launcher starts targetActivity with this action and the int id, name and path
        // extras, which the activity can read back.
        intent.setAction("ACTION_SHORTCUT");
        intent.putExtra("id", Integer.parseInt(shortcutId));
        intent.putExtra("name", scName);
        intent.putExtra("path", scPath);

        IconCompat iconCompat = IconCompat.createWithBitmap(iconBitmap);
        ShortcutInfoCompat shortcutInfo =
                new ShortcutInfoCompat.Builder(context, shortcutId)
                        .setShortLabel(scPath)//Must be the filepath in order to detect whether a shortcut was created
                        .setLongLabel(scName)//Must be the hostname in order to identify the created shortcut
                        .setIcon(iconCompat)
                        .setIntent(intent)
                        .build();

        // For a new shortcut the system shows the pin request. After the user confirms, it sends
        // the IntentSender, which delivers the id (as a string here), name and path to
        // MiShortcutResultReceiver.
        if (!isShortcutExists(context, shortcutInfo)) {
            LogUtils.d("shortcutId===" + shortcutId);
            Intent statusIntent = new Intent(context, MiShortcutResultReceiver.class);
            statusIntent.setAction("com.melrino.mipad.SHORTCUT_RESULT");
            statusIntent.putExtra("id", shortcutId);
            statusIntent.putExtra("name", scName);
            statusIntent.putExtra("path", scPath);
            // FLAG_CANCEL_CURRENT drops any earlier callback with request code 0 and an equal
            // intent, so the extras delivered match this request. FLAG_IMMUTABLE keeps the system
            // from changing them.
            PendingIntent successCallback = PendingIntent.getBroadcast(context, 0, statusIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Logger.d("SC createShortcut requestPinShortcut " + GlobalConfig.gson.toJson(statusIntent));
            ShortcutManagerCompat.requestPinShortcut(context, shortcutInfo, successCallback.getIntentSender());
        } else {
            // For an existing shortcut no pin request is made. Subscribers instead get the result
            // event straight away, posted on the calling thread, with the id parsed back to an
            // int.
            ShortCutResultEvent event = new ShortCutResultEvent();
            event.id = Integer.parseInt(shortcutId);
            event.scName = scName;
            event.scPath = scPath;
            EventBus.getDefault().post(event);
        }
    }

    /**
     * Reads app-op 10017 for this app's uid and package name and returns true only for
     * MODE_ALLOWED, so ignored, errored or default modes count as not allowed. Reflection failures
     * are thrown to the caller instead of being treated as not allowed.
     */
    public static boolean checkPermission(Context context) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        String packageName = context.getPackageName();
        int uid = context.getApplicationInfo().uid;

        // checkOpNoThrow is hidden, so it is called via reflection
        Class appOpsManagerClass = Class.forName(AppOpsManager.class.getName());
        Method checkOpNoThrowMethod = appOpsManagerClass.getDeclaredMethod("checkOpNoThrow", int.class, int.class, String.class);
        // invoke wraps any exception raised inside checkOpNoThrow in InvocationTargetException,
        // and the cast unboxes the int mode it returns.
        int result = (Integer) checkOpNoThrowMethod.invoke(appOpsManager, 10017, uid, packageName);

        return result == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * Opens a vendor-specific permission editor for this package by explicit component. If that
     * activity is missing, or the context cannot start an activity without a new-task flag,
     * startActivity throws; the exception is caught and only logged, so callers see no result
     * either way.
     */
    public static void openShortcutPermission(Context context) {
        try {
            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.putExtra("extra_pkgname", context.getPackageName());
            intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity"));
            context.startActivity(intent);
        } catch (Exception e) {
            LogUtils.d("jumpSettings 小米应用权限" + " Exception:" + e.getMessage());
            e.printStackTrace();
        }
    }
}
