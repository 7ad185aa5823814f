/*
 * Dismisses a top-aligned sticky banner from SwipeDismissTouchListener's gestures with the same
 * handling as BottomSwipeListener. A swipe either way cancels the dialog and calls the factory's
 * onDismissed, and a tap first runs the button action.
 */
package io.selvedex.sdk.inappmessage;

import io.selvedex.sdk.component.IObserver;

final class TopSwipeListener extends SwipeDismissTouchListener {
    final StickyBannerMessageViewFactory factory;
    final InAppMessageDialog dialog;
    final IObserver observer;
    final Runnable runnable;

    TopSwipeListener(StickyBannerMessageViewFactory factory, InAppMessageDialog dialog, IObserver observer, Runnable runnable) {
        this.factory = factory;
        this.dialog = dialog;
        this.observer = observer;
        this.runnable = runnable;
    }

    @Override
    public final void onSwipeLeft() {
        if (this.dialog != null) {
            this.dialog.cancel();
        }

        this.factory.onDismissed(this.observer);
    }

    @Override
    public final void onSwipeRight() {
        if (this.dialog != null) {
            this.dialog.cancel();
        }

        this.factory.onDismissed(this.observer);
    }

    @Override
    public final void onTap() {
        super.onTap();
        // The action runs before the cancel, so a link action's activity start is requested while
        // the banner is still showing.
        if (this.runnable != null) {
            this.runnable.run();
        }

        if (this.dialog != null) {
            this.dialog.cancel();
        }

        this.factory.onDismissed(this.observer);
    }
}
