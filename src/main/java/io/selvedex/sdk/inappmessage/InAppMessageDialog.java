package io.selvedex.sdk.inappmessage;

import android.app.Activity;
import android.app.Dialog;

/**
 * The dialog an in-app message is shown in, on the activity it was triggered on.
 */
public final class InAppMessageDialog extends Dialog {

    public InAppMessageDialog(Activity activity) {
        super(activity);
    }

    public InAppMessageDialog(Activity activity, int themeResId) {
        super(activity, themeResId);
    }
}
