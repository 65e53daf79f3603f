package com.amazon.adep.nimh.device.management.allowance;

import com.google.common.collect.ImmutableMap;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import java.util.Map;

/**
 * Singleton for managing sanctioned hash functions for usage during hash computations.
 */
public final class HashFunctionManager {
    /**
     * Lookup keys are exact and case-sensitive; "SHA256" or any other name resolves to null.
     */
    private static final String SHA_256_FUNCTION_KEY = "sha256";
    private static final String SHA_512_FUNCTION_KEY = "sha512";

    /**
     * Created eagerly during class initialization, so getInstance needs no locking.
     */
    private static HashFunctionManager sInstance = new HashFunctionManager();

    private final Map<String, HashFunction> mHashFunctionMap;

    /**
     * Constructor is private. Use {@link #getInstance()} to get an instance of this class.
     */
    private HashFunctionManager() {
        // The map is immutable, so the shared instance can be read from any thread.
        mHashFunctionMap = ImmutableMap.<String, HashFunction>builder()
                .put(SHA_256_FUNCTION_KEY, Hashing.sha256())
                .put(SHA_512_FUNCTION_KEY, Hashing.sha512())
                .build();
    }

    /**
     * Returns an instance of the {@link HashFunctionManager}.
     * @return an instance of the {@link HashFunctionManager}
     */
    public static HashFunctionManager getInstance() {
        return sInstance;
    }

    /**
     * Returns a hash function based on the name. If no associated hash function is found, null
     * is returned.
     *
     * @param name name associated to a hash function
     * @return a hash function object using the given name
     */
    public HashFunction getHashFunction(String name) {
        return mHashFunctionMap.get(name);
    }
}
