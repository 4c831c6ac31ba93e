/*
 * Robolectric tests that drive ISpeechRecognizer from the GL thread and check what reaches Lua
 * through the logged bridge calls. Robolectric's ShadowSpeechRecognizer takes the service's place.
 * The tests read the intent it was started with, fire its listener callbacks by hand, then poll
 * until the bridge log reaches the expected length. The @After destory() clears the static
 * recognizer, so each test begins with a fresh one.
 */
package com.meldelia.speechRecognizer;

import static org.cocos2dx.lib.LuaSide.await;
import static org.cocos2dx.lib.LuaSide.calls;
import static org.cocos2dx.lib.LuaSide.onGLThread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.speech.SpeechRecognizer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lua.AppActivity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ISpeechRecognizerTest {
	/**
	 * Built anew for each test; its onCreate sets the static context that ISpeechRecognizer posts
	 * its UI-thread work through.
	 */
	private final AppActivity game = Robolectric.buildActivity(AppActivity.class).setup().get();
	private final String amr = new File(game.getCacheDir(), "voice.amr").getPath();
	private final String pcm = new File(game.getCacheDir(), "voice.pcm").getPath();

	@After
	public void destroyRecognizer() throws Exception {
		onGLThread(game, ISpeechRecognizer::destory);
	}

	private static ShadowSpeechRecognizer service() {
		return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
	}

	@Test
	public void speechReachesLuaAsFinishWithItsAmrFile() throws Exception {
		// Three seconds of 8 kHz 16-bit mono PCM is 48000 bytes. The extra 100 bytes make a
		// partial frame, so 48100 bytes round up to 151 frames of 320 bytes.
		Files.write(new File(pcm).toPath(), new byte[3 * 8000 * 2 + 100]);
		onGLThread(game, () -> ISpeechRecognizer.startListening(amr, pcm, 7));
		Intent intent = service().getLastRecognizerIntent();
		assertEquals(pcm, intent.getStringExtra("outfile"));
		assertEquals(8000, intent.getIntExtra("sample", 0));
		assertEquals("input", intent.getStringExtra("vad"));

		service().triggerOnReadyForSpeech(new Bundle());
		// Registers a duration of 151 frames × 20 ms = 3020 ms for the AMR path, so any
		// MediaPlayer opened on it reports that length; speechTime is then expected to be 3.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(amr), new ShadowMediaPlayer.MediaInfo(151 * 20, 0));
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Collects every MediaPlayer created, to check afterwards that the first one ended up
		// released (state END).
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		Bundle results = new Bundle();
		results.putStringArrayList("results_recognition", new ArrayList<>(Arrays.asList("hello", "world")));
		service().triggerOnResults(results);

		// Bridge calls reach the log from other threads, so the test polls until all three are in:
		// readyForSpeech, finish, then the release of callback 7.
		await(game, () -> calls().size() == 3);
		List<String> lua = calls();
		assertEquals("callLuaFunctionWithString 7 {\"event\":\"readyForSpeech\"}", lua.get(0));
		JSONObject finish = new JSONObject(lua.get(1).substring("callLuaFunctionWithString 7 ".length()));
		assertEquals("finish", finish.getString("event"));
		assertEquals("[hello, world]", finish.getString("resultString"));
		assertEquals(amr, finish.getString("filePath"));
		assertEquals(3, finish.getInt("speechTime"));
		assertEquals("releaseLuaFunction 7", lua.get(2));
		byte[] amrBytes = Files.readAllBytes(new File(amr).toPath());
		assertEquals("#!AMR\n", new String(amrBytes, 0, 6));
		// Six header bytes plus one byte for each of the 151 frames.
		assertEquals(6 + 151, amrBytes.length);
		assertFalse(new File(pcm).exists());
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
	}

	@Test
	public void errorAndCancelReleaseTheCallbackAndDestoryAllowsANewStart() throws Exception {
		// Callback 1 gets the error, then is released. Callback 2 is released by the cancel
		// without any event. destory then forces a new platform recognizer for callback 3, whose
		// RMS change is the last event.
		onGLThread(game, () -> ISpeechRecognizer.startListening(amr, pcm, 1));
		SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		service().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		onGLThread(game, () -> ISpeechRecognizer.startListening(amr, pcm, 2));
		onGLThread(game, ISpeechRecognizer::cancelListening);
		onGLThread(game, ISpeechRecognizer::destory);
		onGLThread(game, () -> ISpeechRecognizer.startListening(amr, pcm, 3));
		// destory() dropped the old recognizer, so this start had to build a new platform one.
		assertNotSame(first, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
		service().triggerOnRmsChanged(2.5f);

		await(game, () -> calls().size() == 4);
		// ERROR_NO_MATCH is 7 and reaches Lua as the string "7"; the RMS float goes out as the
		// string "2.5".
		assertEquals(Arrays.asList(
				"callLuaFunctionWithString 1 {\"event\":\"error\",\"error\":\"7\",\"sdkName\":\"BaiduSdk\"}",
				"releaseLuaFunction 1",
				"releaseLuaFunction 2",
				"callLuaFunctionWithString 3 {\"event\":\"rmsChanged\",\"rmsdB\":\"2.5\"}"), calls());
	}
}
