/** The hero's interface. */
public interface CodeVisitor {
    /**
     * Integer.MAX_VALUE, above any real distance.
     */
    int MAX_DISTANCE = 0x7fffffff;
}
