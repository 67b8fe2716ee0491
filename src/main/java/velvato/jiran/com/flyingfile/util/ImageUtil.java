/*
 * Reads Exif rotation and image bounds from a file path and decodes a downsampled bitmap turned
 * upright. getResizeAndRotateBitmap first probes only the dimensions and picks a power-of-two
 * sample size. It then decodes the pixels and passes the bitmap to GetRotatedBitmap with the angle
 * from GetExifOrientation.
 */
package velvato.jiran.com.flyingfile.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

/**
 * 이미지 회전/축소 (썸네일)
 */
public class ImageUtil {

	/**
	 * 사진의 Exif 회전 각도
	 * @return 0, 90, 180, 270
	 */
	public static int GetExifOrientation(String filepath) {
		int degree = 0;
		ExifInterface exif = null;

		// An unreadable file leaves exif null, so the method falls through and reports 0 degrees.
		try {
			exif = new ExifInterface(filepath);
		} catch (IOException e) {
		}

		if (exif != null) {
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
			if (orientation != -1) {
				// A missing tag and every orientation other than the three plain rotations,
				// mirrored ones included, keep degree at 0.
				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					degree = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					degree = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					degree = 270;
					break;
				}
			}
		}
		return degree;
	}

	/**
	 * 이미지를 회전한다. 실패하면 원본을 돌려준다.
	 */
	public static Bitmap GetRotatedBitmap(Bitmap bitmap, int degrees) {
		if (degrees != 0 && bitmap != null) {
			Matrix m = new Matrix();
			m.setRotate(degrees, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
			try {
				Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
				// createBitmap may hand back the very same object, so the input is recycled only
				// when a new bitmap was made; on OutOfMemoryError the unrotated input is returned.
				if (bitmap != rotated) {
					bitmap.recycle();
					bitmap = rotated;
				}
			} catch (OutOfMemoryError ex) {
			}
		}
		return bitmap;
	}

	/**
	 * 파일을 가로 nWidth, 세로 nHeight 안쪽 크기로 읽고 Exif 방향대로 회전한다.
	 */
	public static Bitmap getResizeAndRotateBitmap(String strPath, int nWidth, int nHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(strPath, options);

		int nSampleSize = 1;
		// Doubles the sample while halving once more still covers both targets; a 4000x3000 file
		// with a 1000x1000 target stops at 2, since 3000/4 = 750 is under 1000, so it decodes at
		// about 2000x1500.
		while (options.outWidth / (nSampleSize * 2) >= nWidth && options.outHeight / (nSampleSize * 2) >= nHeight) {
			nSampleSize *= 2;
		}

		// A fresh Options object turns off inJustDecodeBounds so this second decode loads pixels.
		options = new BitmapFactory.Options();
		options.inSampleSize = nSampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(strPath, options);
		if (bitmap == null) {
			return null;
		}

		return GetRotatedBitmap(bitmap, GetExifOrientation(strPath));
	}

	/**
	 * Decodes only the bounds, so no pixel memory is allocated; any exception yields 0.
	 */
	public static int getBitmapOfWidth(String strPath) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(strPath, options);
			return options.outWidth;
		} catch (Exception e) {
			return 0;
		}
	}

	public static int getBitmapOfHeight(String strPath) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(strPath, options);
			return options.outHeight;
		} catch (Exception e) {
			return 0;
		}
	}
}
