/*
 * Captures the activity's window into a bitmap and returns a blurred copy of it. captureBlurred
 * first stores the default display and a fresh DisplayMetrics in static fields. getScreenHeight
 * reads those fields while captureScreen crops the capture, so the helpers rely on that call
 * order. The capture is blurred with RenderScript's intrinsic blur, and every RenderScript object
 * created is destroyed before the result is returned.
 */
package com.alriria.common.iattools.lib.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;

public class ScreenCapture {
    /**
     * Static fields that each captureBlurred call sets again, and that getScreenHeight reads.
     */
    private static Display display;
    private static DisplayMetrics metrics;

    public static Bitmap captureBlurred(Activity activity) {
        display = activity.getWindowManager().getDefaultDisplay();
        metrics = new DisplayMetrics();

        Bitmap bkg = captureScreen(activity);

        // A scale factor of 1 keeps the scaled bitmap at the captured size, so 1080 by 1920 stays
        // 1080 by 1920. The radius given to the script is half of radius, which is 7.5.
        float scaleFactor = 1;
        float radius = 15;

        Bitmap scaled = Bitmap.createScaledBitmap(bkg, Math.round(bkg.getWidth() * scaleFactor), Math.round(bkg.getHeight() * scaleFactor), false);
        // The blur reads from scaled and writes into overlay, a separate bitmap made from it.
        // Overlay is the bitmap that is returned.
        Bitmap overlay = Bitmap.createBitmap(scaled);

        RenderScript rs = RenderScript.create(activity);

        ScriptIntrinsicBlur intrinsicBlur = ScriptIntrinsicBlur.create(rs,Element.U8_4(rs));
        Allocation tmpIn = Allocation.createFromBitmap(rs, scaled);
        Allocation tmpOut = Allocation.createFromBitmap(rs, overlay);
        intrinsicBlur.setRadius(radius / 2);
        intrinsicBlur.setInput(tmpIn);
        intrinsicBlur.forEach(tmpOut);
        tmpOut.copyTo(overlay);

        tmpIn.destroy();
        tmpOut.destroy();
        intrinsicBlur.destroy();
        rs.destroy();

        return overlay;
    }

    private static int getScreenHeight(){
        display.getMetrics(metrics);
        return metrics.heightPixels;
    }

    private static Bitmap captureScreen(Activity context) {
        View v = context.getWindow().getDecorView();
        Bitmap capture = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);

        // The system status bar height is looked up by resource name. If the name is not found,
        // the id is 0 and topOffset stays 0.
        int resourceId = context.getResources()
                .getIdentifier("status_bar_height", "dimen", "android");

        int topOffset = 0;
        if (resourceId > 0) {
            topOffset = context.getResources()
                    .getDimensionPixelSize(resourceId);
        }

        // The height comes from the display metrics and must not exceed the decor view height. A
        // shorter cut is immutable, so it is copied for the canvas below to draw on.
        Bitmap bmp = Bitmap.createBitmap(capture, 0, 0, capture.getWidth(), getScreenHeight()).copy(Bitmap.Config.ARGB_8888, true);
        Rect src = new Rect(0, topOffset, capture.getWidth(), capture.getHeight());
        Canvas canvas = new Canvas(bmp);
        canvas.drawBitmap(bmp, src.left, src.top, null);

        // The decor view draws itself onto the canvas backed by bmp, so the returned bitmap holds
        // the window's current content.
        v.draw(canvas);

        return bmp;
    }
}
