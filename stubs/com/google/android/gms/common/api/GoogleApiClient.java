// Stand-in for com.google.android.gms.common.api.GoogleApiClient (Play Services, not served): only the
// type of AuthActivity.mGoogleApiClient; no client is ever connected.
package com.google.android.gms.common.api;

public abstract class GoogleApiClient {
}
