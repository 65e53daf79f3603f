/*
 * Keeps a local block list of APK hashes in step with remotely published versions and answers
 * whether installed packages match it. syncS3Data walks each version newer than the recorded one:
 * it downloads the zip, unzips it into the app's databases folder, checks the JSON against its
 * .sha256 file with computeAPKHash and hashesMatch, inserts every hash through the
 * HashInfoDatabase DAO, deletes the files and records the version. The static isS3SyncFinished
 * flag reports whether the latest run reached the newest version. getAppsToBeBlocked and
 * isHashInBlockedList query the stored hashes. cleanEnvironment runs its cleanup once: it removes
 * legacy database files and resets the recorded version if it removed any.
 */
package com.amazon.adep.nimh.device.management;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.amazon.adep.common.platform.FOSUtils;
import com.amazon.adep.nimh.device.management.arcus.BlockListProperties;
import com.amazon.adep.nimh.device.management.arcus.RemoteSettings;
import com.amazon.adep.nimh.device.management.database.AppBlockListMD5Hashes;
import com.amazon.adep.nimh.device.management.database.AppBlockListSHA1Hashes;
import com.amazon.adep.nimh.device.management.database.AppBlockListSHA256Hashes;
import com.amazon.adep.nimh.device.management.database.HashInfoDatabase;
import com.amazon.adep.nimh.device.management.helper.LogHelper;
import com.google.common.io.CharStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NIMHUtils {

    private static final String TAG = LogHelper.getTag(NIMHUtils.class);
    /**
     * Legacy database file names under the databases folder, each listed with its SQLite -shm and
     * -wal companions, deleted by cleanEnvironment.
     */
    private static final String[] LEGACY_FILES = {
            "com.amazon.adep.nimh.disabledHashes",
            "com.amazon.adep.nimh.disabledHashes-shm",
            "com.amazon.adep.nimh.disabledHashes-wal",
            "com.amazon.adep.nimh.installedApps",
            "com.amazon.adep.nimh.installedApps-shm",
            "com.amazon.adep.nimh.installedApps-wal"
    };
    // Sync status
    private static boolean isS3SyncFinished = false;

    private NIMHUtils() {
    }

    /**
     * Deletes the block list files of the given version
     */
    private static void cleanData(int v) {
        Context context = DMComponent.getInstance().applicationContext();
        String internalDatabasePath = context.getApplicationInfo().dataDir + "/databases";
        // Version 4 gives com.amazon.adep.nimh.appBlockList_V4.json, .sha256 and .zip, the same
        // names that syncS3Data and downloadS3Data build.
        String filePathJson = internalDatabasePath + "/" + "com.amazon.adep.nimh.appBlockList" + "_V" + String.valueOf(v) + ".json";
        String filePathSig = internalDatabasePath + "/" + "com.amazon.adep.nimh.appBlockList" + "_V" + String.valueOf(v) + ".sha256";
        String filePathZip = internalDatabasePath + "/" + "com.amazon.adep.nimh.appBlockList" + "_V" + String.valueOf(v) + ".zip";

        try {
            File jsonFile = new File(filePathJson);
            File sha256File = new File(filePathSig);
            File zipFile = new File(filePathZip);

            // The && chain deletes in the order JSON, signature, zip and stops at the first delete
            // that returns false, leaving the later files in place; the message is logged only
            // when all three are removed.
            if (jsonFile.delete() && sha256File.delete() && zipFile.delete()) {
                Log.e(TAG, "Files deleted correctly");
            }
        } catch (Exception exception) {
            Log.e(TAG, "Exception: " + exception);
        }
    }

    /**
     * This method is used to clean all old nimh files from database
     */
    public static void cleanEnvironment() {
        Context context = DMComponent.getInstance().applicationContext();
        Context storageContext = FOSUtils.getStorageContextWithMove(context, "com.amazon.adep.nimh.legacy.database.status");
        SharedPreferences sharedPrefs = storageContext.getSharedPreferences("com.amazon.adep.nimh.legacy.database.status", Context.MODE_PRIVATE);
        boolean hasDeleted = false;
        // The flag is set and applied before any deletion, so this cleanup runs at most once while
        // the preference persists, even if some deletions fail.
        if (!sharedPrefs.getBoolean("NIMH_LEGACY_DATABASE_STATUS", false)) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean("NIMH_LEGACY_DATABASE_STATUS", true);
            editor.apply();

            RemoteSettings remoteSettings = DMComponent.getInstance().getArcusConfig().getRemoteConfiguration();
            String internalDatabasePath = context.getApplicationInfo().dataDir + "/databases";
            // Each file is handled on its own: a missing file just returns false, and an exception
            // is logged; neither stops the loop.
            for (int i = 0; i < LEGACY_FILES.length; i++) {
                try {
                    File legacyFile = new File(internalDatabasePath + "/" + LEGACY_FILES[i]);
                    boolean deleted = legacyFile.delete();
                    if (deleted) {
                        hasDeleted = true;
                        Log.i(TAG, "File deleted correctly");
                    }
                } catch (Exception exception) {
                    Log.e(TAG, "Exception: " + exception);
                }
            }

            // Resetting the recorded version to 0 makes the next syncS3Data fetch every version
            // from V1 onward, rebuilding the stored hashes.
            if (hasDeleted) {
                remoteSettings.getBlockListProperties().setCurrentVersion(0);
            }
        }
    }

    /**
     * This method computes the hash of an APK for a given file and hash algorithm type
     *
     * @param filePath path to input file
     * @param hashType hash algorithm type
     * @return hash of the file
     */
    public static String computeAPKHash(final String filePath, final String hashType) {
        // Create file and MessageDigest object
        File file = new File(filePath);
        MessageDigest digest;
        try {
            // hashType must not be null; any value other than SHA256 or SHA1 falls back to MD5.
            if (hashType.equals("SHA256")) {
                digest = MessageDigest.getInstance("SHA-256");
            } else if (hashType.equals("SHA1")) {
                digest = MessageDigest.getInstance("SHA-1");
            } else {
                digest = MessageDigest.getInstance("MD5");
            }
        } catch (NoSuchAlgorithmException exception) {
            Log.e(TAG, "NoSuchAlgorithmException: " + exception);
            return null;
        }

        // Create InputStream from file
        InputStream fis;
        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException exception) {
            Log.e(TAG, "FileNotFoundException: " + exception);
            return null;
        }

        //Using MessageDigest update() method to provide input
        byte[] buffer = new byte[8192];
        int numRead;

        try {
            while (true) {
                numRead = fis.read(buffer);
                // read returns -1 at end of stream and never 0 for a non-empty buffer, so <= 0
                // ends the loop only at end of file.
                if (numRead <= 0) {
                    break;
                }
                digest.update(buffer, 0, numRead);
            }

            byte[] hash = digest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                // Each byte becomes two uppercase hex digits, so SHA-256 gives 64 characters,
                // SHA-1 40 and MD5 32; stored block-list hashes are uppercased so they compare
                // equal to this form.
                sb.append(String.format("%02X", b));
            }
            return sb.toString().toUpperCase();
        } catch (IOException exception) {
            // Read failures are not turned into null but thrown unchecked, so callers get an
            // exception rather than a missing hash.
            throw new RuntimeException("Unable to process target APK", exception);
        } finally {
            try {
                fis.close();
            } catch (IOException exception) {
                Log.e(TAG, "IOException: " + exception);
            }
        }
    }

    private static boolean downloadS3Data(String v) {
        Context context = DMComponent.getInstance().applicationContext();

        String internalDatabasePath = context.getApplicationInfo().dataDir + "/databases";
        // The zip is written beside the extracted files, at the same path that unzipData reads and
        // cleanData deletes.
        File outFile = new File(internalDatabasePath + "/" + "com.amazon.adep.nimh.appBlockList" + "_V" + v + ".zip");

        // The output file is created before the connection opens, so a failed download can leave
        // an empty or partial zip, which the next attempt for that version overwrites.
        try (OutputStream outputStream = new FileOutputStream(outFile)) {
            int bytesRead;
            // The base comes from the system property adep.blocklist.base when set, otherwise a
            // built-in default, and must end with a slash because the file name is appended
            // directly.
            URL url = new URL(System.getProperty("adep.blocklist.base", "https://downloads.example/") + "com.amazon.adep.nimh.appBlockList" + "_V" + v + ".zip");
            URLConnection connection = url.openConnection();

            try (InputStream inputStream = connection.getInputStream()) {
                byte[] buffer = new byte[8192];

                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            }
        } catch (IOException exception) {
            String message = "IOException: " + exception;
            Log.e(TAG, message);
            // Any I/O failure while connecting, reading or writing returns false, and syncS3Data
            // then stops at this version.
            return false;
        }
        return true;
    }

    /**
     * Collects the packages whose hashes match the block list
     * @return returns list of packages
     */
    public static List<String> getAppsToBeBlocked() {
        Context context = DMComponent.getInstance().applicationContext();
        List<String> packagesToBeDisabledAtList = new ArrayList<>();

        HashInfoDatabase hashInfoDatabase = HashInfoDatabase.getInstance(context);
        // The three lists are appended in the order SHA-256, SHA-1, MD5 with no de-duplication, so
        // a package matched by several hash types appears more than once.
        List<String> SHA256PackagesToBeDisabledAtList = hashInfoDatabase.hashInfoDao().getSHA256Matches();
        List<String> SHA1PackagesToBeDisabledAtList = hashInfoDatabase.hashInfoDao().getSHA1Matches();
        List<String> MD5PackagesToBeDisabledAtList = hashInfoDatabase.hashInfoDao().getMD5Matches();

        for (String matchingSHA256HashesValue : SHA256PackagesToBeDisabledAtList) {
            packagesToBeDisabledAtList.add(matchingSHA256HashesValue);
        }

        for (String matchingSHA1HashesValue : SHA1PackagesToBeDisabledAtList) {
            packagesToBeDisabledAtList.add(matchingSHA1HashesValue);
        }

        for (String matchingMD5HashesValue : MD5PackagesToBeDisabledAtList) {
            packagesToBeDisabledAtList.add(matchingMD5HashesValue);
        }

        return packagesToBeDisabledAtList;
    }

    private static boolean hashesMatch(String hash1, String filePath) {
        try (InputStream inputStream = new FileInputStream(filePath);
             Reader reader = new InputStreamReader(inputStream, Charset.forName("UTF-8"))) {
            // The whole file text, uppercased, must equal hash1 exactly with no trimming, so hash1
            // must already be uppercase, as computeAPKHash returns it.
            String hash2 = CharStreams.toString(reader).toUpperCase();

            if (hash2.equals(hash1)) {
                return true;
            }
        } catch (FileNotFoundException exception) {
            Log.e(TAG, "FileNotFoundException exception: " + exception);
            return false;
        } catch (IOException exception) {
            Log.e(TAG, "IOException exception: " + exception);
            return false;
        }

        return false;
    }

    public static boolean isHashInBlockedList(String sha256Hash, String sha1Hash, String md5Hash) {
        HashInfoDatabase db = HashInfoDatabase.getInstance(DMComponent.getInstance().applicationContext());
        // The || chain stops at the first table that reports a match, checking SHA-256, then
        // SHA-1, then MD5.
        return db.hashInfoDao().sha256MatchExist(sha256Hash) || db.hashInfoDao().sha1MatchExist(sha1Hash) || db.hashInfoDao().md5MatchExist(md5Hash);
    }

    public static boolean isS3SyncFinished() {
        // False while syncS3Data runs or after it aborted; true once a run reached the newest
        // version.
        return isS3SyncFinished;
    }

    private static boolean storeBlockedHashesList(String filePath, String v) {
        File file = new File(filePath);
        // A missing file stores nothing and returns false, as an unreadable one does.
        if (!file.exists()) {
            return false;
        }

        try (InputStream inputStream = new FileInputStream(filePath);
             Reader reader = new InputStreamReader(inputStream, Charset.forName("UTF-8"))) {
            String jsonTxt = CharStreams.toString(reader);
            JSONObject json = new JSONObject(jsonTxt);

            // Expected shape: a top-level blocklistedPackageProperties array whose items have
            // packageName and apkHash, with hashType and hashValue in each hash object; any
            // missing key throws JSONException, and the method returns false.
            JSONArray blockedAppsProperties = json.getJSONArray("blocklistedPackageProperties");

            for (int i = 0; i < blockedAppsProperties.length(); i++) {
                JSONObject blockedAppProperty = blockedAppsProperties.getJSONObject(i);
                // apkHash is read as a string and then parsed, so it must be text holding a JSON
                // array rather than a nested array.
                JSONArray apkHashes = new JSONArray(blockedAppProperty.getString("apkHash"));
                String packageName = blockedAppProperty.getString("packageName");

                for (int j = 0; j < apkHashes.length(); j++) {
                    JSONObject apkHash = apkHashes.getJSONObject(j);
                    String hashType = apkHash.getString("hashType");
                    // Values are uppercased to match computeAPKHash output; hash types other than
                    // SHA256, SHA1 and MD5 are skipped without error.
                    String hashValue = apkHash.getString("hashValue").toUpperCase();
                    if (hashType.equals("SHA256")) {
                        storeSHA256Hash(hashValue, packageName, v);
                    } else if (hashType.equals("SHA1")) {
                        storeSHA1Hash(hashValue, packageName, v);
                    } else if (hashType.equals("MD5")) {
                        storeMD5Hash(hashValue, packageName, v);
                    }
                }
            }
            // Rows inserted before a later parse error stay in the database, while the version is
            // not recorded, so the next sync processes that version again.
            return true;
        } catch (FileNotFoundException exception) {
            Log.e(TAG, "FileNotFoundException exception: " + exception);
        } catch (IOException exception) {
            Log.e(TAG, "IOException exception: " + exception);
        } catch (JSONException exception) {
            Log.e(TAG, "JSONException exception: " + exception);
        }
        return false;
    }

    private static void storeMD5Hash(String md5Hash, String packageName, String v) {
        HashInfoDatabase db = HashInfoDatabase.getInstance(DMComponent.getInstance().applicationContext());
        AppBlockListMD5Hashes md5Entry = new AppBlockListMD5Hashes();
        md5Entry.setMd5(md5Hash);
        md5Entry.setPackageName(packageName);
        // Every row is tagged with the version as V plus the number, for example V4 for version 4.
        md5Entry.setBlockListVersion("V" + v);
        db.hashInfoDao().insert(md5Entry);
    }

    private static void storeSHA1Hash(String sha1Hash, String packageName, String v) {
        HashInfoDatabase db = HashInfoDatabase.getInstance(DMComponent.getInstance().applicationContext());
        AppBlockListSHA1Hashes sha1Entry = new AppBlockListSHA1Hashes();
        sha1Entry.setSha1(sha1Hash);
        sha1Entry.setPackageName(packageName);
        sha1Entry.setBlockListVersion("V" + v);
        db.hashInfoDao().insert(sha1Entry);
    }

    private static void storeSHA256Hash(String sha256Hash, String packageName, String v) {
        HashInfoDatabase db = HashInfoDatabase.getInstance(DMComponent.getInstance().applicationContext());
        AppBlockListSHA256Hashes sha256Entry = new AppBlockListSHA256Hashes();
        sha256Entry.setSha256(sha256Hash);
        sha256Entry.setPackageName(packageName);
        sha256Entry.setBlockListVersion("V" + v);
        db.hashInfoDao().insert(sha256Entry);
    }

    public static boolean syncS3Data() {
        RemoteSettings remoteSettings = DMComponent.getInstance().getArcusConfig().getRemoteConfiguration();
        BlockListProperties blockListProperty = remoteSettings.getBlockListProperties();
        int currentVersion = blockListProperty.getCurrentVersion();
        int newestVersion = blockListProperty.getBlockListVersion();
        Context context = DMComponent.getInstance().applicationContext();
        String internalDatabasePath = context.getApplicationInfo().dataDir + "/databases";

        // Cleared first so that a run which aborts midway reports false both in its return value
        // and through isS3SyncFinished.
        isS3SyncFinished = false;

        // Equal versions mean there is nothing to fetch. If currentVersion is above newestVersion,
        // the loop below does not run and the sync also reports success.
        if (currentVersion == newestVersion) {
            isS3SyncFinished = true;
            return isS3SyncFinished;
        }

        // Versions are applied one at a time in ascending order. With current 3 and newest 5, the
        // loop handles V4 then V5; if V5 fails, V4 is already recorded and the next run starts at
        // V5.
        for (int i = (currentVersion + 1); i <= newestVersion; i++) {
            // Download block list version; abort sync if the download fails
            if (!downloadS3Data(String.valueOf(i))) {
                return isS3SyncFinished;
            }

            // Unzip data
            if (!unzipData(internalDatabasePath, internalDatabasePath + "/" + "com.amazon.adep.nimh.appBlockList" + "_V" + String.valueOf(i) + ".zip")) {
                // Abort sync if unzip fails
                return isS3SyncFinished;
            }

            //Verify Hash
            String filePathJson = internalDatabasePath + "/" + "com.amazon.adep.nimh.appBlockList" + "_V" + String.valueOf(i) + ".json";
            String filePathHash = internalDatabasePath + "/" + "com.amazon.adep.nimh.appBlockList" + "_V" + String.valueOf(i) + ".sha256";
            // The .sha256 file carries the expected SHA-256 of the extracted JSON. That JSON is
            // hashed with the same routine used for APKs; a JSON that is missing or cannot be
            // opened gives no hash and aborts the sync like a mismatch.
            String appHash = computeAPKHash(filePathJson, "SHA256");

            if (appHash == null || !hashesMatch(appHash, filePathHash)) {
                String error = "S3 block list hash mismatch ver: " + i;
                Log.e(TAG, error);
                // Abort sync on hash mismatch
                return isS3SyncFinished;
            }

            // Process data; abort sync if the list cannot be read, so the version is fetched again
            if (!storeBlockedHashesList(filePathJson, String.valueOf(i))) {
                return isS3SyncFinished;
            }
            // Clean data from storage as soon as its processed and stored
            cleanData(i);

            // Record block list version after sync is done
            blockListProperty.setCurrentVersion(i);
        }

        isS3SyncFinished = true;
        return isS3SyncFinished;
    }

    private static boolean unzipData(String destinationFolder, String zipFilePath) {
        byte[] buffer = new byte[1024];
        try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zipFilePath))) {
            File folder = new File(destinationFolder);
            // mkdir creates only the last directory, so the parent of destinationFolder must
            // already exist.
            if (!folder.exists() && !folder.mkdir()) {
                return false;
            }
            ZipEntry ze = zipInputStream.getNextEntry();
            while(ze != null) {
                String fileName = ze.getName();
                File newFile = new File(destinationFolder + File.separator + fileName);
                // Reject entries that would be written outside the destination folder
                if (!newFile.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                    return false;
                }
                // Entries inside subfolders get their directories created first; newFile always
                // has a parent because it is built under destinationFolder.
                File parentFile = new File(newFile.getParent());
                if (!parentFile.exists() && !parentFile.mkdirs()) {
                    return false;
                }
                try (FileOutputStream fos = new FileOutputStream(newFile)) {
                    int len;
                    // ZipInputStream.read returns -1 at the end of the current entry, so each pass
                    // of the outer loop copies exactly one entry.
                    while ((len = zipInputStream.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }
                } catch (IOException exception) {
                    // A write failure on any entry aborts the unzip and leaves earlier extracted
                    // files in place.
                    return false;
                }
                ze = zipInputStream.getNextEntry();
            }
            zipInputStream.closeEntry();
        } catch (IOException exception) {
            return false;
        }
        return true;
    }
}
