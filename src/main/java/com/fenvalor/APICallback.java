/*
 * Callback contract that delivers either a typed result or a failure.
 */
package com.fenvalor;

public interface APICallback<T> {
    void onResponse(T data);
    void onFailure(Throwable error);
}
