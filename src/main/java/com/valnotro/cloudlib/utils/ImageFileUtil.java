/*
 * Converts images between Base64 strings, Bitmaps and files. It can decode a data-URL payload or a
 * bare Base64 string, encode a Bitmap as PNG Base64, and load a file downsampled to the screen
 * size. It can also re-save an image as quality-70 JPEG in the app's external files directory.
 * isBigImageFile combines PathUtil checks with the byte size from getFileSize to flag image files
 * of 8 MiB or more.
 */
package com.valnotro.cloudlib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageFileUtil {

    public static Bitmap stringToBitmap(String string) {
        // 将字符串转换成Bitmap类型
        Bitmap bitmap = null;
        try {
            byte[] bitmapArray;
            // Decodes only the text after the first comma, as in
            // "data:image/png;base64,<payload>". A string without a comma throws inside the try,
            // and the method returns null.
            String[] imageArray = string.split(",");
            bitmapArray = Base64.decode(imageArray[1], Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0,
                    bitmapArray.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public static void decoderBase64File(String base64Code, String targetPath)
            throws Exception {
        byte[] buffer = Base64.decode(base64Code, Base64.DEFAULT);
        FileOutputStream out = new FileOutputStream(targetPath);
        out.write(buffer);
        out.close();
    }

    /**
     * Unlike stringToBitmap, this takes bare Base64 with no prefix, and it is an instance method.
     */
    public Bitmap stringtoBitmap(String string) {
        // 将字符串转换成Bitmap类型
        Bitmap bitmap = null;
        try {
            byte[] bitmapArray;
            bitmapArray = Base64.decode(string, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0,
                    bitmapArray.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public static String bitmaptoString(Bitmap bitmap) {
        // 将Bitmap转换成字符串
        ByteArrayOutputStream bStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bStream);
        byte[] bytes = bStream.toByteArray();
        // Base64.DEFAULT inserts line breaks into the output. PNG is lossless, so the quality
        // value 100 does not change the result.
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    public static Bitmap loadBitmap(String imagePath, Context context)
            throws FileNotFoundException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        int sourceWidth = options.outWidth;
        int sourceHeight = options.outHeight;
        int targetWidth = DensityUtil.getWith(context);
        int targetHight = DensityUtil.getHeight(context);
        int targetScale = 1;
        options.inSampleSize = 1;
        // Scales by the longer side against the matching screen dimension, using integer division.
        // For example, a 4000x3000 image on a 1080-wide screen gives 4000/1080 = 3.
        if (sourceWidth > sourceHeight) {
            if (sourceWidth > targetWidth) {
                targetScale = sourceWidth / targetWidth;
            }
        } else {
            if (sourceHeight > targetHight) {
                targetScale = sourceHeight / targetHight;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = targetScale;
        Bitmap answer = BitmapFactory.decodeFile(imagePath, options);
        // A null decode, such as for a missing or unreadable file, is reported as
        // FileNotFoundException.
        if (answer == null) {
            throw new FileNotFoundException("Couldn't open " + imagePath);
        }
        return answer;
    }

    public static String compressQuality(String filePath, Context context)
            throws FileNotFoundException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inSampleSize = 1;
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        // Decodes at full size in RGB_565, and storeImage then re-encodes the image as JPEG
        // quality 70.
        Bitmap resizeBitmap = BitmapFactory.decodeFile(filePath, options);
        String tmpUrl = filePath.substring(filePath.lastIndexOf("/") + 1);
        // The output name is "<millis>_" plus the source file name, so "/x/a.png" becomes
        // "<externalFiles>/<millis>_a.png", keeping the original extension.
        tmpUrl = context.getExternalFilesDir(null).getPath() + File.separator + System.currentTimeMillis() + "_" + tmpUrl;
        File destFile = new File(tmpUrl);
        String destFilePath = destFile.getAbsolutePath();
        if (storeImage(resizeBitmap, destFilePath)) {
            return destFilePath;
        } else {
            // An empty string signals that compress reported failure.
            return "";
        }

    }

    public static boolean storeImage(Bitmap imageData, String filename)
            throws FileNotFoundException {
        FileOutputStream fos = new FileOutputStream(filename);
        try {
            // The stream is closed in finally on both success and failure. A close error is only
            // logged.
            return imageData.compress(Bitmap.CompressFormat.JPEG, 70, fos);
        } finally {
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static int getFileSize(String filePath) {
        int size = 0;
        try (FileInputStream fis = new FileInputStream(filePath)) {
            // For a local file, available() gives its remaining bytes, which is the full size
            // here. The result is 0 on any open or read error.
            size = fis.available();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return size;
    }

    public static boolean isBigImageFile(String filePath) {
        // 8 * 1024 * 1024 = 8388608 bytes. The file and image-type checks run before the size is
        // read.
        return (PathUtil.isFile(filePath) && PathUtil.isImageType(filePath) && getFileSize(filePath) >= 8 * 1024 * 1024);
    }

}
