/*
 * Drives the cf plugin through CallPlugin with Bundles built by cmd, checking the strings it
 * returns, the intents it starts, the state of views it is handed and the files it writes. setUp
 * runs before each test and begins a new plugin in a folder under the host's Plugins dir, so no
 * state carries between tests. The host is a Robolectric-shadowed activity: started intents,
 * package info, settings and looper work are read or driven through shadowOf. Private framework
 * fields are read by reflection where a view offers no getter, and one test serves pages and
 * images from a local HTTP server.
 */
package com.evderia.plugins.user;

import static host.standin.BehindCheck.cmd;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.webkit.WebView;

import com.khandelwal.library.drawable.BorderDrawable;
import com.sun.net.httpserver.HttpServer;

import host.standin.BehindCheck;
import host.standin.HostActivity;
import host.standin.HostTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

@RunWith(HostTestRunner.class)
public class CfTest {
    /**
     * JUnit gives each test its own temporary root and deletes it afterwards, so files written by
     * one test are never seen by another.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private HostActivity host;
    private cf plugin;

    @Before
    public void setUp() throws Exception {
        host = BehindCheck.host();
        // install runs before begin, so whatever it puts in place exists when the plugin starts.
        host.install("cf", "cf-jni.lib");
        // The folder passed here is the exact path GetPlgFldr must return in
        // pluginFolderAndErrors.
        plugin = BehindCheck.begin(new cf(), host, host.getDir("Plugins", 0) + "/cf");
    }

    /**
     * Files.write creates the file or truncates an existing one, so calling this twice with the
     * same name keeps only the last bytes.
     */
    private File file(String name, byte[] data) throws Exception {
        File f = new File(temp.getRoot(), name);
        Files.write(f.toPath(), data);
        return f;
    }

    /**
     * Each call takes the next intent off the shadow's queue, so tests must call it once per
     * launch, in launch order.
     */
    private Intent started() {
        return shadowOf(host).getNextStartedActivity();
    }

