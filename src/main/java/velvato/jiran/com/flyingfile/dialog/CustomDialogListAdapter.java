/*
 * Renders each CustomDialogListItem as a row inflated from the layout resource given to the
 * constructor. It fills in the text, shows or hides the icon, and hides the divider only on the
 * last row.
 */
package velvato.jiran.com.flyingfile.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import velvato.jiran.com.flyingfile.model.CustomDialogListItem;
import velvato.jiran.com.velvato.R;

public class CustomDialogListAdapter extends ArrayAdapter<CustomDialogListItem> {
    private int res;

    public CustomDialogListAdapter(Context context, int resource) {
        super(context, resource);
        this.res = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are, so each visibility below is set in both branches
        // to undo whatever an earlier position left behind.
        if( convertView == null ) {
            convertView = View.inflate(getContext(), this.res, null);
        }

        LinearLayout ll_Divider = (LinearLayout) convertView.findViewById(R.id.LinearLayout_Divider);
        // With 3 items, positions 0 and 1 keep the divider and position 2 hides it; the null
        // checks allow a row layout that has no divider.
        if( position == getCount() - 1 ) {
            if(  ll_Divider != null ) {
                ll_Divider.setVisibility(View.GONE);
            }
        } else {
            if(  ll_Divider != null ) {
                ll_Divider.setVisibility(View.VISIBLE);
            }
        }

        TextView tv_Content = (TextView) convertView.findViewById(R.id.TextView_Content);
        tv_Content.setText(getItem(position).getStrContent());

        ImageView iv_Icon = (ImageView) convertView.findViewById(R.id.ImageView_PC_Icon);
        // A resource id of 0 means the item has no icon, so the image view is removed from the
        // layout instead of left blank.
        if( getItem(position).getImgResource() == 0 ) {
            iv_Icon.setVisibility(View.GONE);
        } else {
            iv_Icon.setVisibility(View.VISIBLE);
            iv_Icon.setImageResource(getItem(position).getImgResource());
        }

        return convertView;
    }
}
