/**
 * Replaces each non-overlapping occurrence of from, scanning left to right, e.g. replacing "aa" in
 * "aaa" with "b" gives "ba".
 */
final class StringUtils {

    static String replace(String text, byte check, String from, String to) {
        StringBuffer out = new StringBuffer();
        int start = 0;
        for (int i = text.indexOf(from); i != -1; i = text.indexOf(from, start)) {
            out.append(text.substring(start, i)).append(to);
            start = i + from.length();
        }
        return out.append(text.substring(start)).toString();
    }
}
