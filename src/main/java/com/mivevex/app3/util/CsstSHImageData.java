/*
 * Keeps each device's icon as a file in an "images" folder under the app's private files
 * directory, and runs the camera, album and crop steps that produce it. takePhoto hands the camera
 * a content URI of the photo temp file. cropDeviceIconPhoto asks a crop activity for a square JPEG
 * at a given URI, and moveCropFileToPhoto renames the crop temp file onto the icon's name. All
 * paths are built from getImgFileDir, which creates the folder when it is missing, and one
 * application-context instance is shared through shareInstance.
 */
package com.mivevex.app3.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.mivevex.app3.TrackRApplication;

import java.io.File;
import java.io.IOException;

/**
 * The store of the devices' pictures (files under the app's files dir, named by
 * PrefsManager.getPicFileName) and the temp files of the camera and crop steps.
 */
public class CsstSHImageData {

    private static final String LOG_TAG = "CsstSHImageData";
    private static final String IMAGE_DIR = "images";
    private static final String PHOTO_TEMP_FILE = "photo_temp.jpg";
    private static final String CROP_TEMP_FILE = "crop_temp.jpg";
    private static final String FILE_PROVIDER = "com.mivevex.app3.fileprovider";
    private static final int ICON_SIZE = 300;

    /**
     * Created on the first shareInstance call; the getter is synchronized, so concurrent first
     * calls cannot build two instances.
     */
    private static CsstSHImageData mInstance;
    private final Context mContext;

    private CsstSHImageData(Context context) {
        mContext = context;
    }

    public static synchronized CsstSHImageData shareInstance() {
        if (mInstance == null) {
            mInstance = new CsstSHImageData(TrackRApplication.getAppContext());
        }
        return mInstance;
    }

    public File getImgFileDir() {
        File dir = new File(mContext.getFilesDir(), IMAGE_DIR);
        // A failed mkdirs is only logged; the directory is returned anyway, so the later file
        // operation on it is what fails.
        if (!dir.exists() && !dir.mkdirs()) {
            TrackLog.e(LOG_TAG, "create image dir failed");
        }
        return dir;
    }

    private File getIconFile(String fileName) {
        return new File(getImgFileDir(), fileName);
    }

    public Uri getIconImageUri(String fileName) {
        File file = getIconFile(fileName);
        // Null when no picture is stored under this name, rather than a URI of a missing file.
        return file.exists() ? Uri.fromFile(file) : null;
    }

    public String getIconImageString(String fileName) {
        File file = getIconFile(fileName);
        return file.exists() ? file.getPath() : null;
    }

    public Bitmap getIconBitmap(String fileName) {
        String path = getIconImageString(fileName);
        return path == null ? null : BitmapFactory.decodeFile(path);
    }

    public void removePhoto(String fileName) {
        getIconFile(fileName).delete();
    }

    public void moveCropFileToPhoto(String fileName) {
        File target = getIconFile(fileName);
        // The old picture is deleted first so the rename does not meet an existing file; if the
        // rename then fails, the name has no picture and only a log line remains.
        target.delete();
        if (!getCropTempFile().renameTo(target)) {
            TrackLog.e(LOG_TAG, "move crop file to " + fileName + " failed");
        }
    }

    public File getPhotoTempFile() {
        return new File(getImgFileDir(), PHOTO_TEMP_FILE);
    }

    public File getCropTempFile() {
        return new File(getImgFileDir(), CROP_TEMP_FILE);
    }

    public Uri getPhotoTempFileUri() {
        // The FileProvider content URI lets another app write this private file; the authority has
        // to match the app's declared provider.
        return FileProvider.getUriForFile(mContext, FILE_PROVIDER, getPhotoTempFile());
    }

    public Uri getCropTempFileUri() {
        return FileProvider.getUriForFile(mContext, FILE_PROVIDER, getCropTempFile());
    }

    public boolean isTempPhotoFileExist() {
        return getPhotoTempFile().exists();
    }

    public boolean ensurePhotoTempFile() {
        File file = getPhotoTempFile();
        // Deleting first makes createNewFile create a fresh empty file, so true means it now
        // exists and is empty; an IOException gives false.
        file.delete();
        try {
            return file.createNewFile();
        } catch (IOException e) {
            TrackLog.e(LOG_TAG, "create photo temp file failed:" + e.getMessage());
            return false;
        }
    }

    public void deleteCropTempFile() {
        getCropTempFile().delete();
    }

    public void takePhoto(Activity activity, int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getPhotoTempFileUri());
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
    }

    public void pickAlbum(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(intent, requestCode);
    }

    public void cropDeviceIconPhoto(Activity activity, Uri src, Uri dst, int requestCode) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(src, "image/*");
        // The extras ask for a 1:1 crop scaled to ICON_SIZE by ICON_SIZE pixels and written as
        // JPEG to dst; both grants are set because the cropper reads src and writes dst.
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", ICON_SIZE);
        intent.putExtra("outputY", ICON_SIZE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, dst);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
    }

    /** The picture at path scaled down to about the screen's width. */
    public static Bitmap getScaleBitmap(Context context, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only the picture's size is read into outWidth and outHeight
        // and no pixels are loaded.
        BitmapFactory.decodeFile(path, options);
        int width = context.getResources().getDisplayMetrics().widthPixels;
        // The sample size is the integer ratio of picture width to screen width, and at least 1: a
        // 4000 px photo on a 1080 px screen gives 3, while a picture narrower than the screen
        // gives 0 and so 1. The inner max avoids division by zero.
        options.inSampleSize = Math.max(1, options.outWidth / Math.max(1, width));
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap toRoundCorner(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return null;
        }
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The corner radius is an eighth of the width, so a 300 px icon gets 37.5 px corners.
        float radius = bitmap.getWidth() / 8f;
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        // The rounded rectangle drawn first acts as a mask: with SRC_IN the bitmap's pixels are
        // kept only where the mask is opaque, so the corners come out transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }
}
