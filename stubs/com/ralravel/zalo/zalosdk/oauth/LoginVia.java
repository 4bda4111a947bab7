/*
 * Stand-in for the Zalo sign-in SDK's LoginVia: how authenticate signs in. There is no Zalo app
 * here, so APP_OR_WEB always signs in on the stand-in's web login screen.
 */
package com.ralravel.zalo.zalosdk.oauth;

public enum LoginVia {
    APP_OR_WEB
}
