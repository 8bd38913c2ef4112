/**
 * Prints text, then percent and a percent sign, as one standard-output line.
 */
final class ProgressDisplay {

    static void show(int check, int percent, String text) {
        System.out.println(text + percent + "%");
    }
}
