/*
 * Decides where the app finds models, poses, textures and shaders: external storage when it is
 * mounted and writable, otherwise the packaged assets. initialize must run first, because later
 * calls rely on the Resources, AssetManager and storage flag that it stores. When storage is
 * available, initialize also copies the preset asset trees for data, model and pose into folders
 * under the storage root. The name lists map display names to paths, and the read methods open
 * those paths as files or as assets based on the same flag, so a path must come from the matching
 * list.
 */
package jp.dalnodor.mikumikuphoto.resource;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jp.dalnodor.mikumikuphoto.R;
import jp.dalnodor.mikumikuphoto.constants.MikuPhotoConstants;
import jp.dalnodor.mikumikuphoto.util.AndroidImageUtil;

import mmd.io.IModelBuilder;
import mmd.io.ModelBuilderCreator;
import mmd.io.VPDBuilder;
import mmd.struct.IModel;
import mmd.struct.vpd.VPD;
import mmd.util.FileUtil;
import mmd.util.IOUtil;

public class ResourceManager {

    /**
     * Set only by checkSDCardAvailable; while false, the lookups and reads use assets instead of
     * files.
     */
    private static boolean availableSDCard;

    /**
     * Stays null when storage is not mounted.
     */
    private static String sdCardDirectory;

    private static Resources resources;

    private static AssetManager assetManager;

    /**
     * Private, so the class is used only through its static methods.
     */
    private ResourceManager(Resources resources) {
    }

    public static void initialize(Context context, Resources resources) {
        ResourceManager.resources = resources;
        assetManager = resources.getAssets();
        checkSDCardAvailable();

        // Without storage, only the resources are stored; no preset is copied and everything is
        // read from assets.
        if (!availableSDCard) {
            return;
        }
        // These getters create the folders if they are missing, so the copies below have a target.
        File data = getSDCardDataDir();
        File model = getSDCardModelDir();
        File pose = getSDCardPoseDir();

        // 3種類コピー

        copyPresetNecessary(data, "preset/data", R.array.preset_data, R.array.remove_preset_data_if_exist, context);
        copyPresetNecessary(model, "preset/userfile/model", R.array.preset_model, R.array.remove_preset_model_if_exist, context);
        copyPresetNecessary(pose, "preset/userfile/pose", R.array.preset_pose, R.array.remove_preset_pose_if_exist, context);
    }

    public static File getSDCardDataDir() {
        return getSDCardDir("MikuMikuPhoto/Data/");
    }

    public static File getSDCardModelDir() {
        return getSDCardDir("MikuMikuPhoto/UserFile/Model/");
    }

    public static File getSDCardPoseDir() {
        return getSDCardDir("MikuMikuPhoto/UserFile/Pose/");
    }

    public static String getToonDirPath() {
        // On storage the toon files are in the copied data folder; otherwise the same preset is
        // read from its asset folder.
        if (availableSDCard) {
            return getSDCardDataDir().getPath();
        }
        return "preset/data";
    }

    public static boolean isAvailableSDCard() {
        return availableSDCard;
    }

    /**
     * 初期セットされた3Dデータ一覧名と格納パスのマップを返します。
     * @return 3Dデータ名：3Dデータ格納パス(assetsパス)
     */
    public static Map<String, String> getAssetsModelNamePathMap(String... extensions) {
        // Only assets listed in the preset_model array appear, keyed by their display name.
        return getAssetsNamePathMap("preset/userfile/model", R.array.preset_model, extensions);
    }

    /**
     * ポーズデータ一覧名と格納パスのマップを返します。
     * @return ポーズデータ名：ポーズデータ格納パス
     */
    public static Map<String, String> getPoseNamePathMap() {
        // On storage the whole pose folder is scanned, so user-added .vpd files appear next to the
        // copied presets; without storage only the listed assets appear.
        if (availableSDCard) {
            return getNamePathMap(getSDCardPoseDir(), "vpd");
        }
        return getAssetsPoseNamePathMap();
    }

    /**
     * assetsのポーズデータ一覧名と格納パスのマップを返します。
     */
    public static Map<String, String> getAssetsPoseNamePathMap() {
        return getAssetsNamePathMap("preset/userfile/pose", R.array.preset_pose, "vpd");
    }


