/*
 * Compile shim: kotlin-stdlib 1.2.71 declares this marker package-private, so javac refuses
 * License.java, which names it in its default-values constructor. This public twin, with no
 * instances, lets it compile; at run time it only ever stands in that signature as null.
 */
package kotlin.jvm.internal;

public final class DefaultConstructorMarker {
    private DefaultConstructorMarker() {
    }
}
