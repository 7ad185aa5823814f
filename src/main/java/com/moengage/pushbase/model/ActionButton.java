package com.moengage.pushbase.model;

import com.moengage.pushbase.model.action.Action;

/**
 * One action button of a notification; a button without an action is not shown.
 */
public class ActionButton {
    public final String actionId;
    public final String title;
    /** A drawable name. */
    public final String icon;
    public final Action action;

    /**
     * actionId, icon and action may be null. A parsed payload gives an empty title when none is
     * set.
     */
    public ActionButton(String actionId, String title, String icon, Action action) {
        this.actionId = actionId;
        this.title = title;
        this.icon = icon;
        this.action = action;
    }
}
