/*
 * Robolectric tests for ApkUpdate. They serve a fixed 5000-byte payload from a local HttpServer on
 * a free port and read what reached Lua from the logged bridge calls. They check the saved bytes,
 * the last progress message and the installer intent. They also check that each failure gives Lua
 * {"connect":"false"} and then releases that callback.
 */
package com.meldelia.utils;

import static org.cocos2dx.lib.LuaSide.await;
import static org.cocos2dx.lib.LuaSide.calls;
import static org.cocos2dx.lib.LuaSide.onGLThread;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.cocos2dx.lua.AppActivity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdateTest {
	private final AppActivity game = Robolectric.buildActivity(AppActivity.class).setup().get();
	private final byte[] apk = new byte[5000];
	private HttpServer server;
	private String url;

	@Before
	public void serveApk() throws Exception {
		// The seed of 1 makes the payload the same on every run. External storage is marked
		// mounted because the first test expects the file under it.
		new Random(1).nextBytes(apk);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 lets the system pick a free port, which is read back into url below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/game.apk", exchange -> {
			// The declared length of 5000 is what the progress messages are expected to report as
			// the file size.
			exchange.sendResponseHeaders(200, apk.length);
			exchange.getResponseBody().write(apk);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/game.apk";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/**
	 * Scans from the newest call backwards for the first one aimed at this callback. Callers use
	 * it only after waits that guarantee such a call exists; with none, get() throws once the
	 * index drops below zero.
	 */
	private static JSONObject lastLuaCall(int luaCallback) throws Exception {
		List<String> lua = calls();
		String prefix = "callLuaFunctionWithString " + luaCallback + " ";
		for (int i = lua.size() - 1; ; i--) {
			if (lua.get(i).startsWith(prefix)) {
				return new JSONObject(lua.get(i).substring(prefix.length()));
			}
		}
	}

	@Test
	public void downloadApkSavesTheFileAndOpensTheInstaller() throws Exception {
		onGLThread(game, () -> ApkUpdate.downloadApk("{\"url\":\"" + url + "\",\"apkName\":\"update.apk\"}", 5));
		// Waits until the installer has been started and callback 5 has been released.
		await(game, () -> shadowOf(game).peekNextStartedActivity() != null && calls().contains("releaseLuaFunction 5"));

		// Expected under zalrilin/ on external storage, named by the apkName key of the JSON
		// argument.
		File saved = new File(Environment.getExternalStorageDirectory(), "zalrilin/update.apk");
		assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
		JSONObject progress = lastLuaCall(5);
		assertEquals("100", progress.getString("progress"));
		assertEquals("5000", progress.getString("fileSize"));
		Intent installer = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(Uri.fromFile(saved), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// Exactly NEW_TASK is expected, with no other flag set.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, installer.getFlags());
	}

	@Test
	public void downloadApkInBackground1SavesTheFileThroughHttpClient() throws Exception {
		File saved = new File(game.getCacheDir(), "update.apk");
		AtomicBoolean done = new AtomicBoolean();
		// The call runs to its end on the GL thread; await then times out after 10 s unless it
		// returned true.
		onGLThread(game, () -> done.set(ApkUpdate.downloadApkInBackground1(url, saved, 6)));
		await(game, done::get);
		assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
		JSONObject progress = lastLuaCall(6);
		assertEquals("100", progress.getString("progress"));
		// This path reports the size under downFileSize rather than fileSize.
		assertEquals("5000", progress.getString("downFileSize"));
	}

	@Test
	public void failedDownloadsTellLuaConnectFalse() throws Exception {
		// Binds a free port and closes it again, leaving a port with nothing listening, so the
		// connection is refused.
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		onGLThread(game, () -> ApkUpdate.downloadApk("{\"url\":\"http://127.0.0.1:" + closedPort + "/game.apk\"}", 8));
		// No url key at all; this is expected to fail the same way as the refused connection.
		onGLThread(game, () -> ApkUpdate.downloadApk("{\"apkName\":\"update.apk\"}", 9));
		await(game, () -> calls().size() == 4);
		// Compared as sets, so the order in which the four calls land does not matter.
		assertEquals(new HashSet<>(Arrays.asList("callLuaFunctionWithString 8 {\"connect\":\"false\"}",
				"releaseLuaFunction 8", "callLuaFunctionWithString 9 {\"connect\":\"false\"}",
				"releaseLuaFunction 9")), new HashSet<>(calls()));
	}
}
