package com.quamerex.cwacer.pickimg.ui.dialog;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.quamerex.cwacer.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bottom popup offering the gallery or the camera. The picker's result comes back to a headless
 * fragment added to the activity, so the host need not pass onActivityResult on. The picture is
 * cropped to its centre square (needCrop), shrunk to maxWidth px and maxKB KB, and handed to the
 * callback as a JPEG file in the cache dir; a cancel anywhere gives onCancel.
 */
public class ImagePickerDialog {

    public interface Callback {
        void onResult(File file);

        void onMultiResult(File[] files);

        void onCancel();
    }

    private static final String TAG = "ImagePickerDialog";
    private static final int REQ_GALLERY = 1;
    private static final int REQ_CAMERA = 2;

    private FragmentActivity activity;
    private View root;
    private Callback callback;
    private boolean crop;
    private int maxKB;
    private int maxWidth;
    private PopupWindow popup;
    /**
     * Set when a picker opens, so that closing the popup for it is not taken as a cancel.
     */
    private boolean picking;

    public ImagePickerDialog(FragmentActivity activity, View root, Callback callback) {
        this.activity = activity;
        this.root = root;
        this.callback = callback;
    }

    public void needCrop() {
        crop = true;
    }

    public void maxKB(int maxKB) {
        this.maxKB = maxKB;
    }

    public void maxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    /**
     * Shows the popup on the root at gravity and x, y, after delay ms.
     */
    public void show(final int gravity, final int x, final int y, long delay) {
        View content = LayoutInflater.from(activity).inflate(R.layout.image_picker_dialog, null);
        popup = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background lets a touch outside or the back key close the popup.
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (!picking) {
                    callback.onCancel();
                }
            }
        });
        content.findViewById(R.id.btn_pick_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pick(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQ_GALLERY);
            }
        });
        content.findViewById(R.id.btn_pick_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without EXTRA_OUTPUT the camera answers with its picture in the "data" extra.
                pick(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQ_CAMERA);
            }
        });
        content.findViewById(R.id.btn_pick_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
        root.postDelayed(new Runnable() {
            @Override
            public void run() {
                popup.showAtLocation(root, gravity, x, y);
            }
        }, delay);
    }

    private void pick(Intent intent, int requestCode) {
        picking = true;
        popup.dismiss();
        PickFragment fragment = new PickFragment();
        fragment.dialog = this;
        FragmentManager fm = activity.getSupportFragmentManager();
        fm.beginTransaction().add(fragment, TAG).commit();
        // The fragment must be attached before it can start the picker.
        fm.executePendingTransactions();
        fragment.startActivityForResult(intent, requestCode);
    }

    private void onPicked(int requestCode, int resultCode, Intent data) {
        File file = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            try {
                Bitmap bitmap = requestCode == REQ_CAMERA ? (Bitmap) data.getParcelableExtra("data") : decode(data.getData());
                if (bitmap != null) {
                    file = save(shrink(bitmap));
                }
            } catch (IOException e) {
                Log.e(TAG, "pick failed", e);
            }
        }
        if (file != null) {
            callback.onResult(file);
        } else {
            callback.onCancel();
        }
    }

    /**
     * Decodes at the smallest power-of-two reduction that keeps the side the result is measured
     * by at least maxWidth, so a large photo is never decoded whole.
     */
    private Bitmap decode(Uri uri) throws IOException {
        ContentResolver resolver = activity.getContentResolver();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = resolver.openInputStream(uri);
        BitmapFactory.decodeStream(in, null, options);
        in.close();
        int side = crop ? Math.min(options.outWidth, options.outHeight) : options.outWidth;
        options.inSampleSize = 1;
        while (maxWidth > 0 && side / (options.inSampleSize * 2) >= maxWidth) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        in = resolver.openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
        in.close();
        return bitmap;
    }

    private Bitmap shrink(Bitmap bitmap) {
        if (crop) {
            int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
            bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
        }
        if (maxWidth > 0 && bitmap.getWidth() > maxWidth) {
            bitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, bitmap.getHeight() * maxWidth / bitmap.getWidth(), true);
        }
        return bitmap;
    }

    /**
     * JPEG quality goes down from 90 in steps of 10 until the file fits maxKB (10 at the least).
     */
    private File save(Bitmap bitmap) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 90;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        while (maxKB > 0 && out.size() > maxKB * 1024 && quality > 10) {
            quality -= 10;
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        File file = new File(activity.getCacheDir(), "pick_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream fos = new FileOutputStream(file);
        out.writeTo(fos);
        fos.close();
        return file;
    }

    /**
     * Headless fragment that receives the picker's result for the dialog.
     */
    public static class PickFragment extends Fragment {
        /**
         * Null when the activity was recreated meanwhile; that dialog and its callback are gone.
         */
        ImagePickerDialog dialog;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (dialog != null) {
                dialog.onPicked(requestCode, resultCode, data);
            }
        }
    }
}
