// Stand-in for com.facebook.login.LoginManager (Facebook SDK, not served). Facebook sign-in is not
// rebuilt: there is never a session, so logging out has nothing to end.
package com.facebook.login;

public class LoginManager {
    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void logOut() {
    }
}
