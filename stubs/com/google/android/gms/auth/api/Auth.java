// Stand-in for com.google.android.gms.auth.api.Auth (Play Services auth, not served). Google sign-in is
// not rebuilt: signing out has no session to end and answers with a success Status at once.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public final class Auth {

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {
        @Override
        public PendingResult<Status> signOut(GoogleApiClient client) {
            return new PendingResult<Status>() {
                @Override
                public void setResultCallback(ResultCallback<? super Status> callback) {
                    // Calls back at once; Play Services posts the result to a Handler.
                    callback.onResult(new Status(Status.SUCCESS));
                }
            };
        }
    };

    private Auth() {
    }
}
