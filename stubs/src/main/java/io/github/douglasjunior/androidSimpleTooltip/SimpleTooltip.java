/*
 * Stand-in for the modified SimpleTooltip library that ToolTips was built with (its Builder has
 * textSize and radius, which no published release has). It shows a real PopupWindow next to the
 * anchor: the text or the given content view on a rounded background, an arrow pointing at the
 * anchor, an optional overlay that dims the screen except a hole around the anchor, margins,
 * padding, a maximum width, a bouncing animation, modal and focusable windows, dismissal by
 * touches inside or outside, and the show and dismiss listeners.
 */
package io.github.douglasjunior.androidSimpleTooltip;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class SimpleTooltip implements PopupWindow.OnDismissListener {

    public interface OnShowListener {
        void onShow(SimpleTooltip tooltip);
    }

    public interface OnDismissListener {
        void onDismiss(SimpleTooltip tooltip);
    }

    private final Builder b;
    private final PopupWindow popup;
    private PopupWindow overlay;
    private ObjectAnimator animator;
    private final View content;

    private SimpleTooltip(Builder builder) {
        b = builder;
        // A given content view is shown as it is, and b.text is never put into it. The library
        // instead sets the text into that view when it is a TextView, or into the TextView that
        // textViewId names.
        content = b.contentView != null ? b.contentView : createText();
        if (content.getParent() != null) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        GradientDrawable background = new GradientDrawable();
        background.setColor(b.backgroundColor);
        background.setCornerRadius(b.radius);
        content.setBackground(background);
        int pad = Math.round(b.padding);
        content.setPadding(pad, pad, pad, pad);

        boolean vertical = b.gravity == Gravity.TOP || b.gravity == Gravity.BOTTOM;
        LinearLayout box = new LinearLayout(b.context);
        box.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        box.setGravity(Gravity.CENTER);
        View arrow = b.showArrow && b.gravity != Gravity.CENTER ? new ArrowView(b.context, b.arrowColor, b.gravity) : null;
        // The arrow lies between the anchor and the content
        boolean arrowFirst = b.gravity == Gravity.BOTTOM || b.gravity == Gravity.END;
        if (arrow != null && arrowFirst) box.addView(arrow, arrowSize(), arrowSize());
        box.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (arrow != null && !arrowFirst) box.addView(arrow, arrowSize(), arrowSize());

        popup = new PopupWindow(box, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setFocusable(b.focusable);
        popup.setOutsideTouchable(b.dismissOnOutsideTouch);
        popup.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean outside = event.getAction() == MotionEvent.ACTION_OUTSIDE;
                if ((outside && b.dismissOnOutsideTouch) || (!outside && b.dismissOnInsideTouch && event.getAction() == MotionEvent.ACTION_UP)) {
                    dismiss();
                    return true;
                }
                return false;
            }
        });
        popup.setOnDismissListener(this);
    }

    private int arrowSize() {
        // The arrow here is always a 12 dp square. The library takes the arrow's width and height
        // from the builder, or from its own resources.
        return px(12);
    }

    private int px(float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, b.context.getResources().getDisplayMetrics()));
    }

    private View createText() {
        TextView text = new TextView(b.context);
        text.setText(b.text);
        text.setTextColor(b.textColor);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, b.textSize);
        if (b.maxWidth > 0) {
            text.setMaxWidth(Math.round(b.maxWidth));
        }
        return text;
    }

    public boolean isShowing() {
        return popup.isShowing();
    }

    public void show() {
        // The anchor's position and size are read and the windows shown at once. The library posts
        // the showing to the root view so that it runs after layout.
        View root = b.anchorView.getRootView();
        int[] at = new int[2];
        b.anchorView.getLocationOnScreen(at);
        int aw = b.anchorView.getWidth(), ah = b.anchorView.getHeight();
        if (b.modal || !b.transparentOverlay) {
            overlay = new PopupWindow(new OverlayView(b.context, at, aw, ah), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // A modal overlay takes the touches meant for the screen below it
            overlay.setTouchable(b.modal);
            overlay.getContentView().setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (b.dismissOnOutsideTouch && event.getAction() == MotionEvent.ACTION_UP) dismiss();
                    return true;
                }
            });
            overlay.showAtLocation(root, Gravity.NO_GRAVITY, 0, 0);
        }

        View box = popup.getContentView();
        box.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int w = box.getMeasuredWidth(), h = box.getMeasuredHeight();
        int margin = Math.round(b.margin);
        int x = at[0] + (aw - w) / 2, y = at[1] + (ah - h) / 2;
        if (b.gravity == Gravity.BOTTOM) y = at[1] + ah + margin;
        else if (b.gravity == Gravity.TOP) y = at[1] - h - margin;
        else if (b.gravity == Gravity.START) x = at[0] - w - margin;
        else if (b.gravity == Gravity.END) x = at[0] + aw + margin;
        popup.showAtLocation(root, Gravity.NO_GRAVITY, x, y);

        if (b.animated) {
            boolean vertical = b.gravity == Gravity.TOP || b.gravity == Gravity.BOTTOM;
            animator = ObjectAnimator.ofFloat(box, vertical ? "translationY" : "translationX", -margin / 2f, margin / 2f);
            animator.setDuration(b.animationDuration);
            animator.setRepeatMode(ValueAnimator.REVERSE);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.start();
        }
        if (b.onShowListener != null) {
            b.onShowListener.onShow(this);
        }
    }

    public void dismiss() {
        popup.dismiss();
    }

    @Override
    public void onDismiss() {
        if (animator != null) {
            animator.cancel();
        }
        if (overlay != null) {
            overlay.dismiss();
        }
        if (b.onDismissListener != null) {
            b.onDismissListener.onDismiss(this);
        }
    }

    // Points from the content towards the anchor
    private static class ArrowView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int gravity;

        ArrowView(Context context, int color, int gravity) {
            super(context);
            paint.setColor(color);
            this.gravity = gravity;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            Path path = new Path();
            if (gravity == Gravity.BOTTOM) { path.moveTo(0, h); path.lineTo(w / 2, 0); path.lineTo(w, h); }
            else if (gravity == Gravity.TOP) { path.moveTo(0, 0); path.lineTo(w / 2, h); path.lineTo(w, 0); }
            else if (gravity == Gravity.END) { path.moveTo(w, 0); path.lineTo(0, h / 2); path.lineTo(w, h); }
            else { path.moveTo(0, 0); path.lineTo(w, h / 2); path.lineTo(0, h); }
            path.close();
            canvas.drawPath(path, paint);
        }
    }

    // Dims the screen, or not with a transparent overlay, but for a hole around the anchor
    private class OverlayView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float cx, cy, radius;

        OverlayView(Context context, int[] at, int aw, int ah) {
            super(context);
            cx = at[0] + aw / 2f;
            cy = at[1] + ah / 2f;
            radius = Math.max(aw, ah) / 2f + b.overlayOffset;
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(b.transparentOverlay ? Color.TRANSPARENT : 0x99000000);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            canvas.drawCircle(cx, cy, radius, paint);
        }
    }

    public static class Builder {
        private final Context context;
        private View anchorView;
        private View contentView;
        private CharSequence text = "";
        private int textColor = Color.WHITE;
        private float textSize = 14;
        private int backgroundColor = Color.BLACK;
        private int arrowColor = Color.BLACK;
        private float radius;
        private boolean dismissOnInsideTouch = true;
        private boolean dismissOnOutsideTouch = true;
        private int gravity = Gravity.BOTTOM;
        private boolean modal;
        private boolean animated;
        private long animationDuration = 800;
        private boolean transparentOverlay = true;
        private float overlayOffset;
        private float margin;
        private float padding;
        private float maxWidth;
        private boolean focusable;
        private boolean showArrow = true;
        private OnShowListener onShowListener;
        private OnDismissListener onDismissListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchorView(View anchorView) { this.anchorView = anchorView; return this; }

        /** The view to show; textViewId names a TextView inside it (0: none). */
        public Builder contentView(View contentView, int textViewId) { this.contentView = contentView; return this; }

        public Builder text(CharSequence text) { this.text = text; return this; }

        public Builder textColor(int textColor) { this.textColor = textColor; return this; }

        /** In sp. */
        public Builder textSize(float textSize) { this.textSize = textSize; return this; }

        public Builder backgroundColor(int backgroundColor) { this.backgroundColor = backgroundColor; return this; }

        public Builder arrowColor(int arrowColor) { this.arrowColor = arrowColor; return this; }

        /** Corner radius of the background, in pixels. */
        public Builder radius(float radius) { this.radius = radius; return this; }

        public Builder dismissOnInsideTouch(boolean value) { this.dismissOnInsideTouch = value; return this; }

        public Builder dismissOnOutsideTouch(boolean value) { this.dismissOnOutsideTouch = value; return this; }

        public Builder gravity(int gravity) { this.gravity = gravity; return this; }

        public Builder modal(boolean modal) { this.modal = modal; return this; }

        public Builder animated(boolean animated) { this.animated = animated; return this; }

        public Builder animationDuration(long duration) { this.animationDuration = duration; return this; }

        public Builder transparentOverlay(boolean value) { this.transparentOverlay = value; return this; }

        /** Pixels the overlay's hole reaches beyond the anchor. */
        public Builder overlayOffset(float overlayOffset) { this.overlayOffset = overlayOffset; return this; }

        /** Pixels between the anchor and the tooltip. */
        public Builder margin(float margin) { this.margin = margin; return this; }

        public Builder padding(float padding) { this.padding = padding; return this; }

        public Builder maxWidth(float maxWidth) { this.maxWidth = maxWidth; return this; }

        public Builder focusable(boolean focusable) { this.focusable = focusable; return this; }

        public Builder showArrow(boolean showArrow) { this.showArrow = showArrow; return this; }

        public Builder onShowListener(OnShowListener listener) { this.onShowListener = listener; return this; }

        public Builder onDismissListener(OnDismissListener listener) { this.onDismissListener = listener; return this; }

        public SimpleTooltip build() {
            // Only a missing anchor is rejected here. The library also rejects a missing context,
            // and its build() fills unset colors, margin, padding and animation values from its
            // resources. This stub keeps the fixed field defaults instead.
            if (anchorView == null) {
                throw new IllegalArgumentException("Anchor view not specified.");
            }
            return new SimpleTooltip(this);
        }
    }
}
