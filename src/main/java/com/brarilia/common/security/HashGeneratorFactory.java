/*
 * Lazily builds a single MD5 generator on the first call and returns that same instance
 * afterwards. The method is synchronized, so concurrent first callers cannot create two
 * generators. The generator keeps no state and delegates each hash to HashUtility.md5.
 */
package com.brarilia.common.security;

import com.brarilia.common.utils.HashUtility;

/**
 * Hands out shared hash generators.
 */
public class HashGeneratorFactory {

    public interface HashGenerator {
        String getHash(String data);
    }

    private static HashGenerator md5Generator;

    public static synchronized HashGenerator getMd5GeneratorSingleton() {
        if (md5Generator == null) {
            md5Generator = new HashGenerator() {
                @Override
                public String getHash(String data) {
                    return HashUtility.md5(data);
                }
            };
        }
        return md5Generator;
    }
}
