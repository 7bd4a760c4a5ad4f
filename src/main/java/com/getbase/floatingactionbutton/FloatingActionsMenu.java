/*
 * Holds a main button plus added buttons and shows the added ones only while expanded. A click on
 * the main button runs toggle, and setExpanded switches every other child between VISIBLE and GONE
 * before requesting a new layout. onMeasure and onLayout count only visible children, stacking
 * them along the expand direction with Dimens.fab_actions_spacing between neighbours.
 * FloatingActionButton.performClick reports each child click to onButtonClicked, which drives
 * auto-close. The expanded flag survives a restore through SavedState.
 */
package com.getbase.floatingactionbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

/**
 * A main button that expands the added buttons in one direction (spaced by
 * Dimens.fab_actions_spacing) and collapses them again.
 */
public class FloatingActionsMenu extends ViewGroup {
	/**
	 * setExpandDirection does not check its value, so anything other than these four is laid out
	 * as EXPAND_RIGHT and measured as horizontal.
	 */
	public static final int EXPAND_UP = 0;
	public static final int EXPAND_DOWN = 1;
	public static final int EXPAND_LEFT = 2;
	public static final int EXPAND_RIGHT = 3;

	public static final int LABELS_ON_LEFT_SIDE = 0;
	public static final int LABELS_ON_RIGHT_SIDE = 1;

	private int mExpandDirection = EXPAND_UP;
	private int mLabelsPosition = LABELS_ON_LEFT_SIDE;
	private boolean mAutoClose;
	/**
	 * Starts false, so buttons added before any expand start out GONE.
	 */
	private boolean mExpanded;
	private FloatingActionButton mMainButton;
	private OnFloatingActionsMenuUpdateListener mListener;

	public interface OnFloatingActionsMenuUpdateListener {
		void onMenuExpanded();

		void onMenuCollapsed();
	}

	public FloatingActionsMenu(Context context) {
		super(context);
	}

	public void setOnFloatingActionsMenuUpdateListener(OnFloatingActionsMenuUpdateListener listener) {
		mListener = listener;
	}

	public void setExpandDirection(int direction) {
		mExpandDirection = direction;
		requestLayout();
	}

	/**
	 * Kept for buttons with labels; the buttons here carry none.
	 */
	public void setLabelPosition(int position) {
		mLabelsPosition = position;
	}

	public void setAutoClose(boolean autoClose) {
		mAutoClose = autoClose;
	}

