package com.amazon.adep.nimh.device.management.allowance;

import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.io.BaseEncoding;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

/**
 * Allowance in which an application will be reviewed based on whether the hash of the APK file on
 * disk matches the stored hash.
 */
public class HashMismatchAllowance extends Allowance {
    private static final String TAG = "HashMismatchAllowance";

    public static final String HASH_MISMATCH_ALLOWANCE_NAME = "hashMismatch";

    /**
     * A match blocks: this hash identifies an APK to stop, and any other APK is allowed.
     */
    private final String mFileHash;
    private final String mHashFunction;

    /**
     * Constructor for {@link HashMismatchAllowance}.
     * @param absentBehavior the name of the state used when the allowance cannot be computed
     * @param fileHash the file hash which is associated with the APK file
     * @param hashFunction the hash function which is associated with the hash test
     */
    @JsonCreator
    public HashMismatchAllowance(@JsonProperty("absentBehavior") String absentBehavior,
                                 @JsonProperty("fileHash") String fileHash,
                                 @JsonProperty("hashFunction") String hashFunction) {
        super(AllowanceState.fromString(absentBehavior));
        mFileHash = fileHash;
        mHashFunction = hashFunction;
    }

    /**
     * Returns BLOCK if the hash of the APK file matches the stored hash, ALLOW if it does not,
     * and DEFERRED if the hash cannot be computed.
     * @param closure object to describe an application
     * @return an allowance state for the application, e.g., allow, block, or deferred,
     *          based on the stored hash
     */
    @Override
    public AllowanceState computeAllowance(AllowanceClosure closure) {
        // TextUtils.isEmpty also covers null, so a missing JSON field defers to absentBehavior.
        if (TextUtils.isEmpty(mFileHash)) {
            Log.e(TAG, "Empty file hash; falling back to default behavior.");
            return AllowanceState.DEFERRED;
        }

        if (TextUtils.isEmpty(mHashFunction)) {
            Log.e(TAG, "Empty hash function; falling back to default behavior.");
            return AllowanceState.DEFERRED;
        }

        // Unknown names such as "md5" or "SHA256" return null here and defer instead of throwing.
        HashFunction hashFunction = HashFunctionManager.getInstance().getHashFunction(mHashFunction);
        if (hashFunction == null) {
            Log.e(TAG, "Nonexistent hash function; falling back to default behavior.");
            return AllowanceState.DEFERRED;
        }

        try {
            // Only IOException below is turned into DEFERRED, so publicSourceDir must be set in
            // the closure.
            File apkFile = new File(closure.getApplicationInfo().publicSourceDir);
            // Reads the whole APK on the calling thread, which can take noticeable time for large
            // files.
            HashCode hashCode = Files.hash(apkFile, hashFunction);
            // This is plain string equality: the stored hash must use exactly the encoding and
            // letter case produced here.
            return mFileHash.equals(BaseEncoding.base16().encode(hashCode.asBytes()))
                    ? AllowanceState.BLOCK : AllowanceState.ALLOW;
        } catch (IOException e) {
            Log.e(TAG, "Unable to read the APK file to validate hash mismatch. "
                    + "Falling back to default behavior.");
            return AllowanceState.DEFERRED;
        }
    }

    /**
     * Returns the file hash which is stored internally.
     * @return the file hash which is stored internally
     */
    @JsonProperty("fileHash")
    public String getFileHash() {
        return mFileHash;
    }

    /**
     * Returns the hash function which is stored internally.
     * @return the hash function which is stored internally
     */
    @JsonProperty("hashFunction")
    public String getHashFunction() {
        return mHashFunction;
    }

    /**
     * The name of the {@link Allowance}.
     * @return the name of the {@link Allowance}
     */
    @JsonProperty("allowanceType")
    public String getType() {
        return HASH_MISMATCH_ALLOWANCE_NAME;
    }
}
