/*
 * Holds the shared-preferences helper and the network repository that use cases such as
 * CustomEventUseCase receive through their constructor. Both fields stay null until the
 * package-private setters are called.
 */
package com.fenvalor;

public class HelpersPackage {
    private SharedPrefsHelper sharedPrefsHelper;
    private FenvalorNetworkRepository networkRepository;

    SharedPrefsHelper getSharedPrefsHelper() {
        return sharedPrefsHelper;
    }

    void setSharedPrefsHelper(SharedPrefsHelper sharedPrefsHelper) {
        this.sharedPrefsHelper = sharedPrefsHelper;
    }

    void setNetworkRepository(FenvalorNetworkRepository networkRepository) {
        this.networkRepository = networkRepository;
    }

    public FenvalorNetworkRepository getNetworkRepository() {
        return networkRepository;
    }
}
