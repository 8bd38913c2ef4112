/**
 * Whether SampleNode writes each sample to an interleaved pair instead of one slot.
 */
final class Flags {
    static boolean stereo;
}
