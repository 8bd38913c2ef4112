/*
 * Plays 16-bit PCM through DirectSound on two independent looping buffers, each 65536 frames long.
 * initialize must come first and fixes the format. openBuffer then creates a buffer for an index,
 * and writeSamples converts 256-frame blocks into it and starts playback on the first write.
 * getBufferedFrames measures how far the writer leads the play position and writes silence when it
 * has fallen behind, and closeBuffer stops and releases a buffer. Positions are kept in frames and
 * wrap at 65536.
 */
import com.ms.com.ComFailException;
import com.ms.directX.DSBufferDesc;
import com.ms.directX.DSCursors;
import com.ms.directX.DirectSound;
import com.ms.directX.DirectSoundBuffer;
import com.ms.directX.WaveFormatEx;

import java.awt.Component;

public final class SoundOutput implements AudioDevice {
    public final int getBufferedFrames(byte check, int index) {
		try {
			if (!this.playing[index]) {
			    return 0;
			}
			this.soundBuffers[index].getCurrentPosition(this.cursors[index]);
			int writeFrame = this.cursors[index].write / this.frameSize;
			if (check != -53) {
			    this.silenceBlock = null;
			}
			// Frames written but not yet reached, modulo 65536: with 100 written and the cursor at
			// 65500, (100 - 65500) & 0xffff = 136.
			int buffered = this.writePositions[index]
					- writeFrame & 0xffff;
			// If the gap exceeds the limit, the writer has fallen behind. Blocks of silence are
			// written until it catches up.
			if (this.bufferLimits[index] < buffered) {
			    // remaining is how many frames the cursor has moved past the writer; each silence
			    // block covers 256 of them.
			    for (int remaining = writeFrame
				     - this.writePositions[index] & 0xffff; remaining > 0; remaining -= 256) {
				this.writeSamples(index, this.silenceBlock);
			    }
			    return this.writePositions[index] - writeFrame & 0xffff;
			}
			return buffered;
		} catch (RuntimeException e) {
			throw e;
		}
	}

    public final void openBuffer(int check, int writeThreshold, int index)
			throws Exception {
		try {
			// Requires initialize first, and refuses an index that already has a buffer open.
			if (this.sampleRate == 0
					|| this.soundBuffers[index] != null) {
				throw new IllegalStateException();
			}
			if (check != -18323) {
				return;
			}
			// Positions advance in 256-frame steps and wrap at 65536, so each block fits before
			// the end of this buffer.
			int bufferSize = 65536 * this.frameSize;
			// The byte array is kept when its size matches, as on reopening with the same format.
			if (this.audioBuffers[index] == null
					|| bufferSize != this.audioBuffers[index].length) {
				this.audioBuffers[index] = new byte[bufferSize];
				this.bufferDescs[index].bufferBytes = bufferSize;
			}
			this.soundBuffers[index] = this.directSound.createSoundBuffer(
					this.bufferDescs[index], this.waveFormat);
			this.playing[index] = false;
			this.writePositions[index] = 0;
			// A lead above writeThreshold frames is taken to mean the play cursor has overtaken
			// the writer.
			this.bufferLimits[index] = writeThreshold;
		} catch (RuntimeException e) {
			throw e;
		}
	}

    public final void closeBuffer(byte check, int index) {
		try {
			if (this.soundBuffers[index] != null) {
				try {
					this.soundBuffers[index].stop();
				} catch (ComFailException e) {
				}
				this.soundBuffers[index] = null;
			}
			if (check != 53) {
			    this.audioBuffers = null;
			}
		} catch (RuntimeException e) {
			throw e;
		}
	}

    public final void writeSamples(int index, int[] samples) {
		int length = samples.length;
		// Each call takes exactly 256 frames of interleaved samples: 256 values in mono, 512 in
		// stereo.
		if (length != 256 * this.channelCount) {
			throw new IllegalArgumentException();
		}
		int byteOffset = this.writePositions[index] * this.frameSize;
		for (int i = 0; i < length; i++) {
			int sample = samples[i];
			// Samples outside the signed 24-bit range are clamped, so 9,000,000 becomes 8,388,607
			// and anything below -8,388,608 becomes -8,388,608.
			if ((~0xffffff & sample + 8388608) != 0) {
				sample = 0x7fffff ^ sample >> 31;
			}
			// Bits 8 to 23 are stored little-endian as one 16-bit sample; 0x123456 gives the bytes
			// 0x34, then 0x12.
			this.audioBuffers[index][byteOffset + i * 2] = (byte) (sample >> 8);
			this.audioBuffers[index][byteOffset + i * 2 + 1] = (byte) (sample >> 16);
		}
		this.soundBuffers[index].writeBuffer(byteOffset, length * 2,
				this.audioBuffers[index], 0);
		this.writePositions[index] = 0xffff & this.writePositions[index]
				+ length / this.channelCount;
		if (!this.playing[index]) {
			// Playback starts looping on the first block written.
			this.soundBuffers[index].play(1);
			this.playing[index] = true;
		}
	}

    public final void initialize(Component component, boolean stereo,
				 int sampleRate, byte check) throws Exception {
		try {
			// Later calls return at once, because the first call fixes the rate and channel count.
			if (this.sampleRate != 0) {
			    return;
			}
			if (sampleRate < 8000 || sampleRate > 48000) {
			    throw new IllegalArgumentException();
			}
			// A frame holds one 16-bit sample per channel: 2 bytes in mono, 4 in stereo.
			this.frameSize = stereo ? 4 : 2;
			this.channelCount = stereo ? 2 : 1;
			this.silenceBlock = new int[256 * this.channelCount];
			this.directSound.initialize(null);
			this.directSound.setCooperativeLevel(component, 2);
			if (check != 93) {
			    this.silenceBlock = null;
			}
			for (int buf = 0; buf < 2; buf++) {
			    this.bufferDescs[buf].flags = 16384;
			}
			this.waveFormat.bitsPerSample = 16;
			this.waveFormat.samplesPerSec = sampleRate;
			this.waveFormat.blockAlign = this.frameSize;
			this.waveFormat.avgBytesPerSec = this.frameSize
							     * sampleRate;
			this.waveFormat.channels = this.channelCount;
			this.waveFormat.formatTag = 1;
			this.sampleRate = sampleRate;
		} catch (RuntimeException e) {
			throw e;
		}
	}

    public SoundOutput() throws Exception {
		this.cursors = new DSCursors[2];
		this.bufferLimits = new int[2];
		this.audioBuffers = new byte[2][];
		this.soundBuffers = new DirectSoundBuffer[2];
		this.writePositions = new int[2];
		this.bufferDescs = new DSBufferDesc[2];
		try {
			this.directSound = new DirectSound();
			this.waveFormat = new WaveFormatEx();
			for (int i = 0; i < 2; i++) {
			    this.bufferDescs[i] = new DSBufferDesc();
			}
			for (int i = 0; i < 2; i++) {
			    this.cursors[i] = new DSCursors();
			}
		} catch (RuntimeException e) {
			throw e;
		}
	}

    private byte[][] audioBuffers;
    private int[] bufferLimits;
    private int[] writePositions;
    private int frameSize;
    private WaveFormatEx waveFormat;
    private int sampleRate;
    private boolean playing[] = new boolean[2];
    private DirectSoundBuffer[] soundBuffers;
    private DSBufferDesc[] bufferDescs;
    private DirectSound directSound;
    private int[] silenceBlock;
    private int channelCount;
    private DSCursors cursors[];
}
