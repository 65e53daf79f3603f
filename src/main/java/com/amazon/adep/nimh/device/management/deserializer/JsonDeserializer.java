package com.amazon.adep.nimh.device.management.deserializer;

/**
 * Generic deserializer interface.
 *
 * @param <T> - Class type to which the JSON string is deserialized.
 */
public interface JsonDeserializer<T> {
    /**
     * Utility to deserialize the String payload to its corresponding
     * class type.
     *
     * @param payload - JSON payload in String;
     * @return instance of type T
     */
    T deserialize(String payload);
}
