package io.selvedex.sdk.inappmessage;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;

/**
 * The dialog an in-app message is shown in, on the activity it was triggered on; it has no title.
 */
public final class InAppMessageDialog extends Dialog {

    public InAppMessageDialog(Activity activity) {
        super(activity);
        // The no-title feature has to be requested before any content is set, so both constructors
        // do it here.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public InAppMessageDialog(Activity activity, int themeResId) {
        super(activity, themeResId);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
}
