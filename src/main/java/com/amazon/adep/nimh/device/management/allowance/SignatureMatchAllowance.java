package com.amazon.adep.nimh.device.management.allowance;

import android.content.pm.Signature;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableSet;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.io.BaseEncoding;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Allowance in which an application will be reviewed based on whether the hashes of the
 * signatures bundled within the package match the stored hashes.
 */
public class SignatureMatchAllowance extends Allowance {
    public static final String SIGNATURE_MATCH_ALLOWANCE_NAME = "signatureMatch";

    private static final String TAG = "SgntreMatchAllowance";

    /**
     * The result is ALLOW only when the installed signature hashes equal this list. Any difference
     * blocks.
     */
    private final List<String> mSignatures;
    private final String mHashFunction;

    /**
     * Constructor for {@link SignatureMatchAllowance}.
     * @param absentBehavior the name of the state used when the allowance cannot be computed
     * @param signatures the expected hashes of the package signatures
     * @param hashFunction the hash function which is associated with the hash digest
     */
    @JsonCreator
    public SignatureMatchAllowance(@JsonProperty("absentBehavior") String absentBehavior,
                                   @JsonProperty("signatures") List<String> signatures,
                                   @JsonProperty("hashFunction") String hashFunction) {
        super(AllowanceState.fromString(absentBehavior));
        mSignatures = signatures;
        mHashFunction = hashFunction;
    }

    /**
     * Returns ALLOW if the hashes of the installed package signatures equal the stored hashes,
     * BLOCK if they differ, and DEFERRED if the hashes cannot be computed.
     * @param closure object to describe an application
     * @return an allowance state for the application, e.g., allow, block, or deferred,
     *          based on the stored hashes
     */
    @Override
    public AllowanceState computeAllowance(AllowanceClosure closure) {
        // Only null defers. An empty list is still compared, and it matches only a package with no
        // signatures.
        if (mSignatures == null) {
            Log.e(TAG, "Nonexistent signature value; falling back to default behavior.");
            return AllowanceState.DEFERRED;
        }

        if (TextUtils.isEmpty(mHashFunction)) {
            Log.e(TAG, "Empty hash function; falling back to default behavior.");
            return AllowanceState.DEFERRED;
        }

        HashFunction hashFunction = HashFunctionManager.getInstance().getHashFunction(mHashFunction);
        if (hashFunction == null) {
            Log.e(TAG, "Nonexistent hash function; falling back to default behavior.");
            return AllowanceState.DEFERRED;
        }

        // The signatures array must be present; a null array throws here rather than deferring.
        Signature[] signatures = closure.getPackageInfo().signatures;
        // Collected into a set, so signing order and repeated certificates do not affect the
        // installed side.
        Set<String> currentlyInstalledSignatures = new HashSet<>(signatures.length);

        for (Signature signature : signatures) {
            // Each signature's raw bytes are hashed separately, so the stored list needs one hash
            // per signature.
            HashCode hashCode = hashFunction.hashBytes(signature.toByteArray());
            currentlyInstalledSignatures.add(BaseEncoding.base16().encode(hashCode.asBytes()));
        }

        // The comparison is exact: stored hashes must use the same encoding and letter case as
        // produced above.
        return currentlyInstalledSignatures.equals(ImmutableSet.copyOf(mSignatures))
                ? AllowanceState.ALLOW : AllowanceState.BLOCK;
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
     * Returns the signature hashes which are stored internally.
     * @return the signature hashes which are stored internally
     */
    @JsonProperty("signatures")
    public List<String> getSignatures() {
        return mSignatures;
    }

    /**
     * The name of the {@link Allowance}.
     * @return the name of the {@link Allowance}
     */
    @JsonProperty("allowanceType")
    public String getType() {
        return SIGNATURE_MATCH_ALLOWANCE_NAME;
    }
}
