/**
 * A single shared static int named limit, 0 until it is assigned.
 */
final class ClipNear {
    static int limit;
}
