package host.standin;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * The host's part, under Robolectric: loads each plug-in as the host does (no-arg constructor,
 * then Init(ctx, host)) and prints what comes back. The com.evderia plug-ins refuse a host that
 * is not their maker's app, and that refusal is printed.
 */
@RunWith(HostTestRunner.class)
public class HostExample {
    private static final String[] PLUGINS = {
        "org.melravio.plugins.UIExtras", "org.fendelin.plugins.imagegrid.ImageGrid",
        "com.evderia.plugins.user.ImageUtility", "com.evderia.plugins.user.DropBox", "com.evderia.plugins.user.IcodeTools",
        "com.evderia.plugins.user.IcodeTerminal", "com.evderia.plugins.user.ToolTips", "com.evderia.plugins.user.GoogleDrive",
        "com.evderia.plugins.user.FtpClient", "com.evderia.plugins.user.GifViewer", "com.evderia.plugins.user.IcgMinify",
        "com.evderia.plugins.user.SFTPclient", "com.evderia.plugins.user.Zipper", "com.evderia.plugins.user.cf"
    };

    @Test
    public void run() {
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        for (String name : PLUGINS) {
            try {
                Object plugin = host.loadPlugin(name);
                Bundle b = new Bundle();
                b.putString("cmd", "GetVersion");
                Object version = plugin.getClass().getMethod("CallPlugin", Bundle.class).invoke(plugin, b);
                System.out.println(name + ": loaded, GetVersion -> " + version);
            } catch (Exception e) {
                System.out.println(name + ": Init refused: " + e.getMessage());
            }
        }
    }
}
