/*
 * Builds the request models for initialize and restart actions. Both builders update the lifecycle
 * settings, refresh the advertising id component and then take identity values from storage. The
 * initialize path creates a new operation id and timestamp, stores them under the first-open,
 * last-open and init-restart keys, and builds an event plus a common block. The restart path reads
 * those stored values back to build its event. Both write PREV_ID around the call to EventBuilder,
 * so the order of the save calls matters.
 */
package io.selvedex.sdk.request;

import static io.selvedex.sdk.core.data.StorageKeys.*;

import android.content.Context;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.ComponentFactory;
import io.selvedex.sdk.component.PropertiesProvider;
import io.selvedex.sdk.core.data.EventMessage;
import io.selvedex.sdk.core.module.AdvertisingIdInfo;
import io.selvedex.sdk.core.module.LifecycleComponent;
import io.selvedex.sdk.repository.EventDispatcher;
import io.selvedex.sdk.domain.model.ApiAction;
import io.selvedex.sdk.domain.model.EventParams;
import io.selvedex.sdk.domain.model.IdentityModel;
import io.selvedex.sdk.domain.model.JsonModel;
import io.selvedex.sdk.domain.model.RequestModel;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeleteRestartModelProvider {
    private Context context;
    private AdvertisingIdInfo component;
    private LifecycleComponent settings;
    private EventDispatcher storage;
    private String key;
    private ApiAction.ActionType type;

    /**
     * Takes its collaborators from the factory. If the factory throws ComponentCreateException,
     * the error is logged and those fields stay null, while key and type are still set.
     */
    public DeleteRestartModelProvider(ComponentFactory factory, String key, ApiAction.ActionType type) {
        try {
            this.context = factory.getContext();
            this.component = factory.getAdvertisingIdInfo();
            this.settings = factory.getLifecycleComponent();
            this.storage = factory.getPreferences();

        } catch (ComponentFactory.ComponentCreateException e) {
            AbxLog.e("DeleteRestartModelProvider:: ComponentsCanNotCreateException!", true);
        }

        this.key = key;
        this.type = type;
    }

    public final RequestModel buildInitializeModel() {
        settings.update();
        component.refresh();

        // Unlike CommonModelBuilder, this identity model passes false for the notification flag
        // instead of querying the system.
        IdentityModel identityModel = new IdentityModel(storage.getString(STRING_ADID, null),
                storage.getString(STRING_GAID, null),
                storage.getString(STRING_UUID, null),
                storage.getString(STRING_IDFA, null),
                storage.getString(STRING_IDFV, null),
                storage.getString(STRING_IGAW_ID, null),
                storage.getBoolean(BOOLEAN_AD_ID_OPT_OUT),
                storage.getString(STRING_DEVICE_ID, null),
                storage.getString(STRING_REGISTRATION_ID, null),
                storage.getBoolean(BOOLEAN_IS_PUSH_ENABLE),
                false);

        JSONObject json = new JSONObject();
        // Only INITIALIZE gets an event payload. Any other type goes to the final return with an
        // empty JSON object and no datetime.
        if (type == ApiAction.ActionType.INITIALIZE) {
            try {
                // One clock reading feeds both the datetime string and the operation id, so the
                // stored datetime and id describe the same moment.
                long openedAt = System.currentTimeMillis();
                String dateTimeKey = CommonUtils.getCurrentUTCInDBFormat(openedAt);
                String operationId = CommonUtils.randomUUIDWithCurrentTime(openedAt);

                // These keys are saved before buildEvent runs because EventBuilder reads
                // STRING_LAST_FIRSTOPEN_ID and STRING_LAST_OPEN_ID from storage. The event
                // therefore already points at the new operation id.
                storage.save(new EventMessage(STRING_INIT_RESTART_EVENT_DATETIME, dateTimeKey, 5, this.getClass().getName(), true));
                storage.save(new EventMessage(STRING_LAST_FIRSTOPEN_ID, operationId, 5, this.getClass().getName(), true));
                storage.save(new EventMessage(STRING_LAST_OPEN_ID, operationId, 5, this.getClass().getName(), true));

                EventParams eventParams = new EventParams(operationId, null, "abx", "",
                        null, 1L, 1L, dateTimeKey);

                JsonModel commonModel = new CommonModelBuilder(storage, context, component).buildModel();
                EventBuilder eventBuilder = new EventBuilder(new PropertiesProvider.DefaultPropertiesProvider(), storage);
                eventBuilder.event = eventParams;
                JsonModel event = eventBuilder.buildEvent();

                json.put("common", commonModel.toJson());
                json.put("evt", event.toJson());

                // PREV_ID is written only after the event is built. An event whose params carry no
                // prev id still takes the earlier stored value, and the new id becomes the prev id
                // for later events.
                storage.save(new EventMessage(STRING_PREV_ID, operationId, 5, this.getClass().getName(), true));

                // On a JSONException the code falls through to the second return, which omits the
                // datetime and may carry a JSON object that already holds the common block.
                return new ApiAction(identityModel, key, type, dateTimeKey, json);
            } catch (JSONException e) {
                AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            }
        }

        return new ApiAction(identityModel, key, type, json);
    }

    public final RequestModel buildRestartModel() {
        settings.update();
        component.refresh();
        IdentityModel identityModel = new IdentityModel(storage.getString(STRING_ADID, null),
                storage.getString(STRING_GAID, null),
                storage.getString(STRING_UUID, null),
                storage.getString(STRING_IDFA, null),
                storage.getString(STRING_IDFV, null),
                storage.getString(STRING_IGAW_ID, null),
                storage.getBoolean(BOOLEAN_AD_ID_OPT_OUT),
                storage.getString(STRING_DEVICE_ID, null),
                storage.getString(STRING_REGISTRATION_ID, null),
                storage.getBoolean(BOOLEAN_IS_PUSH_ENABLE),
                false);
        // Both values come from the last initialize call and are null if nothing was stored.
        String savedDatetime = storage.getString(STRING_INIT_RESTART_EVENT_DATETIME, null);
        String savedOperationId = storage.getString(STRING_LAST_OPEN_ID, null);
        // PREV_ID is cleared before the event is built, so if the params carry no prev id,
        // EventBuilder's stored fallback reads null. Afterwards PREV_ID is set to the saved open
        // id for later events.
        storage.save(new EventMessage(STRING_PREV_ID, null, 5, this.getClass().getName(), true));
        JSONObject json = new JSONObject();

        try {
            EventParams eventParams = new EventParams(savedOperationId, "abx", "", 0L, savedDatetime);

            JsonModel commonModel = new CommonModelBuilder(storage, context, component).buildModel();
            EventBuilder eventBuilder = new EventBuilder(new PropertiesProvider.DefaultPropertiesProvider(), storage);
            eventBuilder.event = eventParams;
            JsonModel event = eventBuilder.buildEvent();

            json.put("common", commonModel.toJson());
            json.put("evt", event.toJson());
            storage.save(new EventMessage(STRING_PREV_ID, savedOperationId, 5, this.getClass().getName(), true));

        } catch (JSONException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }

        // Unlike the initialize path, this always returns with the saved datetime, even when
        // building the JSON failed.
        return new ApiAction(identityModel, key, type, savedDatetime, json);
    }
}
