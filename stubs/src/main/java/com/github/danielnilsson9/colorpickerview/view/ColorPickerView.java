/*
 * Stand-in for the colour picker library's ColorPickerView (no registry serves that library):
 * a touchable picker with a saturation/value square, a hue bar beside it and an alpha bar below
 * it that setAlphaSliderVisible shows or hides. A touch on any of them changes the colour and
 * tells the OnColorChangedListener.
 */
package com.github.danielnilsson9.colorpickerview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {

    public interface OnColorChangedListener {
        void onColorChanged(int newColor);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float barSize;
    private final float spacing;
    private float hue = 0f, sat = 0f, val = 0f;
    private int alpha = 0xFF;
    private boolean showAlpha = true;
    private OnColorChangedListener listener;
    private RectF svRect, hueRect, alphaRect;
    private RectF touched;

    public ColorPickerView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        barSize = 30 * density;
        spacing = 10 * density;
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    public void setAlphaSliderVisible(boolean visible) {
        showAlpha = visible;
        requestLayout();
        invalidate();
    }

    public void setColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hue = hsv[0];
        sat = hsv[1];
        val = hsv[2];
        alpha = Color.alpha(color);
        invalidate();
    }

    public int getColor() {
        return Color.HSVToColor(alpha, new float[] { hue, sat, val });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        float extra = showAlpha ? spacing + barSize : 0;
        // The square takes what the bars leave along the fixed side
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            height = Math.round(width - spacing - barSize + extra);
        } else {
            width = Math.round(height - extra + spacing + barSize);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float left = getPaddingLeft(), top = getPaddingTop();
        float right = w - getPaddingRight(), bottom = h - getPaddingBottom();
        float alphaTop = bottom - barSize;
        float svBottom = showAlpha ? alphaTop - spacing : bottom;
        svRect = new RectF(left, top, right - barSize - spacing, svBottom);
        hueRect = new RectF(right - barSize, top, right, svBottom);
        alphaRect = new RectF(left, alphaTop, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (svRect == null) {
            return;
        }
        int pure = Color.HSVToColor(new float[] { hue, 1f, 1f });
        paint.setShader(new LinearGradient(svRect.left, 0, svRect.right, 0, Color.WHITE, pure, Shader.TileMode.CLAMP));
        canvas.drawRect(svRect, paint);
        paint.setShader(new LinearGradient(0, svRect.top, 0, svRect.bottom, 0, Color.BLACK, Shader.TileMode.CLAMP));
        canvas.drawRect(svRect, paint);
        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) {
            hues[i] = Color.HSVToColor(new float[] { 360f - i * 60f, 1f, 1f });
        }
        paint.setShader(new LinearGradient(0, hueRect.top, 0, hueRect.bottom, hues, null, Shader.TileMode.CLAMP));
        canvas.drawRect(hueRect, paint);
        if (showAlpha) {
            int opaque = getColor() | 0xFF000000;
            paint.setShader(new LinearGradient(alphaRect.left, 0, alphaRect.right, 0, opaque, opaque & 0xFFFFFF, Shader.TileMode.CLAMP));
            canvas.drawRect(alphaRect, paint);
        }
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(svRect.left + sat * svRect.width(), svRect.top + (1f - val) * svRect.height(), spacing / 2, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (svRect == null) {
            return false;
        }
        float x = event.getX(), y = event.getY();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touched = svRect.contains(x, y) ? svRect : hueRect.contains(x, y) ? hueRect
                    : showAlpha && alphaRect.contains(x, y) ? alphaRect : null;
        }
        if (touched == null) {
            return false;
        }
        float fx = Math.max(0f, Math.min(1f, (x - touched.left) / touched.width()));
        float fy = Math.max(0f, Math.min(1f, (y - touched.top) / touched.height()));
        if (touched == svRect) {
            sat = fx;
            val = 1f - fy;
        } else if (touched == hueRect) {
            hue = 360f - fy * 360f;
        } else {
            alpha = Math.round(255 - fx * 255);
        }
        invalidate();
        if (listener != null) {
            listener.onColorChanged(getColor());
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            touched = null;
        }
        return true;
    }
}
