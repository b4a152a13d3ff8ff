/*
 * Turns text into QR code bitmaps with ZXing, optionally with a scaled logo painted over the
 * center, and also draws a rounded name badge and loads drawable resources as bitmaps. The QR
 * methods encode the text as UTF-8 into a BitMatrix at the requested pixel size. They then map
 * each module to opaque black or white in one int array and copy it into an ARGB_8888 bitmap. On a
 * WriterException they print the trace and return null. The logo variant rewrites the static
 * IMAGE_HALFWIDTH on every call, so that field holds the size from the most recent logo code.
 */
package com.rallaria.linkbell.sdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.Hashtable;

public class QRCodeCreater {

    /**
     * Half the side of the central logo square in pixels; it starts at 50, but
     * createQRCodeWithLogo overwrites it with a thirteenth of the requested side before reading
     * it.
     */
    private static int IMAGE_HALFWIDTH = 50;//定义二维码中央图片一半宽高
    public static Bitmap createQRCode(String url) {
        // Uses a default side of 500 pixels.
        return createQRCode(url, 500);
    }

    public static Bitmap createQRCode(String url, int widthAndHeightPix) {
        try {
            // Only the charset hint is set, so ZXing picks its default error correction level for
            // plain codes.
            Hashtable<EncodeHintType, String> qrParam = new Hashtable<>();
            qrParam.put(EncodeHintType.CHARACTER_SET, "utf-8");
            QRCodeWriter writer = new QRCodeWriter();
            // 参数顺序分别为：待处理字符串、编码格式、生成图片宽度、生成图片高度、附带参数
            BitMatrix encode = writer.encode(url, BarcodeFormat.QR_CODE,
                    widthAndHeightPix, widthAndHeightPix, qrParam);
            // Row-major buffer where pixel (x, y) sits at y * side + x, the layout setPixels
            // expects when the stride equals the side.
            int[] pixels = new int[widthAndHeightPix * widthAndHeightPix];
            for (int y = 0; y < widthAndHeightPix; y++)
                for (int x = 0; x < widthAndHeightPix; x++)
                    if (encode.get(x, y))
                        pixels[y * widthAndHeightPix + x] = 0xff000000;
                    else
                        pixels[y * widthAndHeightPix + x] = 0xffffffff;
            Bitmap bitmap = Bitmap.createBitmap(widthAndHeightPix, widthAndHeightPix,
                    Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, widthAndHeightPix, 0, 0, widthAndHeightPix, widthAndHeightPix);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Bitmap createQRCodeWithLogo(String url, Bitmap Logo) {
        return createQRCodeWithLogo(url, 500, Logo);
    }

    public static Bitmap createQRCodeWithLogo(String url, int widthAndHeightPix, Bitmap Logo) {
        try {
            // Example: a 500-pixel code gives 500 / 13 = 38, so the logo covers a 76-pixel square,
            // small enough for level H error correction below to recover the hidden modules.
            IMAGE_HALFWIDTH = widthAndHeightPix / 13;
            //配置参数
            Hashtable<EncodeHintType, Object> qrParam = new Hashtable<>();
            qrParam.put(EncodeHintType.CHARACTER_SET, "utf-8");
            //容错率
            qrParam.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);

            // 生成二维矩阵,编码时指定大小,不要生成了图片以后再进行缩放,这样会模糊导致识别失败
            BitMatrix matrix = new QRCodeWriter().encode(url,
                    BarcodeFormat.QR_CODE, widthAndHeightPix, widthAndHeightPix, qrParam);
            int width = matrix.getWidth();
            int height = matrix.getHeight();

            //二维矩阵转为一维像素数组,也就是一直横着排了
            int halfW = width / 2;
            int halfH = height / 2;

            // Scales the logo to exactly 2 * IMAGE_HALFWIDTH on each side, ignoring its aspect
            // ratio; a 200x100 logo with half width 38 gets factors 0.38 and 0.76.
            Matrix logoMatrix = new Matrix();

            //计算logo图片宽高
            float sizeWidth = ((float) IMAGE_HALFWIDTH * 2) / Logo.getWidth();
            float sizeHeight = ((float) IMAGE_HALFWIDTH * 2) / Logo.getHeight();

            /**设置图片的缩放*/
            logoMatrix.setScale(sizeWidth, sizeHeight);

            /**生成缩放后的图片*/
            Bitmap resizeBmp = Bitmap.createBitmap(Logo, 0, 0,
                    Logo.getWidth(), Logo.getHeight(), logoMatrix, false);
            int[] pixels = new int[widthAndHeightPix * widthAndHeightPix];

            for (int y = 0; y < widthAndHeightPix; y++) {
                for (int x = 0; x < widthAndHeightPix; x++) {
                    // The strict bounds give a window from halfW - IMAGE_HALFWIDTH + 1 to halfW +
                    // IMAGE_HALFWIDTH - 1. With side 500 and half width 38, that is x from 213 to
                    // 287, which maps to logo columns 1 to 75, so reads stay inside the 76-pixel
                    // scaled logo.
                    if (x > halfW - IMAGE_HALFWIDTH && x < halfW + IMAGE_HALFWIDTH
                            && y > halfH - IMAGE_HALFWIDTH && y < halfH + IMAGE_HALFWIDTH) {
                        // Logo pixels are copied with their own alpha, so transparent parts of the
                        // logo stay transparent instead of showing modules.
                        pixels[y * width + x] = resizeBmp.getPixel(x - halfW + IMAGE_HALFWIDTH, y - halfH + IMAGE_HALFWIDTH);
                    } else {
                        if (matrix.get(x, y)) {
                            pixels[y * widthAndHeightPix + x] = 0xff000000;
                        } else {
                            pixels[y * widthAndHeightPix + x] = 0xffffffff;
                        }
                    }

                }
            }

            // 生成二维码图片的格式，使用ARGB_8888
            Bitmap bitmap = Bitmap.createBitmap(widthAndHeightPix, widthAndHeightPix,
                    Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, widthAndHeightPix, 0, 0, widthAndHeightPix, widthAndHeightPix);
            return bitmap;

        } catch (WriterException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Draws a square badge: a light gray rounded frame inset 10 pixels, a white rounded panel
     * inset 40, and the name in bold black 120-pixel text centered across the full width. Each "-"
     * in the name starts a new line, and the text block is shifted 30 pixels down.
     */
    public static Bitmap createBmpFromUid(String name,int width) {
        Bitmap bitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint bgPaint = new Paint();
        bgPaint.setColor(Color.LTGRAY);
        bgPaint.setAntiAlias(true);
       canvas.drawRoundRect(10,10,width-10,width-10,60,60,bgPaint);
        Paint contentPaint = new Paint();
        contentPaint.setColor(Color.WHITE);
        contentPaint.setAntiAlias(true);
        canvas.drawRoundRect(40,40,width-40,width-40,40,40,contentPaint);
        name=name.replace("-","\n");
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.BLACK);
        textPaint.setFakeBoldText(true);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(120);
        StaticLayout layout = new StaticLayout(name, textPaint, width, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, true);
        canvas.translate(0,30);
        layout.draw(canvas);
        return bitmap;
    }


    public static Bitmap getResourceBitmap(Context mContext,int mImage) {
        // BitmapFactory cannot decode vector drawables, so from API 21 the drawable is drawn onto
        // a bitmap at its intrinsic size, which must be positive.
        if (Build.VERSION.SDK_INT >= 21) {
            Drawable vectorDrawable = mContext.getDrawable(mImage);
            Bitmap bm = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
                    vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bm);
            vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            vectorDrawable.draw(canvas);
            return bm;
        } else {
            // Before API 21 the resource is decoded directly; BitmapFactory returns null when it
            // cannot decode the data.
            return BitmapFactory.decodeResource(mContext.getResources(),mImage);
        }
    }
}
