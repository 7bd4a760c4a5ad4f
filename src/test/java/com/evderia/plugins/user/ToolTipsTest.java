package com.evderia.plugins.user;

import static host.standin.BehindCheck.cmd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import host.standin.BehindCheck;
import host.standin.HostActivity;
import host.standin.HostTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostTestRunner.class)
public class ToolTipsTest {
    private static final String JSON = "{\"gravity\":\"%s\",\"overlay\":false,\"animate\":true,\"inside\":true,"
            + "\"outside\":true,\"modal\":true,\"focusable\":false,\"arrow\":true,\"color1\":\"#333333\",\"offset\":4,"
            + "\"margin\":8,\"padding\":6,\"callback1\":\"%s\",\"callback2\":\"%s\",\"text\":\"Hello tip\","
            + "\"color2\":\"#FFFFFF\",\"radius\":5,\"textSize\":14,\"maxSize\":300,\"animDur\":500}";

    private HostActivity host;
    private ToolTips plugin;
    private TextView anchor;

    @Before
    public void setUp() throws Exception {
        host = BehindCheck.host();
        LinearLayout root = new LinearLayout(host);
        anchor = new TextView(host);
        anchor.setText("anchor");
        root.addView(anchor);
        host.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
        plugin = BehindCheck.begin(new ToolTips(), host, null);
    }

    private Object create(String type, String gravity, String onShow, String onDismiss) {
        Bundle b = cmd(null, String.format(JSON, gravity, onShow, onDismiss));
        b.putString("type", type);
        return plugin.CreateObject(b);
    }

    private static TextView findText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void textTooltipShowsOnTheAnchorAndDismisses() throws Exception {
        assertEquals("TextView", plugin.CallPlugin(cmd("SetAnchor", "Text"), anchor));
        assertNull(create("ToolTip", "bottom", "onShow", "onHide"));
        PopupWindow popup = shadowOf(host.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertTrue(findText(popup.getContentView(), "Hello tip") != null);
        assertEquals("onShow", host.awaitCallback("onShow").getString("cmd"));
        assertEquals("true", plugin.CallPlugin(cmd("IsTooltipVisible")));

        assertEquals("true", plugin.CallPlugin(cmd("DismissTooltip")));
        assertEquals("false", plugin.CallPlugin(cmd("IsTooltipVisible")));
        assertEquals("onHide", host.awaitCallback("onHide").getString("cmd"));
        assertEquals("false", plugin.CallPlugin(cmd("DismissTooltip")));

        Bundle noText = cmd(null, "{\"gravity\":\"bottom\"}");
        noText.putString("type", "ToolTip");
        plugin.CreateObject(noText);
        assertTrue(plugin.CallPlugin(cmd("getError")).contains("JSONException"));
    }

    @Test
    public void contentTooltipShowsTheLayoutAndNullCallbacksAreNotCalled() {
        LinearLayout content = new LinearLayout(host);
        TextView inside = new TextView(host);
        inside.setText("inside");
        content.addView(inside);
        plugin.CallPlugin(cmd("SetAnchor", "Text"), anchor);
        assertEquals("true", plugin.CallPlugin(cmd("SetContentView"), content));
        create("ToolTipWithContent", "top", "null", "null");

        PopupWindow popup = shadowOf(host.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertSame(inside, findText(popup.getContentView(), "inside"));
        plugin.CallPlugin(cmd("DismissTooltip"));
        assertTrue(host.callbacks.isEmpty());
    }

    @Test
    public void typeAndVersion() {
        assertEquals("android.widget.TextView", plugin.CallPlugin(cmd("GetType"), anchor));
        assertEquals("1.2", plugin.CallPlugin(cmd("GetVersion")));
    }

    @Test
    public void generatedViewIdsStartAtOneAndWrapAfter0xFFFFFF() {
        assertEquals(1, Utils.generateViewId());
        int id = 1;
        while (id < 0xFFFFFF) id = Utils.generateViewId();
        assertEquals(1, Utils.generateViewId());
    }
}
