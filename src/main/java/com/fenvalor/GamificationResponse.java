/*
 * Generic wrapper whose only content is a typed data payload, read through getData.
 */
package com.fenvalor;

public class GamificationResponse<T> {
    private T data;

    public T getData() {
        return data;
    }
}
