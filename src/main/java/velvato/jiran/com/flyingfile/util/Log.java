/*
 * Thin wrapper that forwards debug, error and info messages to android.util.Log. print uses the
 * fixed tag "FlyingFile", output uses the given name as the tag, and net logs only a numeric
 * message type.
 */
package velvato.jiran.com.flyingfile.util;

// FlyingFile 로그: android.util.Log 로 넘긴다
public class Log {

    private static Log instance;
    /**
     * Returned as is by getLogInstance; no member of this class assigns it.
     */
    private LogCallback logCallback;

    public static Log getInstance() {
        if (instance == null) {
            instance = new Log();
        }
        return instance;
    }

    public LogCallback getLogInstance() {
        return logCallback;
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void print(String msg) {
        android.util.Log.d("FlyingFile", msg);
    }

    // 파일별 로그
    public static void output(String file, String msg) {
        android.util.Log.d(file, msg);
    }

    // 네트워크 메시지 타입 로그
    public static void net(String tag, int type) {
        android.util.Log.d(tag, "type : " + type);
    }
}
