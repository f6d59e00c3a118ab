/*
 * Compile shim: kotlin-stdlib 1.2.71 declares this marker package-private, so javac refuses the
 * Java files that name it in their synthetic constructors. This public twin, with no instances,
 * lets them compile; at run time it only ever stands in method signatures as null.
 */
package kotlin.jvm.internal;

public final class DefaultConstructorMarker {
    private DefaultConstructorMarker() {
    }
}
