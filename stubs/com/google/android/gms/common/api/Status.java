// Stand-in for com.google.android.gms.common.api.Status (Play Services, not served): a status code,
// 0 for success.
package com.google.android.gms.common.api;

public final class Status {
    public static final int SUCCESS = 0;

    private final int mStatusCode;

    public Status(int statusCode) {
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public boolean isSuccess() {
        return mStatusCode <= SUCCESS;
    }
}
