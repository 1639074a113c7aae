// Stand-in for Fabric: a reporting kit handed to Fabric.Builder.kits.
package io.fabric.sdk.android;

public abstract class Kit {
}
