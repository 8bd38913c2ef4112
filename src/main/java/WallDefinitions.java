/**
 * A single shared int table named blocking, null until it is assigned.
 */
final class WallDefinitions {
    static int[] blocking;
}
