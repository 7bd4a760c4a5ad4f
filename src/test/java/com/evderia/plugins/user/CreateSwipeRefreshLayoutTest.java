/*
 * Checks how CreateSwipeRefreshLayout sizes itself from its style string and how its static
 * RunMethod applies commands, reading results from the layout and its first child.
 */
package com.evderia.plugins.user;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.support.v4.widget.CircularProgressDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import host.standin.BehindCheck;
import host.standin.HostTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostTestRunner.class)
public class CreateSwipeRefreshLayoutTest {
    @Test
    public void styleSetsWhichSidesFill() {
        // Each row holds a style, the expected width and the expected height: -1 is MATCH_PARENT
        // and -2 WRAP_CONTENT, so "fillx" fills only the width and an empty style wraps both; the
        // style is the failure message.
        for (String[] style : new String[][] {{"fillx", "-1", "-2"}, {"filly", "-2", "-1"}, {"fillxy", "-1", "-1"}, {"", "-2", "-2"}}) {
            ViewGroup.LayoutParams lp = new CreateSwipeRefreshLayout(BehindCheck.host(), style[0]).getLayoutParams();
            assertEquals(style[0], Integer.parseInt(style[1]), lp.width);
            assertEquals(style[0], Integer.parseInt(style[2]), lp.height);
        }
    }

    @Test
    public void runMethodChangesTheLayout() {
        CreateSwipeRefreshLayout layout = new CreateSwipeRefreshLayout(BehindCheck.host(), "fillxy");
        Bundle p = new Bundle();
        // SetRefreshing reads its flag as a boolean p1, not a string.
        p.putBoolean("p1", true);
        CreateSwipeRefreshLayout.RunMethod("SetRefreshing", layout, p);
        assertTrue(layout.isRefreshing());

        // The layout's first child is taken as the progress circle.
        ImageView circle = (ImageView) layout.getChildAt(0);
        // RunMethod gets the command name itself, so cmd is given null in its place.
        CreateSwipeRefreshLayout.RunMethod("ProgressBackColor", layout, BehindCheck.cmd(null, "#336699"));
        assertEquals(0xFF336699, ((ShapeDrawable) circle.getBackground()).getPaint().getColor());

        CreateSwipeRefreshLayout.RunMethod("SetColors", layout, BehindCheck.cmd(null, "#FF0000", "#00FF00", "#0000FF", "#FFFFFF"));
        // The four colours must come back in the order given, each with full alpha.
        assertArrayEquals(new int[] {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF},
                ((CircularProgressDrawable) circle.getDrawable()).getColorSchemeColors());
    }
}
