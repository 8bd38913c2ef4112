import java.io.File;
final class db {
    // TODO skeleton (types only)
    static CacheFile seedFile;
    static CacheFile cacheFile;
}
