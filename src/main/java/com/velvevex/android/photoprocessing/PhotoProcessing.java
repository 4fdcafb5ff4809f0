package com.velvevex.android.photoprocessing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;

import com.intecons.selfysocial.R;

/**
 * The photo filters and the bitmap helpers of the filter screen.
 */
public class PhotoProcessing {

	/** The filters' names, in the order of the filter list: index 0 is the original photo. */
	public static final int[] FILTERS = { R.string.filter_original, R.string.filter_instafix,
			R.string.filter_ansel, R.string.filter_testino, R.string.filter_xpro, R.string.filter_retro,
			R.string.filter_bw, R.string.filter_sepia, R.string.filter_cyano, R.string.filter_georgia,
			R.string.filter_sahara, R.string.filter_hdr };

	/** The bitmap of the last nativeLoadResizedJpegBitmap, used when filterPhoto gets none. */
	private static Bitmap sLoadedBitmap;

	/**
	 * Decodes the JPEG scaled down, keeping its aspect ratio, to at most maxPixels pixels, and
	 * holds the result for filterPhoto(null, filter).
	 */
	public static void nativeLoadResizedJpegBitmap(byte[] jpeg, int length, int maxPixels) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(jpeg, 0, length, options);
		long pixels = (long) options.outWidth * options.outHeight;
		int sample = 1;
		// Each doubling of the sample halves both sides and quarters the pixels. It stops once the
		// decode is within 4 × maxPixels, and 4L keeps that product from overflowing.
		while (pixels / ((long) sample * sample) > 4L * maxPixels) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, length, options);
		// After sampling, the exact scale brings the size to at most maxPixels. For a 4000×3000
		// JPEG and maxPixels 1,000,000, sample 2 decodes 2000×1500 (3,000,000 px). sqrt(1/3) then
		// gives 1154×866 (999,364 px).
		if (bitmap != null && (long) bitmap.getWidth() * bitmap.getHeight() > maxPixels) {
			double scale = Math.sqrt((double) maxPixels / ((long) bitmap.getWidth() * bitmap.getHeight()));
			// Math.max(1, …) keeps each side at least one pixel, even for a tiny maxPixels.
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
					Math.max(1, (int) (bitmap.getHeight() * scale)), true);
			bitmap.recycle();
			bitmap = scaled;
		}
		// The held bitmap is mutable, so filterPhoto(null, filter) filters it in place. A later
		// call sees the already filtered pixels.
		sLoadedBitmap = bitmap == null ? null : makeBitmapMutable(bitmap);
	}

	public static Bitmap makeBitmapMutable(Bitmap bitmap) {
		if (bitmap.isMutable()) {
			return bitmap;
		}
		Bitmap mutable = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		// The immutable input is recycled, so a caller must use only the returned bitmap.
		bitmap.recycle();
		return mutable;
	}

	/** Turns the bitmap clockwise by the given degrees; the result is mutable. */
	public static Bitmap rotate(Bitmap bitmap, int degrees) {
		if (bitmap == null || degrees % 360 == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		// createBitmap may return the input itself, which must then not be recycled.
		if (rotated != bitmap) {
			bitmap.recycle();
		}
		return makeBitmapMutable(rotated);
	}

	/**
	 * Applies filter number filter (an index into FILTERS) to every pixel of the bitmap, or of the
	 * last loaded bitmap when bitmap is null, and returns the filtered bitmap.
	 */
	public static Bitmap filterPhoto(Bitmap bitmap, int filter) {
		if (bitmap == null) {
			bitmap = sLoadedBitmap;
		}
		// Filter 0 returns the bitmap untouched.
		if (bitmap == null || filter == 0) {
			return bitmap;
		}
		bitmap = makeBitmapMutable(bitmap);
		int width = bitmap.getWidth();
		// One row buffer at a time keeps the extra memory to the image width.
		int[] row = new int[width];
		for (int y = 0; y < bitmap.getHeight(); y++) {
			bitmap.getPixels(row, 0, width, 0, y, width, 1);
			for (int x = 0; x < width; x++) {
				row[x] = filterPixel(row[x], filter);
			}
			bitmap.setPixels(row, 0, width, 0, y, width, 1);
		}
		return bitmap;
	}

	static int filterPixel(int pixel, int filter) {
		int r = Color.red(pixel), g = Color.green(pixel), b = Color.blue(pixel);
		// Luma weights that sum to 1000, so white (255, 255, 255) stays 255.
		int gray = (r * 299 + g * 587 + b * 114) / 1000;
		switch (filter) {
			case 1: // Instafix: a little more contrast, brightness and colour
				return rgb(pixel, contrast(saturate(r, gray, 1.2f), 1.15f) + 8, contrast(saturate(g, gray, 1.2f), 1.15f) + 8,
						contrast(saturate(b, gray, 1.2f), 1.15f) + 8);
			case 2: // Ansel: black and white with strong contrast
				int ansel = contrast(gray, 1.6f);
				return rgb(pixel, ansel, ansel, ansel);
			case 3: // Testino: warm, saturated and contrasty
				return rgb(pixel, contrast(saturate(r, gray, 1.5f), 1.3f) + 20, contrast(saturate(g, gray, 1.5f), 1.3f),
						contrast(saturate(b, gray, 1.5f), 1.3f) - 20);
			case 4: // X-Pro: cross processed, hard reds and greens, lifted yellowish blues
				return rgb(pixel, contrast(r, 1.5f), contrast(g, 1.3f), b * 7 / 10 + 40);
			case 5: // Retro: faded and warm
				return rgb(pixel, r * 8 / 10 + 45, g * 75 / 100 + 35, b * 6 / 10 + 30);
			case 6: // B&W
				return rgb(pixel, gray, gray, gray);
			case 7: // Sepia
				// Sums can pass 255, e.g. red for white is 255 × 1351 / 1000 = 344. rgb clamps it.
				return rgb(pixel, (r * 393 + g * 769 + b * 189) / 1000, (r * 349 + g * 686 + b * 168) / 1000,
						(r * 272 + g * 534 + b * 131) / 1000);
			case 8: // Cyano: a cyanotype, the light in blues
				return rgb(pixel, gray * 4 / 10, gray * 8 / 10 + 20, gray + 40);
			case 9: // Georgia: soft, bright and warm
				return rgb(pixel, r * 11 / 10 + 15, g * 105 / 100 + 10, b * 9 / 10 + 5);
			case 10: // Sahara: pale sand, half the colour and a yellow cast
				return rgb(pixel, saturate(r, gray, 0.5f) + 30, saturate(g, gray, 0.5f) + 15, saturate(b, gray, 0.5f) - 20);
			case 11: // HDR: deep shadows and bright lights around the middle, stronger colour
				return rgb(pixel, curve(saturate(r, gray, 1.3f)), curve(saturate(g, gray, 1.3f)), curve(saturate(b, gray, 1.3f)));
			default:
				return pixel;
		}
	}

	private static int contrast(int value, float amount) {
		// Stretches values away from the middle. 200 at 1.6 becomes 243.
		return (int) ((value - 128) * amount + 128);
	}

	private static int saturate(int value, int gray, float amount) {
		// An amount above 1 pushes a channel away from its gray and adds colour. Below 1 it pulls
		// the channel toward gray.
		return (int) (gray + (value - gray) * amount);
	}

	/** An S-curve: darks darker and lights lighter, the ends kept. */
	private static int curve(int value) {
		double v = Math.max(0, Math.min(255, value)) / 255.0;
		// 0.25 (64) becomes 0.125 (31) and 0.75 (191) becomes 0.875 (223). 0 and 255 stay.
		return (int) (255 * (v < 0.5 ? 2 * v * v : 1 - 2 * (1 - v) * (1 - v)));
	}

	private static int rgb(int pixel, int r, int g, int b) {
		// The pixel's alpha is kept, and every channel is clamped into 0–255.
		return Color.argb(Color.alpha(pixel), clamp(r), clamp(g), clamp(b));
	}

	private static int clamp(int value) {
		return value < 0 ? 0 : value > 255 ? 255 : value;
	}
}
