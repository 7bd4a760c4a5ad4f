package org.melravio.plugins;

import android.content.Context;
import android.util.TypedValue;

public class DrawingUtils
{
	/**
	 * Converts density-independent pixels to whole screen pixels, rounded to the nearest.
	 */
	public static int dpToPx(Context context, float dp)
	{
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
			context.getResources().getDisplayMetrics()));
	}
}
