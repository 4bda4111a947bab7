/*
 * A package-private WebView subclass with no added behavior; its three constructors forward to
 * WebView's, allowing creation from code or XML layouts.
 */
package org.cocos2dx.cpp;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

class FBUIWebView extends WebView {

    public FBUIWebView(Context context) {
        super(context);
    }

    public FBUIWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FBUIWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
