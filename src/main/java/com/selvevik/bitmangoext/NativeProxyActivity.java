/*
 * Runs one camera, gallery or share request and reports the outcome through the callbacks on
 * bitmangoext.niListener. onCreate reads the request type, target size and file name from its
 * starting intent and, on a fresh start only, launches the camera, an image chooser or a share
 * chooser. For camera and gallery results, onActivityResult resolves the image and decodes it
 * downsampled. It rotates the image by its EXIF orientation, crops the centre to the target size
 * and writes a JPEG into the app's external files directory. It then passes that path or a cancel
 * to the listener and finishes. For sharing, onStop, onActivityResult and onDestroy together
 * decide the flag given to showShareClosed.
 */
package com.selvevik.bitmangoext;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class NativeProxyActivity extends Activity {

    /**
     * The distinct request codes let onActivityResult tell which launch has returned.
     */
    private final int OPEN_CAMERA = 111; // 인텐트 실행 후 결과 받을 때 사용됨.
    private final int OPEN_GALLERY = 222; // 인텐트 실행 후 결과 받을 때 사용됨.
    private final int OPEN_SHARE = 333; // 인텐트 실행 후 결과 받을 때 사용됨.
    /**
     * These fields are read from the starting intent on every create, so a recreated activity, even
     * in a new process, has them again in onActivityResult after the camera or chooser returns.
     */
    private static String type;
    private static String fileName;
    private static int targetWidth = 0;
    private static int targetHeight = 0;
    /**
     * isShareOpened becomes true only if onStop runs before any share result has arrived, that is,
     * while the share chooser covers this activity. onDestroy reports it.
     */
    boolean isShareOpened = false;
    boolean isReachedActivityResult = false;

    /**
     * The camera writes to this file and the processed result is written back into it, so each
     * request overwrites the previous image of that name. A fileName of avatar, for example, gives
     * avatar.jpg directly under the external files directory.
     */
    private File createImageFile() throws IOException {
        File dir = new File(getExternalFilesDir(null).getPath());
        if (!dir.exists()) {
            dir.mkdir();
        }

        return new File(dir + "/" + fileName + ".jpg");
    }

    // For Android's MediaStore
    private File getAlbumDir() {
        // Returns a photos folder under the public Pictures directory, creating it if needed.
        // mkdirs returns false for a folder that already exists, hence the exists check before
        // giving up with null. Storage that is not mounted also yields null.
        File storageDir = null;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            storageDir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), "photos");

            if (storageDir != null) {
                if (!storageDir.mkdirs()) {
                    if (!storageDir.exists()){
                        return null;
                    }
                }
            }

        } else {
            Log.v("NativeInterface", "External storage not Mounted");
        }

        return storageDir;
    }

    @SuppressWarnings("deprecation")
    private String getPath(Uri uri) {
        // Returns the DATA column of the first row for the URI, or null for a null URI or a null
        // cursor.
        if(uri == null) {
            return null;
        }
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(uri, projection, null, null, null);

        if(cursor != null){
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        }

        return null;
    }

    private void handleAlbum(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            try {
                // The picked image is read from its resolved path and the result goes to the app's
                // own file, so the original stays untouched. Runtime exceptions raised here reach
                // onActivityResult, which reports a cancel.
                Uri originalUri = data.getData();
                String filePath = getFilePath(originalUri);

                // A missing or empty path selects the cancel path.
                if (filePath == null || filePath.isEmpty()) {
                    bitmangoext.niListener.selectAlbumCanceled();
                } else {
                    File file = createImageFile();
                    String dstPath = file.getAbsolutePath();
                    String path = resizeAndCropImage(filePath, dstPath);
                    if (path != "" && path != null) {
                        bitmangoext.niListener.selectAlbumSucceeded(path);
                    } else {
                        bitmangoext.niListener.selectAlbumCanceled();
                    }
                }

            } catch (IOException ex) {
                Log.v("NativeInterface", "handleAlbum error : " + ex.getMessage());
            }
        } else {
            bitmangoext.niListener.selectAlbumCanceled();
        }
    }

    private void handlePhoto(int resultCode, Intent data) {
        if( resultCode == RESULT_OK ) {
            try {
                // EXTRA_OUTPUT in onCreate pointed the camera at this file, so source and
                // destination are one path and the photo is replaced by its resized, cropped
                // version.
                File file = createImageFile();
                String srcPath = file.getAbsolutePath();
                String dstPath = file.getAbsolutePath();
                String path = resizeAndCropImage(srcPath, dstPath);
                if(path != "" && path != null ){
                    bitmangoext.niListener.takePhotoSucceeded(path);
                } else {
                    bitmangoext.niListener.takePhotoCanceled();
                }

            } catch (IOException ex) {
                Log.v("NativeInterface", "handlePhoto error : " + ex.getMessage());
            }
        } else {
            bitmangoext.niListener.takePhotoCanceled();
        }
    }

    private String resizeAndCropImage(String srcPath, String dstPath) {
        BitmapFactory.Options options = null;
        Bitmap image = null;
        int inSampleSize = 1;
        FileOutputStream out = null;

        try {
            // Resizing
            options = new BitmapFactory.Options();
            // With inJustDecodeBounds, this first decode reads only the image size and returns no
            // bitmap.
            options.inJustDecodeBounds = true;
            image = BitmapFactory.decodeFile(srcPath, options);
            int width = options.outWidth;
            int height = options.outHeight;

            // Integer division takes the sample size from the tighter axis. For a 4000x3000 photo
            // and a 512x512 target it is min(7, 5) = 5, which the decoder rounds down to 4, giving
            // 1000x750. Values of 1 or less, as for images smaller than the target, decode at full
            // size.
            inSampleSize = Math.min( width / targetWidth, height / targetHeight );

            options.inJustDecodeBounds = false;
            options.inSampleSize = inSampleSize;
            options.inPurgeable = true;

            // Rotation comes before cropping, so the crop box is taken upright. Continuing the
            // example, a 1000x750 bitmap tagged with a 90 degree turn becomes 750x1000, and its
            // 512x512 crop starts at (119, 244).
            image = BitmapFactory.decodeFile(srcPath, options);

            // Rotating
            image = rotateBitmap(srcPath, image);

            // Crop
            image = cropCenterBitmap(image, targetWidth, targetHeight);

            // The EXIF tag was already read from srcPath before this write, which for a photo
            // overwrites that same file. Bitmap.compress writes no orientation tag.
            out = new FileOutputStream(dstPath);
            image.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception ex) {
            Log.v("NativeInterface", "resizeAndCropImage error : " + ex.getMessage());
            // An empty string tells the handlers that processing failed, and they turn it into a
            // cancel callback.
            dstPath = "";
        } finally {
            try {
                out.flush();
                out.close();
            } catch (IOException flushEx) {
                Log.v("NativeInterface", "resizeAndCropImage FileOutputStream flush error : " + flushEx.getMessage());
                dstPath = "";
            }
        }
        return dstPath;
    }

    private Bitmap rotateBitmap(String srcPath, Bitmap image) {
        try {
            ExifInterface ei = new ExifInterface(srcPath);
            // Only the three pure rotations are applied. Mirrored or unknown orientations, and any
            // failure to read the tags, leave the bitmap as decoded.
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch(orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    image = rotate(image, 90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    image = rotate(image, 180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    image = rotate(image, 270);
                    break;
                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    break;
            }
        } catch (Exception ex) {
        }

        return image;
    }

    public Bitmap cropCenterBitmap(Bitmap src, int w, int h) {
        if(src == null)
            return null;

        int width = src.getWidth();
        int height = src.getHeight();

        // An image smaller than the target on both axes is returned whole. Otherwise each axis is
        // centred where larger and clamped where smaller: a 400x900 image with a 512x512 target
        // gives 400x512 starting at (0, 194).
        if(width < w && height < h)
            return src;

        int x = 0;
        int y = 0;
        int cw = w;
        int ch = h;

        if(width > w)
            x = (width - w)/2;

        if(height > h)
            y = (height - h)/2;

        if(cw > width)
            cw = width;

        if(ch > height)
            ch = height;

        return Bitmap.createBitmap(src, x, y, cw, ch);
    }

    public String getDataColumn(Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        final String column = MediaStore.Images.Media.DATA;
        final String[] projection = {column};
        try {
            // The finally block closes the cursor in every case, including when
            // getColumnIndexOrThrow throws; no matching row gives null.
            cursor = getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                final int index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(index);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    public String getFilePath(Uri uri) {
        // Checks run in a fixed order: the photos-app authority, a media documents URI, a
        // MediaStore URI whose path begins with external, and then a file URI. For the photos-app
        // authority, the last path segment itself is returned. Anything unmatched gives null,
        // which handleAlbum treats as a cancel.
        if(isGooglePhotoUri(uri)) {
            return uri.getLastPathSegment();
        }

        if (DocumentsContract.isDocumentUri(this, uri) && isMediaDocument(uri)) {
            Uri contentUri = null;

            if (DocumentsContract.isDocumentUri(this, uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // A document id such as image:42 splits into the type image and the row id 42,
                // which is then looked up by _id. Only the image type sets contentUri.
                final String[] split = docId.split(":");
                final String type = split[0];

                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }

                final String selection = "_id=?";
                final String[] selectionArgs = new String[] {
                        split[1]
                };

                return getDataColumn(contentUri, selection, selectionArgs);
            }
        }

        if (isPathSDCardType(uri)) {
            final Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            final String selection = "_id=?";
            // For a path like external/images/media/42, the last segment, 42, is the row id in the
            // images table.
            final String[] selectionArgs = new String[] { uri.getLastPathSegment() };

            return getDataColumn(contentUri, selection, selectionArgs);
        }

        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }

        return null;
    }

    public boolean isGooglePhotoUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    public boolean isMediaDocument(Uri uri){
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    public boolean isPathSDCardType(Uri uri){
        return "external".equals(uri.getPathSegments().get(0));
    }

    @Override
    public void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // In a process that was restarted while the camera or chooser was open, the game has not
        // handed in its listener yet, so no one waits for this result.
        if (bitmangoext.niListener == null) {
            finish();
            return;
        }
        try {
            // Camera and gallery results are processed here, while a share result only records
            // that it arrived; the share outcome is sent from onDestroy. Exceptions map to the
            // matching cancel or closed callback, and finish runs on every path.
            if (requestCode == OPEN_CAMERA) {
                handlePhoto(resultCode, data);
            } else if (requestCode == OPEN_GALLERY) {
                handleAlbum(resultCode, data);
            } else if(requestCode == OPEN_SHARE) {
                isReachedActivityResult = true;
            }
        } catch (Exception ex) {
            Log.v("NativeInterface", "onActivityResult error : " + ex.getMessage());
            if(requestCode == OPEN_CAMERA) {
                bitmangoext.niListener.takePhotoCanceled();
            } else if (requestCode == OPEN_GALLERY) {
                bitmangoext.niListener.selectAlbumCanceled();
            } else if(requestCode == OPEN_SHARE) {
                bitmangoext.niListener.showShareClosed(false);
            }
        }

        finish();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a fresh start launches the request. A recreated activity keeps its intent, so the
        // request's fields are read again from it.
        targetWidth = getIntent().getExtras().getInt("width");
        targetHeight = getIntent().getExtras().getInt("height");
        fileName = getIntent().getExtras().getString("fileName");
        type = getIntent().getExtras().getString("type");
        if (savedInstanceState == null) {
            // The camera receives a file URI for createImageFile's path, so it saves the full
            // photo there for handlePhoto to read back.
            if (type.equals("camera")) {
                try {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(createImageFile() ) );
                    startActivityForResult(intent, OPEN_CAMERA);
                } catch (IOException ex) {
                    Log.v("NativeInterface", "takePhoto error : " + ex.getMessage());
                }
            } else if (type.equals("album")) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), OPEN_GALLERY);
            } else if (type.equals("share")) {
                // The title extra becomes the share subject and the text extra the body; only
                // plain text is shared.
                String imagePath = getIntent().getExtras().getString("title");
                String text = getIntent().getExtras().getString("text");

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, imagePath);
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivityForResult(Intent.createChooser(intent, "Share"), OPEN_SHARE);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Only share requests report here. showShareClosed gets true when the chooser covered the
        // activity before any result came back, and false otherwise. Nothing is sent while the
        // listener is null.
        if(type.equals("share")) {
            NativeInterfaceListener listener = bitmangoext.niListener;
            if(listener != null) {
                if(isShareOpened) {
                    listener.showShareClosed(true);
                } else {
                    listener.showShareClosed(false);
                }
            }
        }

        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        if(type.equals("share")) {
            // Once a share result has arrived, later stops, such as the one during finish, leave
            // the flag unchanged.
            if(!isReachedActivityResult) {
                isShareOpened = true;
            }
        }

    }

    public Bitmap rotate(Bitmap bitmap, int degree) {
        // Rotates about the bitmap centre with filtering. createBitmap sizes the output to the
        // rotated bounds, so 90 and 270 swap width and height. The source is recycled only when a
        // new bitmap was made, and on OutOfMemoryError the original comes back unrotated.
        if(degree != 0 && bitmap != null) {
            Matrix m = new Matrix();
            m.setRotate(degree, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
            try {
                Bitmap converted = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                if(bitmap != converted) {
                    bitmap.recycle();
                    bitmap = converted;
                }
            } catch(OutOfMemoryError ex) {

            }
        }
        return bitmap;
    }

    public int exifOrientationToDegrees(int exifOrientation) {
        // Maps the three pure EXIF rotations to degrees; every other orientation, mirrored ones
        // included, gives 0.
        if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }
}
