/*
 * Moves data from the legacy database into the current stores in one migrate call. Stored keys are
 * copied into preferences once, guarded by the BOOLEAN_IS_MIGRATED flag, and the legacy user
 * profile is imported or merged into the user properties store. After that, on each call that
 * finds legacy tables, legacy events are queued and flushed through the event pipeline,
 * preferences are committed and the legacy tables dropped. importUserProperties and
 * mergeUserProperties share one key-limit loop and differ only in whether keys already stored are
 * skipped.
 */
package io.selvedex.sdk.component;

import io.selvedex.sdk.core.SdkManager;
import io.selvedex.sdk.core.data.EventMessage;
import io.selvedex.sdk.core.data.StorageKeys;
import io.selvedex.sdk.repository.EventDispatcher;
import io.selvedex.sdk.domain.model.EventData;
import io.selvedex.sdk.domain.model.EventList;
import io.selvedex.sdk.domain.model.EventProperties;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class V1ToV2Migrator {
    private EventDispatcher preferences;
    private EventRepository userProperties;
    /**
     * Public, and its db field is used directly for the DROP TABLE statements below.
     */
    public LegacyDatabaseHelper legacyDb;
    private EventPipeline eventPipeline;

    public V1ToV2Migrator(EventDispatcher preferences, EventRepository userProperties, LegacyDatabaseHelper legacyDb, EventPipeline eventPipeline) {
        this.preferences = preferences;
        this.userProperties = userProperties;
        this.legacyDb = legacyDb;
        this.eventPipeline = eventPipeline;
    }

    public final boolean migrate() {
        // Returns false without touching anything when neither legacy table exists; a run that
        // gets as far as dropping both tables makes later calls stop here.
        if (!legacyDb.hasLegacyTables()) return false;
        // The flag guards only the key and profile copy: if an earlier run set it but stopped
        // before dropping the tables, this call goes straight to the events.
        if (!preferences.getBoolean(StorageKeys.BOOLEAN_IS_MIGRATED)) {
            AbxLog.d("Migration V1 to V2 is available. Start migrating!", true);
            String uuid = legacyDb.getString("uuid");
            String lastFirstopenId = legacyDb.getString("last_firstopen_id");
            String lastDeeplinkId = legacyDb.getString("last_deeplink_id");
            String lastOpenId = legacyDb.getString("last_open_id");
            String dailyFirstOpenPrevDate = legacyDb.getString("daily_first_open_prev_date");
            String registrationId = legacyDb.getString("registration_id");
            // Boolean.parseBoolean gives false for a missing (null) value or any text other than
            // "true" in any letter case, so absent legacy flags migrate as false.
            boolean isPushEnable =
                    Boolean.parseBoolean(legacyDb.getString("push_enable"));
            boolean isPushEnableOs =
                    Boolean.parseBoolean(legacyDb.getString("push_enable_os"));
            String userProfile = legacyDb.getString("abx:userProfile");

            preferences.getString(StorageKeys.STRING_UUID, null);
            // Current values are read before any save, so each legacy value below only fills a key
            // the new store does not already hold.
            String newLastFirstopenId = preferences.getString(StorageKeys.STRING_LAST_FIRSTOPEN_ID, null);
            String newLastDeeplinkId = preferences.getString(StorageKeys.STRING_LAST_DEEPLINK_ID, null);
            String newLastOpenId = preferences.getString(StorageKeys.STRING_LAST_OPEN_ID, null);
            String newDailyFirstOpenPrevDate = preferences.getString(StorageKeys.STRING_DAILY_FIRST_OPEN_PREV_DATE, null);
            String newRegistrationId = preferences.getString(StorageKeys.STRING_REGISTRATION_ID, null);
            Boolean newIsPushEnable = preferences.getBooleanOrNull(StorageKeys.BOOLEAN_IS_PUSH_ENABLE);
            Boolean newIsPushEnableOs = preferences.getBooleanOrNull(StorageKeys.BOOLEAN_IS_PUSH_ENABLE_OS);

            // The uuid is written unconditionally, replacing any uuid already stored, unlike the
            // keys below, which are written only when absent.
            preferences.save(new EventMessage(StorageKeys.STRING_UUID, uuid, 5, this.getClass().getName(), true));
            AbxLog.d("Migrated uuid = " + uuid, true);
            if (newLastFirstopenId == null) {
                preferences.save(new EventMessage(StorageKeys.STRING_LAST_FIRSTOPEN_ID, lastFirstopenId, 5, this.getClass().getName(), true));
                AbxLog.d("Migrated last_firstopen_id = " + lastFirstopenId, true);
            }

            if (newLastDeeplinkId == null) {
                preferences.save(new EventMessage(StorageKeys.STRING_LAST_DEEPLINK_ID, lastDeeplinkId, 5, this.getClass().getName(), true));
                AbxLog.d("Migrated last_deeplink_id = " + lastDeeplinkId, true);
            }

            if (newLastOpenId == null) {
                preferences.save(new EventMessage(StorageKeys.STRING_LAST_OPEN_ID, lastOpenId, 5, this.getClass().getName(), true));
                AbxLog.d("Migrated last_open_id = " + lastOpenId, true);
            }

            if (newDailyFirstOpenPrevDate == null) {
                preferences.save(new EventMessage(StorageKeys.STRING_DAILY_FIRST_OPEN_PREV_DATE, dailyFirstOpenPrevDate, 5, this.getClass().getName(), true));
                AbxLog.d("Migrated daily_first_open_prev_date = " + dailyFirstOpenPrevDate, true);
            }

            if (newRegistrationId == null) {
                preferences.save(new EventMessage(StorageKeys.STRING_REGISTRATION_ID, registrationId, 5, this.getClass().getName(), true));
                AbxLog.d("Migrated registration_id = " + registrationId, true);
            }

            if (newIsPushEnable == null) {
                preferences.save(new EventMessage(StorageKeys.BOOLEAN_IS_PUSH_ENABLE, isPushEnable, 5, this.getClass().getName(), true));
                AbxLog.d("Migrated is_push_enable = " + isPushEnable, true);
            }

            if (newIsPushEnableOs == null) {
                preferences.save(new EventMessage(StorageKeys.BOOLEAN_IS_PUSH_ENABLE_OS, isPushEnableOs, 5, this.getClass().getName(), true));
                AbxLog.d("Migrated is_push_enable_os = " + isPushEnableOs, true);
            }

            // A null or empty profile skips the user-properties step entirely; the migrated flag
            // is still set below.
            if (userProfile != null && !userProfile.equals("")) {
                try {
                    EventProperties storedProperties = userProperties.getProperties();
                    JSONObject profile = new JSONObject(userProfile);
                    // An empty store takes the whole profile plus the legacy user_snapshot_id; a
                    // non-empty store is merged into only when both sides name the same user.
                    if (storedProperties.properties.isEmpty()) {
                        importUserProperties(profile);
                        String userSnapshotId = legacyDb.getString("user_snapshot_id");
                        preferences.save(new EventMessage(StorageKeys.STRING_USER_SNAPSHOT_ID, userSnapshotId, 5, this.getClass().getName(), true));
                    } else {
                        String storedUserId = null;
                        String profileUserId = null;
                        if (storedProperties.properties.containsKey("user_id")) {
                            storedUserId = (String)storedProperties.properties.get("user_id");
                        }
                        if (storedUserId != null) {
                            // Stored values carry a type prefix, so "string:abc" becomes "abc"
                            // before comparing with the profile's plain "abc"; a missing user_id
                            // on either side means no merge.
                            storedUserId = storedUserId.replace("string:", "");
                        }
                        if (profile.has("user_id")) {
                            profileUserId = profile.getString("user_id");
                        }

                        if (storedUserId != null && storedUserId.equals(profileUserId)) {
                            mergeUserProperties(profile);
                        }
                    }
                } catch (JSONException e) {
                    // A JSONException here, such as a profile that does not parse, abandons the
                    // properties step but does not keep the flag from being set.
                    AbxLog.e(Arrays.toString(e.getStackTrace()), true);
                }

                EventProperties storedProperties = userProperties.getProperties();
                try {
                    AbxLog.d("UserProperties after migration = " + storedProperties.toJson().toString(4), true);
                } catch (JSONException e) {
                    AbxLog.e(Arrays.toString(e.getStackTrace()), true);
                }
            }
            // Set only after the copy and profile steps finish, so an exception thrown before this
            // line leaves the flag unset.
            preferences.save(new EventMessage(StorageKeys.BOOLEAN_IS_MIGRATED, true, 5, this.getClass().getName(), true));
        }
        AbxLog.d("V1 event migration is available. Start migrating!", true);
        // Events are handed to the pipeline and flushed, and preferences committed, before the
        // tables are dropped, so an exception in these steps leaves the legacy tables in place for
        // the next call.
        EventList events = legacyDb.loadEvents();
        eventPipeline.add(events);
        eventPipeline.flush();
        preferences.commit();
        if(legacyDb.db != null) {
            legacyDb.db.execSQL("DROP TABLE IF EXISTS string_store");
            legacyDb.db.execSQL("DROP TABLE IF EXISTS events");
            // Checks the drop by querying sqlite_master again; the result is only logged, and
            // migrate returns true either way.
            if(!legacyDb.hasLegacyTables())
                AbxLog.d("V1 Database is deleted!", true);
            else
                AbxLog.e("V1 Database is not deleted!", true);
        }
        return true;
    }

    /**
     * Adds only profile keys missing from the store, counting from the store's current size up to
     * maxPropertyKeys. Example: with a limit of 100, 98 stored keys and five new profile keys, the
     * first two are added and the loop breaks before reading the third; keys already stored are
     * skipped without being counted.
     */
    private void mergeUserProperties(JSONObject profile) {
        try {
            EventData data = new EventData();
            EventProperties storedProperties = userProperties.getProperties();
            // Values pass through CommonUtils.truncate and then parseValueWithDataType with
            // FixType.PREFIX before being counted or copied.
            JSONObject userProperty = CommonUtils.parseValueWithDataType(CommonUtils.truncate(profile), CommonUtils.FixType.PREFIX);
            Iterator<String> itr = userProperty.keys();
            int keyCount = storedProperties.properties.size();
            while (itr.hasNext()) {
                if(keyCount >= SdkManager.SingletonHolder.getInstance().maxPropertyKeys) {
                    AbxLog.d("UserProperties reaches MAX_PROPERTY_KEYS: " + SdkManager.SingletonHolder.getInstance().maxPropertyKeys, true);
                    break;
                }
                String key = itr.next();
                if(!storedProperties.properties.containsKey(key)) {
                    data.put(key, userProperty.get(key));
                    keyCount++;
                }
            }
            // All collected keys reach the store in one apply call; nothing is applied if a
            // JSONException occurs first.
            userProperties.apply(data);
        } catch (JSONException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
    }

    /**
     * Copies profile keys without checking whether the store holds them; migrate calls it only
     * when the store is empty, so keyCount starts at 0 and at most maxPropertyKeys keys are taken.
     */
    private void importUserProperties(JSONObject profile) {
        try {
            EventData data = new EventData();
            EventProperties storedProperties = userProperties.getProperties();
            JSONObject userProperty = CommonUtils.parseValueWithDataType(CommonUtils.truncate(profile), CommonUtils.FixType.PREFIX);
            Iterator<String> itr = userProperty.keys();
            int keyCount = storedProperties.properties.size();
            while (itr.hasNext()) {
                if(keyCount >= SdkManager.SingletonHolder.getInstance().maxPropertyKeys) {
                    AbxLog.d("UserProperties reaches MAX_PROPERTY_KEYS: " + SdkManager.SingletonHolder.getInstance().maxPropertyKeys, true);
                    break;
                }
                String key = itr.next();
                data.put(key, userProperty.get(key));
                keyCount++;
            }
            userProperties.apply(data);
        } catch (JSONException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
    }
}
