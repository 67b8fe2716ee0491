/*
 * Shows one photo from the static data list at screen size, with its name and a checkbox. The
 * position extra picks the item, and a null list or out-of-range position closes the screen at
 * once. Toggling the checkbox writes straight into that FileItem, so the list's owner sees the
 * change without any result extras.
 */
package velvato.jiran.com.flyingfile.fileid.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import velvato.jiran.com.flyingfile.model.FileItem;
import velvato.jiran.com.velvato.R;

/**
 * 사진 크게 보기. 보는 사진을 체크/해제하면 목록(data)의 체크 상태가 바뀌고, 돌아가면 보내기 화면이 다시 읽는다.
 */
public class DetailGalleryActivity extends Activity {

    // 보내기 화면의 목록
    public static List<FileItem> data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.flyingfile_activity_detail_gallery);

        int position = getIntent().getIntExtra("position", 0);
        // Guards against a list that was never set, or one changed since the position was taken.
        if (data == null || position < 0 || position >= data.size()) {
            finish();
            return;
        }
        final FileItem item = data.get(position);

        ((ImageView) findViewById(R.id.ImageView_Picture)).setImageBitmap(decodeScaled(item.getAbsolutePath(),
                getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels));
        ((TextView) findViewById(R.id.TextView_Name)).setText(item.getName());

        CheckBox cb_Check = (CheckBox) findViewById(R.id.CheckBox_Check);
        cb_Check.setChecked(item.isCheck());
        cb_Check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                item.setCheck(isChecked);
            }
        });
        // Set before the user acts, so leaving by back still returns RESULT_OK.
        setResult(RESULT_OK);
    }

    /**
     * The first pass reads only the dimensions. The sample doubles while the image, halved once
     * more, still covers the target in both directions. For 4000x3000 and 800x600: 2 (2000x1500),
     * then 4 (1000x750), then 500 < 800 stops, so it decodes at 1000x750.
     */
    private static Bitmap decodeScaled(String path, int reqW, int reqH) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        int sample = 1;
        while (opts.outWidth / (sample * 2) >= reqW && opts.outHeight / (sample * 2) >= reqH) {
            sample *= 2;
        }
        opts.inSampleSize = sample;
        opts.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, opts);
    }
}
