package com.getbase.floatingactionbutton;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.widget.ImageButton;

import java.io.File;

import org.melravio.plugins.DrawingUtils;

/**
 * A round button of SIZE_NORMAL or SIZE_MINI (Dimens, in dp) whose background is built from an
 * optional shadow picture, a circle in the normal, pressed and disabled colours, and the icon.
 */
public class FloatingActionButton extends ImageButton {
	public static final int SIZE_NORMAL = 0;
	public static final int SIZE_MINI = 1;

	/**
	 * Folder with the shadow pictures fab_bg_normal.png and fab_bg_mini.png. Empty means none.
	 */
	public static String FAB_DrawablesFolder = "";

	private int mSize = SIZE_NORMAL;
	private int mColorNormal = 0xFF2196F3;
	private int mColorPressed = 0xFF1565C0;
	private int mColorDisabled = 0xFFBDBDBD;

	public FloatingActionButton(Context context) {
		super(context);
		updateBackground();
	}

	// Dimens are in dp
	static int px(Context context, int dp) {
		return DrawingUtils.dpToPx(context, dp);
	}

	private int px(int dp) {
		return px(getContext(), dp);
	}

	public void setSize(int size) {
		if (size != SIZE_MINI && size != SIZE_NORMAL) {
			throw new IllegalArgumentException("Use SIZE_NORMAL or SIZE_MINI only.");
		}
		if (mSize != size) {
			mSize = size;
			updateBackground();
			requestLayout();
		}
	}

	public void setColorNormal(int color) {
		mColorNormal = color;
		updateBackground();
	}

	public void setColorPressed(int color) {
		mColorPressed = color;
		updateBackground();
	}

	public void setColorDisabled(int color) {
		mColorDisabled = color;
		updateBackground();
	}

	// The circle's diameter in pixels
	int getCircleSize() {
		return px(mSize == SIZE_NORMAL ? Dimens.fab_size_normal : Dimens.fab_size_mini);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int size = getCircleSize() + 2 * px(Dimens.fab_shadow_radius);
		setMeasuredDimension(size, size + px(Dimens.fab_shadow_offset));
	}

	/**
	 * The icon drawn in the middle of the circle; subclasses give their own.
	 */
	protected Drawable getIconDrawable() {
		return new ColorDrawable(Color.TRANSPARENT);
	}

	private Drawable createCircle(int color) {
		ShapeDrawable circle = new ShapeDrawable(new OvalShape());
		circle.getPaint().setColor(color);
		circle.getPaint().setAntiAlias(true);
		return circle;
	}

	/**
	 * Rebuilds the background from the size, the colours and the icon.
	 */
	public void updateBackground() {
		StateListDrawable circle = new StateListDrawable();
		circle.addState(new int[] { -android.R.attr.state_enabled }, createCircle(mColorDisabled));
		circle.addState(new int[] { android.R.attr.state_pressed }, createCircle(mColorPressed));
		circle.addState(new int[] {}, createCircle(mColorNormal));

		File shadowFile = new File(FAB_DrawablesFolder, mSize == SIZE_NORMAL ? "fab_bg_normal.png" : "fab_bg_mini.png");
		Drawable shadow = new ColorDrawable(Color.TRANSPARENT);
		if (!FAB_DrawablesFolder.isEmpty() && shadowFile.isFile()) {
			shadow = new BitmapDrawable(getResources(), BitmapFactory.decodeFile(shadowFile.getPath()));
		}

		LayerDrawable layers = new LayerDrawable(new Drawable[] { shadow, circle, getIconDrawable() });
		// The circle sits inside the shadow's margin, raised by the shadow's offset
		int inset = px(Dimens.fab_shadow_radius);
		int offset = px(Dimens.fab_shadow_offset);
		int iconInset = inset + (getCircleSize() - px(Dimens.fab_icon_size)) / 2;
		layers.setLayerInset(1, inset, inset, inset, inset + offset);
		layers.setLayerInset(2, iconInset, iconInset, iconInset, iconInset + offset);
		setBackground(layers);
	}

	@Override
	public boolean performClick() {
		boolean handled = super.performClick();
		// Lets a menu close itself after one of its buttons is used
		if (getParent() instanceof FloatingActionsMenu) {
			((FloatingActionsMenu) getParent()).onButtonClicked(this);
		}
		return handled;
	}
}
