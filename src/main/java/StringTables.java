/**
 * Holds two shared static tables, one of ints and one of strings.
 */
final class StringTables {
   static int[] intTable;
   static String[] stringTable;
}
