/*
 * Fetches a URL over HttpURLConnection with 10-second connect and read timeouts, and decodes only
 * an HTTP 200 body into a Bitmap.
 */
package com.moe.pushlibrary.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.moengage.core.Logger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Helpers of the push library.
 */
public class MoEHelperUtils {

    private MoEHelperUtils() {
    }

    /**
     * Downloads and decodes an image; null on any failure. Blocks: call off the main thread.
     */
    public static Bitmap downloadImageBitmap(String url) {
        HttpURLConnection connection = null;
        try {
            // A URL whose connection is not an HttpURLConnection throws here; the catch turns that
            // into null.
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Any status other than 200 returns null without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                // decodeStream returns null for data it cannot decode.
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            Logger.e("MoEHelperUtils downloadImageBitmap() : ", e);
            return null;
        } finally {
            // The connection is released on every path: success, bad status or exception.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
