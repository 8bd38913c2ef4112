/**
 * An empty final class with nothing declared in its body at all.
 */
final class PendingItem {
}
