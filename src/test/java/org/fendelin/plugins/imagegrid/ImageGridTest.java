/*
 * Tests the ImageGrid plugin's image cache. A picture shown once is expected to keep being shown
 * after its file changes, until RemoveFromCache drops that URI or ClearCache drops everything.
 * writePng writes square PNGs of a known width, and shownWidth shows a URI in a fresh ImageView
 * and polls until a bitmap appears, so each check reads the width actually shown.
 */
package org.fendelin.plugins.imagegrid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import host.standin.BehindCheck;
import host.standin.HostActivity;
import host.standin.HostTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostTestRunner.class)
public class ImageGridTest {
    private static void writePng(File file, int size) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    // Runs the loader's threads and the main looper until the view shows a picture
    private static int shownWidth(ImageGrid grid, String uri) throws Exception {
        ImageView view = new ImageView(BehindCheck.host());
        grid.DisplayImage(uri, view);
        // Up to 500 rounds of 20 ms give the loader about ten seconds; idling the main looper each
        // round runs any work queued there before the view is read.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Drawable d = view.getDrawable();
            if (d instanceof BitmapDrawable) return ((BitmapDrawable) d).getBitmap().getWidth();
            Thread.sleep(20);
        }
        throw new AssertionError("no picture shown");
    }

    @Test
    public void displaysFromCacheUntilRemovedOrCleared() throws Exception {
        HostActivity host = BehindCheck.host();
        ImageGrid grid = (ImageGrid) host.loadPlugin("org.fendelin.plugins.imagegrid.ImageGrid");
        grid.InitImageLoader(100, 100, 1024 * 1024);
        File file = new File(host.getCacheDir(), "cell.png");
        String uri = "file://" + file.getPath();

        writePng(file, 2);
        assertEquals(2, shownWidth(grid, uri));
        // The file now holds a 4-pixel picture, but width 2 is still expected because the first
        // load is served from the cache.
        writePng(file, 4);
        assertEquals(2, shownWidth(grid, uri));
        grid.RemoveFromCache(uri);
        assertEquals(4, shownWidth(grid, uri));
        // The new file is written before ClearCache, so seeing width 6 shows that clearing dropped
        // the entry without a per-URI removal.
        writePng(file, 6);
        grid.ClearCache();
        assertEquals(6, shownWidth(grid, uri));
    }
}
