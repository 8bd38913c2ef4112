/*
 * Declares an audio output with numbered buffers that a caller initializes, opens, fills with int
 * sample blocks, queries and closes.
 */
import java.awt.Component;

interface AudioDevice {

    int getBufferedFrames(byte check, int index);

    void openBuffer(int check, int writeThreshold, int index) throws Exception;

    void closeBuffer(byte check, int index);

    void writeSamples(int index, int[] samples);

    void initialize(Component component, boolean stereo, int sampleRate, byte check) throws Exception;
}
