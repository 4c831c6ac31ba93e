/*
 * Turns Lua's start, stop, cancel and destroy calls into calls on one recognizer held in
 * sRecognizer, each posted to the game activity's UI thread. recognizer() builds a
 * BaiduSpeechRecognizer the first time any call needs one. destory() calls vDestory and clears the
 * field, so a later start builds a new recognizer. Calls posted from the GL thread run on the UI
 * thread in the order they were posted.
 */
package com.meldelia.speechRecognizer;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Lua's way in: static calls from the GL thread, each forwarded on the UI thread, where Android's
 * SpeechRecognizer must be created, to the one recognizer, made on first use.
 */
public abstract class ISpeechRecognizer
{
	/**
	 * Read and written only inside the posted runnables, so only on the UI thread.
	 */
	private static ISpeechRecognizer sRecognizer;

	public abstract void vStartListening(String amrFilePath, String pcmFilePath, int luaCallback);

	public abstract void vStopListening();

	public abstract void vCancelListening();

	public abstract void vDestory();

	public static void startListening(final String amrFilePath, final String pcmFilePath, final int luaCallback)
	{
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				recognizer().vStartListening(amrFilePath, pcmFilePath, luaCallback);
			}
		});
	}

	public static void stopListening()
	{
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				recognizer().vStopListening();
			}
		});
	}

	public static void cancelListening()
	{
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				recognizer().vCancelListening();
			}
		});
	}

	public static void destory()
	{
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				// Destroying before any start does nothing.
				if(sRecognizer == null)
				{
					return;
				}
				sRecognizer.vDestory();
				sRecognizer = null;
			}
		});
	}

	private static ISpeechRecognizer recognizer()
	{
		if(sRecognizer == null)
		{
			sRecognizer = new BaiduSpeechRecognizer();
		}
		return sRecognizer;
	}

	private static void runOnUiThread(Runnable action)
	{
		Cocos2dxActivity activity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
		activity.runOnUiThread(action);
	}
}
