/*
 * Produces downscaled copies of encoded image bytes and stores them as files in an image cache
 * directory. decodeThumbnail reads the image bounds first, picks a sample size with
 * calculateInSampleSize, decodes, and then scales to exact dimensions. saveThumbnails runs this at
 * the default size and writes the result and a rounded copy as PNGs. Every path helper goes
 * through getCacheDir, which creates the directory on demand, and the files are named by keys from
 * toCacheKey.
 */
package com.tortavia.clingsdk.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public abstract class ImageThumbnailCache
{
    private static String TAG = ImageThumbnailCache.class.getSimpleName();

    static public String thumbnailPrefix = "cling_image_thumbnail_";
    static public String roundThumbnailPrefix = "cling_image_thumbnail_round_";

    public static final int THUMBNAIL_SIZE = ClingUtils.scaledSize(200);

    static protected int defaultThumbSize = 200;

    /**
     * With inJustDecodeBounds set, decoding fills only outWidth and outHeight and allocates no
     * pixels. For bytes that can't be decoded, those fields are non-positive, and decodeThumbnail
     * rejects them.
     */
    public static BitmapFactory.Options decodeBounds(byte[] data)
    {
        BitmapFactory.Options bmpOp = new BitmapFactory.Options();
        bmpOp.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bmpOp);
        DebugLog.debugInfo(TAG, "get bmp[%d, %d]", bmpOp.outWidth, bmpOp.outHeight);
        return bmpOp;
    }

    /**
     * Each pass doubles scaling and divides the running size by the new scaling, then the result
     * is halved once. Tracing 1000 to 200: scaling 2 gives 500, scaling 4 gives 125, the loop
     * stops, and the method returns 2. A source at or under dstWidth returns 1.
     */
    public static int calculateInSampleSize(int resWidth, int dstWidth)
    {
        int scaling = 1;
        int newSampleSize = resWidth;

        while(newSampleSize > dstWidth)
        {
            scaling <<= 1;
            newSampleSize /= scaling;
        }
        if( scaling >= 2 )
        {
            scaling >>=  1;
        }
        DebugLog.debugInfo(TAG, "got downsample scaling=%d", scaling);
        return scaling;
    }

    /**
     * Returns null for a non-positive size, undecodable bytes, or a failed decode, including
     * running out of memory.
     */
    public static Bitmap decodeThumbnail(byte[] data, int thumbnailSize)
    {
        if( thumbnailSize <=0 ) return null;

        BitmapFactory.Options bmpOp = decodeBounds(data);
        if( bmpOp == null ) return null;
        if( bmpOp.outWidth <= 0 || bmpOp.outHeight <= 0 ) return null;

        Bitmap bmp = null;
        try
        {
            BitmapFactory.Options decodeOp = new BitmapFactory.Options();
            // Images that already fit the square are decoded at full size and not scaled, so they
            // may be smaller than thumbnailSize.
            if (bmpOp.outWidth <= thumbnailSize && bmpOp.outHeight <= thumbnailSize) {
                bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                return bmp;
            }

            int width, height;
            // The longer side becomes thumbnailSize, and the shorter side keeps the ratio with
            // integer division. For 1000x500 at size 200, this gives 200x100 with sample 2, so a
            // 500x250 decode is scaled down. Square images take this branch.
            if (bmpOp.outWidth >= bmpOp.outHeight) {
                width = thumbnailSize;
                height = thumbnailSize * bmpOp.outHeight / bmpOp.outWidth;
                decodeOp.inSampleSize = calculateInSampleSize(bmpOp.outWidth, thumbnailSize);
            } else {
                height = thumbnailSize;
                width = thumbnailSize * bmpOp.outWidth / bmpOp.outHeight;
                decodeOp.inSampleSize = calculateInSampleSize(bmpOp.outHeight, thumbnailSize);
            }

            DebugLog.debugInfo(TAG, "sample=%d, dst dim[%d, %d]", decodeOp.inSampleSize, width, height);

            Bitmap sampled = BitmapFactory.decodeByteArray(data, 0, data.length, decodeOp);
            bmp = Bitmap.createScaledBitmap(sampled, width, height, false);
            // release the intermediate bitmap when scaling produced a new one
            if (!sampled.equals(bmp)) {
                sampled.recycle();
            }

            return bmp;
        }
        catch(OutOfMemoryError e)
        {
            bmp = null;
        }
        catch(Exception e)
        {
            bmp = null;
        }
        return bmp;
    }

    public static Bitmap decodeDefaultThumbnail(byte[] data)
    {
        return decodeThumbnail(data, THUMBNAIL_SIZE);
    }

    /**
     * A null bitmap returns before the delete, so an existing file is kept. Otherwise the file is
     * replaced, and failures are only printed.
     */
    public static void saveBitmapToFile(Bitmap bmp, String fileName)
    {
        DebugLog.debugInfo(TAG, "saveBmpToFile(): path=%s", fileName);
        if(bmp == null) return;

        File file = new File(fileName);
        if(file.exists()) file.delete();

        FileOutputStream out;
        try
        {
            out = new FileOutputStream(file);
            // PNG is lossless, so the quality value of 90 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
            DebugLog.debugInfo(TAG, "save bmp to path %s", fileName);
        }
        catch(FileNotFoundException e)
        {
            e.printStackTrace();
            DebugLog.debugInfo(TAG, "file not found");
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Only the text after the last dot is checked, lower-cased with a fixed locale: photo.JPG
     * gives true and notes.txt gives false. A path with no dot is checked as a whole.
     */
    public static boolean isImageFile(String path)
    {
        if(path == null) return false;

        String[] nameParts = path.split("\\.");
        if(nameParts.length > 0)
        {
            String extName = nameParts[nameParts.length-1].toLowerCase(Locale.US);
            if(extName.endsWith("bmp") || extName.endsWith("png") || extName.endsWith("jpg") || extName.endsWith("jpeg"))
            {
                return true;
            }
            if( extName.endsWith("gif"))
            {
                return true;
            }
        }
        return false;
    }

    public static String toCacheKey(String imgUrl)
    {
        if( imgUrl == null ) return null;
        String temp = imgUrl;

        temp = temp.contains("http://")?temp.replace("http://", "") : temp;
        temp = temp.contains("cdn-one.example")?temp.replace("cdn-one.example", ""):temp;
        temp = temp.contains("cdn-two.example")?temp.replace("cdn-two.example", ""):temp;

        temp = temp.replace("/", "_");
        temp = temp.replace(" ", "_");
        temp = temp.replace(":", "_");
        temp = temp.replace("@", "_");
        temp = temp.replace("?", "_");
        temp = temp.replace("\\", "_");
        temp = temp.replace("(", "_");
        temp = temp.replace(")", "_");
        temp = temp.replace("{", "_");
        temp = temp.replace("}", "_");
        temp = temp.replace("[", "_");
        temp = temp.replace("]", "_");
        temp = temp.replace("%", "_");

        return temp;
    }

    /**
     * Calling this creates the directory if it is missing, so every path helper below ensures the
     * directory exists.
     */
    public static String getCacheDir()
    {
        String path = ClingUtils.getAppStoragePath() + "imgcache";
        File fileDir = new File(path);
        if(!fileDir.exists())
        {
            fileDir.mkdirs();
        }
        return path;
    }

    public static String getCacheDirPath()
    {
        return getCacheDir() + File.separator;
    }

    public static String getImageCachePath(String cacheKey)
    {
        return getCacheDirPath() + cacheKey;
    }

    /**
     * roundThumbnailPrefix itself begins with thumbnailPrefix, so matching names on
     * thumbnailPrefix alone also finds round thumbnails.
     */
    public static String getRoundThumbnailPath(String cacheKey)
    {
        return getCacheDirPath() + roundThumbnailPrefix + cacheKey;
    }

    public static String getThumbnailPath(String cacheKey)
    {
        return getCacheDirPath() + thumbnailPrefix + cacheKey;
    }

    /**
     * The key is normalised here, so callers pass the raw URL. The plain thumbnail is written only
     * when both decoding and the key succeed.
     */
    public static void saveThumbnails(String key, byte[] data)
    {
        Bitmap bmp = decodeDefaultThumbnail(data);
        key = toCacheKey(key);
        if (bmp != null && key != null)
        {
            String imageFilePath = getThumbnailPath(key);
            saveBitmapToFile(bmp, imageFilePath);
        }

        // The round copy must be made before bmp is recycled below. With a null key, the copy is
        // still made and recycled but not written.
        Bitmap roundBmp = ClingUtils.toRoundBitmap(bmp);
        if (roundBmp != null)
        {
            String imageFilePath = getRoundThumbnailPath(key);
            if (key != null)
                saveBitmapToFile(roundBmp, imageFilePath);
            roundBmp.recycle();
            roundBmp = null;
        }

        if (bmp != null)
        {
            bmp.recycle();
            bmp = null;
        }
    }
    /**
     * Stores the original bytes unchanged under the same key scheme. A null url writes nothing.
     */
    public static void saveImageCache(String url, byte[] data)
    {
        if(url != null)
        {
            String key = toCacheKey(url);
            String filePath = getImageCachePath(key);
            DebugLog.debugInfo(TAG, "saveImageCache(): %s", filePath);
            ClingUtils.saveFile(filePath, data);
        }
    }
}
