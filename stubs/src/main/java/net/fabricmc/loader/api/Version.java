// Stand-in for Fabric Loader's Version: only what this mod calls.
package net.fabricmc.loader.api;

/**
 * Unlike Fabric Loader's Version, which extends Comparable<Version>, this one cannot be compared
 * or sorted.
 */
public interface Version {
    String getFriendlyString();
}
