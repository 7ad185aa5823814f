/*
 * Moves a view sideways with the finger and turns the gesture into one of three callbacks,
 * onSwipeLeft, onSwipeRight or onTap, which do nothing here and which subclasses override.
 * ACTION_DOWN records the press point, the view's width and its x. Each ACTION_MOVE shifts the
 * view by the horizontal finger delta and checks the dismiss thresholds. ACTION_UP and
 * ACTION_CANCEL put the view back and may report a tap, with all gesture state kept in fields
 * between events.
 */
package io.selvedex.sdk.inappmessage;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class SwipeDismissTouchListener implements View.OnTouchListener {
    private int viewWidth;
    private int lastRawX = 0;
    private int lastRawY = 0;
    private int downRawX = 0;
    private int downRawY = 0;
    private int startViewX = 0;
    private boolean swipeLocked = false;
    private boolean movedLeft = false;
    private boolean movedRight = false;

    /**
     * Returns true for every event, so the view keeps receiving the rest of the gesture and its
     * own onTouchEvent is not called.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Raw coordinates are screen-based, so they stay stable while the view itself is being
        // moved.
        int rawX = (int)event.getRawX();
        int rawY = (int)event.getRawY();
        // CANCEL ends the drag like UP but is never a tap. Other actions are ignored.
        switch(event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.viewWidth = v.getWidth();
                this.lastRawX = rawX;
                this.lastRawY = rawY;
                this.downRawX = rawX;
                this.downRawY = rawY;
                this.startViewX = (int) v.getX();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // On release or cancel without a dismiss, the view snaps back to x = 0.
                if (this.movedLeft) {
                    v.setX(0.0F);
                    this.movedLeft = false;
                }

                if (this.movedRight) {
                    v.setX(0.0F);
                    ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                    layoutParams.width = this.viewWidth;
                    v.requestLayout();
                    this.movedRight = false;
                }

                // Treat a release within 2 pixels of the press point as a tap.
                if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(this.downRawX - rawX) <= 2 && Math.abs(this.downRawY - rawY) <= 2) {
                    this.onTap();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (this.swipeLocked) {
                    return true;
                } else {
                    // Dismiss once dragged past half the width, or past a tenth of it within 100 ms.
                    int newX = (int) v.getX();
                    // A move with no horizontal change also takes the right-hand branch.
                    if (this.lastRawX > rawX) {
                        if (!this.movedLeft) {
                            this.movedLeft = true;
                        }

                        ViewGroup.LayoutParams layoutParams;
                        // While the view is narrower than at press, a left move widens it by the
                        // distance moved (10 px left adds 10 px) instead of checking the
                        // thresholds.
                        if (v.getWidth() < this.viewWidth) {
                            layoutParams = v.getLayoutParams();
                            layoutParams.width = v.getWidth() - (rawX - this.lastRawX);
                            v.requestLayout();
                        } else {
                            // With viewWidth 1000 and startViewX 0, a left dismiss fires once x is
                            // below -500, or below -100 when the move comes within 100 ms of the
                            // press; x is read before this move's shift.
                            if (this.startViewX - newX > this.viewWidth / 2) {
                                this.onSwipeLeft();
                                return true;
                            }

                            if (this.startViewX - newX > this.viewWidth / 10 && event.getEventTime() - event.getDownTime() < 100L) {
                                this.onSwipeLeft();
                                return true;
                            }
                        }

                        v.setX(v.getX() + (rawX - this.lastRawX));
                    } else {
                        if (!this.movedRight) {
                            this.movedRight = true;
                        }

                        // Math.abs makes this fire on distance in either direction, so a view
                        // first dragged to x -600 and then moved right by one pixel calls
                        // onSwipeRight.
                        if (Math.abs(this.startViewX - newX) > this.viewWidth / 2) {
                            this.onSwipeRight();
                            return true;
                        }

                        if (Math.abs(this.startViewX - newX) > this.viewWidth / 10 && event.getEventTime() - event.getDownTime() < 100L) {
                            this.onSwipeRight();
                            return true;
                        }

                        v.setX(v.getX() + (rawX - this.lastRawX));
                        v.requestLayout();
                    }

                    this.lastRawX = rawX;
                    break;
                }
            default:
                break;
        }

        return true;
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }

    public void onTap() {
    }
}
