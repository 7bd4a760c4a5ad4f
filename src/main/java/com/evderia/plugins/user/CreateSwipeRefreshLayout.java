/*
 * A pull-to-refresh container that sizes itself from a style string and lets callers change its
 * spinner by command name, with the values passed in a Bundle. It is its own refresh listener, so
 * a pull only writes a debug log line, and the spinner stays until a "SetRefreshing" command with
 * false.
 */
package com.evderia.plugins.user;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.widget.LinearLayout;

public class CreateSwipeRefreshLayout extends SwipeRefreshLayout implements SwipeRefreshLayout.OnRefreshListener {

    Context ctx;
    public static String TAG = "Support";

    public CreateSwipeRefreshLayout(Context ctx, String style) {
        super(ctx);
        this.ctx = ctx;
        setOnRefreshListener(this);
        // Each axis wraps unless the style asks it to fill.
        int widthMatch = LinearLayout.LayoutParams.WRAP_CONTENT;
        int heightMatch = LinearLayout.LayoutParams.WRAP_CONTENT;

        if (style.indexOf("fillx") > -1 || style.indexOf("fillxy") > -1) { widthMatch = LinearLayout.LayoutParams.MATCH_PARENT; }
        // "fillxy" already matches the width check through "fillx", but it does not contain
        // "filly", so the explicit "fillxy" test here is what makes height fill too.
        if (style.indexOf("filly") > -1 || style.indexOf("fillxy") > -1) { heightMatch = LinearLayout.LayoutParams.MATCH_PARENT; }
        setLayoutParams(new LinearLayout.LayoutParams(widthMatch, heightMatch));

    }

    /**
     * The object must be an instance of this class or the cast throws, and unknown method names do
     * nothing.
     */
    public static void RunMethod(String method, Object swiperefreshObject, Bundle p) {
        CreateSwipeRefreshLayout myView = (CreateSwipeRefreshLayout)swiperefreshObject;
        if (method.equals("SetRefreshing")) {
            myView.setRefreshing(p.getBoolean("p1"));
        } else if (method.equals("ProgressBackColor")) {
            // Color.parseColor throws on a string it cannot parse.
            myView.setProgressBackgroundColorSchemeColor(Color.parseColor(p.getString("p1")));
        } else if (method.equals("SetColors")) {
            // Exactly four colors are read, from keys p1 to p4.
            myView.setColorSchemeColors(
                    Color.parseColor(p.getString("p1")),
                    Color.parseColor(p.getString("p2")),
                    Color.parseColor(p.getString("p3")),
                    Color.parseColor(p.getString("p4"))
            );

        }
    }

    @Override
    public void onRefresh() {
        Log.d(TAG, "Refreshed!");
    }
}
