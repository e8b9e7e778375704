/* Stand-in for XXPermissions (com.hjq.permissions, not served): runtime and all-files permission requests, only the members this app calls. */
package com.hjq.permissions;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Checks and requests permissions. MANAGE_EXTERNAL_STORAGE is Environment.isExternalStorageManager()
 * on Android 11+ and is asked for on the system's all-files access page; before Android 11 it stands for
 * READ_EXTERNAL_STORAGE + WRITE_EXTERNAL_STORAGE. Other permissions are runtime permissions, asked for
 * with the system dialog. Requests go through the activity's ActivityResultRegistry, so they need an
 * androidx ComponentActivity (the context, or the fragment's activity); from any other context the
 * callback gets the current state without asking.
 */
public final class XXPermissions {

    private static final AtomicInteger REQUEST_KEYS = new AtomicInteger();

    private final Context mContext;
    private final Fragment mFragment;
    private final List<String> mPermissions = new ArrayList<>();

    private XXPermissions(Context context, Fragment fragment) {
        mContext = context;
        mFragment = fragment;
    }

    public static XXPermissions with(Context context) {
        return new XXPermissions(context, null);
    }

    public static XXPermissions with(Fragment fragment) {
        return new XXPermissions(fragment.getContext(), fragment);
    }

    public XXPermissions permission(String... permissions) {
        for (String p : permissions) {
            if (p != null && !mPermissions.contains(p)) {
                mPermissions.add(p);
            }
        }
        return this;
    }

    /**
     * Asks for the permissions not yet granted and answers on the main thread. Callable from any thread.
     */
    public void request(OnPermissionCallback callback) {
        final List<String> permissions = new ArrayList<>(mPermissions);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            start(permissions, callback);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> start(permissions, callback));
        }
    }

    /**
     * True when every permission is granted.
     */
    public static boolean isGranted(Context context, String... permissions) {
        for (String p : permissions) {
            if (!isGranted(context, p)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Opens the settings page where the user can grant the permissions: the all-files access page for
     * MANAGE_EXTERNAL_STORAGE on Android 11+, else the app's details page.
     */
    public static void startPermissionActivity(Context context, List<String> permissions) {
        Intent intent = null;
        if (permissions != null && permissions.contains(Permission.MANAGE_EXTERNAL_STORAGE) && isAndroid11()) {
            intent = manageStorageIntent(context);
        }
        if (intent == null) {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + context.getPackageName()));
        }
        if (findActivity(context) == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent fallback = new Intent(Settings.ACTION_SETTINGS);
            fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(fallback);
        }
    }

    private void start(List<String> permissions, OnPermissionCallback callback) {
        Activity activity = mFragment != null ? mFragment.getActivity() : findActivity(mContext);
        Context context = activity != null ? activity : mContext;
        if (context == null) {
            // A fragment no longer attached: nothing can be checked or asked.
            callback.onDenied(permissions, false);
            return;
        }
        if (isGranted(context, permissions.toArray(new String[0]))) {
            callback.onGranted(permissions, true);
            return;
        }
        if (!(activity instanceof ComponentActivity) || activity.isFinishing() || activity.isDestroyed()) {
            answer(context, permissions, Collections.emptyList(), callback);
            return;
        }
        ComponentActivity host = (ComponentActivity) activity;
        if (isAndroid11() && permissions.contains(Permission.MANAGE_EXTERNAL_STORAGE)
                && !isExternalStorageManager(host)) {
            // The all-files access page first, then the runtime permissions.
            Intent intent = manageStorageIntent(host);
            final AtomicReference<ActivityResultLauncher<Intent>> launcher = new AtomicReference<>();
            launcher.set(host.getActivityResultRegistry().register(nextKey(),
                    new ActivityResultContracts.StartActivityForResult(), result -> {
                        launcher.get().unregister();
                        requestRuntime(host, permissions, callback);
                    }));
            try {
                launcher.get().launch(intent);
            } catch (ActivityNotFoundException e) {
                launcher.get().unregister();
                requestRuntime(host, permissions, callback);
            }
            return;
        }
        requestRuntime(host, permissions, callback);
    }

    private void requestRuntime(ComponentActivity host, List<String> permissions, OnPermissionCallback callback) {
        List<String> ask = new ArrayList<>();
        for (String p : permissions) {
            for (String runtime : runtimePermissions(p)) {
                if (!ask.contains(runtime)
                        && ContextCompat.checkSelfPermission(host, runtime) != PackageManager.PERMISSION_GRANTED) {
                    ask.add(runtime);
                }
            }
        }
        if (ask.isEmpty()) {
            answer(host, permissions, Collections.emptyList(), callback);
            return;
        }
        final AtomicReference<ActivityResultLauncher<String[]>> launcher = new AtomicReference<>();
        launcher.set(host.getActivityResultRegistry().register(nextKey(),
                new ActivityResultContracts.RequestMultiplePermissions(), (Map<String, Boolean> result) -> {
                    launcher.get().unregister();
                    answer(host, permissions, ask, callback);
                }));
        launcher.get().launch(ask.toArray(new String[0]));
    }

    /**
     * Sorts the requested permissions into granted and denied as they stand now. never is true when a
     * runtime permission just asked for was refused and the system will not show its rationale, which
     * it does only after "don't ask again".
     */
    private static void answer(Context context, List<String> permissions, List<String> asked,
                               OnPermissionCallback callback) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        boolean never = false;
        for (String p : permissions) {
            if (isGranted(context, p)) {
                granted.add(p);
                continue;
            }
            denied.add(p);
            if (context instanceof Activity) {
                for (String runtime : runtimePermissions(p)) {
                    if (asked.contains(runtime)
                            && ContextCompat.checkSelfPermission(context, runtime) != PackageManager.PERMISSION_GRANTED
                            && !ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, runtime)) {
                        never = true;
                    }
                }
            }
        }
        if (!granted.isEmpty()) {
            callback.onGranted(granted, denied.isEmpty());
        }
        if (!denied.isEmpty()) {
            callback.onDenied(denied, never);
        }
    }

    private static boolean isGranted(Context context, String permission) {
        if (Permission.MANAGE_EXTERNAL_STORAGE.equals(permission) && isAndroid11()) {
            return isExternalStorageManager(context);
        }
        for (String runtime : runtimePermissions(permission)) {
            if (ContextCompat.checkSelfPermission(context, runtime) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Environment.isExternalStorageManager(); where that cannot run (it reads the first external storage
     * directory, and a test host may have none), the same app-op check it makes.
     */
    private static boolean isExternalStorageManager(Context context) {
        try {
            return Environment.isExternalStorageManager();
        } catch (RuntimeException e) {
            AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
            if (appOps == null) {
                return false;
            }
            int mode = appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                    context.getApplicationInfo().uid, context.getPackageName());
            if (mode == AppOpsManager.MODE_DEFAULT) {
                return ContextCompat.checkSelfPermission(context, Permission.MANAGE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED;
            }
            return mode == AppOpsManager.MODE_ALLOWED;
        }
    }

    /**
     * The runtime permissions the system dialog asks for to grant the permission; none for
     * MANAGE_EXTERNAL_STORAGE on Android 11+, which only its settings page grants.
     */
    private static List<String> runtimePermissions(String permission) {
        if (Permission.MANAGE_EXTERNAL_STORAGE.equals(permission)) {
            if (isAndroid11()) {
                return Collections.emptyList();
            }
            return Arrays.asList("android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE");
        }
        return Collections.singletonList(permission);
    }

    private static Intent manageStorageIntent(Context context) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:" + context.getPackageName()));
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            Intent all = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
            if (all.resolveActivity(context.getPackageManager()) != null) {
                return all;
            }
        }
        return intent;
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private static boolean isAndroid11() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    private static String nextKey() {
        return "XXPermissions#" + REQUEST_KEYS.incrementAndGet();
    }
}
