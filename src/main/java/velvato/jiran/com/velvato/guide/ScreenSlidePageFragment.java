/*
 * Builds one page of a five-page guide: the page index, kept in the fragment's arguments bundle,
 * picks which layout to inflate. The fifth page also fills an info text and passes it as a
 * Spannable to Utils.removeUnderlines.
 */
package velvato.jiran.com.velvato.guide;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import velvato.jiran.com.velvato.R;
import velvato.jiran.com.velvato.common.Utils;

public class ScreenSlidePageFragment extends Fragment{
	int mPosition = 0;
	
	public ScreenSlidePageFragment() {
	}

	/**
	 * The index goes into the arguments as well as the field, so onCreateView can read it again
	 * after the framework recreates the fragment through the no-argument constructor.
	 */
	public ScreenSlidePageFragment(int positon){
		mPosition = positon;
		Bundle args = new Bundle();
		args.putInt("position", positon);
		setArguments(args);
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 레이아웃 inflate
    	ViewGroup rootView;
    	// A stored argument overrides the field. With no bundle, the field's default of 0 selects
    	// the first page.
    	if (getArguments() != null) mPosition = getArguments().getInt("position");
    	
    	switch(mPosition){
    	case 0:
    		rootView = (ViewGroup) inflater.inflate(R.layout.guide_view_01, container, false);
    		break;
    	case 1:
    		rootView = (ViewGroup) inflater.inflate(R.layout.guide_view_02, container, false);
    		break;
    	case 2:
    		rootView = (ViewGroup) inflater.inflate(R.layout.guide_view_03, container, false);
    		break;
    	case 3:
    		rootView = (ViewGroup) inflater.inflate(R.layout.guide_view_04, container, false);
    		break;
    	case 4:
    		rootView = (ViewGroup) inflater.inflate(R.layout.guide_view_05, container, false);
    		TextView guide_view5_info_tv = (TextView)rootView.findViewById(R.id.guide_view5_info_tv);
    		// Three spaces separate the info sentence from the URL string.
    		guide_view5_info_tv.setText(getString(R.string.guide_view5_info) + "   " + getString(R.string.new_feature_url));
    		Utils.removeUnderlines((Spannable) guide_view5_info_tv.getText());
    		break;
    	// Any index outside 0 to 4 falls back to the first page's layout.
    	default:
    		rootView = (ViewGroup) inflater.inflate(R.layout.guide_view_01, container, false);
    	}
    	
        // rootView의 뷰에 데이터 설정
        return rootView;
    }
}
