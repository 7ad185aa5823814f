/*
 * Holds one campaign ready for display, built from stored column values. The constructor copies
 * ids and image state as given and fills missing colours with defaults. It parses the text,
 * button, sticky-banner and click-action JSON once, and the getters then read from the parsed
 * objects. Unreadable JSON is logged and treated as empty, so the getters return defaults instead
 * of throwing. Images, their URLs and download flags stay assignable, and setClickAction can
 * replace the click action later.
 */
package io.selvedex.sdk.inappmessage;

import android.graphics.Bitmap;

import io.selvedex.sdk.component.AbxLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One campaign as it is shown. The text, button, click-action and sticky-banner columns hold JSON:
 * text {"title", "title_color", "body", "body_color", "align"}; each button {"text", "text_color",
 * "bg_color", "border_color", "action"}; an action {"id", "type", "url"}; sticky banner
 * {"align"}. A colour that is missing reads as black text on white.
 */
public final class InAppMessage {
    private static final String TEXT_COLOR = "#000000";
    private static final String BACKGROUND_COLOR = "#FFFFFF";

    public final String campaignId;
    public final String type;
    public final String layout;
    public Bitmap portraitImage;
    public String portraitImageUrl;
    public Boolean portraitImageDownloaded;
    public Bitmap landscapeImage;
    public String landscapeImageUrl;
    public Boolean landscapeImageDownloaded;
    public final String backgroundColor;
    public final String title;
    public final String titleColor;
    public final String body;
    public final String bodyColor;
    public final String textGravity;
    public final String closeButtonColor;
    public final String closeBorderColor;
    public final JSONObject options;
    /**
     * This is taken from the parsed array, so it is 0 when the buttons JSON is null or unreadable.
     */
    public final int buttonCount;
    private final JSONArray buttons;
    private JSONObject clickAction;

    public InAppMessage(String campaignId, String type, String layout,
                        Bitmap portraitImage, String portraitImageUrl, Boolean portraitImageDownloaded,
                        Bitmap landscapeImage, String landscapeImageUrl, Boolean landscapeImageDownloaded,
                        String clickAction, String backgroundColor, String overlayColor, String contentsText,
                        String contentsButtons, String closeButtonColor, String closeBorderColor,
                        String stickyBannerOption) {
        this.campaignId = campaignId;
        this.type = type;
        this.layout = layout;
        this.portraitImage = portraitImage;
        this.portraitImageUrl = portraitImageUrl;
        this.portraitImageDownloaded = portraitImageDownloaded;
        this.landscapeImage = landscapeImage;
        this.landscapeImageUrl = landscapeImageUrl;
        this.landscapeImageDownloaded = landscapeImageDownloaded;
        // orDefault treats an empty string like null. The JSON colours below use optString, which
        // falls back only when the key is missing and keeps an empty string as it is.
        this.backgroundColor = orDefault(backgroundColor, BACKGROUND_COLOR);
        this.closeButtonColor = orDefault(closeButtonColor, TEXT_COLOR);
        this.closeBorderColor = orDefault(closeBorderColor, TEXT_COLOR);
        JSONObject text = parseObject(contentsText);
        this.title = text.optString("title");
        this.titleColor = text.optString("title_color", TEXT_COLOR);
        this.body = text.optString("body");
        this.bodyColor = text.optString("body_color", TEXT_COLOR);
        // The null fallback leaves textGravity null when the text JSON has no align key, while a
        // missing title or body reads as an empty string.
        this.textGravity = text.optString("align", null);
        this.buttons = parseArray(contentsButtons);
        this.buttonCount = buttons.length();
        this.options = parseObject(stickyBannerOption);
        // This goes through the public setter, so a null argument leaves clickAction null and the
        // three click getters return null.
        setClickAction(clickAction);
    }

    private static String orDefault(String value, String defaultValue) {
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    /**
     * A null string gives an empty object without logging. Malformed text is logged and also gives
     * an empty object, so callers never get null or an exception.
     */
    private static JSONObject parseObject(String json) {
        try {
            return json == null ? new JSONObject() : new JSONObject(json);
        } catch (JSONException e) {
            AbxLog.e("InAppMessage: unreadable JSON " + json, true);
            return new JSONObject();
        }
    }

    /**
     * This has the same contract as parseObject, for the button list.
     */
    private static JSONArray parseArray(String json) {
        try {
            return json == null ? new JSONArray() : new JSONArray(json);
        } catch (JSONException e) {
            AbxLog.e("InAppMessage: unreadable JSON " + json, true);
            return new JSONArray();
        }
    }

    public final Boolean isPortraitImageDownloaded() {
        return portraitImageDownloaded;
    }

    public final Boolean isLandscapeImageDownloaded() {
        return landscapeImageDownloaded;
    }

    /**
     * The image's click action, as JSON; null makes the image not clickable.
     */
    public final void setClickAction(String clickAction) {
        // Unlike the other JSON fields, a null string stays null here instead of becoming an empty
        // object. An unreadable string still becomes an empty object, whose getters also return
        // null.
        this.clickAction = clickAction == null ? null : parseObject(clickAction);
    }

    public final String getClickActionId() {
        return clickAction == null ? null : clickAction.optString("id", null);
    }

    public final String getClickAction() {
        return clickAction == null ? null : clickAction.optString("type", null);
    }

    public final String getClickUrl() {
        return clickAction == null ? null : clickAction.optString("url", null);
    }

    /**
     * An index past the end, or an entry that is not an object, reads as an empty object. For
     * example, with buttonCount 1, button(3) gives text "" and text colour #000000.
     */
    private JSONObject button(int i) {
        JSONObject button = buttons.optJSONObject(i);
        return button == null ? new JSONObject() : button;
    }

    /**
     * A button with no action object gives a null id, type and URL.
     */
    private JSONObject buttonActionObject(int i) {
        JSONObject action = button(i).optJSONObject("action");
        return action == null ? new JSONObject() : action;
    }

    public final String getButtonText(int i) {
        return button(i).optString("text");
    }

    public final String getButtonTextColor(int i) {
        return button(i).optString("text_color", TEXT_COLOR);
    }

    public final String getButtonBorderColor(int i) {
        return button(i).optString("border_color", TEXT_COLOR);
    }

    public final String getButtonBackgroundColor(int i) {
        // The background defaults to white, while text and border default to black.
        return button(i).optString("bg_color", BACKGROUND_COLOR);
    }

    public final String getButtonActionId(int i) {
        return buttonActionObject(i).optString("id", null);
    }

    public final String getButtonAction(int i) {
        return buttonActionObject(i).optString("type", null);
    }

    public final String getButtonUrl(int i) {
        return buttonActionObject(i).optString("url", null);
    }

    /**
     * A sticky banner's tap acts as its first button.
     */
    public final String getButtonActionId() {
        // Index 0 of an empty button array falls back like any other index, so a banner without
        // buttons gives a null id, action and URL.
        return getButtonActionId(0);
    }

    public final String getButtonAction() {
        return getButtonAction(0);
    }

    public final String getButtonUrl() {
        return getButtonUrl(0);
    }
}
