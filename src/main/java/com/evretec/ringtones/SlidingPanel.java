/*
 * A vertical or horizontal panel that reads an animation duration from its XML attributes and
 * loads a fade animation when inflated. A listener hides the panel once an animation it is
 * attached to ends, and a nested parcelable state carries a single visibility value across save
 * and restore.
 */
package com.evretec.ringtones;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // Field initializers run after super() but before this line, so the value read here
        // replaces the 300 set at the field; 300 is also the fallback when the attribute is
        // absent.
        duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
        // The TypedArray is recycled right after the one read, since it is a pooled resource that
        // must be returned.
        a.recycle();
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    private int duration = 300;
    private boolean animating = false;
    private Animation fadeAnimation = null;

    /**
     * Sets the panel to GONE only when the animation ends, so the view stays laid out and visible
     * while it plays.
     */
    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            // do nothing
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            setVisibility(GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            // do nothing
        }
    };

    /**
     * Holds the panel visibility on top of the superclass view state.
     */
    static class SavedState extends BaseSavedState {
        int visibility;

        private SavedState(Parcel in) {
            super(in);
            // Reads the int after the superclass state, mirroring the order writeToParcel uses;
            // reading in another order would misalign the parcel.
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        /**
         * Parcelable requires this static CREATOR so the framework can rebuild SavedState
         * instances and arrays from a parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
