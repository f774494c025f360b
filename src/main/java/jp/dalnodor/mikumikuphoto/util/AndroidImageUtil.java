/*
 * Loads images into bitmaps, sizes them for OpenGL textures or the screen, and saves or shares
 * them through the media store. The texture loaders hand .tga files to AndroidTGAReader. For other
 * formats they read only the bounds first, then either halve a power-of-two image or rescale it to
 * the sizes MMDMath.toPot gives. readBitmap gets the bounds through readSize on a separate stream
 * and decodes with a sample size from toAdjustScale when the image is larger than the display.
 * insertImage adds a media row, writes the file, then renames it so the name carries the
 * extension.
 */
package jp.dalnodor.mikumikuphoto.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore.Images;
import android.util.Log;
import android.view.Display;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.dalnodor.mikumikuphoto.constants.MikuPhotoConstants;
import jp.dalnodor.mikumikuphoto.io.AndroidTGAReader;
import jp.dalnodor.mikumikuphoto.io.BitmapSize;
import jp.dalnodor.mikumikuphoto.resource.ResourceManager;

import mmd.math.MMDMath;
import mmd.util.IOUtil;

/**
 * Android環境の画像処理ユーティリティクラス
 *
 */
@SuppressWarnings("javadoc")
public class AndroidImageUtil {

	private static final String TAG = "AndroidImageUtil";

	public static Bitmap readTexture(File file) throws IOException{
		// A missing file yields null rather than an exception.
		if(!file.exists()) return null;

		if(IOUtil.isSameExtension(file, "tga")) {
    		return new AndroidTGAReader().read(file);
    	}

		//２のべき乗のチェック
		BitmapSize bsize = readBitmapSizeOnly(file);
		// Power-of-two images are decoded at half width and height through inSampleSize 2. Other
		// images are decoded whole and then scaled to the MMDMath.toPot size of each side.
		if(MMDMath.isPot(bsize.width) && MMDMath.isPot(bsize.height)){
			BitmapFactory.Options options = new BitmapFactory.Options();
    	    options.inSampleSize = 2;
    	    return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		}else{
			Bitmap image = BitmapFactory.decodeFile(file.getAbsolutePath());
			BitmapSize nbsize = toPotSize(bsize);
    	    return Bitmap.createScaledBitmap(image, nbsize.width, nbsize.height, true);
		}
	}

	/**
	 * Any failure, including a missing asset, returns null. The finally block closes whichever
	 * stream is open at that point, the first or the reopened one.
	 */
	public static Bitmap readAssetTexture(String texPath, AssetManager assets) throws IOException{
		InputStream is = null;
		try {
    		is = assets.open(texPath);

    		if(IOUtil.isSameExtension(texPath, "tga")) {
        		return new AndroidTGAReader().read(is);
    		}

    		//２のべき乗のチェック
    		BitmapSize bsize = readBitmapSizeOnly(is);
    		// The size read consumed the stream, so the image is decoded from a new one.
    		is.close();
    		is = assets.open(texPath);
    		if(MMDMath.isPot(bsize.width) && MMDMath.isPot(bsize.height)){
    			BitmapFactory.Options options = new BitmapFactory.Options();
        	    options.inSampleSize = 2;
        	    return BitmapFactory.decodeStream(is, new Rect(0, 0, 0, 0), options);
    		}else{
    			Bitmap image = BitmapFactory.decodeStream(is);
    			BitmapSize nbsize = toPotSize(bsize);
        	    return Bitmap.createScaledBitmap(image, nbsize.width, nbsize.height, true);
    		}
		} catch (Exception e) {
			return null;
		} finally {
			IOUtil.closeQuietly(is);
		}
	}

	public static BitmapSize readBitmapSizeOnly(File file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// inJustDecodeBounds fills only outWidth and outHeight without allocating pixels.
		// BitmapFactory sets outWidth to -1 when the data cannot be decoded.
		options.inJustDecodeBounds = true;
		options.inSampleSize = 2;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);

