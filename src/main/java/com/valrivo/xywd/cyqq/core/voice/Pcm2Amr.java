/*
 * Encodes raw PCM in one blocking call by driving the encoder's synchronous buffer loop. Each pass
 * may queue one slice of the input and may drain one encoded buffer, which is appended after the
 * header written up front. The loop ends only when a drained buffer carries the end-of-stream
 * flag, and the last queued slice is the one that sets that flag.
 */
package com.valrivo.xywd.cyqq.core.voice;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Encodes 16-bit mono 8 kHz PCM to an AMR-NB file ("#!AMR\n", then the frames) with the device's
 * AMR-NB encoder.
 */
public class Pcm2Amr {
	private static final byte[] AMR_HEADER = "#!AMR\n".getBytes(StandardCharsets.US_ASCII);
	private static final int SAMPLE_RATE = 8000;
	private static final int BIT_RATE = 12200;
	private static final long TIMEOUT_US = 10000;

	public static byte[] pcm2Amr(byte[] pcm) throws IOException {
		MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AMR_NB, SAMPLE_RATE, 1);
		format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
		MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AMR_NB);
		ByteArrayOutputStream amr = new ByteArrayOutputStream();
		amr.write(AMR_HEADER);
		try {
			codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			codec.start();
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			int fed = 0;
			boolean inputDone = false;
			boolean outputDone = false;
			while (!outputDone) {
				// Once all input is queued, inIndex stays -1, so later passes only drain output.
				int inIndex = inputDone ? -1 : codec.dequeueInputBuffer(TIMEOUT_US);
				if (inIndex >= 0) {
					ByteBuffer input = codec.getInputBuffer(inIndex);
					// A slice is whatever fits the codec's buffer or whatever is left. With an
					// empty pcm, size is 0 and inputDone becomes true at once, so the first buffer
					// is queued empty with end of stream set and the loop still ends.
					int size = Math.min(input.remaining(), pcm.length - fed);
					input.put(pcm, fed, size);
					// 2 bytes a sample
					long timeUs = fed * 1000000L / (SAMPLE_RATE * 2);
					// fed is advanced only after the timestamp is taken, so the timestamp marks
					// the slice's first sample. For example, with 3200 bytes fed before, the slice
					// starts at 3200 * 1000000 / 16000 = 200000 µs.
					fed += size;
					inputDone = fed == pcm.length;
					codec.queueInputBuffer(inIndex, 0, size, timeUs, inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
				}
				// Output is polled on every pass, even when no input was queued. A negative index,
				// such as a timeout, is skipped.
				int outIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US);
				if (outIndex >= 0) {
					ByteBuffer output = codec.getOutputBuffer(outIndex);
					byte[] frames = new byte[info.size];
					output.position(info.offset);
					output.get(frames);
					amr.write(frames);
					codec.releaseOutputBuffer(outIndex, false);
					// The bytes of the flagged buffer are written before the loop stops.
					outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
				}
			}
			codec.stop();
		} finally {
			// release runs even when configure, start or the loop throws.
			codec.release();
		}
		return amr.toByteArray();
	}
}
