/*
 * Downloads an APK from a URL given in a JSON string, then opens it with the system package
 * installer while reporting progress to a Lua function. downloadApk parses the JSON and starts a
 * background thread. That thread picks a folder and calls downloadApkInBackground, which streams
 * the body to a file and posts a JSON progress message whenever the whole-percent value changes.
 * On success the handle is released and the installer is launched. On failure Lua receives
 * {"connect":"false"} and then the handle is released. All Lua calls and releases go through
 * runOnGLThread, and a handle of 0 means no callback.
 */
package com.meldelia.utils;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApkUpdate {

	private static final String Tag = "cocos2d-x debug info";
	private static final String APP_FOLDER = "zalrilin";
	
	public static void downloadApk(final String jsonStr ,final int luacallFunc){
		try {
			JSONObject json = new JSONObject(jsonStr);
			// Every top-level key is copied into the Bundle as a string, but only "url" and
			// "apkName" are read afterwards.
			JSONArray array = json.names();
			Bundle bundle = new Bundle();
			for (int i = 0; i < array.length(); i++) {
				bundle.putString(array.getString(i), json.getString(array.getString(i)));
			}

			final String url = bundle.getString("url");
			// A missing apkName falls back to "default.apk".
			final String apkFileName =  bundle.getString("apkName") == null ? "default.apk":bundle.getString("apkName");
			Runnable downloadRun = new Runnable(){
				@Override
				public void run() {
					File fileBaseDir;
					// Files go to external storage when it is mounted and to the download cache
					// directory otherwise.
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						fileBaseDir = Environment.getExternalStorageDirectory();
					} else {
						fileBaseDir = Environment.getDownloadCacheDirectory();
					}
					File folder = new File(fileBaseDir + File.separator + APP_FOLDER);
					if (!folder.exists()) {
						// mkdir creates only this one folder level under the chosen base
						// directory.
						folder.mkdir();
					}
					File saveFilePath = new File(folder, apkFileName);
					
					// On success Lua gets no final message: the last call it receives is the last
					// progress update before the handle is released.
					if(downloadApkInBackground(url,saveFilePath,luacallFunc)){
						relaseLuaFunction(luacallFunc);
						installApk(saveFilePath);
					}
					else{
						JSONObject json = new JSONObject();
						HashMap<String,String> data = new HashMap<String,String>();
						data.put("connect", "false");	
						for(Map.Entry<String, String> item: data.entrySet()){
						    try {
								json.put(item.getKey(), item.getValue());
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						callLuaOnGLThread(luacallFunc,json);
						relaseLuaFunction(luacallFunc);
					}
				}
			};
			// downloadApk returns at once, and all network and file work happens on this thread;
			// malformed JSON is only printed, and Lua receives nothing.
			Thread downloadApkThread = new Thread(null,downloadRun);
			downloadApkThread.start();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns silently when the file is missing; otherwise it sends a file URI with the
	 * package-archive MIME type, and NEW_TASK starts the installer in its own task.
	 */
	public static void installApk(File saveFilePath) {
		if (!saveFilePath.exists())
			return;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(saveFilePath),"application/vnd.android.package-archive");
		Cocos2dxActivity.getContext().startActivity(intent);
	}

	public static boolean downloadApkInBackground(String downloadUrl, File saveFilePath,int luacallFunc) {
		InputStream is = null;
		FileOutputStream fos = null;
		int fileSize;
		int downFileSize = 0;
		HttpURLConnection conn = null;
		try {
			URL url = new URL(downloadUrl);
			conn = (HttpURLConnection) url.openConnection();
			Log.d(Tag, "connect to url");
			conn.setReadTimeout(30000);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.connect();

			// Only an HTTP 200 response is written to disk, and any other status falls through to
			// return false.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// getContentLength is -1 when the length is unknown, so progress then stays 0 and
				// only one progress message is sent.
				fileSize = conn.getContentLength();
				is = conn.getInputStream();
				fos = new FileOutputStream(saveFilePath);
				byte[] buffer = new byte[1024];
				int length = -1;
                int tempProgress = -1;
                while ((length = is.read(buffer)) != -1) {
                    downFileSize += length;
                    // Computing in double keeps downFileSize*100 from overflowing; for example,
                    // 20480 of 2000000 bytes gives 1.024, which truncates to 1.
                    int progress = fileSize > 0 ? (int) (downFileSize * 100.0 / fileSize) : 0;
                    fos.write(buffer, 0, length);
                    // Sending only on a change of percent caps the GL-thread posts at about 101
                    // per download.
                    if (tempProgress != progress) {
                    	JSONObject json = new JSONObject();
        				HashMap<String,String> data = new HashMap<String,String>();
        				data.put("progress", String.valueOf(progress));
						data.put("fileSize", String.valueOf(fileSize));
        				
        				for(Map.Entry<String, String> item: data.entrySet()){
        					json.put(item.getKey(), item.getValue());
        				}
        				callLuaOnGLThread(luacallFunc,json);
                        tempProgress = progress;
                    }
                }
				fos.flush();
				fos.close();
				is.close();
				return true;
			}
		} catch (Exception e) {
			Log.e(Tag, "downloadFile catch Exception:", e);
			e.printStackTrace();
		} finally {
			closeStreams(is, fos);
			if (conn != null) {
				conn.disconnect();
			}
		}
		// Reached for a non-200 status or after any exception, which tells the caller to report
		// failure.
		return false;
	}
	
	/**
	 * Runs the same streaming loop over Apache DefaultHttpClient: any response with a content
	 * stream is written to the file, and progress messages carry downFileSize instead of fileSize.
	 */
	public static boolean downloadApkInBackground1(String downloadUrl,File saveFilePath,int luacallFunc){
		InputStream is = null;
		FileOutputStream fos = null;
		int fileSize;
		int downFileSize = 0;
		Log.d(Tag, downloadUrl);
		Log.d(Tag, saveFilePath.getPath());
		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(downloadUrl);
			HttpResponse response = client.execute(get);
			HttpEntity entity = response.getEntity();
			is = entity.getContent();
			if (is != null) {
				fos = new FileOutputStream(saveFilePath);
				fileSize = (int) entity.getContentLength();
				byte[] buffer = new byte[1024];
				int length = -1;
                int tempProgress = -1;
                while ((length = is.read(buffer)) != -1) {
                    downFileSize += length;
                    int progress = fileSize > 0 ? (int) (downFileSize * 100.0 / fileSize) : 0;
                    fos.write(buffer, 0, length);
                    if (tempProgress != progress) {
                    	JSONObject json = new JSONObject();
        				HashMap<String,String> data = new HashMap<String,String>();
        				data.put("progress", String.valueOf(progress));
						data.put("downFileSize", String.valueOf(downFileSize));
        				
        				for(Map.Entry<String, String> item: data.entrySet()){
        					json.put(item.getKey(), item.getValue());
        				}
        				callLuaOnGLThread(luacallFunc,json);
                        tempProgress = progress;
                    }
                }
				fos.flush();
				fos.close();
				is.close();
				return true;
			}
		} catch (Exception e) {
			Log.e(Tag, "downloadFile catch Exception:", e);
			e.printStackTrace();
		} finally {
			closeStreams(is, fos);
		}
		return false;
	}

	/**
	 * Each stream is closed in its own try, so a failure closing one still closes the other.
	 */
	private static void closeStreams(InputStream is, FileOutputStream fos) {
		try {
			if (fos != null) {
				fos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			if (is != null) {
				is.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void callLuaOnGLThread(final int luaCallbackFunc,JSONObject jsonObject){
        if(luaCallbackFunc == 0){
            return;
        }
		
        // The JSON is serialized on the calling thread, so the runnable carries a fixed string.
        final String jsonData = jsonObject.toString();
        Cocos2dxActivity activity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
        activity.runOnGLThread(new Runnable(){
            
            @Override 
            public void run(){
            	Log.i(Tag,jsonData);
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallbackFunc,jsonData);
            }
        });
	}

	/**
	 * The release goes through the same runOnGLThread queue as the earlier progress calls, posted
	 * after them.
	 */
	public static void relaseLuaFunction(final int luaCallbackFunc){
        if(luaCallbackFunc == 0){
            return;
        }
        Cocos2dxActivity activity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
        activity.runOnGLThread(new Runnable(){ 
            @Override 
            public void run(){
                Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallbackFunc);
            }
        });
	}
}
