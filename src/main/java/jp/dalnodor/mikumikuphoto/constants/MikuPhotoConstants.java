/*
 * Holds fixed values used across the app: directory paths for bundled presets and for external
 * storage, the timestamp pattern and suffix for saved file names, API levels that
 * version-dependent classes return, recognised image extensions, and a FileFormat enum. The enum
 * ties each save format to its file extension and Bitmap compression format.
 */
package jp.dalnodor.mikumikuphoto.constants;

import android.graphics.Bitmap;

public class MikuPhotoConstants {

  /************************************************************
  *
  *                      その他の項目
  *
  ************************************************************/
  public static final String APP_NAME = "MikuMikuPhoto";

  public static final String PRESET_DIRECTORY_PREFIX = "d:";
  public static final String NO_MEDIA = ".nomedia";

  public static final String PRESET_DATA_DIR = "preset/data";
  public static final String PRESET_MODEL_DIR = "preset/userfile/model";
  public static final String PRESET_POSE_DIR = "preset/userfile/pose";

  public final static String SD_CARD_DATA_DIR = "MikuMikuPhoto/Data/";
  public final static String SD_CARD_MODEL_DIR = "MikuMikuPhoto/UserFile/Model/";
  public final static String SD_CARD_POSE_DIR = "MikuMikuPhoto/UserFile/Pose/";

  public static final String SETTING_KEY = "setting";

  public static final String FACE_NAME_UNKOWN = "Unkown";

  /**
   * Date pattern whose time fields are separated by dots rather than colons.
   */
  public static final String FILE_NAME_FORMAT = "yyyy-MM-dd HH.mm.ss";
  public static final String FILE_NAME_SUFFIX = "_mmp";

  public static final String IMAGE_DESCRIPTION = "MikuMikuPhoto Created Image";

  /**
   * Minimum API levels returned by getMinSupportVersion in the buffer object classes: 8 for the
   * client-pointer path and 9 for the offset path.
   */
  public static final int ANDROID_OS_VERSION_4_0_3_API_LEVEL = 15;
  public static final int ANDROID_OS_VERSION_2_2_API_LEVEL = 8;
  public static final int ANDROID_OS_VERSION_2_3_1_API_LEVEL = 9;

  /** 画像タイプ定義(拡張子参照) */
  public static final String[] IMAGE_EXTS = {"gif", "jpg", "jpeg", "jpe", "jfif", "png", "bmp", "ico", "ai", "art", "psd", "tif", "tiff", "nsk", "tga"};

  public enum FileFormat {
    JPEG {
      public String toExt() {
        return ".jpg";
      }
      public Bitmap.CompressFormat toCompressFormat() {
        return Bitmap.CompressFormat.JPEG;
      }
    },
    PNG {
      public String toExt() {
        return ".png";
      }
      public Bitmap.CompressFormat toCompressFormat() {
        return Bitmap.CompressFormat.PNG;
      }
    };


    public abstract String toExt();
    public abstract Bitmap.CompressFormat toCompressFormat();

    /**
     * Returns the constant names, which valueOf accepts, so any entry picked from this list
     * round-trips through safeValuOf.
     */
    public static String[] toStrings() {
      return new String[]{
          JPEG.toString(),
          PNG.toString(),
      };
    }

    /**
     * Any failure falls back to JPEG: null raises NullPointerException and an unknown or
     * differently cased name such as "png" raises IllegalArgumentException, both caught here. Only
     * the exact names "JPEG" and "PNG" select a format.
     */
    public static FileFormat safeValuOf(String val) {
      try {
        return valueOf(val);
      } catch (Throwable t) {
        // 不正な値の場合はJPEGをデフォルトとする
        return JPEG;
      }
    }
  }

}
