package com.baidu.speech;

import android.content.Intent;
import android.speech.RecognitionService;

/**
 * Stand-in for Baidu's speech recognition service: it recognizes nothing. Under Robolectric the
 * platform's SpeechRecognizer stands in for the service.
 */
public class VoiceRecognitionService extends RecognitionService {
	/**
	 * Never calls back the listener, whereas Baidu's service reports results through it.
	 */
	@Override
	protected void onStartListening(Intent recognizerIntent, Callback listener) {
	}

	@Override
	protected void onCancel(Callback listener) {
	}

	@Override
	protected void onStopListening(Callback listener) {
	}
}
