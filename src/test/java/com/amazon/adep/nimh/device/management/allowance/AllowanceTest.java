/*
 * Tests how package allowances are read from remote settings JSON and how each allowance type
 * turns an installed package into ALLOW, BLOCK or DEFERRED. readPackages wraps allowance entries
 * in a version 2 settings document and deserializes it with the shared ObjectMapper. hashMismatch
 * builds one allowance entry, and evaluate runs DimensionConfigEvaluator over a parsed
 * PackageProperties. The other tests build an AllowanceClosure from an installed package and call
 * allowed() directly, so parsing and deciding are checked separately.
 */
package com.amazon.adep.nimh.device.management.allowance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.amazon.adep.AppTestCase;
import com.amazon.adep.nimh.device.management.DMComponent;
import com.amazon.adep.nimh.device.management.arcus.PackageProperties;
import com.amazon.adep.nimh.device.management.arcus.RemoteSettings;
import com.amazon.adep.nimh.device.management.deserializer.RemoteSettingsDeserializer;
import com.amazon.adep.nimh.device.management.dimension.DimensionConfigEvaluator;
import com.google.common.hash.Hashing;
import com.google.common.io.BaseEncoding;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class AllowanceTest extends AppTestCase {
    /**
     * These bytes are both installed and hashed, so the blocking allowances match the package
     * installed from them.
     */
    private static final byte[] BAD_APK = "bad apk".getBytes(StandardCharsets.UTF_8);

    /**
     * Wraps comma-separated package entries in a version 2 document under
     * blocklistedPackageProperties and returns them keyed by package name. When the deserializer
     * gives null, as it does for bad allowance types, this method returns null instead of
     * throwing.
     */
    private Map<String, PackageProperties> readPackages(String allowancesByPackage) {
        RemoteSettings settings = new RemoteSettingsDeserializer(DMComponent.getInstance().getObjectMapper())
                .deserialize("{\"version\": 2, \"blocklistedPackageProperties\": [" + allowancesByPackage + "]}");
        return settings == null ? null : settings.getBlocklistedPackageProperties();
    }

    /**
     * Values are concatenated without escaping, so they must not contain double quotes.
     */
    private static String hashMismatch(String absentBehavior, String fileHash, String hashFunction) {
        return "{\"allowanceType\": \"hashMismatch\", \"absentBehavior\": \"" + absentBehavior
                + "\", \"fileHash\": \"" + fileHash + "\", \"hashFunction\": \"" + hashFunction + "\"}";
    }

    /**
     * Uses a new evaluator on each call; the tests expect the tier name for a restricted package
     * and null otherwise.
     */
    private String evaluate(String packageName, PackageProperties properties, boolean isNewInstall) {
        return new DimensionConfigEvaluator(app, DMComponent.getInstance().metricsLogger(), pm)
                .evaluateDimensionConfig(packageName, properties, isNewInstall);
    }

    @Test
    public void allowancesFromRemoteSettings_blockAMatchingPackageAndAllowOthers() throws Exception {
        installApp("com.example.bad", BAD_APK);
        installApp("com.example.good", "good apk".getBytes(StandardCharsets.UTF_8));
        // Both packages get this same entry, which carries the hash of BAD_APK. Only
        // com.example.bad matches it, so only that package is restricted.
        String blocking = hashMismatch("allow", sha256(BAD_APK), "sha256");
        Map<String, PackageProperties> packages = readPackages(
                "{\"packageName\": \"com.example.bad\", \"allowances\": [" + blocking + "]},"
                + "{\"packageName\": \"com.example.good\", \"allowances\": [" + blocking + "]}");

        PackageProperties bad = packages.get("com.example.bad");
        // The hashMismatch allowanceType is mapped to HashMismatchAllowance during
        // deserialization.
        assertTrue(bad.getAllowances().get(0) instanceof HashMismatchAllowance);
        // A blocked existing install gets the tier name defaultTier; com.example.good has a
        // different hash and gets null.
        assertEquals("defaultTier", evaluate("com.example.bad", bad, false));
        assertNull(evaluate("com.example.good", packages.get("com.example.good"), false));
        // A new install is restricted only when the policy applies retroactively.
        assertNull(evaluate("com.example.bad", bad, true));
        // The blocked evaluation above is expected to record this metric.
        awaitMetric("BlocklistedPackageInstalled");
    }

    @Test
    public void allowanceTypes_unknownOrMissingTypeFailsTheRead() {
        // An unknown allowanceType, or an entry without one, fails the whole settings read so that
        // it returns null; the bad allowance is not just dropped.
        assertNull(readPackages("{\"packageName\": \"p\", \"allowances\": [{\"allowanceType\": \"other\"}]}"));
        assertNull(readPackages("{\"packageName\": \"p\", \"allowances\": [{\"absentBehavior\": \"block\"}]}"));
        // When one name is registered twice, the later and() call wins, so "a" maps to
        // SignatureMatchAllowance.
        AllowanceManager manager = AllowanceManager.of("a", HashMismatchAllowance.class)
                .and("a", SignatureMatchAllowance.class);
        assertEquals(SignatureMatchAllowance.class, manager.getAllowanceType("a"));
        // none() registers nothing, so every lookup gives null.
        assertNull(AllowanceManager.none().getAllowanceType("a"));
    }

    @Test
    public void signatureMatch_allowsOnlyTheExpectedSignatures() throws Exception {
        PackageInfo info = installApp("com.example.signed", BAD_APK);
        Signature signature = new Signature(new byte[] {1, 2, 3});
        // Replaces the package's signatures with one known signature so its hash can be predicted.
        shadowOf(pm).getInternalMutablePackageInfo("com.example.signed").signatures = new Signature[] {signature};
        // Guava's base16 encodes in uppercase hex, which is the form the allowance compares
        // against.
        String expected = BaseEncoding.base16().encode(Hashing.sha256().hashBytes(signature.toByteArray()).asBytes());
        // Reads the package info back with GET_SIGNATURES after the change, so the closure carries
        // the replaced signature.
        AllowanceClosure closure = new AllowanceClosure(app, info.applicationInfo,
                pm.getPackageInfo("com.example.signed", android.content.pm.PackageManager.GET_SIGNATURES));

        // A matching signature allows even though absentBehavior is block.
        assertEquals(AllowanceState.ALLOW, new SignatureMatchAllowance("block",
                Collections.singletonList(expected), "sha256").allowed(closure));
        // A list without the package's signature blocks even though absentBehavior is allow.
        assertEquals(AllowanceState.BLOCK, new SignatureMatchAllowance("allow",
                Collections.singletonList("00"), "sha256").allowed(closure));
        // A null signature list also ends in BLOCK.
        assertEquals(AllowanceState.BLOCK, new SignatureMatchAllowance("block", null, "sha256").allowed(closure));
    }

    @Test
    public void allowancesThatCannotBeComputed_deferToTheirAbsentBehavior() throws Exception {
        PackageInfo info = installApp("com.example.bad", BAD_APK);
        AllowanceClosure closure = new AllowanceClosure(app, info.applicationInfo, info);
        // md5 cannot be computed here, so absentBehavior block decides.
        assertEquals(AllowanceState.BLOCK, new HashMismatchAllowance("block", "AB", "md5").allowed(closure));
        // absentBehavior is matched case-sensitively. "Block" is not recognised, and the result
        // falls back to ALLOW.
        assertEquals(AllowanceState.ALLOW, new HashMismatchAllowance("Block", "AB", "md5").allowed(closure));
        // With no fileHash to compare, absentBehavior block decides.
        assertEquals(AllowanceState.BLOCK, new HashMismatchAllowance("block", null, "sha256").allowed(closure));
        // A real hash match blocks, whatever absentBehavior says.
        assertEquals(AllowanceState.BLOCK, new HashMismatchAllowance("allow",
                sha256(BAD_APK), "sha256").allowed(closure));
        // The comparison is case-sensitive, so the lowercase form of the same hash counts as a
        // mismatch and the package is allowed.
        assertEquals(AllowanceState.ALLOW, new HashMismatchAllowance("block",
                sha256(BAD_APK).toLowerCase(), "sha256").allowed(closure));
        // The APK path now points at a file that does not exist, so no hash can be computed and
        // absentBehavior deferred gives DEFERRED.
        info.applicationInfo.publicSourceDir = "/missing.apk";
        assertEquals(AllowanceState.DEFERRED, new HashMismatchAllowance("deferred",
                sha256(BAD_APK), "sha512").allowed(closure));
        // Hash function names are case-sensitive: uppercase SHA256 finds nothing, while the
        // lowercase sha256 used above works.
        assertNull(HashFunctionManager.getInstance().getHashFunction("SHA256"));
    }
}
