package com.raldadex.ScanIt;

import android.view.MotionEvent;
import android.view.View;

/*
Touch listener that tells whether the last touch sequence on a list was a horizontal swipe
 */
class SwipeDetector implements View.OnTouchListener {
    /**
     * Shortest horizontal move, in dp, that counts as a swipe.
     */
    private static final float MIN_DISTANCE = 60;

    private float downX = 0;
    private float downY = 0;
    private boolean swiped = false;

    public SwipeDetector() {

    }

    public boolean swipeDetected() {
        return swiped;
    }

    /**
     * Always returns false, so the list still handles the touch and delivers the item click that
     * reads swipeDetected().
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                swiped = false;
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                float deltaX = Math.abs(event.getX() - downX);
                float deltaY = Math.abs(event.getY() - downY);
                if (deltaX > MIN_DISTANCE * v.getResources().getDisplayMetrics().density && deltaX > deltaY) {
                    swiped = true;
                }
                break;
        }
        return false;
    }
}
