/*
 * Lets JVM tests act as the Lua side. onGLThread runs a call on the activity's GL thread and waits
 * for it. calls() reads back every bridge call from Robolectric's log under the bridge's tag.
 * await repeats an empty GL round trip until its condition holds.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.robolectric.shadows.ShadowLog;

/** Calls from the GL thread as Lua makes them, and what the bridge handed to Lua. */
public final class LuaSide {
	public static void onGLThread(Cocos2dxActivity activity, Runnable call) throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		activity.runOnGLThread(() -> {
			call.run();
			done.countDown();
		});
		// Fails the test if the GL thread takes more than 10 s. Idling the main looper afterwards
		// runs whatever the call posted to the UI thread.
		assertTrue(done.await(10, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static List<String> calls() {
		return ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge").stream()
				.map(item -> item.msg).collect(Collectors.toList());
	}

	/** Waits, letting the GL and main threads run, until done holds. */
	public static void await(Cocos2dxActivity activity, BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(20)) {
			onGLThread(activity, () -> { });
			if (done.getAsBoolean()) {
				return;
			}
			assertTrue(System.currentTimeMillis() < end);
		}
	}
}