    /**
     * Walks file recursively and keys each name ending in .extension by the part before its last
     * dot, e.g. Pose/a/stand.vpd gives stand -> its absolute path. When two folders hold the same
     * base name, the later put wins, and the TreeMap keeps the keys sorted.
     */
    private static Map<String, String> getNamePathMap(File file, String extension) {
        Map<String, String> nameMap = new TreeMap<String, String>();
        String name = file.getName();
        if (name.endsWith("." + extension)) {
            nameMap.put(name.substring(0, name.lastIndexOf(".")), file.getAbsolutePath());
        }
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                Map<String, String> childNameMap = getNamePathMap(child, extension);
                nameMap.putAll(childNameMap);
            }
        }
        return nameMap;
    }

    private static Map<String, String> getAssetsNamePathMap(String path, int arrayId, String... extensions) {
        // Builds the rename table from the string array so the recursive overload can filter and
        // rename the entries.
        return getAssetsNamePathMap(path, createConvertNameMap(arrayId), extensions);
    }

    /**
     * assetsのデータ一覧名と格納パスのマップを返します。
     * @return データ名：データ格納パス(assetsパス)
     */
    private static Map<String, String> getAssetsNamePathMap(String path,
                                                            Map<String, NameDescriptor> convertNameMap,
                                                            String... extensions) {
        // Only names present in convertNameMap are kept. A d: entry is a folder, and the method
        // recurses into it with the same map. A file whose name ends in one of the extensions is
        // stored under its display name; e.g. the entry miku.pmd,Miku under path p gives Miku ->
        // p/miku.pmd.
        Map<String, String> nameMap = new TreeMap<String, String>();
        try {
            for (String name : assetManager.list(path)) {
                // A null descriptor is never used, because the containsKey check skips unlisted
                // names first.
                NameDescriptor nameDescriptor = convertNameMap.get(name);
                if (!convertNameMap.containsKey(name)) {
                    continue;
                }
                String dispName = nameDescriptor.getName();
                if (nameDescriptor.isDirectory()) {
                    nameMap.putAll(getAssetsNamePathMap(
                            path + "/" + name, convertNameMap, extensions));
                    continue;
                }
                for (String extension : extensions) {
                    if (name.endsWith("." + extension)) {
                        nameMap.put(dispName, path + "/" + name);
                    }
                }
            }
        } catch (IOException e) {
            // A listing error returns whatever was collected before it, which may be empty.
            e.printStackTrace();
        }

        return nameMap;
    }

    /**
     * 3Dモデルを読み込みます。
     */
    public static IModel readModel(String pathName) throws Exception {
        IModelBuilder<?> builder = ModelBuilderCreator.createModelBuilder(pathName);
        IModel model;
        // With storage, pathName is a file path. Without it, pathName is an asset path, and the
        // texture folder is set to the asset folder that holds the model; e.g.
        // preset/userfile/model/a.pmd gives preset/userfile/model, so pathName must contain a '/'.
        if (availableSDCard) {
            model = builder.parse(new File(pathName));

        } else {
            model = builder.parse(assetManager.open(pathName));
            model.setTextureDirPath(pathName.substring(0, pathName.lastIndexOf("/")));

        }
        return model;
    }

    /**
     * VPDを読み込みます。
     */
    public static VPD readVPD(String pathName) throws Exception {
        VPDBuilder builder = new VPDBuilder();
        // Makes the same file-or-asset choice as readModel.
        if (availableSDCard) {
            return builder.parse(new File(pathName));
        }
        return builder.parse(assetManager.open(pathName));
    }

    public static Bitmap readTextureImage(String dirPath, String texPath) throws IOException {
        // A backslash becomes '/', so tex\a.png resolves for both File and asset lookups.
        texPath = texPath.replaceAll("\\\\", "/"); // パス区切りを"/"に統一
        if (availableSDCard) {
            return AndroidImageUtil.readTexture(new File(dirPath, texPath));
        }
        // Asset paths are joined as strings, so dirPath gets a trailing '/' and a leading ./ is
        // dropped; e.g. preset/m and ./tex/a.png become preset/m/tex/a.png. On storage,
        // File(dirPath, texPath) does the join.
        if (!dirPath.endsWith("/")) {
            dirPath += "/";
        }
        if (texPath.startsWith("./")) {
            texPath = texPath.substring(2);
        }
        return AndroidImageUtil.readAssetTexture(dirPath + texPath, assetManager);
    }

    /**
     * シェーダーを読み込みます。
     */
    public static String readShader(String path) throws IOException {
        // Shaders always come from assets, whatever the storage state; each line gets a \n added
        // back because readLine drops line ends.
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader =
                    new BufferedReader(new InputStreamReader(assetManager.open(path)));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } finally {
            try {
                // If open failed, reader is still null; the exception from close is swallowed and
                // the IOException from open propagates.
                reader.close();
            } catch (Exception ex) {
                // ignore error
            }
        }
        return sb.toString();
    }

    private static void checkSDCardAvailable() {
        try {
            String extDStorageState = Environment.getExternalStorageState();
            // Storage counts as available only when it is mounted and the root exists and can be
            // read and written; a Throwable is logged and leaves the flag unchanged.
            if (Environment.MEDIA_MOUNTED.equals(extDStorageState)) {
                File sdCardDir = Environment.getExternalStorageDirectory();
                sdCardDirectory = sdCardDir.getPath();
                availableSDCard =
                        sdCardDir.exists() && sdCardDir.canRead() && sdCardDir.canWrite();
            }
        } catch (Throwable th) {
            Log.e("ResourceManager", "SD Card Check Error", th);
        }
    }

    public static File getSDCardDir(String relativePath) {
        // Creates the folder and its parents when they are missing; a failed mkdirs is only
        // logged, and the File is still returned.
        File dir = new File(sdCardDirectory, relativePath);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                Log.e("ResourceManager", "can't make dir:" + dir.getAbsolutePath());
            }
        }
        return dir;
    }

    private static void copyPresetNecessary(File dir, String assetsPath,
                                            int convertNameMapId, int removeNameMapId, Context context) {
        // Loads the rename list and the removal list for one preset tree, then copies that tree.
        Map<String, NameDescriptor> convertNameMap = createConvertNameMap(convertNameMapId);
        Map<String, String> removeNameMap = createConvertRemoveNameMap(removeNameMapId);
        copyPresetNecessary(dir, assetsPath, convertNameMap, removeNameMap, context);
    }

    public static Map<String, NameDescriptor> createConvertNameMap(int convertNameMapId) {
        // Each line is original,display or a single name used for both, and a d: prefix marks a
        // folder; e.g. d:toon,Toon maps toon -> Toon as a folder. The split is at the first comma,
        // so display names may contain commas, and a repeated original name replaces the earlier
        // one.
        Map<String, NameDescriptor> convertNameMap = new HashMap<String, NameDescriptor>();
        for (String line : resources.getStringArray(convertNameMapId)) {
            String orgName;
            String convName;
            NameDescriptor nameDescriptor = new NameDescriptor();

            if (line.startsWith("d:")) {
                line = line.substring("d:".length());
                nameDescriptor.setDirectory(true);
            }
            int splitIndex = line.indexOf(",");
            if (-1 < splitIndex) {
                convName = line.substring(splitIndex + 1);
                orgName = line.substring(0, splitIndex);
            } else {
                convName = orgName = line;
            }
            nameDescriptor.setName(convName);
            convertNameMap.put(orgName, nameDescriptor);
        }
        return convertNameMap;
    }

    private static Map<String, String> createConvertRemoveNameMap(int removeNameMapId) {
        // Each line is assetName,old1;old2, and the part after the first comma names storage
        // entries to delete before that asset is handled; every line must contain a comma.
        Map<String, String> removeNameMap = new HashMap<String, String>();
        for (String line : resources.getStringArray(removeNameMapId)) {
            int splitIndex = line.indexOf(",");
            removeNameMap.put(line.substring(0, splitIndex), line.substring(splitIndex + 1));
        }
        return removeNameMap;
    }

    /**
     * Handles one asset folder. Each file first has its listed old names deleted and is then
     * copied, unless a non-empty file with that name already exists, which keeps earlier copies
     * and user edits. Each d: folder has its listed old folders deleted, is created if needed and
     * is recursed into.
     */
    private static void copyPresetNecessary(File dir, String assetsDir, Map<String, NameDescriptor> convertNameMap,
                                            Map<String, String> removeNameMap, Context context) {
        List<String> fileList;

        try {
            fileList = Arrays.asList(assetManager.list(assetsDir));
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        for (String orgFileName : fileList) {
            NameDescriptor nameDescriptor = convertNameMap.get(orgFileName);
            // Names missing from the rename map are still copied as files, and copies keep the
            // asset name rather than the display name.
            if (nameDescriptor == null || !nameDescriptor.isDirectory()) {

                if (removeNameMap.containsKey(orgFileName)) {
                    removeFile(dir, removeNameMap.get(orgFileName));
                }

                File target = new File(dir, orgFileName);
                // An empty file, such as one left by a failed copy, is copied again.
                if (target.exists() && 0 < target.length()) {
                    continue;
                }

                InputStream inputStream = null;
                FileOutputStream fileOutputStream = null;
                try {
                    // createNewFile returns false for an existing empty file; that is only logged,
                    // and the stream below overwrites the file.
                    if (!target.createNewFile()) {
                        Log.e("ResourceManager", "Preset file create Error:" + target.getAbsolutePath());
                    }
                    fileOutputStream = new FileOutputStream(target);
                    inputStream = assetManager.open(assetsDir + "/" + orgFileName);
                    // Read to the end: one read may deliver less than the whole asset.
                    byte[] buffer = new byte[8192];
                    int size;
                    while ((size = inputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, size);
                    }
                } catch (Exception e) {
                    Log.e("ResourceManager", "Preset file copy Error:" + orgFileName, e);
                } finally {
                    IOUtil.closeQuietly(inputStream);
                    IOUtil.closeQuietly(fileOutputStream);
                }

                // Runs even when the copy failed, so the media scanner sees every file that was
                // not skipped.
                MediaScannerConnection.scanFile(context, new String[]{target.getAbsolutePath()}, null, null);

            } else {
                if (removeNameMap.containsKey(orgFileName)) {
                    removeDirectory(dir, removeNameMap.get(orgFileName));
                }
                File target = new File(dir, orgFileName);
                // An existing folder is kept, and the recursion below still runs, so asset files
                // that are new to it get copied.
                if (!target.exists()) {
                    if (!target.mkdirs()) {
                        Log.e("ResourceManager", "Preset dir create Error:" + target.getAbsolutePath());
                    }
                    MediaScannerConnection.scanFile(context, new String[]{target.getAbsolutePath()}, null, null);
                }

                copyPresetNecessary(target,
                        assetsDir + "/" + orgFileName,
                        convertNameMap,
                        removeNameMap,
                        context);
            }
        }

        // Checks only this level's asset names.
        createNoMediaFileIfNecessary(dir, fileList);
    }

    private static void removeDirectory(File dir, String removeDirNames) {
        // Names are separated by ';' and resolved inside dir; only existing folders are deleted,
        // and a failure on one is logged without stopping the rest.
        for (String removeDirName : removeDirNames.split(";")) {
            try {
                File file = new File(dir, removeDirName);
                if (file.exists() && file.isDirectory()) {
                    FileUtil.deleteDirectory(file);
                }
            } catch (IOException e) {
                Log.e("ResourceManager", e.getMessage(), e);
            }
        }
    }

    private static void removeFile(File dir, String removeFileNames) {

        // Deletes each ';'-separated name that exists in dir, and ignores the result of delete.
        for (String removeFileName : removeFileNames.split(";")) {
            File file = new File(dir, removeFileName);
            if (file.exists()) {
                file.delete();
            }
        }
    }


    public static Uri getContentURI() {
        // The media store table for saved images: external when storage is available, internal
        // otherwise.
        if (availableSDCard) {
            return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
        return MediaStore.Images.Media.INTERNAL_CONTENT_URI;

    }

    private static void createNoMediaFileIfNecessary(File dir, List<String> fileList) {

        // 拡張子判定で画像系があれば、メディアスキャンの対象外にする
        if (!hasImageExt(fileList)) {
            return;
        }

        File noMediaFile = new File(dir, ".nomedia");
        if (noMediaFile.exists()) {
            return;
        }


        try {
            if (!noMediaFile.createNewFile()) {
                Log.e("ResourceManager", "Preset file create Error:" + noMediaFile.getAbsolutePath());
            }
        } catch (Exception ex) {
            Log.e("ResourceManager", "Preset file copy Error:" + noMediaFile.getName(), ex);
        }
    }

    private static boolean hasImageExt(List<String> fileList) {
        for (String fileName : fileList) {
            if (IOUtil.isSameExtension(fileName, MikuPhotoConstants.IMAGE_EXTS)){
                // The search stops at the first asset name that has an image extension.
                return true;
            }
        }
        return false;
    }

    /**
     * Holds the display name and folder flag for one preset entry, filled by createConvertNameMap;
     * the folder flag defaults to false.
     */
    public static class NameDescriptor {
        private String name;
        private boolean isDirectory;


        public void setName(String name) {
            this.name = name;
        }

        public void setDirectory(boolean isDirectory) {
            this.isDirectory = isDirectory;
        }

        public String getName() {
            return name;
        }

        public boolean isDirectory() {
            return isDirectory;
        }


        @Override
        public String toString() {
            return String.format("%s, directory?:%s", name, String.valueOf(isDirectory));
        }
    }
}
