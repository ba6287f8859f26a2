/*
 * Connects a web page to the native player. Navigations to the custom scheme are caught in
 * shouldOverrideUrlLoading and passed to parseCommand. That method decodes the parameters and
 * either forwards the command to the Listener or builds a JSON reply from BratetixStorage and
 * sends it back through onCallJS. Page start, finish and error callbacks also reach the Listener.
 * onPageStarted and onPageFinished share the mTimeout flag with mHandler so that a page still
 * loading after ten seconds is reported as a timeout. Commands are ignored until setListener has
 * been called.
 */
package com.bratetix.sdk.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bratetix.sdk.media.BratetixPlayerDRMUpdateListener;
import com.bratetix.sdk.media.BratetixStorage;
import com.bratetix.sdk.media.content.FileManager;
import com.bratetix.sdk.media.content.BratetixContent;
import com.bratetix.sdk.media.util.BratetixUri;
import com.bratetix.sdk.media.util.Log;
import com.bratetix.sdk.media.util.Utils;
import com.bratetix.sdk.video.ErrorCode;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replaces the default WebView client. Beyond page loading it handles the custom-scheme command
 * channel, mailto: and tel: links, the load timeout and SSL errors.
 */
public class BratetixWebViewClient extends WebViewClient{
	
	/**
	 * Log tag, taken from the class's simple name.
	 */
	private final static String TAG = BratetixWebViewClient.class.getSimpleName();

	/**
	 * Used as the Context for storage, preferences, the audio service and resources, and to start
	 * external activities and show dialogs.
	 */
	private Activity mActivity;
	/**
	 * Holds the decoded ret_url query value of the most recent overridden URL that carried one; it
	 * keeps its old value when a later URL has none.
	 */
	private String mReturnUrl;
	/**
	 * Receives every command and page event. Page callbacks check it for null, and parseCommand is
	 * only reached when it is set.
	 */
	private Listener mListener;

	/**
	 * Each COMMAND_ string is compared, case-sensitively, with the host part of a custom-scheme
	 * URL. Some of them are also used as the key passed back through onCallJS, so the page can
	 * tell which reply it is getting.
	 */
	private final String COMMAND_GET_PLAYER_ID = "getplayerid";
	private final String COMMAND_DOWNLOAD = "download";
	private final String COMMAND_DOWNLOAD_HOME = "download_home";
	private final String COMMAND_DOWNLOAD_LIST = "download_list";
	private final String COMMAND_GET_CONTENT_INFO = "content_info";
	private final String COMMAND_GET_PLAYER_INFO = "player_info";
	private final String COMMAND_PLAYER_START = "start";
	private final String COMMAND_PLAYER_STOP = "stop";
	private final String COMMAND_PLAYER_SHOW = "show";
	private final String COMMAND_PLAYER_HIDE = "hide";
	private final String COMMAND_PLAYER_FULL_SCREEN = "fullscreen";
	private final String COMMAND_CALL_EXTERNAL_BROWSER = "webview_url";
	private final String COMMAND_REMOVE_CONTENTS = "remove_contents";
	private final String COMMAND_REFRESH_DRM = "refresh_drm";
	private final String COMMAND_REFRESH_DRM_LIST = "refresh_drm_list";
	private final String COMMAND_GET_CURRENT_TIME = "get_current_time";
	private final String COMMAND_PLAYER_PAUSE = "pause";
	private final String COMMAND_PLAYER_RESUME = "resume";
	private final String COMMAND_MIC_START = "mic_start";
	private final String COMMAND_MIC_STOP = "mic_stop";
	private final String COMMAND_PLAYER_SEEK = "seek";

	private final String COMMAND_CONTROLLER_SHOW = "controller_show";
	private final String COMMAND_CONTROLLER_HIDE = "controller_hide";

	private final String COMMAND_MUTE = "mute";
	private final String COMMAND_UN_MUTE = "unmute";
	private final String COMMAND_IS_MUTE = "is_mute";

	private final String COMMAND_APP_EXIT = "app_exit";

	private final String COMMAND_GET_CURRENT_VOLUME 	= "current_volume";
	private final String COMMAND_GET_MAX_VOLUME 		= "max_volume";
	private final String COMMAND_SET_VOLUME 			= "set_volume";
	
	private final String COMMAND_MEDIA_TELLER 		= "mediateller";