	/**
	 * Replaces the main button; a click on it expands or collapses the menu.
	 */
	public void setMainButton(FloatingActionButton button) {
		// Without this the old button would stay on as an ordinary child, shown and hidden with
		// the added buttons.
		if (mMainButton != null) {
			removeView(mMainButton);
		}
		mMainButton = button;
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggle();
			}
		});
		// Index 0 makes the main button the first child laid out, so it sits at the start edge
		// whatever order buttons were added in.
		addView(button, 0, generateDefaultLayoutParams());
	}

	public void addButton(FloatingActionButton button) {
		// The new button takes the current state, so it stays hidden while the menu is collapsed.
		button.setVisibility(mExpanded ? VISIBLE : GONE);
		addView(button);
	}

	// Called by a button of this menu after its click
	void onButtonClicked(FloatingActionButton button) {
		// The main button is left out because its own listener has just toggled the menu, and
		// collapsing here would undo an expand at once.
		if (mAutoClose && button != mMainButton) {
			collapse();
		}
	}

	public boolean isExpanded() {
		return mExpanded;
	}

	public void toggle() {
		if (mExpanded) {
			collapse();
		} else {
			expand();
		}
	}

	public void expand() {
		// The guard means the listener hears only real changes, so repeated expand calls notify it
		// once.
		if (!mExpanded) {
			setExpanded(true);
			if (mListener != null) {
				mListener.onMenuExpanded();
			}
		}
	}

	public void collapse() {
		if (mExpanded) {
			setExpanded(false);
			if (mListener != null) {
				mListener.onMenuCollapsed();
			}
		}
	}

	private void setExpanded(boolean expanded) {
		mExpanded = expanded;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child != mMainButton) {
				child.setVisibility(expanded ? VISIBLE : GONE);
			}
		}
		// The measured size depends on which children are visible, so each change needs a new
		// measure.
		requestLayout();
	}

	private boolean isVertical() {
		return mExpandDirection == EXPAND_UP || mExpandDirection == EXPAND_DOWN;
	}

	private int spacing() {
		return FloatingActionButton.px(getContext(), Dimens.fab_actions_spacing);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		int along = 0;
		int across = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int a = isVertical() ? child.getMeasuredHeight() : child.getMeasuredWidth();
			int b = isVertical() ? child.getMeasuredWidth() : child.getMeasuredHeight();
			// Spacing goes only between counted children: a 56 px main button and two 40 px
			// buttons with 16 px spacing give 56, then 112, then 168.
			along += (along > 0 ? spacing() : 0) + a;
			across = Math.max(across, b);
		}
		if (isVertical()) {
			setMeasuredDimension(across, along);
		} else {
			setMeasuredDimension(along, across);
		}
	}

	/**
	 * The main button sits at the start edge (the bottom for EXPAND_UP, the right for EXPAND_LEFT)
	 * and the added buttons follow it in the expand direction.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		// pos is the distance from the start edge already used; each child is centred across the
		// other axis.
		int pos = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			switch (mExpandDirection) {
				case EXPAND_UP:
					// With the numbers above and height 168, the main button spans 112 to 168,
					// then pos 72 puts the next at 56 to 96, and pos 128 puts the last at 0 to 40.
					child.layout((width - w) / 2, height - pos - h, (width + w) / 2, height - pos);
					pos += h + spacing();
					break;
				case EXPAND_DOWN:
					child.layout((width - w) / 2, pos, (width + w) / 2, pos + h);
					pos += h + spacing();
					break;
				case EXPAND_LEFT:
					child.layout(width - pos - w, (height - h) / 2, width - pos, (height + h) / 2);
					pos += w + spacing();
					break;
				default:
					child.layout(pos, (height - h) / 2, pos + w, (height + h) / 2);
					pos += w + spacing();
			}
		}
	}

	/**
	 * Draws its drawable turned by the set rotation about its centre.
	 */
	public static class RotatingDrawable extends LayerDrawable {
		/**
		 * In degrees, as Canvas.rotate takes them.
		 */
		private float mRotation;

		public RotatingDrawable(Drawable drawable) {
			super(new Drawable[] { drawable });
		}

		public float getRotation() {
			return mRotation;
		}

		public void setRotation(float rotation) {
			mRotation = rotation;
			invalidateSelf();
		}

		@Override
		public void draw(Canvas canvas) {
			// save and restore keep the rotation from carrying over to later drawing on the same
			// canvas.
			canvas.save();
			canvas.rotate(mRotation, getBounds().centerX(), getBounds().centerY());
			super.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public Parcelable onSaveInstanceState() {
		SavedState savedState = new SavedState(super.onSaveInstanceState());
		savedState.mExpanded = mExpanded;
		return savedState;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if (state instanceof SavedState) {
			SavedState savedState = (SavedState) state;
			// setExpanded is used instead of expand or collapse, so the listener is not called
			// during a restore.
			setExpanded(savedState.mExpanded);
			super.onRestoreInstanceState(savedState.getSuperState());
		} else {
			super.onRestoreInstanceState(state);
		}
	}

	/**
	 * Keeps the expanded state across a restore.
	 */
	public static class SavedState extends BaseSavedState {
		public boolean mExpanded;

		public SavedState(Parcelable parcel) {
			super(parcel);
		}

		private SavedState(Parcel in) {
			super(in);
			// Reads the int in the same place writeToParcel writes it, after the superclass state.
			mExpanded = in.readInt() == 1;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(mExpanded ? 1 : 0);
		}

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
