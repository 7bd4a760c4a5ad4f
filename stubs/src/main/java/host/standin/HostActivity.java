/*
 * Stand-in for the script-driven host app that loads these plug-ins (the real host is another
 * program and is not rebuilt here). It is an Activity, as the plug-ins cast their context to one,
 * and offers the callbacks they find by reflection: CallScript, ExecScript and Exec. Each callback
 * is recorded and logged. Exec serves App.ReadFile, App.WriteFile and Svc.SendMsg (the host's
 * terminal service). onActivityResult goes on to the plug-ins it holds, and install() plays the
 * host's plug-in installer, putting the device library file into a plug-in's folder.
 */
package host.standin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class HostActivity extends Activity {
    public static final String TAG = "HostStandIn";
    public static final String TERMINAL_ACTION = "Icode-Go_TERMINAL";

    /** Every CallScript bundle, in arrival order. */
    public final List<Bundle> callbacks = new CopyOnWriteArrayList<>();
    /** Every ExecScript script and every Exec call ("id|message"). */
    public final List<String> scripts = new CopyOnWriteArrayList<>();
    /** Terminal sessions by tag. */
    public final Map<String, TerminalSession> sessions = new ConcurrentHashMap<>();
    private final List<Object> plugins = new CopyOnWriteArrayList<>();

    public static class TerminalSession {
        public String service, home, init;
        public int cols, rows;
        public final StringBuilder input = new StringBuilder();
    }

    /** Loads a plug-in as the host does: no-arg constructor, then Init(ctx, host). */
    public Object loadPlugin(String className) throws Exception {
        Object plugin = Class.forName(className).getConstructor().newInstance();
        try {
            plugin.getClass().getMethod("Init", android.content.Context.class, Object.class).invoke(plugin, this, this);
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
        return hold(plugin);
    }

    /** Keeps a plug-in so that activity results reach it. */
    public Object hold(Object plugin) {
        plugins.add(plugin);
        return plugin;
    }

    /** The installer's part: puts the device library file into Plugins/folder/fileName. */
    public File install(String folder, String fileName) throws Exception {
        File dir = new File(getDir("Plugins", MODE_PRIVATE), folder);
        dir.mkdirs();
        File lib = new File(dir, fileName);
        try (InputStream in = HostActivity.class.getResourceAsStream("/stubs/libdevice.so");
             FileOutputStream out = new FileOutputStream(lib)) {
            in.transferTo(out);
        }
        return lib;
    }

    public void CallScript(Bundle b) {
        CallScript(b, null);
    }

    public void CallScript(Bundle b, String extra) {
        Log.i(TAG, "CallScript " + b);
        callbacks.add(b);
    }

    public void ExecScript(String script) {
        Log.i(TAG, "ExecScript " + script);
        scripts.add(script);
    }

    /** Serves "Name(\farg\farg..." messages. */
    public String Exec(String id, String message) throws Exception {
        Log.i(TAG, "Exec " + id + " " + message);
        scripts.add(id + "|" + message);
        String[] args = message.split("\f", -1);
        String name = args[0].replace("(", "");
        if (name.equals("App.ReadFile")) {
            return new String(Files.readAllBytes(new File(args[1]).toPath()), StandardCharsets.UTF_8);
        }
        if (name.equals("App.WriteFile")) {
            StandardOpenOption mode = "Append".equals(args[3]) ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING;
            Files.write(new File(args[1]).toPath(), args[2].getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.WRITE, mode);
            return null;
        }
        if (name.equals("Svc.SendMsg")) {
            serviceMessage(id, (JSONObject) JSONValue.parse(args[1]));
            return null;
        }
        throw new IllegalArgumentException("Unknown host function: " + name);
    }

    // The terminal service: sessions by tag, written data sent back as terminal output
    private void serviceMessage(String service, JSONObject msg) {
        String tag = (String) msg.get("tag");
        String action = (String) msg.get("action");
        TerminalSession session = sessions.computeIfAbsent(tag, t -> new TerminalSession());
        session.service = service;
        if (action.equals("startNewSession")) {
            session.home = (String) msg.get("home");
            session.init = (String) msg.get("init");
        } else if (action.equals("updateSessionSize")) {
            session.cols = ((Number) msg.get("cols")).intValue();
            session.rows = ((Number) msg.get("rows")).intValue();
        } else if (action.equals("writeToSession")) {
            Object data = msg.get("data");
            String text;
            if (data instanceof JSONArray) {
                byte[] bytes = new byte[((JSONArray) data).size()];
                for (int i = 0; i < bytes.length; i++) bytes[i] = ((Number) ((JSONArray) data).get(i)).byteValue();
                text = new String(bytes, StandardCharsets.UTF_8);
            } else {
                text = (String) data;
            }
            session.input.append(text);
            sendBroadcast(new Intent(TERMINAL_ACTION).putExtra("Cmd", "WriteToTerminal")
                    .putExtra("Tag", tag).putExtra("Data", JSONValue.toJSONString(text)));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (Object plugin : plugins) {
            try {
                Method m = plugin.getClass().getMethod("OnActivityResult", int.class, int.class, Intent.class);
                m.invoke(plugin, requestCode, resultCode, data);
            } catch (NoSuchMethodException e) {
                // this plug-in takes no activity results
            } catch (Exception e) {
                Log.e(TAG, "OnActivityResult failed", e);
            }
        }
    }

    /** Waits up to 30 s for a CallScript whose cmd is the given name. */
    public Bundle awaitCallback(String cmd) throws InterruptedException {
        for (int i = 0; i < 1500; i++) {
            for (Bundle b : callbacks) {
                if (cmd.equals(b.getString("cmd"))) return b;
            }
            Thread.sleep(20);
        }
        return null;
    }
}
