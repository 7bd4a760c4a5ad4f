package host.standin;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.robolectric.Robolectric;

/**
 * Tests begin behind a plug-in's licence check: Init refuses the stand-in host, so this sets by
 * reflection the fields that Init sets after its check (host, context, host methods, plug-in
 * folder) and the host holds the plug-in, as after a successful Init.
 */
public final class BehindCheck {
    public static HostActivity host() {
        return Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    public static <T> T begin(T plugin, HostActivity host, String plgDir) throws Exception {
        // Zipper alone looks up CallScript(Bundle)
        Method callScript = plugin.getClass().getSimpleName().equals("Zipper")
                ? HostActivity.class.getMethod("CallScript", Bundle.class)
                : HostActivity.class.getMethod("CallScript", Bundle.class, String.class);
        for (Field f : plugin.getClass().getDeclaredFields()) {
            f.setAccessible(true);
            String name = f.getName().toLowerCase();
            Class<?> type = f.getType();
            if (type == Context.class || type == Activity.class || (type == Object.class && name.contains("parent"))) {
                f.set(plugin, host);
            } else if (type == Method.class && name.contains("callscript")) {
                f.set(plugin, callScript);
            } else if (type == Method.class && name.contains("execscript")) {
                f.set(plugin, HostActivity.class.getMethod("ExecScript", String.class));
            } else if (type == Method.class && name.contains("exec")) {
                f.set(plugin, HostActivity.class.getMethod("Exec", String.class, String.class));
            } else if (type == String.class && (name.equals("plgdir") || name.equals("plugindir"))) {
                f.set(plugin, plgDir);
            }
        }
        host.hold(plugin);
        return plugin;
    }

    /** Polls the plug-in's getResponse until an async command has answered (up to 20 s). */
    public static String awaitResponse(Object plugin) throws Exception {
        Method call = plugin.getClass().getMethod("CallPlugin", Bundle.class);
        for (int i = 0; i < 1000; i++) {
            String response = (String) call.invoke(plugin, cmd("getResponse"));
            if (!"false".equals(response)) return response;
            Thread.sleep(20);
        }
        return null;
    }

    /** A Bundle of cmd and p1, p2, ... as strings. */
    public static Bundle cmd(String cmd, String... params) {
        Bundle b = new Bundle();
        b.putString("cmd", cmd);
        for (int i = 0; i < params.length; i++) {
            b.putString("p" + (i + 1), params[i]);
        }
        return b;
    }
}