    /**
     * getDeclaredField looks only at the given class, not its supertypes, so callers pass the
     * class that declares the field; setAccessible lets private fields be read.
     */
    private static Object field(Object target, Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    @Test
    public void pluginFolderAndErrors() {
        assertEquals(host.getDir("Plugins", 0) + "/cf", plugin.CallPlugin(cmd("GetPlgFldr")));
        assertEquals("false", plugin.CallPlugin(cmd("getError")));
        // A non-numeric alpha must give no result instead of throwing, and the test only accepts
        // null.
        assertNull(plugin.CallPlugin(cmd("TextViewAlpha", "not a number"), new TextView(host)));
    }

    @Test
    public void orientationLocksToTheCurrentOneAndUnlocks() {
        plugin.CallPlugin(cmd("LockOrientation"));
        // The lock takes the orientation in effect, which in this environment is portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.getRequestedOrientation());
        plugin.CallPlugin(cmd("UnlockOrientation"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, host.getRequestedOrientation());
    }

    @Test
    public void deviceAndAppInfo() throws Exception {
        File png = new File(temp.getRoot(), "pic.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A 30 by 20 bitmap is saved so GetPicSize has to report width first, then height, as
            // "30,20".
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals("30,20", plugin.CallPlugin(cmd("GetPicSize", png.getPath())));
        assertEquals("1.0:1", plugin.CallPlugin(cmd("GetAppVersion", host.getPackageName())));

        String arch = System.getProperty("os.arch");
        // Maps the JVM architecture to a family: "amd64" or anything starting with "x86" gives
        // "x86", every other value gives "arm", so "aarch64" expects "arm".
        String family = arch.equals("amd64") || arch.startsWith("x86") ? "x86" : "arm";
        assertEquals(family, plugin.CallPlugin(cmd("GetArch")));
        assertEquals(family, plugin.CallPlugin(cmd("GetCPUtype")));
        assertEquals(arch, plugin.CallPlugin(cmd("GetFullArch")));
        assertEquals(arch, plugin.CallPlugin(cmd("GetCPUextended")));
        // The expected text is read straight from /proc/cpuinfo, so this test needs a host that
        // has that file; GetCPUinfo and GetArchRaw must both return it unchanged.
        String cpuinfo = new String(Files.readAllBytes(new File("/proc/cpuinfo").toPath()));
        assertEquals(cpuinfo, plugin.CallPlugin(cmd("GetCPUinfo")));
        assertEquals(cpuinfo, plugin.CallPlugin(cmd("GetArchRaw")));

        // The secure setting is written first, so GetKeyboard must read it back as the exact
        // component string.
        Settings.Secure.putString(host.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "keyboard/.Ime");
        assertEquals("keyboard/.Ime", plugin.CallPlugin(cmd("GetKeyboard")));
        Settings.Secure.putInt(host.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
        assertEquals("true", plugin.CallPlugin(cmd("IsNonPlayAllowed")));
        assertEquals("", plugin.CallPlugin(cmd("GetSDcard")));
        assertTrue(plugin.CallPlugin(cmd("GetPublicPath")).endsWith("/"));
        // The public path must end with a slash and must not point into the DCIM folder.
        assertFalse(plugin.CallPlugin(cmd("GetPublicPath")).contains("DCIM"));

        PackageInfo info = shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName());
        // The package's signatures are replaced through the mutable shadow info, so Signature is
        // expected to answer with the decimal hashCode of the first one.
        info.signatures = new Signature[] {new Signature("3082")};
        assertEquals(Integer.toString(info.signatures[0].hashCode()), plugin.CallPlugin(cmd("Signature")));
    }

    @Test
    public void launchingStartsTheRightIntents() {
        plugin.CallPlugin(cmd("OpenSecureSettings"));
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, started().getAction());

        plugin.CallPlugin(cmd("InstallApk", "/sdcard/Download", "app.apk"));
        // InstallApk joins folder and file name with a slash and opens the result as a file Uri
        // with the APK MIME type.
        Intent install = started();
        assertEquals(Uri.fromFile(new File("/sdcard/Download/app.apk")), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());

        // OpenApp returns the package it opens and points the started intent at that package's
        // store page.
        assertEquals("some.app", plugin.CallPlugin(cmd("OpenApp", "some.app")));
        assertEquals("https://play.google.com/store/apps/details?id=some.app", started().getDataString());
        // The word "rate" resolves to the host's own package.
        assertEquals(host.getPackageName(), plugin.CallPlugin(cmd("OpenApp", "rate")));
        // The store intent from "rate" is taken off the queue unchecked, so the next started call
        // sees the LaunchApp intent.
        started();

        plugin.CallPlugin(cmd("LaunchApp", host.getPackageName()));
        assertEquals(HostActivity.class.getName(), started().getComponent().getClassName());

        plugin.CallPlugin(cmd("VideoIntent", "http://127.0.0.1/clip.mp4"));
        // A URL ending in .mp4 must give the started intent the type video/mp4.
        assertEquals("video/mp4", started().getType());

        plugin.CallPlugin(cmd("SL4Aintent", "/sdcard/sl4a/scripts/hello.py"));
        Intent script = started();
        // The script path goes in as an extra and the intent is aimed at the fixed launcher
        // component from Constants.
        assertEquals(Constants.SL4A_SERVICE_LAUNCHER_COMPONENT_NAME, script.getComponent());
        assertEquals("com.googlecode.android_scripting.action.LAUNCH_FOREGROUND_SCRIPT", script.getAction());
        assertEquals("/sdcard/sl4a/scripts/hello.py", script.getStringExtra("com.googlecode.android_scripting.extra.SCRIPT_PATH"));

        plugin.CallPlugin(cmd("SL4Ainterpreter", "python"));
        Intent interpreter = started();
        assertEquals("com.googlecode.android_scripting.action.LAUNCH_INTERPRETER", interpreter.getAction());
        assertEquals("python", interpreter.getStringExtra("com.googlecode.android_scripting.extra.INTERPRETER_NAME"));
    }

    /**
     * Walks View.mScrollCache, then its scrollBar, then mVerticalThumb; the cast only holds once
     * the plugin has installed a GradientDrawable thumb, and a view without a scroll cache would
     * fail on the first step.
     */
    private static GradientDrawable thumb(android.view.View view) throws Exception {
        Object cache = field(view, android.view.View.class, "mScrollCache");
        Object bar = field(cache, cache.getClass(), "scrollBar");
        return (GradientDrawable) field(bar, bar.getClass(), "mVerticalThumb");
    }

    private static int strokeColor(GradientDrawable d) throws Exception {
        // GradientDrawable has no public getter for its stroke colour, so the private stroke Paint
        // is read instead.
        return ((Paint) field(d, GradientDrawable.class, "mStrokePaint")).getColor();
    }

    @Test
    public void viewStyling() throws Exception {
        TextView text = new TextView(host);
        plugin.CallPlugin(cmd("SetMarquee", "news ticker"), text);
        assertEquals("news ticker", text.getText().toString());
        assertEquals(TextUtils.TruncateAt.MARQUEE, text.getEllipsize());
        assertTrue(text.isSelected());
        plugin.CallPlugin(cmd("TextViewStyle", "Bold"), text);
        assertEquals(Typeface.BOLD, text.getTypeface().getStyle());
        plugin.CallPlugin(cmd("TextViewAlpha", "128"), text);
        // Alpha is the top byte of an ARGB colour; the unsigned shift keeps it positive, so alpha
        // 128 reads back as 128 instead of a negative number.
        assertEquals(128, text.getCurrentTextColor() >>> 24);
        assertEquals("android.widget.TextView", plugin.CallPlugin(cmd("GetType"), text));

        HorizontalScrollView outer = new HorizontalScrollView(host);
        ScrollView inner = new ScrollView(host);
        outer.addView(inner);
        // The command is given the outer HorizontalScrollView, yet the inner ScrollView's vertical
        // bar must be turned off too, so it has to reach the child.
        plugin.CallPlugin(cmd("HideScrollBar"), outer);
        assertFalse(outer.isHorizontalScrollBarEnabled());
        assertFalse(inner.isVerticalScrollBarEnabled());

        // The first string is expected as the thumb stroke and the third as its fill; p2 is then
        // put as a float instead of a string.
        Bundle colors = cmd("SetLVScrollBarColor", "#FF0000", null, "#0000FF");
        colors.putFloat("p2", 2);
        ListView list = new ListView(host);
        plugin.CallPlugin(colors, list);
        // "#0000FF" gives full alpha, so the fill reads back as 0xFF0000FF.
        assertEquals(0xFF0000FF, thumb(list).getColor().getDefaultColor());
        assertEquals(0xFFFF0000, strokeColor(thumb(list)));
        // The same Bundle is reused with only the command changed, and it is given the outer view
        // while the colour check reads the inner ScrollView's thumb.
        colors.putString("cmd", "SetSVScrollBarColor");
        plugin.CallPlugin(colors, outer);
        assertEquals(0xFF0000FF, thumb(inner).getColor().getDefaultColor());
        assertEquals(0xFFFF0000, strokeColor(thumb(inner)));

        float density = host.getResources().getDisplayMetrics().density;
        LinearLayout box = new LinearLayout(host);
        Bundle round = cmd("RoundCornersOutline", "#112233", null, null, "#445566");
        round.putFloat("p2", 4);
        round.putFloat("p3", 2);
        plugin.CallPlugin(round, box);
        GradientDrawable corners = (GradientDrawable) box.getBackground();
        assertEquals(0xFF112233, corners.getColor().getDefaultColor());
        // The radius is given in dp and expected in pixels: with density 1.5, p2 = 4 gives
        // round(6.0) = 6.
        assertEquals(Math.round(4 * density), corners.getCornerRadius(), 0.01);
        assertEquals(0xFF445566, strokeColor(corners));

        // With "LeftBottom" only the first and last of the four border widths are set, each
        // round(3 * density) pixels, and the others stay 0.
        Bundle outline = cmd("OutlineBackground", "#FFFFFF", "#000000", null, "LeftBottom");
        outline.putFloat("p3", 3);
        plugin.CallPlugin(outline, box);
        BorderDrawable border = (BorderDrawable) box.getBackground();
        assertArrayEquals(new int[] {Math.round(3 * density), 0, 0, Math.round(3 * density)}, (int[]) field(border, BorderDrawable.class, "widths"));
    }

    @Test
    public void webKeysAndInvalidate() {
        WebView web = new WebView(host);
        host.setContentView(web);
        // keys reach the window that holds the view, and it has the focus
        List<KeyEvent> keys = new ArrayList<>();
        // A proxy around the activity's window callback records each KeyEvent passed to
        // dispatchKeyEvent and forwards every call to the original, so normal handling still runs.
        Window.Callback activity = host.getWindow().getCallback();
        host.getWindow().setCallback((Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
                new Class<?>[] {Window.Callback.class}, (proxy, method, args) -> {
                    if (method.getName().equals("dispatchKeyEvent")) keys.add((KeyEvent) args[0]);
                    return method.invoke(activity, args);
                }));
        shadowOf(Looper.getMainLooper()).idle();
        // The looper is idled first so the view is attached, then the window is given focus.
        web.getViewRootImpl().windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();

        plugin.CallPlugin(cmd("SendWebKey", "A", "SHIFT_ON"), web);
        // Any queued main-looper work runs before the recorded events are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(KeyEvent.KEYCODE_A, keys.get(0).getKeyCode());
        assertTrue(keys.get(0).isShiftPressed());
        // SendWebKey must send a down event with shift set and then an up event, so two events are
        // recorded.
        assertEquals(KeyEvent.ACTION_UP, keys.get(1).getAction());

        plugin.CallPlugin(cmd("WebInvalidate"), web);
        // The shadow records the invalidate call.
        assertTrue(shadowOf(web).wasInvalidated());
    }

    @Test
    public void radioGroupTellsTheCheckedItem() {
        LinearLayout box = new LinearLayout(host);
        // The comma list makes three buttons; p4 = 1 checks the second one, "green", and p2 goes
        // in as a float.
        Bundle b = cmd("RadioGroup", "red,green,blue", null, "#336699");
        b.putFloat("p2", 14);
        b.putFloat("p4", 1);
        plugin.CallPlugin(b, box);
        assertEquals("green", plugin.CallPlugin(cmd("RadioCheckedText")));
        assertEquals("1", plugin.CallPlugin(cmd("RadioCheckedIndex")));

        RadioGroup group = (RadioGroup) box.getChildAt(0);
        ((RadioButton) group.getChildAt(2)).performClick();
        // Clicking the third button must move the checked text and index to "blue" and 2.
        assertEquals("blue", plugin.CallPlugin(cmd("RadioCheckedText")));
        assertEquals("2", plugin.CallPlugin(cmd("RadioCheckedIndex")));

        b.putFloat("p4", -1);
        // Running the command again with p4 = -1 leaves nothing checked, so the text is empty and
        // the index is "-1".
        plugin.CallPlugin(b, box);
        assertEquals("", plugin.CallPlugin(cmd("RadioCheckedText")));
        assertEquals("-1", plugin.CallPlugin(cmd("RadioCheckedIndex")));
    }

    @Test
    public void fetchesPagesAndImagesFromAServer() throws Exception {
        // ISO-8859-1 encodes "é" as one byte, so the byte comparison below shows the page is saved
        // without re-encoding.
        byte[] page = "<html><body>café</body></html>".getBytes(StandardCharsets.ISO_8859_1);
        byte[] image = new byte[2000];
        // The cast wraps, so the bytes cycle through all 256 values, for example i = 200 gives
        // -56.
        for (int i = 0; i < image.length; i++) image[i] = (byte) i;
        // Port 0 lets the system pick a free port, read back when building the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only /page.html gets the HTML body; every other path is answered with the image
            // bytes.
            boolean isPage = exchange.getRequestURI().getPath().equals("/page.html");
            byte[] body = isPage ? page : image;
            exchange.getResponseHeaders().set("Content-Type", isPage ? "text/html; charset=ISO-8859-1" : "image/png");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            File pageOut = new File(temp.getRoot(), "page.html");
            // FetchUrl takes URL, callback name, then output path, while FetchImage takes URL,
            // output path, then callback; in both, the callback's p1 is the output path.
            plugin.CallPlugin(cmd("FetchUrl", base + "/page.html", "onPage", pageOut.getPath()));
            assertEquals(pageOut.getPath(), host.awaitCallback("onPage").getString("p1"));
            assertArrayEquals(page, Files.readAllBytes(pageOut.toPath()));

            File imageOut = new File(temp.getRoot(), "image.png");
            plugin.CallPlugin(cmd("FetchImage", base + "/image.png", imageOut.getPath(), "onImage"));
            assertEquals(imageOut.getPath(), host.awaitCallback("onImage").getString("p1"));
            assertArrayEquals(image, Files.readAllBytes(imageOut.toPath()));

            // two fetches at once each answer their own callback
            plugin.CallPlugin(cmd("FetchUrl", base + "/page.html", "onPage2", pageOut.getPath()));
            plugin.CallPlugin(cmd("FetchImage", base + "/image.png", imageOut.getPath(), "onImage2"));
            assertEquals(pageOut.getPath(), host.awaitCallback("onPage2").getString("p1"));
            assertEquals(imageOut.getPath(), host.awaitCallback("onImage2").getString("p1"));
        } finally {
            // The server is stopped even when an assertion fails, with no delay.
            server.stop(0);
        }
    }

    @Test
    public void encodingsAndFiles() throws Exception {
        // The Latin-1 "é" is a single byte that is not valid UTF-8, the UTF-8 one is two bytes,
        // and "cafe" is pure ASCII, giving three distinct answers.
        File latin = file("latin.txt", "café".getBytes(StandardCharsets.ISO_8859_1));
        File utf8 = file("utf8.txt", "café".getBytes(StandardCharsets.UTF_8));
        File ascii = file("ascii.txt", "cafe".getBytes(StandardCharsets.US_ASCII));
        assertEquals("ISO-8859-1", plugin.CallPlugin(cmd("GetEncoding", latin.getPath())));
        assertEquals("UTF-8", plugin.CallPlugin(cmd("GetEncoding", utf8.getPath())));
        assertEquals("US-ASCII", plugin.CallPlugin(cmd("GetEncoding", ascii.getPath())));
        assertEquals("US-ASCII", plugin.CallPlugin(cmd("GetEncodingFromData", "plain")));
        // A euro sign is outside ASCII, so that data is expected as UTF-8.
        assertEquals("UTF-8", plugin.CallPlugin(cmd("GetEncodingFromData", "\u20ac5")));
        // Wrapping the list in commas makes ",UTF-16LE," match only a whole entry, not part of a
        // longer name.
        assertTrue(("," + plugin.CallPlugin(cmd("GetSupportedEncodings")) + ",").contains(",UTF-16LE,"));

        assertEquals("café", plugin.CallPlugin(cmd("ReadFileGuessEncoding", latin.getPath())));
        assertEquals("café", plugin.CallPlugin(cmd("ReadFileGuessEncoding", utf8.getPath())));
        File utf16 = new File(temp.getRoot(), "utf16.txt");
        assertEquals("true", plugin.CallPlugin(cmd("WriteFileWithEncoding", utf16.getPath(), "héllo", "UTF-16LE")));
        // getBytes with UTF_16LE writes two bytes per character and no byte order mark, so this
        // shows the plugin writes none either.
        assertArrayEquals("héllo".getBytes(StandardCharsets.UTF_16LE), Files.readAllBytes(utf16.toPath()));
        assertEquals("héllo", plugin.CallPlugin(cmd("ReadFileWithEncoding", utf16.getPath(), "UTF-16LE")));

        assertEquals("true", plugin.CallPlugin(cmd("CanReadFrom", latin.getPath())));
        assertEquals("true", plugin.CallPlugin(cmd("CanWriteTo", new File(temp.getRoot(), "new.txt").getPath())));
        // A missing file and a missing folder both answer "false".
        assertEquals("false", plugin.CallPlugin(cmd("CanReadFrom", "/no/such/file")));
        assertEquals("false", plugin.CallPlugin(cmd("CanWriteTo", "/no/such/folder/file")));
    }
}
