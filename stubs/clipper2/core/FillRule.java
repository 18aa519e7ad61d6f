// Stand-in for Clipper2-java's clipper2.core.FillRule (library not served here): which winding numbers are filled.
package clipper2.core;

public enum FillRule {
    EvenOdd, NonZero, Positive, Negative
}
