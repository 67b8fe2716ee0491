/*
 * Static lookup from file extension to icon drawable id, filled once in the static block.
 */
package velvato.jiran.com.velvato.preview;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import velvato.jiran.com.velvato.R;

/**
 * 확장자별 파일 아이콘
 */
public class MimeTypes {
    private static final Map<String, Integer> ICONS = new HashMap<String, Integer>();

    static {
        put(R.drawable.ic_file_image, "jpg", "jpeg", "png", "gif", "bmp", "webp");
        put(R.drawable.ic_file_video, "mp4", "avi", "mkv", "mov", "wmv", "3gp");
        put(R.drawable.ic_file_audio, "mp3", "wav", "ogg", "m4a", "flac", "wma");
        put(R.drawable.ic_file_document, "txt", "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "hwp");
    }

    private static void put(int nIcon, String... exts) {
        // A repeated extension would take the icon of the later put.
        for (String ext : exts) ICONS.put(ext, nIcon);
    }

    /** 확장자(점 없이)의 아이콘 drawable id, 모르는 확장자는 0 */
    public static int getIconForExt(String ext) {
        if (ext == null) return 0;
        // Keys are stored lowercase and the lookup lowercases, so JPG and jpg both give
        // ic_file_image; an unknown or null extension gives 0.
        Integer nIcon = ICONS.get(ext.toLowerCase(Locale.US));
        return nIcon == null ? 0 : nIcon;
    }
}
