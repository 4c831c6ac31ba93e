/*
 * Connects a Lua script to Android speech recognition backed by the Baidu VoiceRecognitionService.
 * Lua starts a session through vStartListening, passing two file paths and a Lua function handle.
 * Each RecognitionListener callback then builds a JSON string and posts it to the GL thread, where
 * the stored Lua function is called. Recognizer control calls run on the UI thread, while Lua
 * calls run on the GL thread. mHasCallback gates every event: vStartListening sets it, and it is
 * cleared after an error, after final results, or by cancel or destroy.
 */
package com.meldelia.speechRecognizer;

import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

import com.baidu.speech.VoiceRecognitionService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class BaiduSpeechRecognizer extends ISpeechRecognizer implements RecognitionListener
{
	private SpeechRecognizer mSpeechRecognizer;
	/**
	 * Handle of the Lua function obtained from Cocos2dxLuaJavaBridge; it is only meaningful while
	 * mHasCallback is true.
	 */
	private int mLuaCallback;
	private boolean mHasCallback;
	/**
	 * Target of the AMR encoding in onResults, while mPcmTempPath is where the recognizer writes
	 * raw audio and is deleted after encoding.
	 */
	private String mAmrPath;
	private String mPcmTempPath;

	public BaiduSpeechRecognizer()
	{
		// Binds the recognizer explicitly to VoiceRecognitionService rather than the system
		// default, and registers this object so every callback below lands here.
		Cocos2dxActivity activity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
		mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(activity, 
			new ComponentName(activity, VoiceRecognitionService.class));
		mSpeechRecognizer.setRecognitionListener(this);
		mHasCallback = false;
	}

	@Override
	public void vStartListening(String amrFilePath, String pcmFilePath, int luaCallback)
	{
		// The extras give the service the raw-audio output path, a sample value of 8000 and a vad
		// mode, all read by the Baidu service.
		Intent intent = new Intent();
        intent.putExtra("outfile", pcmFilePath);
        intent.putExtra("sample", 8000);
        intent.putExtra("vad", "input");

        // Session state is stored before the start is posted, so callbacks that arrive afterwards
        // find the handle already set.
        mAmrPath = amrFilePath;
        mPcmTempPath =pcmFilePath;
        mLuaCallback = luaCallback;
        mHasCallback = true;

		Cocos2dxActivity activity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
		// SpeechRecognizer methods must be called from the main thread, so start, stop and cancel
		// are all posted to the UI thread.
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				mSpeechRecognizer.startListening(intent);
			}
		});
	}

	@Override
	public void vCancelListening()
	{
		Cocos2dxActivity activity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				mSpeechRecognizer.cancel();
			}
		});
		// The handle is released on the calling thread without waiting for cancel to run, and any
		// later listener event is dropped by the mHasCallback check.
		clearCallback();
	}

	@Override
	public void vStopListening()
	{
		Cocos2dxActivity activity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				// Stopping keeps the callback, so the final onResults or onError still reaches Lua
				// and ends the session.
				mSpeechRecognizer.stopListening();
			}
		});
	}
	
	@Override
	public void vDestory()
	{
		// destroy runs on the calling thread, while releasing the Lua handle is deferred to the GL
		// thread.
		mSpeechRecognizer.destroy();
		Cocos2dxActivity activity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
		activity.runOnGLThread(new Runnable(){
			@Override 
			public void run(){
				clearCallback();
			}
		});
	}


	/**
	 * Releases the Lua handle and drops the flag, and returns early when no handle is held, so a
	 * repeat call such as cancel after an error releases nothing twice.
	 */
	private void clearCallback()
	{
		if(mHasCallback == false)
		{
			return;
		}
		Cocos2dxLuaJavaBridge.releaseLuaFunction(mLuaCallback);
		mHasCallback = false;
	}

	@Override
	public void onBeginningOfSpeech()
	{

	}

	@Override
	public void onBufferReceived(byte[] buffer)
	{
	}

	@Override
	public void onEndOfSpeech()
	{
		if(mHasCallback == false)
		{
			return;
		}
		JSONObject luaObject = new JSONObject();
		try {
			luaObject.put("event", "endOfSpeect");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		final String paramsStr = luaObject.toString();
		// The handle is copied into a final local so the posted runnable uses the value current at
		// post time, even if the field changes before the GL thread runs.
		final int luaCallback = mLuaCallback;
		Cocos2dxActivity activity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
		activity.runOnGLThread(new Runnable(){
			@Override 
			public void run(){
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallback,paramsStr);
			}
		});
	}

	@Override
	public void onError(int errorCode)
	{
		if(mHasCallback == false)
		{
			return;
		}
		// The numeric code is sent as a decimal string together with an SDK name, so Lua can tell
		// which backend failed.
		String errorStr = Integer.toString(errorCode);
		String sdkName = "BaiduSdk";

		JSONObject luaObject = new JSONObject();
		try {
			luaObject.put("event", "error");
			luaObject.put("error", errorStr);
			luaObject.put("sdkName", sdkName);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		final String paramsStr = luaObject.toString();
		final int luaCallback = mLuaCallback;
		Cocos2dxActivity activity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
		activity.runOnGLThread(new Runnable(){
			@Override 
			public void run(){
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallback,paramsStr);
				// Clearing runs after the Lua call on the same GL thread, so Lua always sees the
				// error before its handle is released.
				clearCallback();
			}
		});
	}

	@Override
	public void onEvent(int eventType, Bundle params)
	{
	}

	@Override
	public void onPartialResults(Bundle partialResults)
	{
		if(mHasCallback == false)
		{
			return;
		}
		// The candidate list is flattened with Arrays.toString, so Lua gets one string such as
		// "[hello, hallo]" rather than an array.
		ArrayList<String> nbest = partialResults.getStringArrayList("results_recognition");
		String resultStr =  Arrays.toString(nbest.toArray(new String[0]));

		JSONObject luaObject = new JSONObject();
		try {
			luaObject.put("event", "partialResult");
			luaObject.put("resultString", resultStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		final String paramsStr = luaObject.toString();
		final int luaCallback = mLuaCallback;
		Cocos2dxActivity activity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
		activity.runOnGLThread(new Runnable(){
			@Override 
			public void run(){
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallback,paramsStr);
			}
		});
	}


	@Override
	public void onReadyForSpeech(Bundle params)
	{
		if(mHasCallback == false)
		{
			return;
		}
		JSONObject luaObject = new JSONObject();
		try {
			luaObject.put("event", "readyForSpeech");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		final String paramsStr = luaObject.toString();
		final int luaCallback = mLuaCallback;
		Cocos2dxActivity activity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
		activity.runOnGLThread(new Runnable(){
			@Override 
			public void run(){
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallback,paramsStr);
			}
		});
	}


	@Override
	public void onResults(Bundle results)
	{
		if(mHasCallback == false)
		{
			return;
		}
        final ArrayList<String> nbest = results.getStringArrayList("results_recognition");
		String resultStr =  Arrays.toString(nbest.toArray(new String[nbest.size()]));

		JSONObject luaObject = new JSONObject();
		try {
			luaObject.put("event", "finish");
			luaObject.put("resultString", resultStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		//convert pcm to amr file
		AmrEncoder.pcm2Amr(mPcmTempPath, mAmrPath);
		File tempPcmFile = new File(mPcmTempPath);
		if(tempPcmFile.exists())
		{
			tempPcmFile.delete();
		}
		File amrFile = new File(mAmrPath);
		// filePath and speechTime are added only when the AMR file exists, and otherwise Lua gets
		// just the event and resultString.
		if(amrFile.exists())
		{	
			MediaPlayer mediaPlayer = new MediaPlayer();
			try 
			{
				luaObject.put("filePath",mAmrPath);
				mediaPlayer.reset();
				mediaPlayer.setDataSource(mAmrPath);
				mediaPlayer.prepare();
				// getDuration returns milliseconds and integer division truncates, so 2750 ms
				// becomes 2.
				int speechTime = mediaPlayer.getDuration() / 1000;
				mediaPlayer.reset();
				luaObject.put("speechTime",speechTime);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
			 	e.printStackTrace();
			} catch (SecurityException e) {
			  	e.printStackTrace();
			} catch (IllegalStateException e) {
			 	e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				mediaPlayer.release();
			}
		}
		final String paramsStr = luaObject.toString();
		final int luaCallback = mLuaCallback;
		Cocos2dxActivity activity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
		activity.runOnGLThread(new Runnable(){
			@Override 
			public void run(){
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallback,paramsStr);
				// A final result ends the session, so the handle is released right after Lua
				// receives it.
				clearCallback();
			}
		});
	}

	@Override
	public void onRmsChanged(float rmsdB)
	{		
		if(mHasCallback == false)
		{
			return;
		}
		// The level is passed as a string, for example "-2.5", rather than as a JSON number.
		String resultStr = Float.toString(rmsdB);

		JSONObject luaObject = new JSONObject();
		try {
			luaObject.put("event", "rmsChanged");
			luaObject.put("rmsdB", resultStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		final String paramsStr = luaObject.toString();
		final int luaCallback = mLuaCallback;
		Cocos2dxActivity activity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
		activity.runOnGLThread(new Runnable(){
			@Override 
			public void run(){
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallback,paramsStr);
			}
		});
	}

}
