/*
 * LinearLayout panel that hide() fades out once: a fade animation loaded from R.anim.fade, timed
 * by the styleable duration, ends by making the panel GONE. Visibility is saved and restored with
 * the instance state, so a hidden panel stays hidden.
 */
package net.solraro.radiormcsby;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
	/**
	 * The default is 300 ms, replaced by the styleable's duration attribute when it is set.
	 */
	private int duration = 300;
	/**
	 * Keeps hide() from restarting the fade; restored from the saved visibility.
	 */
	private boolean hidden = false;
	private Animation fadeAnimation = null;
	/**
	 * The animation does not change visibility by itself, so without this listener the panel would
	 * show again once the fade ends.
	 */
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		@Override
		public final void onAnimationEnd(Animation animation) {
			SlidingPanel.this.setVisibility(View.GONE);
		}

		@Override
		public final void onAnimationRepeat(Animation animation) {
		}

		@Override
		public final void onAnimationStart(Animation animation) {
		}
	};


	public SlidingPanel(Context context, AttributeSet set) {
		super(context, set);

		TypedArray attributes = context.obtainStyledAttributes(set, R.styleable.SlidingPanel, 0, 0);
		// Falls back to 300 ms when the attribute is absent; recycle returns the TypedArray for
		// reuse.
		duration = attributes.getInt(R.styleable.SlidingPanel_duration, 300);
		attributes.recycle();

		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
		fadeAnimation.setDuration(duration);
		fadeAnimation.setAnimationListener(animationListener);
	}

	/**
	 * Fades the panel out, once; it is GONE when the fade ends.
	 */
	public void hide() {
		if (!hidden) {
			hidden = true;
			startAnimation(fadeAnimation);
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		SavedState state = new SavedState(super.onSaveInstanceState());
		state.visibility = getVisibility();
		return state;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// The cast relies on the state coming from onSaveInstanceState above.
		SavedState savedState = (SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());
		setVisibility(savedState.visibility);
		// Any state other than VISIBLE, GONE or INVISIBLE alike, counts as hidden, so hide() will
		// not fade again.
		hidden = (savedState.visibility != View.VISIBLE);
	}

	/**
	 * Adds the panel's visibility to the view's saved state; the Parcel write and read must stay
	 * in the same order.
	 */
	static class SavedState extends View.BaseSavedState {
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override
			public final SavedState createFromParcel(Parcel parcel) {
				return new SavedState(parcel);
			}

			@Override
			public final SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
		int visibility;

		SavedState(Parcelable superState) {
			super(superState);
		}

		private SavedState(Parcel parcel) {
			super(parcel);
			visibility = parcel.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(visibility);
		}
	}
}
