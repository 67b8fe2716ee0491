/*
 * Static access to the new-file alarm and sort settings kept in default shared preferences.
 * updatePreferences must run first, because every getter and setter uses mPrefs, which stays null
 * until then.
 */
package velvato.jiran.com.velvato.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MyFileSettings {
    public static final String PREF_NEW_FILES_ALRAM = "new_files_alram";
    public static final String PREF_SORT_TYPE = "sort_type";
    public static final String PREF_SORT_REVERSE = "sort_reverse";

    private static SharedPreferences mPrefs;

    public static void updatePreferences(Context context) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    // 새 파일 알림
    public static boolean getNewFilesAlram() {
        // Unset values default to true here, sort type 0 and no reverse.
        return mPrefs.getBoolean(PREF_NEW_FILES_ALRAM, true);
    }

    // 정렬 (0: 이름, 3: 날짜)
    public static int getSortType() {
        return mPrefs.getInt(PREF_SORT_TYPE, 0);
    }

    public static void setSortType(int type) {
        // commit() saves synchronously before returning.
        mPrefs.edit().putInt(PREF_SORT_TYPE, type).commit();
    }

    public static boolean getSortReverse() {
        return mPrefs.getBoolean(PREF_SORT_REVERSE, false);
    }

    public static void setSortReverse(boolean reverse) {
        mPrefs.edit().putBoolean(PREF_SORT_REVERSE, reverse).commit();
    }
}
