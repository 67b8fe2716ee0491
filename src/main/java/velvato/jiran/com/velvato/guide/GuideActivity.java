/*
 * Shows a five-page swipeable guide and keeps a row of five dot images in step with the page being
 * viewed. onCreate inflates the layout and calls init. init looks up the views, makes the close
 * image finish the activity, and attaches a pager adapter that builds one ScreenSlidePageFragment
 * per position. The pager's scroll callback stores the current position in mPosition and calls
 * changeGuideIndex, which turns that position's dot on and the other four off. init also calls it
 * once itself, so the first dot is lit before any scrolling.
 */
package velvato.jiran.com.velvato.guide;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import velvato.jiran.com.flyingfile.util.Log;
import velvato.jiran.com.velvato.R;

public class GuideActivity extends FragmentActivity {

	private static final int SWIPE_MIN_DISTANCE = 220;
	private static final int SWIPE_MAX_OFF_PATH = 350;
	private static final int SWIPE_THRESHOLD_VELOCITY = 400;
	
	private GestureDetector mGestureDetector;
	
	/**
	 * Page count reported by the adapter; it has to match the five dots and the five cases handled
	 * in changeGuideIndex and in the fragment's layout switch.
	 */
	private static final int NUM_PAGES = 5;
	ViewPager guide_pager;
	private PagerAdapter mPagerAdapter;
	
	private LayoutInflater mInflater;
	/**
	 * Index of the page whose dot is lit; written by the scroll listener and read by
	 * changeGuideIndex. Starting at 0 lights the first dot at launch.
	 */
	int mPosition = 0;
	
	ImageView guide_index1, guide_index2, guide_index3, guide_index4, guide_index5;
	ImageView layout_guide_close;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because the window rejects feature requests once its
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_guide);
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	void init() {
		mInflater = LayoutInflater.from(this);
		
		guide_index1 = (ImageView) findViewById(R.id.guide_index1);
		guide_index2 = (ImageView) findViewById(R.id.guide_index2);
		guide_index3 = (ImageView) findViewById(R.id.guide_index3);
		guide_index4 = (ImageView) findViewById(R.id.guide_index4);
		guide_index5 = (ImageView) findViewById(R.id.guide_index5);
		layout_guide_close = (ImageView) findViewById(R.id.layout_guide_close);
		
		guide_pager = (ViewPager) findViewById(R.id.guide_viewPager);
		
		layout_guide_close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        guide_pager.setAdapter(mPagerAdapter);
        guide_pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageSelected(int position) {
			}
			// Fires repeatedly while the pager moves, with position being the page at the left
			// edge of the view. Updating here rather than in onPageSelected makes the dots follow
			// the drag. Swiping back from index 3 to index 2 lights index 2 as soon as that page
			// enters. Swiping forward from index 2 to index 3 keeps index 2 lit until index 3
			// fully settles.
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				mPosition = position;
				changeGuideIndex();
			}
			public void onPageScrollStateChanged(int state) {
			}
		});
        // Paints the starting state directly instead of waiting for a scroll callback.
        changeGuideIndex();
	}
	
	/**
	 * Sets all five dots on every call so exactly one is on. A position outside 0 to 4 matches no
	 * case and leaves the dots as they were.
	 */
	public void changeGuideIndex() {
		Log.e("changeGuideIndex", "position => " + mPosition);
		switch (mPosition) {
		case 0:
			guide_index1.setImageResource(R.drawable.round_btn_gray_on);
			guide_index2.setImageResource(R.drawable.round_btn_gray_off);
			guide_index3.setImageResource(R.drawable.round_btn_gray_off);
			guide_index4.setImageResource(R.drawable.round_btn_gray_off);
			guide_index5.setImageResource(R.drawable.round_btn_gray_off);
			break;
		case 1:
			guide_index1.setImageResource(R.drawable.round_btn_gray_off);
			guide_index2.setImageResource(R.drawable.round_btn_gray_on);
			guide_index3.setImageResource(R.drawable.round_btn_gray_off);
			guide_index4.setImageResource(R.drawable.round_btn_gray_off);
			guide_index5.setImageResource(R.drawable.round_btn_gray_off);
			break;
		case 2:
			guide_index1.setImageResource(R.drawable.round_btn_gray_off);
			guide_index2.setImageResource(R.drawable.round_btn_gray_off);
			guide_index3.setImageResource(R.drawable.round_btn_gray_on);
			guide_index4.setImageResource(R.drawable.round_btn_gray_off);
			guide_index5.setImageResource(R.drawable.round_btn_gray_off);
			break;
		case 3:
			guide_index1.setImageResource(R.drawable.round_btn_gray_off);
			guide_index2.setImageResource(R.drawable.round_btn_gray_off);
			guide_index3.setImageResource(R.drawable.round_btn_gray_off);
			guide_index4.setImageResource(R.drawable.round_btn_gray_on);
			guide_index5.setImageResource(R.drawable.round_btn_gray_off);
			break;
		case 4:
			guide_index1.setImageResource(R.drawable.round_btn_gray_off);
			guide_index2.setImageResource(R.drawable.round_btn_gray_off);
			guide_index3.setImageResource(R.drawable.round_btn_gray_off);
			guide_index4.setImageResource(R.drawable.round_btn_gray_off);
			guide_index5.setImageResource(R.drawable.round_btn_gray_on);
			break;
		}
	}
	
	@Override
	public void onRestart() {
		Log.i("jiran ","onRestart");
		super.onRestart();
	}
	
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
        	
        	// Returns a new fragment on each request; FragmentStatePagerAdapter may destroy
        	// off-screen pages and ask again for the same position.
        	ScreenSlidePageFragment fragment = new ScreenSlidePageFragment(position);
        	return fragment;
        }

		@Override
		public int getCount() {
			return NUM_PAGES;
		}
    }
}
