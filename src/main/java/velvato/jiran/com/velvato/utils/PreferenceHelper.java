package velvato.jiran.com.velvato.utils;

/**
 * AD_FLAG is a static field, not a preference, so it is false again in each new process.
 */
public class PreferenceHelper {
    // 광고 표시 여부
    public static boolean AD_FLAG = false;
}
