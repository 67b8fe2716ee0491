package velvato.jiran.com.flyingfile.util;

import android.content.Context;
import android.content.SharedPreferences;

import velvato.jiran.com.velvato.MyApplication;

/**
 * FlyingFile 설정 저장소
 */
public class SharedPreferenceUtil {

	private static SharedPreferenceUtil instance = null;

	public static SharedPreferenceUtil getInstance() {
		if (instance == null) {
			instance = new SharedPreferenceUtil();
		}
		return instance;
	}

	// 같은 파일이 있을 때 : JUMP 건너뛰기, OVERWRITE 덮어쓰기
	public enum EDuplication {
		/**
		 * Stored by ordinal, so reordering the constants changes what saved values mean. The
		 * default JUMP is 0.
		 */
		JUMP, OVERWRITE
	}

	// 최대 전송 크기 기본값 (200MB)
	private static final long DEFAULT_MAX_STORAGE = 209715200L;

	private static final String PREF_NAME = "flyingfile";
	/**
	 * Cache entries live in their own file, apart from the settings.
	 */
	private static final String PREF_CACHE_NAME = "flyingfile_cache";

	private static final String KEY_ACCOUNT = "account";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_ACCOUNT_HISTORY = "account_history";
	private static final String KEY_MOBILE_DEFAULT_URI = "mobile_default_uri";
	private static final String KEY_MAX_STORAGE = "max_storage";
	private static final String KEY_CRYPT = "crypt";
	private static final String KEY_DUPLICATION = "duplication";
	private static final String KEY_FILE_TRANSFER_IN_WIFI = "file_transfer_in_wifi";
	private static final String KEY_FILE_TRANSFER_DIALOG_AUTO_CLOSE = "file_transfer_dialog_auto_close";
	/**
	 * KEY_SORT and KEY_TAB are prefixes. The tab number is appended, e.g. "sort_2".
	 */
	private static final String KEY_SORT = "sort_";
	private static final String KEY_TAB = "tab_";
	private static final String KEY_TAB_FILEID = "tab_fileid";
	private static final String KEY_WIFIDIRECT_DISCONNECT = "wifidirect_disconnect";
	private static final String KEY_DEFAULT_PATH_CHANGE = "default_path_change";

	private SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	private void putString(Context context, String key, String value) {
		SharedPreferences.Editor editor = getPreferences(context).edit();
		// A null value removes the key, so the matching getter falls back to its default.
		if (value == null)
			editor.remove(key);
		else
			editor.putString(key, value);
		// commit writes synchronously, so a read right after sees the new value.
		editor.commit();
	}

	// 로그인 계정 (없으면 null)
	public String getAccount(Context context) {
		return getPreferences(context).getString(KEY_ACCOUNT, null);
	}

	public void setAccount(Context context, String strAccount) {
		putString(context, KEY_ACCOUNT, strAccount);
	}

	public String getPassword(Context context) {
		return getPreferences(context).getString(KEY_PASSWORD, null);
	}

	public void setPassword(Context context, String strPassword) {
		putString(context, KEY_PASSWORD, strPassword);
	}

	// 로그인했던 계정들 ('|' 로 구분, 없으면 null)
	public String getAccountHistory(Context context) {
		return getPreferences(context).getString(KEY_ACCOUNT_HISTORY, null);
	}

	public void setAccountHistory(Context context, String strHistory) {
		putString(context, KEY_ACCOUNT_HISTORY, strHistory);
	}

	// File ID 별 임시 저장 (JSON 문자열, 없으면 null)
	public String getCache(Context context, String strKey) {
		return context.getSharedPreferences(PREF_CACHE_NAME, Context.MODE_PRIVATE).getString(strKey, null);
	}

	public void setCache(Context context, String strKey, String strJSON) {
		context.getSharedPreferences(PREF_CACHE_NAME, Context.MODE_PRIVATE).edit().putString(strKey, strJSON).commit();
	}

	public void removeCache(Context context, String strKey) {
		context.getSharedPreferences(PREF_CACHE_NAME, Context.MODE_PRIVATE).edit().remove(strKey).commit();
	}

	// 받은 파일 저장 경로 (외부 SD 카드 Uri 가 가리키는 경로)
	public String getMobileDefaultPath(Context context) {
		// Not stored here. The application context must be MyApplication or the cast throws.
		return ((MyApplication) context.getApplicationContext()).getReceivedStorage(context);
	}

