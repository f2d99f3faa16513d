/*
 * Reads an image file, re-encodes it as JPEG and returns the bytes as Base64 text.
 */
package com.velderen.sdk.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class ImageBase64Encoder {
    /**
     * 将图片文件压缩为JPEG并编码为Base64字符串
     *
     * @param imgFile: 输入参数，要打开的图片文件路径
     * @return b64Encoded: Base64字符串，路径为空时返回空串，图片无法解码时返回null
     */
    public static String encodeToBase64(String imgFile) {
        if (imgFile == null || "".equals(imgFile)) {
            return "";
        }
        // decodeFile returns null for a missing or undecodable image; encoding is then skipped and
        // the result stays null.
        Bitmap bm = BitmapFactory.decodeFile(imgFile);
        ByteArrayOutputStream baos = null;
        String b64Encoded = null;
        try {
            if (bm != null) {
                baos = new ByteArrayOutputStream();
                // Quality 100 is the highest JPEG setting, and the image is re-encoded whatever
                // its original format. Base64.DEFAULT inserts line breaks, so the returned string
                // contains newlines.
                bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                baos.flush();
                baos.close();
                b64Encoded = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return b64Encoded;
    }

}
