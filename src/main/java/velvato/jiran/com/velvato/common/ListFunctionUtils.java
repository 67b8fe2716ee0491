package velvato.jiran.com.velvato.common;

import java.util.Locale;

/**
 * 목록 화면에서 쓰는 함수들
 */
public class ListFunctionUtils {

    /** 파일 이름의 확장자 (점 없이, 소문자). 없으면 "" */
    public static String getExtension(String strFileName) {
        if (strFileName == null) return "";
        int nDot = strFileName.lastIndexOf('.');
        // Returns "" for no dot, a trailing dot, or a dot only in a folder part: "a.tar.gz" gives
        // "gz", "d.v/file" gives "".
        if (nDot < 0 || nDot == strFileName.length() - 1 || nDot < strFileName.lastIndexOf('/')) return "";
        return strFileName.substring(nDot + 1).toLowerCase(Locale.US);
    }
}
