import java.awt.Component;

/**
 * Drives buffer index of an AudioDevice through GlyphRenderer's hooks: level is the device's write
 * threshold, getBufferedFrames the frames written ahead of its play cursor, and step writes one
 * block.
 */
final class AudioPlayer extends GlyphRenderer {

    /**
     * Opens buffer index of the device at level and registers the player in slot index of
     * FlagTable.activeTask, starting the task when there is none.
     */
    static AudioPlayer create(AudioDevice device, Component component, int index, int level) throws Exception {
        AudioPlayer player = new AudioPlayer(device, index);
        // One block is 256 frames. In stereo each frame is an interleaved left/right pair, which
        // is why SampleNode writes offset * 2 and offset * 2 + 1.
        player.buffer = new int[256 * (Flags.stereo ? 2 : 1)];
        player.level = level;
        player.attach(component);
        player.setLevel(level);
        // Every player shares the one task. A second player joins the running task rather than
        // starting another thread.
        if (FlagTable.activeTask == null) {
            FlagTable.activeTask = new AudioTask();
            new Thread(FlagTable.activeTask).start();
        }
        // index must be 0 or 1, because AudioTask holds and ticks only two slots.
        FlagTable.activeTask.renderers[index] = player;
        return player;
    }

    void attach(Component component) throws Exception {
        // The rate and channel count come from Face.sampleRate and Flags.stereo, so set them
        // before creating a player.
        device.initialize(component, Flags.stereo, Face.sampleRate, (byte) 93);
    }

    void setLevel(int level) throws Exception {
        device.openBuffer(-18323, level, index);
    }

    int getBufferedFrames() throws Exception {
        return device.getBufferedFrames((byte) -53, index);
    }

    void step() throws Exception {
        device.writeSamples(index, buffer);
    }

    void reset() {
        device.closeBuffer((byte) 53, index);
    }

    private AudioPlayer(AudioDevice device, int index) {
        this.device = device;
        this.index = index;
    }

    private final AudioDevice device;
    private final int index;
}
