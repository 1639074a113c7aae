// Stand-in for React Native: builds a ReactInstanceManager that runs no JS bundle.
package com.facebook.react;

import android.app.Application;

import com.facebook.react.common.LifecycleState;

/**
 * Every setter here ignores its argument, unlike React Native's builder, which keeps each value
 * for build.
 */
public class ReactInstanceManagerBuilder {
    public ReactInstanceManagerBuilder setApplication(Application application) {
        return this;
    }

    public ReactInstanceManagerBuilder setBundleAssetName(String bundleAssetName) {
        return this;
    }

    public ReactInstanceManagerBuilder setJSMainModulePath(String jsMainModulePath) {
        return this;
    }

    public ReactInstanceManagerBuilder addPackage(ReactPackage reactPackage) {
        return this;
    }

    public ReactInstanceManagerBuilder setUseDeveloperSupport(boolean useDeveloperSupport) {
        return this;
    }

    public ReactInstanceManagerBuilder setInitialLifecycleState(LifecycleState state) {
        return this;
    }

    public ReactInstanceManager build() {
        return new ReactInstanceManager();
    }
}
