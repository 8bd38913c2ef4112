/**
 * Holds a consumed count, which RenderHost.disableSinks sets back to 0.
 */
final class Filter {
    int consumed;
}
