/*
 * Starts AppActivity when the inherited splash-stop callback runs, then finishes itself so Back
 * skips the splash.
 */
package org.cocos2dx.lua;

import android.content.Intent;

import com.gzyouai.fengniao.sdk.framework.PoolSplashActivity;

public class MySplashActivity extends PoolSplashActivity {

	// 闪屏结束
	@Override
	public void onSplashStop() {
		startActivity(new Intent(this, AppActivity.class));
		finish();
	}
}
