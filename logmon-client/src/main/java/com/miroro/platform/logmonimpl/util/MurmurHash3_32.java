package com.miroro.platform.logmonimpl.util;

import java.nio.charset.StandardCharsets;

import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

/**
 * 32-bit MurmurHash3 (x86 variant, seed 0) of the UTF-8 bytes of a string.
 */
public final class MurmurHash3_32 {

    public static final MurmurHash3_32 INSTANCE = new MurmurHash3_32();

    private static final HashFunction MURMUR3 = Hashing.murmur3_32_fixed();

    /**
     * @return the hash, 0 for null
     */
    public int hash(String s) {
        return s == null ? 0 : MURMUR3.hashString(s, StandardCharsets.UTF_8).asInt();
    }
}
