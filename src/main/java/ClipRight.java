/**
 * Holds one shared static int, limit, starting at 0 until assigned.
 */
final class ClipRight {
    static int limit;
}
