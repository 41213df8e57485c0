/*
 * Base for use cases. It takes the shared-preferences helper and the network repository from a
 * HelpersPackage, and collects Rx subscriptions in one CompositeDisposable through
 * trackSubscription. It also formats HTTP failures for logging.
 */
package com.fenvalor;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import retrofit2.HttpException;

abstract class BaseUC {
    protected final SharedPrefsHelper sharedPrefsHelper;
    protected final FenvalorNetworkRepository networkRepository;
    private final CompositeDisposable subscriptions = new CompositeDisposable();

    BaseUC(HelpersPackage helpersPackage) {
        sharedPrefsHelper = helpersPackage.getSharedPrefsHelper();
        networkRepository = helpersPackage.getNetworkRepository();
    }

    void trackSubscription(Disposable disposable) {
        subscriptions.add(disposable);
    }

    /**
     * For event "track" failing with 404 and message "Not Found", this yields "track failed: HTTP
     * 404 Not Found".
     */
    String getErrorMessage(String eventName, HttpException exception) {
        return String.format("%s failed: HTTP %s %s", eventName, exception.code(), exception.message());
    }
}
