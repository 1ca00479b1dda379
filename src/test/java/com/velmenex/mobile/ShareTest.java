/*
 * Checks that ShareManager returns ids counting up from 0x1000 and that the listener hears each
 * result only once the main looper runs. The outcomes come from the OnekeyShare stub: an image
 * file or a bitmap completes, a missing image path errors, and an empty Post cancels. It also
 * reads the sheet fields from the stub's log.
 */
package com.velmenex.mobile;

import static com.velmenex.mobile.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Test
    public void eachShareReturnsItsIdAndTheListenerGetsItBack() throws Exception {
        // Set before start(), and the sheet is expected to carry it as its title.
        metaData().putString("ShareSDKTitle", "Title");
        ShareManager share = start().get().getShareManager();
        List<String> got = new ArrayList<String>();
        share.setListener(new ShareManager.Listener() {
            public void onShareComplete(Activity activity, ShareManager manager, int id) {
                got.add("complete " + id);
            }

            public void onShareError(Activity activity, ShareManager manager, int id) {
                got.add("error " + id);
            }

            public void onShareCancel(Activity activity, ShareManager manager, int id) {
                got.add("cancel " + id);
            }
        });
        // A real file, because the stub reports an error for an image path that is not a file.
        File image = write(app().getCacheDir(), "shot.png", "png");
        assertEquals(0x1000, share.share("hello", image.getPath()));
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        assertEquals(0x1001, share.share("hello", bitmap));
        ShareManager.Post post = new ShareManager.Post();
        post.content = "hi";
        post.image = "/missing.png";
        assertEquals(0x1002, share.share(post));
        assertEquals(0x1003, share.share(new ShareManager.Post()));
        // No callback yet: results reach the listener through the main looper.
        assertTrue(got.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // 4096 to 4099 are the ids 0x1000 to 0x1003 in decimal.
        assertEquals(Arrays.asList("complete 4096", "complete 4097", "error 4098", "cancel 4099"), got);
        String sheet = log("OnekeyShare");
        assertTrue(sheet.contains("title=Title"));
        assertTrue(sheet.contains("site=Velmenex"));
        assertTrue(sheet.contains("imagePath=" + image.getPath()));
        assertTrue(sheet.contains("imageData=" + bitmap));
    }
}