		return new BitmapSize(options.outWidth, options.outHeight);
	}

	/**
	 * This consumes the stream, so callers must open a new one before decoding pixels, as
	 * readAssetTexture and readBitmap do.
	 */
	public static BitmapSize readBitmapSizeOnly(InputStream is) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(is, new Rect(0, 0, 0, 0), options);

		return new BitmapSize(options.outWidth, options.outHeight);
	}

	/**
	 * Scales both sides by the smaller of the screen-to-image ratios, so the result fits inside
	 * the screen and keeps its aspect ratio. For example, 4000x3000 on 1000x2000 gives min(0.25,
	 * 0.667) = 0.25, so 1000x750.
	 */
	public static BitmapSize toAdjustSize(BitmapSize bsize, int sw, int sh) {
		int w = bsize.width;
		int h = bsize.height;

		double s = Math.min(sw / (double) w, sh / (double) h);
		return new BitmapSize((int) (w * s), (int) (h * s));
	}

	/**
	 * The larger ratio per side goes to MMDMath.toPot, so the image stays at least the screen's
	 * size. For example, 4000x3000 on a 1000x2000 screen gives max(4.0, 1.5) = 4.0, and 4.
	 */
	public static double toAdjustScale(BitmapSize bsize, int sw, int sh) {
		double s = Math.max((double) bsize.width / sw, (double) bsize.height / sh);
		return MMDMath.toPot((int) s, false);
	}

	public static BitmapSize toPotSize(BitmapSize bsize) {
		return new BitmapSize(MMDMath.toPot(bsize.width), MMDMath.toPot(bsize.height));
	}

	/**
	 * Bitmap画像をギャラリーに登録する
	 *
	 * @param cr
	 * @param bitmap
	 * @param context
	 * @return URI
	 */
	public static final Uri insertImage(ContentResolver cr, Bitmap bitmap, Context context) {
		return insertImage(cr, bitmap, MikuPhotoConstants.FileFormat.JPEG, context);
	}

	/**
	 * Bitmap画像をギャラリーに登録する
	 *
	 * @param cr
	 * @param bitmap
	 * @param format FileFormat
	 * @param context
	 * @return URI
	 */
	public static final Uri insertImage(ContentResolver cr, Bitmap bitmap, MikuPhotoConstants.FileFormat format, Context context) {
		// The returned Uri is null when any step fails.
		OutputStream imageOut = null;
		Cursor cursor = null;
		Uri url = null;

		String title = createTitle();
		ContentValues values = new ContentValues();
		values.put(Images.Media.TITLE, title + format.toExt());
		values.put(Images.Media.DISPLAY_NAME, title + format.toExt());
		values.put(Images.Media.DESCRIPTION, "MikuMikuPhoto Created Image");
		values.put(Images.Media.MIME_TYPE, format == MikuPhotoConstants.FileFormat.PNG ? "image/png" : "image/jpeg");
		values.put(Images.Media.DATE_TAKEN, System.currentTimeMillis());

		try {
			// The row is inserted first so the content resolver can open an output stream for its
			// file. The bitmap is compressed at quality 100.
			url = cr.insert(ResourceManager.getContentURI(), values);

			imageOut = cr.openOutputStream(url);
			bitmap.compress(format.toCompressFormat(), 100, imageOut);

			//保存先ファイルを拡張子付きの名前に変更する
			cursor = cr.query(url, new String[] {Images.Media.DATA}, null, null, null);
			cursor.moveToFirst();
			// The DATA column holds the file path the store chose. The file is renamed in the same
			// directory to the title plus extension, and the new path is written back to the row
			// matched by its _ID.
			File f = new File(cursor.getString(0));
			File f2 = new File(f.getParent(), title + format.toExt());
			f.renameTo(f2);
			values.put(Images.Media.DATA, f2.getAbsolutePath());
			cr.update(url, values, Images.Media._ID + " = " + ContentUris.parseId(url), null);
		} catch (Exception e) {
			Log.e(TAG, "Failed to insert image", e);

			// Deleting the row keeps a half-written entry out of the gallery, and clearing url
			// makes the method return null.
			if (url != null) {
				cr.delete(url, null, null);
				url = null;
			}
		} finally {
			IOUtil.closeQuietly(imageOut);
			IOUtil.closeQuietly(cursor);
		}

		return url;
	}

	/**
	 *
	 * return yyyy-MM-dd HH.mm.ss_mmp
	 */
	private static String createTitle() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
		return sdf.format(new Date()) + "_mmp";
	}

	/**
	 * 画像を共有するアプリの選択画面を開く
	 *
	 * @param uri
	 * @param activity
	 */
	public static void sendCooperationActivity(Uri uri, Activity activity) {
		// Every failure, such as a missing row, is logged and no chooser is opened.
		try {
			ContentResolver cr = activity.getContentResolver();
			Cursor cursor = cr.query(uri, new String[] { Images.Media.TITLE }, null, null, null);
			cursor.moveToFirst();
			String title = cursor.getString(0);
			cursor.close();

			//ファイル名が拡張子を含まない場合にはjpgを付け加えておく
			if (!title.endsWith(MikuPhotoConstants.FileFormat.JPEG.toExt()) && !title.endsWith(MikuPhotoConstants.FileFormat.PNG.toExt())) {
				ContentValues values = new ContentValues();
				values.put(Images.Media.TITLE, title + MikuPhotoConstants.FileFormat.JPEG.toExt());
				values.put(Images.Media.DISPLAY_NAME, title + MikuPhotoConstants.FileFormat.JPEG.toExt());
				cr.update(uri, values, Images.Media._ID + " = " + ContentUris.parseId(uri), null);
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/jpg");
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// The chooser has an empty title, and request code 100 is what the activity's
			// onActivityResult receives.
			activity.startActivityForResult(Intent.createChooser(intent, ""), 100);
		} catch (Exception e) {
			Log.e(TAG, "Failed sendCooperationActivity", e);
		}
	}

	public static Bitmap readBitmap(Uri uri, Activity activity) {
		return readBitmap(uri, activity, false);
	}

	public static Bitmap readBitmap(Uri uri, Activity activity, boolean isAdjust) {
		ContentResolver cr = activity.getContentResolver();
		// The display size is the bound for the sample size here and for the fit in toAdjustSize
		// below.
		Display display = activity.getWindowManager().getDefaultDisplay();
		int sw = display.getWidth();
		int sh = display.getHeight();

		Bitmap bmp = null;

		InputStream is = null;
		try {
			is = cr.openInputStream(uri);
			BitmapSize isize = readSize(uri, activity);
			// Only an image larger than the screen in either side is subsampled. For example,
			// 4000x3000 on 1000x2000 gives sample size 4, which decodes to 1000x750.
			if(sw < isize.width  || sh < isize.height){
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = (int)toAdjustScale(isize, sw, sh);
				bmp = BitmapFactory.decodeStream(is, new Rect(0, 0, 0, 0), options);
			}else{
				bmp = BitmapFactory.decodeStream(is, new Rect(0, 0, 0, 0), null);
			}
		} catch (FileNotFoundException e) {
			// A missing source returns null at once. Other errors are only logged and leave bmp
			// null.
			return null;
		} catch (Exception e) {
			Log.e(TAG, "readBitmap Error", e);

		} finally {
			IOUtil.closeQuietly(is);
		}

		// The scaled copy replaces the decoded bitmap, which is recycled, so only the returned
		// bitmap stays usable. A failed read returns null.
		if (isAdjust && bmp != null) {
			// 画面上の比率に合わせて画像を作成する
			BitmapSize bsize = new BitmapSize(bmp);
			BitmapSize nbsize = toAdjustSize(bsize, sw, sh);
			if (bsize.width != nbsize.width || bsize.height != nbsize.height) {
				Bitmap nbmp = Bitmap.createScaledBitmap(bmp, nbsize.width, nbsize.height, true);
				bmp.recycle();
				bmp = nbmp;
			}
		}

		return bmp;
	}


	/**
	 * Returns null when the stream cannot be opened or read.
	 */
	public static BitmapSize readSize(Uri uri, Activity activity) {
		InputStream is = null;
		try {
			ContentResolver cr = activity.getContentResolver();
			is = cr.openInputStream(uri);

			return readBitmapSizeOnly(is);

		} catch (Exception e) {
			Log.e(TAG, "readSize Error", e);

		} finally {
			IOUtil.closeQuietly(is);
		}

		return null;
	}
}
