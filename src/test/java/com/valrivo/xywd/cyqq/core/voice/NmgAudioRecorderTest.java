/*
 * Robolectric tests of NmgAudioRecorder. Launch installs an AMR-NB encoder that copies input to
 * output and an AudioRecord source that yields a continuous 400 Hz tone, then starts Xiyou and
 * registers Lua function 4. The tests drive recording, status and error callbacks, the level meter
 * and playback. They compare the AMR sent to Lua with the tone regenerated from sample 0. tone,
 * concat and awaitUntil are the shared helpers, and the activity is destroyed after each test.
 */
package com.valrivo.xywd.cyqq.core.voice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.util.Base64;

import com.baidu.voicerecognition.android.VoiceRecognitionClient;
import com.valrivo.xywd.cyqq.LuaCalls;
import com.valrivo.xywd.cyqq.Xiyou;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class NmgAudioRecorderTest {
	/**
	 * The AMR-NB magic that Pcm2Amr writes before the frames.
	 */
	private static final byte[] AMR_HEADER = "#!AMR\n".getBytes(StandardCharsets.US_ASCII);
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private ActivityController<Xiyou> controller;

	@Before
	public void launch() {
		// An encoder that hands its input on, as frames, so the test sees what was fed and kept.
		ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AMR_NB, new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// sample carries over across reads, so consecutive chunks join into one unbroken tone.
			private int sample = 0;

			@Override
			public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
				// Every request is filled in full with sizeInBytes / 2 samples; for example, a
				// 1600-byte chunk gets 800 samples.
				byte[] pcm = tone(sample, sizeInBytes / 2);
				System.arraycopy(pcm, 0, audioData, offsetInBytes, pcm.length);
				sample += sizeInBytes / 2;
				return pcm.length;
			}
		});
		controller = Robolectric.buildActivity(Xiyou.class).setup();
		// Set after setup, so the listener goes to the recorder that the activity has joined.
		NmgAudioRecorder.setMessageListener(4);
	}

	@After
	public void destroy() {
		controller.pause().stop().destroy();
	}

	@Test
	public void answersZeroBeforeInitSdk() {
		assertEquals("0", NmgAudioRecorder.startRecognize(8000));
		assertEquals("0", NmgAudioRecorder.enableGetVoiceVolumn(1));
		assertEquals("0", NmgAudioRecorder.stopVoiceRecognition());
		assertEquals("0", NmgAudioRecorder.finishVoiceRecognition());
	}

	@Test
	public void aFinishedRecordingIsSentAsAmr() throws Exception {
		NmgAudioRecorder.InitSDK("key", "secret", folder.getRoot().getPath());
		assertEquals("1", NmgAudioRecorder.startRecognize(8000));
		// 300 ms of real time lets the recording thread deliver a few chunks of 1600 bytes each at
		// 8000 Hz.
		Thread.sleep(300);
		assertEquals("1", NmgAudioRecorder.finishVoiceRecognition());

		List<String> received = LuaCalls.received(4);
		// Three pushes arrive: 2 as recording starts, 4 with the Base64 AMR and its duration, and
		// 5 at the end.
		assertEquals(3, received.size());
		assertEquals("return {type = 2}", received.get(0));
		// (?s) lets the Base64 inside [[ ]] span lines, since Android's DEFAULT flag wraps lines.
		Matcher voice = Pattern.compile("(?s)return \\{type = 4, param = \\{data = \\[\\[(.*)\\]\\], timeSec = \\d+\\.\\d\\d\\}\\}").matcher(received.get(1));
		assertTrue(received.get(1), voice.matches());
		assertEquals("return {type = 5}", received.get(2));
		byte[] amr = Base64.decode(voice.group(1), Base64.DEFAULT);
		// Regenerating the tone from sample 0 at the decoded length checks that no chunk was lost,
		// reordered or duplicated.
		byte[] pcm = tone(0, (amr.length - AMR_HEADER.length) / 2);
		// 1600 samples is two chunks of 800, or 0.2 s of audio.
		assertTrue(pcm.length >= 1600);
		assertArrayEquals(concat(AMR_HEADER, pcm), amr);
	}

	@Test
	public void speechEndBeforeAnyAudioSendsNoVoice() {
		NmgAudioRecorder.InitSDK("key", "secret", folder.getRoot().getPath());

		// The callbacks are driven directly with no recording, so speech end has no audio and must
		// not push type 4.
		NmgAudioRecorder.getInstance().onClientStatusChange(VoiceRecognitionClient.CLIENT_STATUS_SPEECH_END, null);
		NmgAudioRecorder.getInstance().onClientStatusChange(VoiceRecognitionClient.CLIENT_STATUS_FINISH, null);

		assertEquals(Arrays.asList("return {type = 5}"), LuaCalls.received(4));
	}

	@Test
	public void pcm2AmrFramesAllOfItsInput() throws Exception {
		byte[] pcm = tone(0, 1500);

		// 3000 bytes is more than one 1024-byte input buffer, so fed must carry across slices.
		assertArrayEquals(concat(AMR_HEADER, pcm), Pcm2Amr.pcm2Amr(pcm));
	}

	@Test
	public void levelMeterAnswersTheRecordingLevel() throws Exception {
		NmgAudioRecorder.InitSDK("key", "secret", folder.getRoot().getPath());
		// Metering is turned on before recording; with it off, the level meter answers 0.
		assertEquals("1", NmgAudioRecorder.enableGetVoiceVolumn(1));
		NmgAudioRecorder.startRecognize(8000);

		// a sine of amplitude 10000: 20 log10(10000 / sqrt 2)
		awaitUntil(() -> "77".equals(NmgAudioRecorder.getCurrentDBLevelMeter()));
		NmgAudioRecorder.stopVoiceRecognition();
	}

	@Test
	public void recognitionErrorsMapToLuaTypes() {
		// Pairs of errorType and errorCode, in the order of the expected list below. The first
		// type maps to four Lua types depending on its code, and the other types map by type
		// alone.
		int[][] errors = {{131072, 131075}, {131072, 131078}, {131072, 131074}, {131072, 1}, {262144, 0}, {327680, 0}, {196608, 0}};
		for (int[] error : errors) {
			NmgAudioRecorder.getInstance().onError(error[0], error[1]);
		}

		assertEquals(Arrays.asList("return {type = 7}", "return {type = 5}", "return {type = 9}", "return {type = 10}",
				"return {type = 11}", "return {type = 10}", "return {type = 13}"), LuaCalls.received(4));
	}

	@Test
	public void aCallbackOrCleanAfterCleanIsDropped() {
		NmgAudioRecorder recorder = NmgAudioRecorder.getInstance();
		// Clean runs before anything else and releases function 4.
		recorder.Clean();

		// An error after Clean must push nothing, and a second Clean must not release again, which
		// leaves one "released" log line.
		recorder.onError(131072, 131075);
		recorder.Clean();

		assertEquals(Arrays.asList(), LuaCalls.received(4));
		assertEquals(1, ShadowLog.getLogsForTag(Cocos2dxLuaJavaBridge.TAG).stream().filter(item -> item.msg.equals("Lua function 4 released")).count());
	}

	@Test
	public void playPcmWritesToTheAudioTrack() throws Exception {
		BlockingQueue<byte[]> written = new LinkedBlockingQueue<>();
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> written.add(data);
		ShadowAudioTrack.addAudioDataListener(listener);
		try {
			assertEquals("1", NmgAudioRecorder.playPCM("AAEAAQ==", 8000));

			// poll waits up to 5 s because the write may happen off the test thread.
			assertArrayEquals(new byte[] {0, 1, 0, 1}, written.poll(5, TimeUnit.SECONDS));
		} finally {
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
	}

	@Test
	public void playAmrWritesTheTempFileAndPlaysIt() throws Exception {
		// Every source reports 1000 ms, so the player can prepare and reach STARTED.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		BlockingQueue<ShadowMediaPlayer> players = new LinkedBlockingQueue<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// The loop runs once with a plain directory and once with a trailing slash; both must
		// place the same temp file inside the directory.
		for (String dir : new String[] {folder.newFolder().getPath(), folder.newFolder().getPath() + "/"}) {
			NmgAudioRecorder.InitSDK("key", "secret", dir);

			assertEquals("1", NmgAudioRecorder.playAmr("IyFBTVIK", 8000));

			ShadowMediaPlayer player = players.poll(5, TimeUnit.SECONDS);
			awaitUntil(() -> player.getState() == ShadowMediaPlayer.State.STARTED);
			File amr = new File(dir, "temp_player_voice.amr");
			assertEquals(DataSource.toDataSource(amr.getPath()), player.getDataSource());
			// The temp file must hold exactly the decoded argument.
			assertArrayEquals(AMR_HEADER, Files.readAllBytes(amr.toPath()));
		}
	}

	/** 16-bit little-endian samples of a 400 Hz sine at 8 kHz, amplitude 10000, from sample first on. */
	private static byte[] tone(int first, int samples) {
		byte[] pcm = new byte[samples * 2];
		for (int i = 0; i < samples; i++) {
			// At 400 Hz and 8 kHz, one period is 20 samples. The rounded value stays within
			// ±10000, so the short cast keeps it whole.
			short value = (short) Math.round(10000 * Math.sin(2 * Math.PI * 400 * (first + i) / 8000.0));
			// The low byte comes first, then the high byte: little-endian.
			pcm[2 * i] = (byte) value;
			pcm[2 * i + 1] = (byte) (value >> 8);
		}
		return pcm;
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] both = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, both, a.length, b.length);
		return both;
	}

	private static void awaitUntil(BooleanSupplier condition) throws InterruptedException {
		// At most 500 tries 10 ms apart, about 5 s; after that the final assert fails if the
		// condition is still false.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}
}
