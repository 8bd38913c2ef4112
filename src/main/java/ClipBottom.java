/**
 * One shared static int, limit, which stays 0 until something assigns it.
 */
final class ClipBottom {
    static int limit;
}
