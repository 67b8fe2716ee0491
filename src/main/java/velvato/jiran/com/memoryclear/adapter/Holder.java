/*
 * Row view holder caching an app list row's icon, text fields, kill checkbox and usage label.
 */
package velvato.jiran.com.memoryclear.adapter;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

class Holder {
    ImageView icon;
    TextView appname;
    TextView pkgname;
    TextView version;
    TextView size;
    CheckBox cbKill;
    TextView tvUsage;
}
