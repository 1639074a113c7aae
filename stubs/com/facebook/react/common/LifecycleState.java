// Stand-in for React Native: the host's lifecycle state.
package com.facebook.react.common;

public enum LifecycleState {
    RESUMED
}
