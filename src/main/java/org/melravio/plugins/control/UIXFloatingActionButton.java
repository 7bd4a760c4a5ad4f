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

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.melravio.plugins.CallbackHandler;
import org.melravio.plugins.DrawingUtils;

/**
 * Floating action button that can draw FontAwesome text as its icon in place of the library's
 * default icon drawable.
 */
public class UIXFloatingActionButton extends FloatingActionButton
	implements View.OnClickListener
{
	private static final String TAG = "UIXFloatingActionButton";

	private CallbackHandler m_onClickCallback;
	private String m_fontAwesomeIcon;
	private Typeface m_font;
	private int m_iconColour = Color.WHITE;

	public UIXFloatingActionButton(Context context)
	{
		super(context);

		setOnClickListener(this);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
		);
		setLayoutParams(lp);
	}

	public void setOptions(final List<String> options)
	{
		// Both options may be given. The later check wins, so "normal" overrides "mini".
		if (options.indexOf("mini") != -1)
		{
			setSize(SIZE_MINI);
		}

		if (options.indexOf("normal") != -1)
		{
			setSize(SIZE_NORMAL);
		}
	}

	/**
	 * @param callback A function to call when this button is clicked or touched.
	 */
	public void setOnClickCallback(final CallbackHandler callback)
	{
		m_onClickCallback = callback;
	}

	/**
	 * Set the icon to display within the button.
	 *
	 * @param icon Icon text, may contain FontAwesome codes such as <code>[fa-name]</code>.
	 */
	public void setIcon(final String icon)
	{
		Log.d(TAG, "seIcon " + icon);

		// The font is loaded once and reused. If loading fails it stays null, and the next setIcon
		// tries again.
		if (m_font == null)
		{
			m_font = GetFont(getContext(), "fonts/fontawesome-webfont.ttf");
		}

		m_fontAwesomeIcon = CheckFont(getContext(), icon);

		// The background is rebuilt for the new icon to show.
		updateBackground();
	}

	/**
	 * Set the colour of the icon.
	 *
	 * @param col An argb colour int.
	 */
	public void setIconColor(final int col)
	{
		m_iconColour = col;

		updateBackground();
	}

	public void setButtonColors(final int normal, final int pressed, final int disabled)
	{
		setColorNormal(normal);
		setColorPressed(pressed);
		setColorDisabled(disabled);

		updateBackground();
	}

	@Override
	protected Drawable getIconDrawable()
	{
		final Drawable drawable;

		// Null or empty text falls back to the library's own icon.
		if (m_fontAwesomeIcon != null && m_fontAwesomeIcon.isEmpty() == false)
		{
			// The glyph is fitted into a 22dp square.
			final float iconSize = DrawingUtils.dpToPx(getContext(), 22F);
			final float iconHalfSize = iconSize / 2F;
			final Rect textBounds = new Rect();
			final Shape shape = new Shape()
			{
				@Override
				public void draw(Canvas canvas, Paint paint)
				{
					// x is the square's centre because the text is centre-aligned. Subtracting the
					// bounds' centre Y puts the glyph's visual middle, not its baseline, at the
					// square's centre.
					canvas.drawText(
						m_fontAwesomeIcon, iconHalfSize,
						iconHalfSize - textBounds.exactCenterY(), paint
					);
				}
			};

			final ShapeDrawable shapeDrawable = new ShapeDrawable(shape);
			drawable = shapeDrawable;
			final Paint paint = shapeDrawable.getPaint();
			paint.setColor(m_iconColour);
			paint.setTypeface(m_font);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setStyle(Paint.Style.FILL);
			paint.setAntiAlias(true);

			float textSize = getTextSizeForWidthHeight(paint, iconSize, m_fontAwesomeIcon);
			paint.setTextSize(textSize);
			// This fills the Rect captured by the shape after the final text size is set, so
			// drawing uses bounds at that size.
			paint.getTextBounds(m_fontAwesomeIcon, 0, m_fontAwesomeIcon.length(), textBounds);
		}
		else
		{
			drawable = super.getIconDrawable();
		}

		return drawable;
	}

	@Override
	public void onClick(View v)
	{
		if (m_onClickCallback != null)
		{
			m_onClickCallback.call();
		}
	}

	// Text size at which the larger side of the text bounds equals desiredWidthHeight
	private static float getTextSizeForWidthHeight(
		final Paint paint, final float desiredWidthHeight,
		final String text)
	{
		// Text is measured at a fixed size and then scaled linearly. If the text is 32px wide and
		// 16px tall at size 64, a 44px target gives 64 * 44 / 32 = 88.
		final float hardcodedTextSize = 64f;
		paint.setTextSize(hardcodedTextSize);
		final Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);

		if (bounds.width() > bounds.height())
		{
			return hardcodedTextSize * desiredWidthHeight / bounds.width();
		}

		return hardcodedTextSize * desiredWidthHeight / bounds.height();
	}

	/**
	 * Loads a font from the assets.
	 *
	 * @param ctx App context.
	 * @param fontFile The file name of the font stored in android assets.
	 */
	private static Typeface GetFont(final Context ctx, final String fontFile)
	{
		Log.d(TAG, "Loading font from path = " + fontFile);
		Typeface tf = null;
		try
        {
			tf = Typeface.createFromAsset(ctx.getAssets(), fontFile);
		}
		catch (Exception e)
		{
			// A failed load is only logged, and the method returns null.
			Log.e(TAG, "Failed to load font", e);
		}
		return tf;
	}

	/**
	 * Looks for format <code>[fa-.*?]</code> and attempts to replace it with icon text string.
	 */
	private static String CheckFont(final Context ctx, String text)
	{
		// The lazy match stops at the first ']', so "[fa-a] x [fa-b]" gives two separate matches.
		final Pattern p = Pattern.compile("\\[(fa-.*?)\\]");
		final Matcher m = p.matcher(text);
		// We throw this into a stringbuffer for easier appendReplacement
		StringBuffer sb = new StringBuffer();
		String s, rep;
		while (m.find())
		{
			s = m.group(1);
			// Resource names use underscores, so "fa-home" is looked up as "fa_home".
			rep = GetStringByName(ctx, s.replace("-","_"));
			if (rep != null)
			{
				// appendReplacement treats '$' and '\' in the replacement text as group references
				// and escapes.
				m.appendReplacement(sb, rep);
			}
			else
			{
				// An unknown code loses its brackets, so "[fa-x]" becomes "fa-x".
				m.appendReplacement(sb, m.group(1));
			}
		}

		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Looks up a string resource by name.
	 *
	 * @param ctx App context.
	 * @param aString Name of the string resource.
	 */
	private static String GetStringByName(final Context ctx, final String aString)
	{
		String s = null;

		try
		{
			// Fall back to the free app's package for the lookup
			String pkgName = ctx.getPackageName();
			pkgName = (pkgName.indexOf("com.smartphoneremote.androidscriptfree") != -1)
				? pkgName : "com.smartphoneremote.androidscriptfree";

			int aId = ctx.getResources().getIdentifier(
				aString, "string", pkgName
			);

			// An unknown name yields id 0, and getString then throws. The catch turns that, or any
			// other failure, into null.
			s = ctx.getString(aId);
		}
		catch (Exception e)
		{}

		return s;
	}
}
