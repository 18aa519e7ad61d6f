// Stand-in for Clipper2-java's clipper2.core.ClipType (library not served here): the boolean operation.
package clipper2.core;

public enum ClipType {
    None, Intersection, Union, Difference, Xor
}
