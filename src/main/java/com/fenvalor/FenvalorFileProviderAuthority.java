package com.fenvalor;

/**
 * Helper class used to generate the authority for the Fenvalor-provided {@link FenvalorFileProvider}.
 */

public final class FenvalorFileProviderAuthority {
    private static final String SUFFIX = ".com.fenvalor.FenvalorFileProvider";

    private FenvalorFileProviderAuthority() {
    }

    /**
     * Example: "com.example.app" gives "com.example.app.com.fenvalor.FenvalorFileProvider".
     */
    public static String forPackage(String packageName) {
        return packageName + SUFFIX;
    }
}
