/*
 * Glide bitmap transformation that rotates an image by a fixed angle given at construction.
 */
package velvato.jiran.com.flyingfile.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class RotateTransformation extends BitmapTransformation {
    private float rotateRotationAngle = 0f;

    public RotateTransformation(Context context, int rotateRotationAngle) {
        super(context);
        this.rotateRotationAngle = rotateRotationAngle;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        Matrix matrix = new Matrix();


        matrix.postRotate(rotateRotationAngle);
        // A zero angle returns the input bitmap unchanged without allocating; otherwise a new
        // filtered bitmap is created, whose size may change, for example 90 degrees turns 400x300
        // into 300x400.
        return rotateRotationAngle != 0 ? Bitmap.createBitmap(toTransform, 0, 0, toTransform.getWidth(), toTransform.getHeight(), matrix, true) : toTransform;
    }

    @Override
    public String getId() {
        // The cache key includes the angle so that each rotation is cached separately; since the
        // field is a float, 90 gives "rotate90.0".
        return "rotate" + rotateRotationAngle;
    }
}
