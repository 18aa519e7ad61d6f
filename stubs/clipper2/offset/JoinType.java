// Stand-in for Clipper2-java's clipper2.offset.JoinType (library not served here): how offset corners are joined.
package clipper2.offset;

public enum JoinType {
    Square, Round, Miter
}
