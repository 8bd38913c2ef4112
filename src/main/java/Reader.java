/**
 * An empty final class whose body declares no members of any kind.
 */
final class Reader {
}
