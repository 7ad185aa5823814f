/*
 * Reads the current device, locale, battery and app-package state from Android and writes each
 * value to the EventDispatcher as its own EventMessage under a StorageKeys key. update() is the
 * only public entry point and rereads everything on each call, so stored values reflect the moment
 * of that call. put() is the single path by which a value reaches storage.
 */
package io.selvedex.sdk.core.module;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import io.selvedex.sdk.core.data.EventMessage;
import io.selvedex.sdk.core.data.StorageKeys;
import io.selvedex.sdk.repository.EventDispatcher;
import io.selvedex.sdk.utils.DeeplinkUtils;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Refreshes the device and app keys in storage from what Android reports.
 */
public final class LifecycleComponent {
    private final EventDispatcher storage;
    private final Context context;

    public LifecycleComponent(EventDispatcher storage, Context context) {
        this.storage = storage;
        this.context = context;
    }

    private void put(String key, Object value) {
        // Every value, null included, goes through the same message shape; only the key and value
        // vary, and this class's fully qualified name is always passed as the fourth argument.
        storage.save(new EventMessage(key, value, 5, getClass().getName(), true));
    }

    public final void update() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The manager is checked for null before use below; when it is null, the carrier key is
        // stored as null.
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        put(StorageKeys.STRING_OS, "Android " + Build.VERSION.RELEASE);
        put(StorageKeys.STRING_MODEL, Build.MODEL);
        put(StorageKeys.STRING_VENDOR, Build.MANUFACTURER);
        // For example, a display reporting 1080 by 2400 pixels is stored as "1080x2400".
        put(StorageKeys.STRING_RESOLUTION, metrics.widthPixels + "x" + metrics.heightPixels);
        put(StorageKeys.STRING_PLATFORM, "and");
        put(StorageKeys.STRING_CARRIER, telephony == null ? null : telephony.getNetworkOperatorName());
        // getOffset returns milliseconds and includes any daylight-saving shift in effect now;
        // dividing by 60000 gives whole minutes, e.g. UTC+9 gives 32400000 / 60000 = 540 and UTC-5
        // gives -300.
        put(StorageKeys.INT_TIME_ZONE_OFFSET, TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000);
        put(StorageKeys.BOOLEAN_IS_PORTRAIT,
                context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
        put(StorageKeys.STRING_NETWORK, DeeplinkUtils.isNetworkConnected(context) ? "connected" : "none");
        put(StorageKeys.STRING_LANGUAGE, Locale.getDefault().getLanguage());
        put(StorageKeys.STRING_COUNTRY, Locale.getDefault().getCountry());
        // Passing a null receiver registers nothing and returns the last sticky
        // ACTION_BATTERY_CHANGED intent, or null if there is none; on null, neither battery key is
        // written on this call.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            // The EXTRA_LEVEL value is stored as reported, without dividing by EXTRA_SCALE; it is
            // 0 if the extra is absent.
            put(StorageKeys.INT_BATT_L, battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0));
            // EXTRA_PLUGGED is 0 when on battery and a nonzero plug type otherwise, so any power
            // source counts as charging.
            put(StorageKeys.BOOLEAN_BATT_C, battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0);
        }
        put(StorageKeys.STRING_PACKAGE_NAME, context.getPackageName());
        try {
            // Flags of 0 request no optional package details; only versionName is read from the
            // result.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            put(StorageKeys.STRING_APP_VERSION, info.versionName);
            put(StorageKeys.STRING_INSTALLER, context.getPackageManager().getInstallerPackageName(context.getPackageName()));
        } catch (PackageManager.NameNotFoundException e) {
            put(StorageKeys.STRING_APP_VERSION, null);
        }
    }
}
