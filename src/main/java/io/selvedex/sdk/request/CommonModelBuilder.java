/*
 * Builds the common JSON block sent with requests from identity, device and app values kept in the
 * EventDispatcher storage. buildModel first refreshes the AdvertisingIdInfo component and then
 * fills an IdentityModel, a DeviceModel and the CommonModel, stamping the current UTC time. Two
 * values are not plain storage reads. The GAID can come from a manifest meta-data override, and
 * the notification flag is queried from the system, which also pushes the result to every observer
 * in ObserverRegistry.
 */
package io.selvedex.sdk.request;

import static io.selvedex.sdk.core.data.StorageKeys.*;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.component.ObserverRegistry;
import io.selvedex.sdk.core.module.AdvertisingIdInfo;
import io.selvedex.sdk.repository.EventDispatcher;
import io.selvedex.sdk.domain.model.CommonModel;
import io.selvedex.sdk.domain.model.DeviceModel;
import io.selvedex.sdk.domain.model.IdentityModel;
import io.selvedex.sdk.domain.model.JsonModel;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.Arrays;

public final class CommonModelBuilder {
    private EventDispatcher storage;
    private Context context;
    private AdvertisingIdInfo component;

    public CommonModelBuilder(EventDispatcher storage, Context context, AdvertisingIdInfo component) {
        this.storage = storage;
        this.context = context;
        this.component = component;
    }

    /**
     * Refresh runs before any stored value is read. A key with no stored string yields null, and
     * the int fields default to 0, so a missing time zone offset or battery level reads as 0.
     */
    public final JsonModel buildModel() {
        component.refresh();
        String adid = storage.getString(STRING_ADID, null);

        String gaid = null;
        // A non-null "SelvedexQaGaid" manifest meta-data value overrides the stored GAID; any
        // failure reading it yields null and falls back to storage.
        String qaGaid = getQaGaid(context);
        if (qaGaid != null) {               // QA mode
            gaid = qaGaid;
        } else {
            gaid = getGaid();
        }
        // The last argument is computed on each call rather than read from storage. Computing it
        // also notifies the registered observers.
        IdentityModel identityModel = new IdentityModel(adid, gaid,
                storage.getString(STRING_UUID, null),
                storage.getString(STRING_IDFA, null),
                storage.getString(STRING_IDFV, null),
                storage.getString(STRING_IGAW_ID, null),
                storage.getBoolean(BOOLEAN_AD_ID_OPT_OUT),
                storage.getString(STRING_DEVICE_ID, null),
                storage.getString(STRING_REGISTRATION_ID, null),
                storage.getBoolean(BOOLEAN_IS_PUSH_ENABLE),
                isNotificationEnabled(context));

        DeviceModel deviceModel = new DeviceModel(storage.getString(STRING_OS, null),
                storage.getString(STRING_MODEL, null),
                storage.getString(STRING_VENDOR, null),
                storage.getString(STRING_RESOLUTION, null),
                storage.getString(STRING_PLATFORM, null),
                storage.getString(STRING_CARRIER, null),
                storage.getInt(INT_TIME_ZONE_OFFSET, 0),
                storage.getInt(INT_DEVICE_TIME_TYPE, 0),
                storage.getBoolean(BOOLEAN_IS_WIFI_ONLY),
                storage.getBoolean(BOOLEAN_IS_PORTRAIT),
                storage.getString(STRING_NETWORK, null),
                storage.getString(STRING_LANGUAGE, null),
                storage.getString(STRING_COUNTRY, null),
                storage.getInt(INT_BATT_L, 0),
                storage.getBoolean(BOOLEAN_BATT_C));

        // The model gets its creation time from CommonUtils.getCurrentUTCInDBFormat, so each
        // buildModel call carries a fresh timestamp even when every stored value is unchanged.
        return new CommonModel(
                CommonUtils.getCurrentUTCInDBFormat(),
                identityModel,
                deviceModel,
                storage.getString(STRING_PACKAGE_NAME, null),
                storage.getString(STRING_APPKEY, null),
                storage.getString(STRING_API_VERSION, null),
                storage.getString(STRING_SDK_VERSION, null),
                storage.getString(STRING_INSTALLER, null),
                storage.getString(STRING_APP_VERSION, null),
                storage.getString(STRING_BUILD_ID, null)
        );
    }

    /**
     * On API 26 and up, the result combines the app-wide switch with the fixed channel's
     * importance. On API 24 and 25 only the app-wide switch counts, and below API 24 the result is
     * true. Each result that completes is sent to every observer in ObserverRegistry. If anything
     * throws, the error is logged, observers are not notified, and the value reached so far is
     * returned; that value is true when the failure comes before any assignment.
     */
    private static boolean isNotificationEnabled(Context context) {
        boolean result = true;
        
        try {
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The channel lookup uses this fixed id; a missing channel leaves the app-wide
                // switch alone to decide.
                NotificationChannel notificationChannel = notificationManager.getNotificationChannel("com.igaworks.v2.core.pushservice");
                
                boolean areNotificationsEnabled = notificationManager.areNotificationsEnabled();

                if(notificationChannel != null){
                    // A channel at IMPORTANCE_NONE shows nothing, so notifications enabled
                    // app-wide with such a channel give false.
                    boolean isChannelEnabled = notificationChannel.getImportance() != NotificationManager.IMPORTANCE_NONE;
                    result = areNotificationsEnabled && isChannelEnabled;
                }else{
                    result = areNotificationsEnabled;  // No channel yet: only the app-wide switch counts
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                result = notificationManager.areNotificationsEnabled();
            } else {
                result = true;
            }
            ObserverRegistry registry = ObserverRegistry.Holder.getInstance();
            for (IObserver<Boolean> observer : registry.observers) {
                observer.update(result);
            }

        } catch (Exception e) {
            AbxLog.e("ERROR :: Can't get NotificationManagerCompat... please check your project library :: Msg : " + e.getMessage(), false);
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
        return result;
    }

    /**
     * Reads the app's own manifest meta-data. When the application has no meta-data bundle, bundle
     * is null and the resulting NullPointerException is caught like any other failure. Callers
     * therefore get either a string or null.
     */
    private static String getQaGaid(Context context) {
        String gaid;
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = applicationInfo.metaData;
            gaid = bundle.getString("SelvedexQaGaid");
        } catch (Exception e) {
            gaid = null;
        }

        return gaid;
    }

    /**
     * Plain storage read, used only when no manifest override is present.
     */
    private String getGaid() {
        return storage.getString(STRING_GAID, null);
    }
}
