/*
 * Follows the launcher path: the package's launch intent opens MySplashActivity, which must start
 * AppActivity after the splash delay and then finish. The test then builds AppActivity from that
 * intent and checks its title and the theme the manifest gives it.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.gzyouai.fengniao.sdk.framework.PoolSplashActivity;
import com.lorlevo.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launcherShowsSplashThenOpensTheGame() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		MySplashActivity splash = Robolectric.buildActivity(MySplashActivity.class, launch).setup().get();

		// Advances the paused main looper by the splash delay, so the delayed onSplashStop runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PoolSplashActivity.SPLASH_MILLIS));

		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(AppActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		AppActivity game = Robolectric.buildActivity(AppActivity.class, next).setup().get();
		assertEquals("Hummingbird", game.getTitle().toString());
		assertEquals(R.style.AppTheme,
				context.getPackageManager().getActivityInfo(game.getComponentName(), 0).getThemeResource());
	}
}
