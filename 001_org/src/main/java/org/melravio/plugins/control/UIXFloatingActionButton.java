package org.melravio.plugins.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.github.danielnilsson9.colorpickerview.view.DrawingUtils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.melravio.plugins.CallbackHandler;

/**
 * A floating action button whose icon can be a FontAwesome glyph drawn as text instead of a
 * drawable. Clicks are passed on to a script callback.
 */
public class UIXFloatingActionButton extends FloatingActionButton implements View.OnClickListener {

    private final static String TAG = "UIXFloatingActionButton";

    private CallbackHandler m_onClickCallback;

    private String m_fontAwesomeIcon;
    private Typeface m_font;
    private int m_iconColour = Color.WHITE;

    public UIXFloatingActionButton(final Context context) {
        super(context);

        setOnClickListener(this);


        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        setLayoutParams(lp);
    }

    public void setOptions(List<String> options){
        // Both options may be present. "normal" is checked last, so it wins over "mini".
        if (options.indexOf("mini")!=-1){
            setSize(FloatingActionButton.SIZE_MINI);
        }
        if (options.indexOf("normal")!=-1){
            setSize(FloatingActionButton.SIZE_NORMAL);
        }
    }

    public void setOnClickCallback(CallbackHandler _cb) {
        m_onClickCallback = _cb;
    }

    public void setIcon(String _icon) {
        Log.d(TAG, "seIcon " + _icon);

        // The font is loaded on first use only. If loading fails, m_font stays null and the next
        // setIcon tries again.
        if (this.m_font == null){
            this.m_font = GetFont(getContext(), "fonts/fontawesome-webfont.ttf");
        }

        // Each "[fa-name]" tag is replaced by the glyph from the matching string resource. The
        // background is then rebuilt so the new icon is drawn.
        this.m_fontAwesomeIcon = CheckFont(getContext(), _icon);
        updateBackground();
    }

    public void setIconColor(int _col) {
        this.m_iconColour = _col;
        updateBackground();
    }

    public void setButtonColors(int _normalCol, int _pressedCol, int _disabledCol) {
        this.setColorNormal(_normalCol);
        this.setColorPressed(_pressedCol);
        this.setColorDisabled(_disabledCol);
        updateBackground();
    }

    @Override
    protected Drawable getIconDrawable() {
        // A null or empty glyph string falls back to the library's normal icon drawable.
        if (m_fontAwesomeIcon != null && !m_fontAwesomeIcon.isEmpty()){
            Drawable textDrawable;

            float iconSize = DrawingUtils.dpToPx(getContext(), 24);
            final float iconHalfSize = iconSize / 2;

            // Create a new draw for the FontAwesome icon.
            final Rect textBounds = new Rect();
            Shape shape = new Shape() {
                @Override
                public void draw(Canvas canvas, Paint paint) {
                    // textBounds is filled in only after the paint is sized below. Drawing happens
                    // later, so it uses the final bounds. Subtracting exactCenterY shifts the
                    // baseline so the glyph's vertical centre sits at iconHalfSize.
                    canvas.drawText(m_fontAwesomeIcon, iconHalfSize, iconHalfSize - textBounds.exactCenterY(), paint);
                }
            };

            textDrawable = new ShapeDrawable(shape);

            // Configure the text paint
            Paint paint = ((ShapeDrawable)textDrawable).getPaint();
            paint.setColor(m_iconColour);
            paint.setTypeface(m_font);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);

            // Set text size based on the desired size and get bounds
            float textSize = getTextSizeForWidthHeight(paint, iconSize, m_fontAwesomeIcon);
            paint.setTextSize(textSize);
            paint.getTextBounds(m_fontAwesomeIcon, 0, m_fontAwesomeIcon.length(), textBounds);

            return textDrawable;
        }
        else {
            return super.getIconDrawable();
        }
    }

    @Override
    public void onClick(View v) {
        if(m_onClickCallback != null) {
            m_onClickCallback.call();
        }
    }

    private static float getTextSizeForWidthHeight(Paint paint, float desiredWidthHeight, String text) {
        // The glyph is measured at a fixed size of 64 and scaled linearly. For example, a glyph 80
        // wide by 60 high, with a 48 px target, gives 64 * 48 / 80 = 38.4.
        final float testTextSize = 64f;
        paint.setTextSize(testTextSize);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);

        if(bounds.width() > bounds.height()) {
            return testTextSize * desiredWidthHeight / bounds.width();
        }
        else {
            return testTextSize * desiredWidthHeight / bounds.height();
        }
    }

    private static Typeface GetFont(Context ctx, String fontFile) {
        Typeface tf = null;
        Log.d(TAG, "Loading font from path = " + fontFile);
        try {
            tf = Typeface.createFromAsset(ctx.getAssets(), fontFile);
        } catch(Exception e) {
            Log.e(TAG, "Failed to load font", e);
        }
        return tf;
    }
    private static String CheckFont(Context ctx, String text) {
        // The non-greedy match makes "[fa-a] [fa-b]" yield two matches rather than one spanning
        // both. Hyphens become underscores to form the resource name.
        Pattern p = Pattern.compile("\\[(fa-.*?)\\]");
        Matcher m = p.matcher(text);
        StringBuffer sb = new StringBuffer();

        while(m.find()) {
            String rep = GetStringByName(ctx, m.group(1).replace("-", "_"));
            if(rep != null) {
                m.appendReplacement(sb, rep);
            } else {
                // Names with no matching string keep the bare name without brackets, so "[fa-foo]"
                // becomes "fa-foo".
                m.appendReplacement(sb, m.group(1));
            }
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String GetStringByName(Context ctx, String aString) {
        String s = null;

        try {
            // Look the string up in the app package, or fall back to the free app package.
            String root = ctx.getPackageName();
            if(root.indexOf("com.smartphoneremote.androidscriptfree") == -1) {
                root = "com.smartphoneremote.androidscriptfree";
            }
            // getIdentifier returns 0 when no resource is found. getString(0) then throws, and the
            // catch turns that into null.
            int resId = ctx.getResources().getIdentifier(aString, "string", root);
            s = ctx.getString(resId);
        } catch(Exception e) {}

        return s;
    }
}
