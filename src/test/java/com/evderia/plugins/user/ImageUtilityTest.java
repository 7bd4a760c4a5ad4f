package com.evderia.plugins.user;

import static host.standin.BehindCheck.cmd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Base64;
import android.widget.ImageView;

import host.standin.BehindCheck;
import host.standin.HostActivity;
import host.standin.HostTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostTestRunner.class)
public class ImageUtilityTest {
    private HostActivity host;
    private ImageUtility plugin;

    @Before
    public void setUp() throws Exception {
        host = BehindCheck.host();
        plugin = BehindCheck.begin(new ImageUtility(), host, null);
    }

    private static byte[] png(int... pixels) {
        Bitmap bitmap = Bitmap.createBitmap(pixels.length, 1, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < pixels.length; i++) bitmap.setPixel(i, 0, pixels[i]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void base64DataUriGoesIntoTheImageView() {
        ImageView view = new ImageView(host);
        String data = "data:image/png;base64," + Base64.encodeToString(png(0xFF112233, 0xFF445566, 0xFF778899), Base64.NO_WRAP);
        plugin.CallPlugin(cmd("Base64toImageView", data), view);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(3, shown.getWidth());
        assertEquals(0xFF445566, shown.getPixel(1, 0));
        assertEquals("false", plugin.CallPlugin(cmd("getError")));
    }

    @Test
    public void changePngColorChangesExactlyTheMatchingPixelsKeepingAlpha() throws Exception {
        File src = new File(host.getCacheDir(), "in.png");
        File dst = new File(host.getCacheDir(), "out.png");
        try (FileOutputStream out = new FileOutputStream(src)) {
            out.write(png(0xFFFF0000, 0x80FF0000, 0xFFFE0000, 0xFF0000FF));
        }
        assertEquals("true", plugin.CallPlugin(cmd("ChangePNGcolor", src.getPath(), dst.getPath(), "#FF0000", "#00FF00")));
        Bitmap result = BitmapFactory.decodeFile(dst.getPath());
        assertEquals(0xFF00FF00, result.getPixel(0, 0));
        assertEquals(0x8000FF00, result.getPixel(1, 0));
        assertEquals(0xFFFE0000, result.getPixel(2, 0));
        assertEquals(0xFF0000FF, result.getPixel(3, 0));

        String nowhere = new File(host.getCacheDir(), "missing/out.png").getPath();
        assertEquals("false", plugin.CallPlugin(cmd("ChangePNGcolor", src.getPath(), nowhere, "#FF0000", "#00FF00")));
        assertTrue(plugin.CallPlugin(cmd("getError")).contains("FileNotFoundException"));
    }

    @Test
    public void anUnknownColourFailsAndTellsWhy() {
        assertEquals("false", plugin.CallPlugin(cmd("ChangePNGcolor", "a.png", "b.png", "reddish", "#00FF00")));
        assertTrue(plugin.CallPlugin(cmd("getError")).contains("Unknown color"));
    }
}