	// 외부 SD 카드 쓰기 권한을 받은 트리 Uri (없으면 null)
	public String getMobileDefaultUri(Context context) {
		return getPreferences(context).getString(KEY_MOBILE_DEFAULT_URI, null);
	}

	public void setMobileDefaultUri(Context context, String strUri) {
		putString(context, KEY_MOBILE_DEFAULT_URI, strUri);
	}

	// 최대 전송 크기 (저장한 값이 없으면 200MB, 로그아웃하면 0)
	public long getMaxStorage(Context context) {
		// A saved 0 differs from a missing key, which reads as 200MB.
		return getPreferences(context).getLong(KEY_MAX_STORAGE, DEFAULT_MAX_STORAGE);
	}

	public void setMaxStorage(Context context, long nMaxStorage) {
		// Stored as long. Writing this key with another type would make getLong throw
		// ClassCastException.
		getPreferences(context).edit().putLong(KEY_MAX_STORAGE, nMaxStorage).commit();
	}

	// 파일 암호화 전송
	public boolean getCrypt(Context context) {
		return getPreferences(context).getBoolean(KEY_CRYPT, false);
	}

	// 같은 파일 처리 (EDuplication 의 ordinal)
	public int getDuplication(Context context) {
		return getPreferences(context).getInt(KEY_DUPLICATION, EDuplication.JUMP.ordinal());
	}

	// Wi-Fi 에서만 파일 전송
	public boolean getFileTransferInWifi(Context context) {
		return getPreferences(context).getBoolean(KEY_FILE_TRANSFER_IN_WIFI, false);
	}

	/**
	 * @param callback 저장한 뒤 실행 (null 가능)
	 */
	public void setFileTransferInWifi(Context context, boolean isWifiOnly, Runnable callback) {
		getPreferences(context).edit().putBoolean(KEY_FILE_TRANSFER_IN_WIFI, isWifiOnly).commit();
		// The callback runs on the calling thread, after the value is committed.
		if (callback != null) {
			callback.run();
		}
	}

	// 전송 완료 시 전송 창 자동 닫기
	public boolean getFileTransferDialogAutoClose(Context context) {
		return getPreferences(context).getBoolean(KEY_FILE_TRANSFER_DIALOG_AUTO_CLOSE, false);
	}

	public void setFileTransferDialogAutoClose(Context context, boolean isAutoClose) {
		getPreferences(context).edit().putBoolean(KEY_FILE_TRANSFER_DIALOG_AUTO_CLOSE, isAutoClose).commit();
	}

	// 탭 별 정렬 (SortConfLayout.SORT_FLAG_*, 기본 이름 오름차순)
	public int getSort(Context context, int nTab) {
		// Tabs never set read as 10.
		return getPreferences(context).getInt(KEY_SORT + nTab, 10);
	}

	public void setSort(Context context, int nTab, int nSort) {
		getPreferences(context).edit().putInt(KEY_SORT + nTab, nSort).commit();
	}

	// 탭 별 목록 보기 방식 (BaseFileAdapter.MODE 의 ordinal, 기본 LISTVIEW)
	public int getTab(Context context, int nTab) {
		// Tabs never set read as 1.
		return getPreferences(context).getInt(KEY_TAB + nTab, 1);
	}

	public void setTab(Context context, int nTab, int nMode) {
		getPreferences(context).edit().putInt(KEY_TAB + nTab, nMode).commit();
	}

	// File ID 보내기 화면에서 마지막으로 고른 분류 탭
	public int getTabFileId(Context context) {
		return getPreferences(context).getInt(KEY_TAB_FILEID, 0);
	}

	public void setTabFileId(Context context, int nTab) {
		getPreferences(context).edit().putInt(KEY_TAB_FILEID, nTab).commit();
	}

	// Wi-Fi Direct 화면을 연결 없이 열었는지 (false 면 돌아올 때 Wi-Fi 상태를 살핀다)
	public boolean getWiFiDirectDisConnect(Context context) {
		// Defaults to true until something sets it.
		return getPreferences(context).getBoolean(KEY_WIFIDIRECT_DISCONNECT, true);
	}

	public void setWiFiDirectDisConnect(Context context, boolean isDisConnect) {
		getPreferences(context).edit().putBoolean(KEY_WIFIDIRECT_DISCONNECT, isDisConnect).commit();
	}

	// 받은 파일 저장 경로가 화면 밖에서 기본 경로로 바뀌었는지
	public void setDefaultPathChange(Context context, boolean isChange) {
		getPreferences(context).edit().putBoolean(KEY_DEFAULT_PATH_CHANGE, isChange).commit();
	}
}
