/*
 * Stand-in for the Facebook SDK's LoginResult: what a successful login hands its callback. The
 * app reads nothing of it; the new token is AccessToken.getCurrentAccessToken().
 */
package com.facebook.login;

public class LoginResult {
    LoginResult() {
    }
}
