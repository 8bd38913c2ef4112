/**
 * One shared static int, limit, holding 0 until code assigns it.
 */
final class ClipFar {
    static int limit;
}
