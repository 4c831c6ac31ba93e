package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for cocos2d-x's game activity (the engine is not part of this project).
 * getContext() gives the running game activity; runOnGLThread runs tasks in order on one
 * background thread that stands for the engine's GL thread.
 */
public abstract class Cocos2dxActivity extends Activity {
	private static Context sContext;
	private final ExecutorService mGLThread = Executors.newSingleThreadExecutor();

	public static Context getContext() {
		return sContext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
	}

	/**
	 * Runs tasks on an executor thread; cocos2d-x queues them on the GL surface view.
	 */
	public void runOnGLThread(Runnable runnable) {
		mGLThread.execute(runnable);
	}
}
