package velvato.jiran.com.flyingfile;

import android.app.Activity;

import java.util.ArrayList;

/**
 * 실행 중인 FlyingFile 화면 목록. 종료할 때 한번에 닫는다.
 */
public class FlyingFileActivity {

    /**
     * Read by exit(), which finishes every entry and then clears it.
     */
    public static ArrayList<Activity> actList = new ArrayList<Activity>();

}