	private final String COMMAND_CLOSE = "close";	

	/**
	 * The delay in milliseconds, 10 seconds, before a page that has started but not finished is
	 * reported as timed out.
	 */
	private final int NETWORK_TIME_OUT_DELAY_TIME 		= 10000;
	/**
	 * The message "what" value used for the delayed timeout message on mHandler; onPageFinished
	 * removes messages by this value.
	 */
	private final int NETWORK_TIME_OUT_MSG 				= 10001;
	
	/**
	 * True from onPageStarted until onPageFinished. mHandler only reports a timeout while it is
	 * still true.
	 */
	private boolean mTimeout;

	/**
	 * The scheme is compared case-insensitively in shouldOverrideUrlLoading; URLs with this scheme
	 * are never loaded by the WebView.
	 */
	private final String BratetixScheme = "kollusapp";

	public BratetixWebViewClient(Activity activity) {
		this.mActivity = activity;
	}

	/**
	 * The host of the URL selects the command. For example, <scheme>://content_info?params=...
	 * runs the content_info branch. A host that matches no constant does nothing.
	 */
	private void parseCommand(WebView view, String param) {
		Uri uri = Uri.parse(param);
		String key = uri.getHost();
		Log.d(TAG, "parseCommand:"+ key);

		if(key.equals(COMMAND_GET_PLAYER_ID)) 		{	
			// 플레이어 아이디
			mListener.onCallJS(COMMAND_GET_PLAYER_ID, Utils.getPlayerId(mActivity));
		} else if(key.equals(COMMAND_DOWNLOAD)) 		{	
			// 다운로드
			try {
				// getQueryParameter turns '+' into a space, but '+' is part of the Base64
				// alphabet, so spaces are turned back. For example, "ab+c" arrives as "ab c" and
				// becomes "ab+c" again before Uri.decode removes any leftover percent escapes.
				String paramValue = uri.getQueryParameter("params").replace(" ", "+");
				// Base64.decode throws IllegalArgumentException on bad input, which maps to
				// ERROR_BASE64_DECODE. A missing "params" value fails on the replace call and
				// falls through to the generic catch as ERROR_HTTP_PARAMS.
				String paramValueDecode = new String(Base64.decode(Uri.decode(paramValue), Base64.DEFAULT));
				mListener.onDownload(paramValueDecode);
			} catch (IllegalArgumentException e) {
				Log.e(TAG, e.toString());

				mListener.onPlayerError(ErrorCode.ERROR_BASE64_DECODE);
			} catch (Exception e) {
				Log.e(TAG, "NotSupportBratetixCommandFormat:" + param);

				mListener.onPlayerError(ErrorCode.ERROR_HTTP_PARAMS);
			}
		} else if(key.equals(COMMAND_DOWNLOAD_HOME)) 	{	
			// 다운로드 홈
			mListener.onDownloadHome();	
		} else if(key.equals(COMMAND_DOWNLOAD_LIST)) 	{	
			// 다운로드 리스트
			responseDownloadList();
		} else if(key.equals(COMMAND_GET_CONTENT_INFO)) 	{	
			// 컨텐츠 정보
			try {
				// Same Base64 parameter decoding as the download branch. The decoded text must be
				// a JSON object with a media_content_key string, or ERROR_JSON_DATA is reported.
				String paramValue = uri.getQueryParameter("params").replace(" ", "+");
				String paramValueDecode = new String(Base64.decode(Uri.decode(paramValue), Base64.DEFAULT));
				JSONObject json = new JSONObject(paramValueDecode);
				responseContentInfo(json.getString("media_content_key"));
			} catch (IllegalArgumentException e) {
				Log.e(TAG, e.toString());

				mListener.onPlayerError(ErrorCode.ERROR_BASE64_DECODE);
			} catch (JSONException e) {
				mListener.onPlayerError(ErrorCode.ERROR_JSON_DATA);
			} catch (Exception e) {
				Log.e(TAG, "NotSupportBratetixCommandFormat:" + param);

				mListener.onPlayerError(ErrorCode.ERROR_HTTP_PARAMS);
			}
		} else if(key.equals(COMMAND_GET_PLAYER_INFO)) {
			// 플레이어 정보
			responsePlayerInfo();
		} else if(key.equals(COMMAND_PLAYER_START)) 	{	
			// 플레이어 시작
			try {
				String paramValue = uri.getQueryParameter("params").replace(" ", "+");
				String paramValueDecode = new String(Base64.decode(Uri.decode(paramValue), Base64.DEFAULT));
				
				Log.d(TAG, "start:"+paramValueDecode);

				// Both fields are optional: a missing media_url or options is passed as null.
				// options is re-serialised to a JSON string rather than passed as an object.
				JSONObject json = new JSONObject(paramValueDecode);
				String url = null;
				if(json.has("media_url")) {
					url = json.getString("media_url");
				}
				String option = null;
				if(json.has("options")) {
					option = json.getJSONObject("options").toString();
				}
				mListener.onPlayerStart(url, option);
			} catch (IllegalArgumentException e) {
				Log.e(TAG, e.toString());

				mListener.onPlayerError(ErrorCode.ERROR_BASE64_DECODE);
			} catch (JSONException e) {
				mListener.onPlayerError(ErrorCode.ERROR_JSON_DATA);
			} catch (Exception e) {
				Log.e(TAG, "NotSupportBratetixCommandFormat:" + param);

				mListener.onPlayerError(ErrorCode.ERROR_HTTP_PARAMS);
			}
		} else if(key.equals(COMMAND_PLAYER_STOP)) 	{	
			mListener.onPlayerStop();				// 플레이어 정지
		} else if(key.equals(COMMAND_PLAYER_SHOW)) 	{	
			mListener.onPlayerShow();			// 플레이어 보여주기
		} else if(key.equals(COMMAND_PLAYER_HIDE)) 	{	
			mListener.onPlayerHide();			// 플레이어 숨기기
		} else if(key.equals(COMMAND_PLAYER_FULL_SCREEN)) 	{	
			mListener.onPlayerFullScreen();	// 플레이어 전체화면
		} else if(key.equals(COMMAND_CALL_EXTERNAL_BROWSER)) {	
			// 웹페이지 열기
			try 
			{
				// The decoded parameter is passed on as a URL string without further checks.
				String paramValue = uri.getQueryParameter("params").replace(" ", "+");
				String paramValueDecode = new String(Base64.decode(Uri.decode(paramValue), Base64.DEFAULT));

				mListener.setWebViewUrl(paramValueDecode);
			} catch (Exception e) {
				Log.e(TAG, "NotSupportBratetixCommandFormat:" + param);

				mListener.onPlayerError(ErrorCode.ERROR_HTTP_PARAMS);
			}
		} else if(key.equals(COMMAND_REMOVE_CONTENTS)) {	
			// 컨텐츠 삭제
			responseRemoveFiles();
		} else if(key.equals(COMMAND_REFRESH_DRM)) 	{	
			// DRM 리프레시
			try 
			{
				// The payload must be a JSON object with a boolean is_expired, which is forwarded
				// as the force flag of responseRefreshDRM.
				String paramValue = uri.getQueryParameter("params").replace(" ", "+");
				String paramValueDecode = new String(Base64.decode(Uri.decode(paramValue), Base64.DEFAULT));

				JSONObject json = new JSONObject(paramValueDecode);

				responseRefreshDRM(json.getBoolean("is_expired"));
			} catch (IllegalArgumentException e) {
				Log.e(TAG, e.toString());

				mListener.onPlayerError(ErrorCode.ERROR_BASE64_DECODE);
			} catch (JSONException e) {
				mListener.onPlayerError(ErrorCode.ERROR_JSON_DATA);
			} catch (Exception e) {
				Log.e(TAG, "NotSupportBratetixCommandFormat:" + param);

				mListener.onPlayerError(ErrorCode.ERROR_HTTP_PARAMS);
			}
		} else if(key.equals(COMMAND_REFRESH_DRM_LIST)) 	{	
			// DRM 리프레시
			responseRefreshDRMList(uri);
		} else if(key.equals(COMMAND_MIC_START)) 	{	
			// 마이크 시작
			mListener.onAudioRecorderStart();
		} else if(key.equals(COMMAND_MIC_STOP)) 	{	
			// 마이크 끝
			mListener.onAudioRecorderStop();
		} else if(key.equals(COMMAND_PLAYER_PAUSE)) 	{	
			// Player Pause
			mListener.onPlayerPause();
		} else if(key.equals(COMMAND_PLAYER_RESUME)) 	{	
			// Player Resume
			mListener.onPlayerResume();
		} 
		else if(key.equals(COMMAND_GET_CURRENT_TIME)) 	{	
			// get current time
			mListener.onGetCurrentTime();
		}
		else if(key.equals(COMMAND_PLAYER_SEEK)) 	{	
			// Player Seek
			String seek_time_string = uri.getQueryParameter("player_seek_time");
			// A missing value, an empty string or the literal text "null" seeks to position 0. A
			// non-numeric value such as "abc" throws inside the try, so onPlayerSeek is not called
			// at all.
			int seek_time = 0;
			try {
				if (seek_time_string != null
						&& !seek_time_string.equals("null")
						&& !seek_time_string.equals("")) {
					seek_time = Integer.parseInt(seek_time_string);
				}
				else{
					seek_time = 0;
				}
				mListener.onPlayerSeek(seek_time);
				}
				catch(Exception e){
					e.printStackTrace();
				}
		} 
		else if(key.equals(COMMAND_CONTROLLER_SHOW)){
			// Controller Show
			mListener.onControllerShow();
		}
		else if(key.equals(COMMAND_CONTROLLER_HIDE)) 	{	
			// Controller Hide
			mListener.onControllerHide();
		}
		
		else if(key.equals(COMMAND_MUTE)) 	{	
			
			//MUTE
			mListener.onMute();
		}
		
		else if(key.equals(COMMAND_UN_MUTE)) 	{	
			
			//Un Mute
			mListener.onUnMute();
		}
		
		else if(key.equals(COMMAND_IS_MUTE)) 	{	
			
			//Is Mute
			mListener.onIsMute();
		}
		
		else if(key.equals(COMMAND_APP_EXIT)) 	{	
			
			//App Exit
			mListener.onAppExit();
		}
		else if(key.equals(COMMAND_GET_CURRENT_VOLUME)) 	{	
			
			//Current Volume
			mListener.onCurrentVolume();
		}
		else if(key.equals(COMMAND_GET_MAX_VOLUME)) 	{	
			
			//Max Volume
			mListener.onMaxVolume();
		}
		else if(key.equals(COMMAND_SET_VOLUME)) 	{
			
			// The level may be fractional and is truncated toward zero. For example, "7.9" becomes
			// 7. If the value is absent, empty or "null", the current music-stream volume is
			// passed back unchanged.
			String set_volume_level_string = uri.getQueryParameter("volume_level");
			Log.e(TAG, "COMMAND_SET_VOLUME set_volume_level_string : " +  set_volume_level_string);
			
			// Reads the current STREAM_MUSIC volume as the fallback level.
			int default_set_volume_level = ((AudioManager)mActivity.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
			try {
				if (set_volume_level_string != null
						&& !set_volume_level_string.equals("null")
						&& !set_volume_level_string.equals("")) {
					// A value that is not a number throws here, and then onSetVolume is skipped.
					default_set_volume_level = (int) Float.parseFloat(set_volume_level_string);
				}
				mListener.onSetVolume(default_set_volume_level);
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		else if(key.equals(COMMAND_MEDIA_TELLER)) 	{
			try {
				// Unlike most commands, the URL is read as a plain query parameter without Base64.
				// When it is absent, the Listener is not called.
				String media_teller_url = uri.getQueryParameter("url");
				Log.i(TAG, "media_teller_url : " + media_teller_url);
				if(media_teller_url!=null){
					mListener.onMediaTellerCall(media_teller_url);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		else if(key.equals(COMMAND_CLOSE)) 	{	
			
			//Close
			mListener.onClose();
		}
		
	}

	/**
	 * Replies under the content_info key. If storage does not find the key, an empty JSON object
	 * "{}" is sent. A JSONException partway through sends whatever fields were already added.
	 */
	private void responseContentInfo(String content_key) {

		// getBratetixContent fills the passed BratetixContent in place and returns whether the key
		// was found.
		BratetixStorage storage = BratetixStorage.getInstance(mActivity);

		BratetixContent content = new BratetixContent();
		JSONObject json = new JSONObject();

		if(storage.getBratetixContent(content, content_key)) {
			try {
				json.put("title", content.getSubCourse());
				json.put("media_key", content.getMediaContentKey());
				json.put("play_at", content.getPlaytime());
				json.put("duration", content.getDuration());
				json.put("file_size", content.getFileSize());
				json.put("percent", content.getDownloadPercent());
				json.put("is_complete", content.isCompleted());
				json.put("expire_date", content.getExpirationDate());
				json.put("expire_count", content.getExpirationCount());
				json.put("total_expire_count", content.getTotalExpirationCount());
				json.put("expire_playtime", content.getExpirationPlaytime());
				json.put("total_expire_playtime", content.getTotalExpirationPlaytime());
				json.put("is_expired", content.isContentExpirated());
				json.put("snapshot_path", content.getScreenShotPath());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		mListener.onCallJS(COMMAND_GET_CONTENT_INFO, json.toString());
	}

	/**
	 * Builds a JSON array with one object per downloaded item, using the same field names as
	 * responseContentInfo. An item whose fields fail to serialise is left out, and the rest are
	 * still sent.
	 */
	private void responseDownloadList() {
		BratetixStorage storage = BratetixStorage.getInstance(mActivity);
		ArrayList<BratetixContent> list = storage.getDownloadContentList();

		JSONArray array = new JSONArray();
		for(BratetixContent content : list) {
			try {
				JSONObject json = new JSONObject();

				json.put("title", content.getSubCourse());
				json.put("media_key", content.getMediaContentKey());
				json.put("play_at", content.getPlaytime());
				json.put("duration", content.getDuration());
				json.put("file_size", content.getFileSize());
				json.put("percent", content.getDownloadPercent());
				json.put("is_complete", content.isCompleted());
				json.put("expire_date", content.getExpirationDate());
				json.put("expire_count", content.getExpirationCount());
				json.put("total_expire_count", content.getTotalExpirationCount());
				json.put("expire_playtime", content.getExpirationPlaytime());
				json.put("total_expire_playtime", content.getTotalExpirationPlaytime());
				json.put("is_expired", content.isContentExpirated());
				json.put("snapshot_path", content.getScreenShotPath());

				array.put(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		mListener.onCallJS(COMMAND_DOWNLOAD_LIST, array.toString());
	}

	/**
	 * Replies under player_info with one JSON object grouping general, subtitle, storage and
	 * player sections. Each preference falls back to a resource default when it is unset. A
	 * JSONException anywhere skips the reply entirely.
	 */
	private void responsePlayerInfo() {
		BratetixStorage storage = BratetixStorage.getInstance(mActivity);

		try {
			JSONObject json = new JSONObject();

			JSONObject general_json = new JSONObject();
			JSONObject subtitle_json = new JSONObject();
			JSONObject storage_json = new JSONObject();
			JSONObject player_json = new JSONObject();

			/* 리소스 */
			Resources res = mActivity.getResources();

			/* 환경설정 */
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mActivity);

			/* Json Setting - general */
			general_json.put("model_name", Build.MODEL);
			general_json.put("notify_3g", pref.getBoolean(res.getString(R.string.preference_notify_no_wifi_key), true));
			general_json.put("is_nscreen", pref.getBoolean(res.getString(R.string.preference_resume_play_key), res.getBoolean(R.bool.default_force_nscreen)));
			// The preference stores the hardware-codec choice, so it is inverted. With no saved
			// value it defaults to true, which makes is_prefer_sw_codec false.
			general_json.put("is_prefer_sw_codec", !pref.getBoolean("is_hwcodec", true));

			/* Json Setting - subtitle */
			subtitle_json.put("size", pref.getInt(res.getString(R.string.preference_caption_size_key), res.getInteger(R.integer.default_caption_size)));
			subtitle_json.put("color", pref.getInt(res.getString(R.string.preference_caption_color_key), res.getColor(R.color.default_caption_color)));
			subtitle_json.put("stroke_color", pref.getInt(res.getString(R.string.preference_stroke_color_key), res.getColor(R.color.default_stroke_color)));
			subtitle_json.put("is_stroke", pref.getBoolean(res.getString(R.string.preference_stroke_key), res.getBoolean(R.bool.default_stroke)));

			/* Json Setting - stroage */
			String path = Utils.getStoragePath(mActivity);
			// The argument 1 is used for downloaded content and 0 for cache, matching the JSON
			// keys they are stored under.
			long download = storage.getUsedSize(1);
			long cache = storage.getUsedSize(0);
			long free = Utils.getAvailableMemorySize(path);
			// Space used by everything else is total minus downloads minus free. For example,
			// total 64000, download 4000 and free 20000 give etc 40000. Cache is not subtracted
			// here.
			long etc = (Utils.getTotalMemorySize(path) - download) - free;

			storage_json.put("download", download);
			storage_json.put("cache", cache);
			storage_json.put("etc", etc);
			storage_json.put("free", free);

			/* Json Setting - player */
			try {
				// If the package lookup fails, the player section is sent as an empty object, but
				// the rest of the reply is still sent.
				PackageManager pm = mActivity.getPackageManager();
				PackageInfo pi = pm.getPackageInfo(mActivity.getPackageName(), 0);

				player_json.put("id", Utils.getPlayerId(mActivity));
				player_json.put("version", pi.versionName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			/* Json Setting - root */
			json.put("general", general_json);
			json.put("subtitle", subtitle_json);
			json.put("storage", storage_json);
			json.put("player", player_json);

			mListener.onCallJS(COMMAND_GET_PLAYER_INFO, json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Refreshes DRM information for all downloads. The page's is_expired value is inverted before
	 * being passed to updateDownloadDRMInfo. The page is told through onCallJS(refresh_drm) only
	 * when the update reports completion.
	 */
	private void responseRefreshDRM(boolean is_force) {
		BratetixPlayerDRMUpdateListener updateListener = new BratetixPlayerDRMUpdateListener() {

			public void onDRMUpdateStart() {
				Log.d(TAG, "onDRMUpdateStart");
			}

			public void onDRMUpdateProcess(String request, String response) {
				Log.d(TAG, String.format("onDRMUpdateProcess request '%s'", request));
				Log.d(TAG, String.format("onDRMUpdateProcess response '%s'", response));
			}

			public void onDRMUpdateComplete() {
				// runOnUiThread makes the JavaScript callback run on the UI thread, whatever
				// thread reports completion.
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						Log.d(TAG, "onDRMUpdateComplete");
						mListener.onCallJS(COMMAND_REFRESH_DRM);
					}
				});
			}
		};

		BratetixStorage storage = BratetixStorage.getInstance(mActivity);
		storage.updateDownloadDRMInfo(updateListener, !is_force);
	}

	/**
	 * Refreshes DRM information for only the listed items. The Base64 payload is a JSON array of
	 * objects, each with an "mck" string. For example, [{"mck":"a"},{"mck":"b"}] produces the list
	 * ["a","b"]. Errors are reported through onPlayerError in the same way as the other Base64
	 * commands.
	 */
	private void responseRefreshDRMList(Uri uri) {
		try {
			String paramValue = uri.getQueryParameter("params").replace(" ", "+");
			String jsonStr = new String(Base64.decode(Uri.decode(paramValue), Base64.DEFAULT));
			JSONArray array = new JSONArray(jsonStr);
			ArrayList<String> list = new ArrayList<String>();

			for(int i = 0; i < array.length(); i++) {
				list.add(array.getJSONObject(i).getString("mck"));
			}

			// Same progress handling as in responseRefreshDRM, but completion replies under the
			// refresh_drm_list key.
			BratetixPlayerDRMUpdateListener updateListener = new BratetixPlayerDRMUpdateListener() {

				public void onDRMUpdateStart() {
					Log.d(TAG, "onDRMUpdateStart");
				}

				public void onDRMUpdateProcess(String request, String response) {
					Log.d(TAG, String.format("onDRMUpdateProcess request '%s'", request));
					Log.d(TAG, String.format("onDRMUpdateProcess response '%s'", response));
				}

				public void onDRMUpdateComplete() {
					mActivity.runOnUiThread(new Runnable() {
						public void run() {
							Log.d(TAG, "onDRMUpdateComplete");	
							mListener.onCallJS(COMMAND_REFRESH_DRM_LIST);
						}
					});
				}
			};

			BratetixStorage storage = BratetixStorage.getInstance(mActivity);
			storage.updateDownloadDRMInfo(updateListener, list);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, e.toString());

			mListener.onPlayerError(ErrorCode.ERROR_BASE64_DECODE);
		} catch (JSONException e) {
			mListener.onPlayerError(ErrorCode.ERROR_JSON_DATA);
		} catch (Exception e) {
			mListener.onPlayerError(ErrorCode.ERROR_HTTP_PARAMS);
		}
	}

	/**
	 * Removes every downloaded item from storage, then writes a fresh directory JSON built from a
	 * new directory-type FileManager into the storage path. The page is notified even if building
	 * that JSON fails.
	 */
	private void responseRemoveFiles() {
		BratetixStorage storage = BratetixStorage.getInstance(mActivity);
		FileManager manager = new FileManager(FileManager.TYPE_DIRECTORY);
		ArrayList<BratetixContent> list = storage.getDownloadContentList();

		for(BratetixContent content : list) {
			storage.remove(content.getMediaContentKey());
		}

		JSONObject json = new JSONObject();

		try {
			FileManager.save(json, manager);

			Utils.saveDirectoryJSON(mActivity, Utils.getStoragePath(mActivity), json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		mListener.onCallJS(COMMAND_REMOVE_CONTENTS);		
	}

	/**
	 * Returns the last ret_url captured in shouldOverrideUrlLoading, or null if none has been
	 * seen.
	 */
	public String getReturnUrl() {
		return mReturnUrl;
	}

	//=================================================================================================
	// onPageFinished
	// : 페이지가 완전히 로딩되고 Javascript 엔진이 activate된후 발생하는 이벤트
	//=================================================================================================
	@Override
	public void onPageFinished(WebView view, String url) 
	{
		Log.d(TAG, "onPageFinished:" + url);
		// The Listener is told of the finished page before the timeout is cancelled.
		super.onPageFinished(view, url);
		
		if(mListener != null) {
			mListener.onPageMoved(url);
		}
		// Removing the pending message and clearing mTimeout together means a finished page is
		// never reported as timed out.
		mHandler.removeMessages(NETWORK_TIME_OUT_MSG);
		mTimeout = false;
	}

	//=================================================================================================
	// onPageStarted
	// : 페이지 로딩이 시작될 때 발생하는 이벤트
	//=================================================================================================
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) 
	{
		Log.d(TAG, "onPageStarted:" + url);
		// The flag is set before the Listener is called, so a timeout message queued for an
		// earlier page also sees a load in progress.
		mTimeout = true;
		super.onPageStarted(view, url, favicon);
		if(mListener != null) {
			mListener.onPageMoving(url);
		}
		

		// Both branches post the same message. Any earlier pending timeout is dropped first, so
		// only the newest page's URL is reported.
		if(mHandler.hasMessages(NETWORK_TIME_OUT_MSG)){
			mHandler.removeMessages(NETWORK_TIME_OUT_MSG);
			
			Message msg = new Message();
			msg.what = NETWORK_TIME_OUT_MSG;
			msg.obj = url;
			mHandler.sendMessageDelayed(msg, NETWORK_TIME_OUT_DELAY_TIME);
		} else {
			Message msg = new Message();
			msg.what = NETWORK_TIME_OUT_MSG;
			msg.obj = url;
			mHandler.sendMessageDelayed(msg, NETWORK_TIME_OUT_DELAY_TIME);
		}
	}

	//=================================================================================================
	// onReceivedError
	//: 페이지를 읽는 과중에서 에러가 발생되었을 때.
	//=================================================================================================
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
	{
		// The WebView error code is offset by ERROR_HTTP_BASE, so load errors and timeouts fall
		// into one numeric range for onPageError.
		Log.d(TAG, String.format("onReceivedError code %d description '%s' failUrl '%s'", errorCode, description, failingUrl));
		super.onReceivedError(view, errorCode, description, failingUrl);
		
		if(mListener != null) {
			mListener.onPageError(failingUrl, ErrorCode.ERROR_HTTP_BASE + errorCode);
		}

	}

	//=================================================================================================
	//onReceivedSslError
	//: 사용자가 신뢰할 수 없는 SSL인증서를 방문했을때.
	//=================================================================================================
	@Override
	public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) 
	{
		// Shows a dialog with the invalid-certificate message. Both buttons call handler.cancel(),
		// so the page is not loaded whichever one is pressed.
		Log.d(TAG, String.format("onReceivedSslError error msg == '%s'", error.toString()));

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setMessage(R.string.notification_error_ssl_cert_invalid);
		builder.setPositiveButton("ok", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				handler.cancel();
			}
		});

		builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				handler.cancel();
			}
		});

		builder.create().show();
	}

	/**
	 * Must be set before commands from the page have any effect.
	 */
	public void setListener(Listener listener) {
		this.mListener = listener;
	}

	public void setReturnUrl(String url) {
		this.mReturnUrl = url;
	}

	/**
	 * Returns true for custom-scheme, mailto: and tel: URLs so the WebView does not load them. Any
	 * other URL returns false and loads normally.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		Log.d(TAG, "shouldOverrideUrlLoading " + url);
		boolean isOverride = false;
		
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();

		// 리턴 URL 장기변수에 셋팅
		try 
		{
			// Any URL carrying ret_url updates mReturnUrl, whatever its scheme. A failure to parse
			// or decode is ignored, and the previous value is kept.
			mReturnUrl = URLDecoder.decode(BratetixUri.parse(url).getQueryParameter("ret_url"), "UTF-8");
		} catch (Exception e) {
		}

		if(scheme.equalsIgnoreCase(BratetixScheme)) 
		{
			if(mListener != null) {
				// Without a Listener the command is dropped, but the URL is still treated as
				// handled.
				parseCommand(view, url);
			}
			
			isOverride = true;
		}
		else 
		{
			if (url.startsWith("mailto:")){
				// Only the first "mailto:" prefix is removed. The rest is passed as the single
				// recipient of a send intent shown through a chooser.
				String mailto = url.replaceFirst("mailto:", "");
				final Intent intent = new Intent(Intent.ACTION_SEND);

				intent.setType("vnd.android.cursor.item/email");
				intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailto});
				mActivity.startActivity(Intent.createChooser(intent, "Send Email"));
				
				isOverride = true;
			}
			else if (url.startsWith("tel:")){
				// ACTION_DIAL opens the dialer with the number filled in; the call is not placed.
				final Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse(url));
				mActivity.startActivity(intent);

				isOverride = true;
			}
		}
		
		return isOverride;
	}

	// 페이지 로딩 타임아웃 처리
	private Handler mHandler = new Handler()
	{
		// Created with the no-argument constructor, so it is bound to the looper of the thread
		// that constructs this client. It reports a timeout only if mTimeout is still true when
		// the delayed message arrives.
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == NETWORK_TIME_OUT_MSG)
			{
				String errorUrl = (String) msg.obj;
				if (mTimeout)
				{
					if(mListener != null) {
						// Timeouts use ERROR_HTTP_BASE plus the WebView timeout constant, in the
						// same range as onReceivedError.
						mListener.onPageError(errorUrl, ErrorCode.ERROR_HTTP_BASE + WebViewClient.ERROR_TIMEOUT);
					}
				}
			}
		}
	};

	/**
	 * Callbacks that the host implements. Commands from the page arrive through the player,
	 * utility, controller, audio and volume methods. onCallJS carries replies back to the page,
	 * keyed by the command name, with or without a JSON payload.
	 */
	public interface Listener {
		
		// 웹자바스크립트 콜백
		public void onCallJS(String key);
		public void onCallJS(String key, String value);

		// 플레이어 커멘드
		public void onPlayerStart(String url, String option);
		public void onPlayerStop();
		public void onPlayerShow();
		public void onPlayerHide();
		public void onPlayerFullScreen();
		public void onPlayerPause();
		public void onPlayerResume();
		public void onPlayerSeek(int position);
		
		// 유틸 커멘드
		public void onDownload(String url);
		public void onDownloadHome();
		public void setWebViewUrl(String url);

		// 페이지 로딩 이벤트
		public void onPageMoving(String url);
		public void onPageMoved(String url);
		public void onPageError(String url, int errorcode);

		// 플레이어 에러 이벤트
		public void onPlayerError(int errorcode);
		
		// Controller Event
		public void onControllerShow();
		public void onControllerHide();
		
		
		// Audio Recorder Event
		public void onAudioRecorderStart();
		public void onAudioRecorderStop();
		
		// Mute Event
		public void onMute();
		public void onUnMute();
		public void onIsMute();
		
		//App Exit
		public void onAppExit();
		
		//Current Volume, Max Volume
		public void onCurrentVolume();
		public void onMaxVolume();
		
		/**
		 * Receives an already truncated integer level, or the current music volume when the page
		 * gave none.
		 */
		public void onSetVolume(int volumeLevel);
		
		//getCurrentTime
		public void onGetCurrentTime();
		
		//Media Teller CALL
		public void onMediaTellerCall(String url);
		
		public void onClose();
	}
}
