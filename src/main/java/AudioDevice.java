import java.awt.Component;

interface AudioDevice {

    int getFreeSpace(byte i, int index);

    void openBuffer(int i, int writeThreshold, int index) throws Exception;

    void closeBuffer(byte token, int index);

    void writeSamples(int index, int[] samples);

    void initialize(Component component, boolean bool, int sampleRate, byte check) throws Exception;
}
