/**
 * Plays one AudioSource into a block, each sample scaled by volume, and leaves its list once the
 * source runs out.
 */
final class SampleNode extends IntSink {

    final void writeBlock(int samples[], int offset, int length) {
        // end is in the same 1/256 units as sourcePosition: 3 samples give 768.
        int end = source.samples.length << 8;
        // Stops after length frames or at the end of the source, whichever comes first. += mixes
        // into what the block already holds.
        for (length += offset; offset < length && sourcePosition < end; offset++) {
            // The whole part of the position selects the sample, so a step of 128 plays each
            // sample twice.
            int sample = source.samples[sourcePosition >> 8] * volume;
            if (Flags.stereo) {
                // In stereo, frame offset spans two ints and the same sample goes to both
                // channels.
                samples[offset * 2] += sample;
                samples[offset * 2 + 1] += sample;
            } else {
                samples[offset] += sample;
            }
            sourcePosition += step;
        }
        // Once the source is used up the node removes itself, so the mixer stops visiting it.
        if (sourcePosition >= end)
            unlink(-2);
    }

    final void skipSamples(int count) {
        // Advances without writing. Skipping past the end leaves the list, just as playing does.
        sourcePosition += count * step;
        if (sourcePosition >= source.samples.length << 8)
            unlink(-2);
    }

    final IntSink firstSubSink() {
        return null;
    }

    final IntSink nextSubSink() {
        return null;
    }

    // one voice towards GlyphRenderer's bucketLimit
    final int getVoiceCount() {
        return 1;
    }

    SampleNode(AudioSource source, int step, int volume) {
        this.source = source;
        this.step = step;
        this.volume = volume;
    }

    private final AudioSource source;
    private final int step;
    private final int volume;
    // in 1/256ths of a source sample
    private int sourcePosition;
}
