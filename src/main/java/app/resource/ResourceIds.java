/*
 * Holds one fixed resource id, iconRes, as a compile-time int constant.
 */
package app.resource;

public final class ResourceIds {
    public static final int iconRes = 0x7f07010e;
}
