// Stand-in for React Native (an engine: JS cannot run here): a FrameLayout that runs nothing and
// keeps the properties the app hands over.
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ReactRootView extends FrameLayout {
    private Bundle appProperties;

    public ReactRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startReactApplication(ReactInstanceManager manager, String moduleName, Bundle initialProperties) {
        appProperties = initialProperties;
    }

    public void unmountReactApplication() {
    }

    public Bundle getAppProperties() {
        return appProperties;
    }
}
