/**
 * Two shared CacheFile references, seedFile and cacheFile, both null until assigned.
 */
final class db {
    static CacheFile seedFile;
    static CacheFile cacheFile;
}
