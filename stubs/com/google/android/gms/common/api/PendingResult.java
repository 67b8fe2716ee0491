// Stand-in for com.google.android.gms.common.api.PendingResult (Play Services, not served).
package com.google.android.gms.common.api;

public abstract class PendingResult<R> {

    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
