/*
 * Checks three helpers: NetCode's code-to-message lookup, ImageBase64Encoder's conversion of an
 * image file to Base64 JPEG, and EasyToast, through Robolectric's toast shadow.
 */
package com.velderen.sdk.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.velderen.sdk.net.NetCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Base64;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void netCodeMessages() {
        // A known code gives its own text, an unknown one the prefixed number, and -7 the
        // network-error text.
        assertEquals("锁不存在", NetCode.getMessageForCode(350));
        assertEquals("错误代码：999", NetCode.getMessageForCode(999));
        assertEquals("网络访问出错了！", NetCode.getMessageForCode(-7));
    }

    @Test
    public void imageIsEncodedAsBase64Jpeg() throws Exception {
        File png = File.createTempFile("face", ".png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        // The MIME decoder skips line breaks, so the encoder may wrap its output.
        byte[] jpeg = Base64.getMimeDecoder().decode(ImageBase64Encoder.encodeToBase64(png.getPath()));
        // FF D8 is the JPEG start-of-image marker, so the PNG was re-encoded rather than passed
        // through.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        // An empty path gives an empty string, not an exception.
        assertEquals("", ImageBase64Encoder.encodeToBase64(""));
    }

    @Test
    public void toastShowsTheText() {
        Context context = RuntimeEnvironment.getApplication();
        EasyToast.showShort(context, "locked");
        assertEquals("locked", ShadowToast.getTextOfLatestToast());
    }
}
