/**
 * Signed 8-bit samples and the rate they were recorded at.
 */
final class AudioSource {

    AudioSource(int sampleRate, byte[] samples) {
        this.sampleRate = sampleRate;
        this.samples = samples;
    }

    /**
     * SampleNodeFactory divides this by the output rate to get the step.
     */
    int sampleRate;
    byte[] samples;
}
