// Stand-in for React Native: a package of native modules handed to the instance manager.
package com.facebook.react;

public interface ReactPackage {
}
