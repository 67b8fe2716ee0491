/*
 * Shows a drop-down panel of six image buttons that act as one radio group for sorting by name,
 * date or size, each in ascending or descending order. Each button's Boolean tag holds its checked
 * state, and its image switches between a checked and an unchecked bitmap. Picking an unchecked
 * option checks it, unchecks the other five, saves its flag through SharedPreferenceUtil under
 * currentTab, notifies OnSortConfListener and hides the panel. toggleShow sets the tab, shows the
 * panel and restores that tab's saved flag through initSortConf. The checked bitmap is chosen only
 * in setThemeColor, so the order of calls decides which image a checked button shows.
 */
package velvato.jiran.com.flyingfile.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import velvato.jiran.com.flyingfile.callback.OnSortConfListener;
import velvato.jiran.com.flyingfile.util.SharedPreferenceUtil;
import velvato.jiran.com.velvato.R;

@SuppressLint("NewApi")
public class SortConfLayout extends LinearLayout {
	
	/**
	 * The flags are spaced by ten and are the values saved to and read from preferences per tab;
	 * initSortConf maps each of the six to its button.
	 */
	public static final int SORT_FLAG_NAME_ASC = 10;
	public static final int SORT_FLAG_NAME_DESC = 20;
	public static final int SORT_FLAG_DATE_ASC = 30;
	public static final int SORT_FLAG_DATE_DESC = 40;
	public static final int SORT_FLAG_SIZE_ASC = 50;
	public static final int SORT_FLAG_SIZE_DESC = 60;
	/**
	 * initSortConf has no case for this flag, so passing it leaves the buttons as they were.
	 */
	public static final int SORT_FLAG_SECTION = 70;
	
	public static final int SORT_DEFAULT_FLAG = SORT_FLAG_DATE_DESC; 
	

	private OnSortConfListener onSortConfListener = null;

	private ImageButton ib_NameAsc = null;

	private ImageButton ib_NameDesc = null;

	private ImageButton ib_DateAsc = null;

	private ImageButton ib_DateDesc = null;
	
	private ImageButton ib_SizeAsc = null;
	
	private ImageButton ib_SizeDesc = null;

	private Bitmap bitmap_RadioCheck = null;

	private Bitmap bitmap_RadioUncheck = null;

	private LinearLayout ll_SortConfLayout = null;
	
	//true 면 mypc 탭에서 호출된 것이고
	//false 면 카테고리탭에서 호출된것임
	private boolean isPCTab = false;
	
	/**
	 * Key under which the chosen flag is saved and loaded; set by setTab and both toggleShow
	 * overloads.
	 */
	int currentTab = 0;
	

	public SortConfLayout(Context context) {
		super(context);
		this.init();
	}

	public SortConfLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init();
	}

	public SortConfLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.init();
	}

	public SortConfLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		this.init();
	}

	public void setOnSortConfListener(OnSortConfListener onSortConfListener) {
		this.onSortConfListener = onSortConfListener;
	}

	public void init() {
		LayoutInflater linfInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = linfInflater.inflate(R.layout.flyingfile_view_sortconflayout2, this, true);

		this.ib_NameAsc = (ImageButton) view.findViewById(R.id.ImageButton_NameAsc);
		// Every click handler unboxes this tag to a boolean, so each button needs a Boolean tag
		// before it is first clicked.
		this.ib_NameAsc.setTag(false);
		this.ib_NameDesc = (ImageButton) view.findViewById(R.id.ImageButton_NameDesc);
		this.ib_NameDesc.setTag(false);
		this.ib_DateAsc = (ImageButton) view.findViewById(R.id.ImageButton_DateAsc);
		this.ib_DateAsc.setTag(false);
		this.ib_DateDesc = (ImageButton) view.findViewById(R.id.ImageButton_DateDesc);
		this.ib_DateDesc.setTag(false);
		this.ib_SizeAsc = (ImageButton) view.findViewById(R.id.ImageButton_SizeAsc);
		this.ib_SizeAsc.setTag(false);
		this.ib_SizeDesc = (ImageButton) view.findViewById(R.id.ImageButton_SizeDesc);
		this.ib_SizeDesc.setTag(false);

		// Only the unchecked image is loaded here; the checked image comes from setThemeColor.
		this.bitmap_RadioUncheck = BitmapFactory.decodeResource(getResources(), R.drawable.radio_uncheck);

		this.ll_SortConfLayout = (LinearLayout) view.findViewById(R.id.LinearLayout_SortConfLayout);
		this.ll_SortConfLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Consumes clicks so they don't reach the views underneath.
			}
		});

		// Resetting goes through the setCheckBox methods with false, which updates tags and images
		// but writes nothing to preferences; the click handlers are attached afterwards.
		this.initCheckbox();
		this.setOnCheckChangeListener();
	}
	
	/**
	 * Only an exact match with Color.BLUE picks the blue image; any other value gets the default
	 * one. Buttons that are already checked keep their current image until they are set again.
	 */
	public void setThemeColor(int nTheme_color) {
		if(nTheme_color == Color.BLUE) {
			this.bitmap_RadioCheck = BitmapFactory.decodeResource(getResources(), R.drawable.radio_check_blue);
		} else {
			this.bitmap_RadioCheck = BitmapFactory.decodeResource(getResources(), R.drawable.radio_check);
		}
	}

	/**
	 * Each setCheckBox method works the same way: store the state in the tag, show the matching
	 * bitmap, and only when checking save this option's flag for currentTab, so unchecking never
	 * changes the saved sort.
	 */
	private void setCheckBoxNameDesc(boolean bChecked) {
		this.ib_NameDesc.setTag(bChecked);

		if (bChecked) {
			this.ib_NameDesc.setImageBitmap(this.bitmap_RadioCheck);
		} else {
			this.ib_NameDesc.setImageBitmap(this.bitmap_RadioUncheck);
		}
		
		
		if(bChecked == true)
			SharedPreferenceUtil.getInstance().setSort(getContext(), currentTab, SORT_FLAG_NAME_DESC);
	}

	private void setCheckBoxNameAsc(boolean bChecked) {
		this.ib_NameAsc.setTag(bChecked);

		if (bChecked) {
			this.ib_NameAsc.setImageBitmap(this.bitmap_RadioCheck);
		} else {
			this.ib_NameAsc.setImageBitmap(this.bitmap_RadioUncheck);
		}
		
		if(bChecked == true )
			SharedPreferenceUtil.getInstance().setSort(getContext(), currentTab, SORT_FLAG_NAME_ASC);
	}

	private void setCheckBoxDateAsc(boolean bChecked) {
		this.ib_DateAsc.setTag(bChecked);

		if (bChecked) {
			this.ib_DateAsc.setImageBitmap(this.bitmap_RadioCheck);
		} else {
			this.ib_DateAsc.setImageBitmap(this.bitmap_RadioUncheck);
		}
		
		if(bChecked == true)
			SharedPreferenceUtil.getInstance().setSort(getContext(), currentTab, SORT_FLAG_DATE_ASC);
	}

	private void setCheckBoxDateDesc(boolean bChecked) {
		this.ib_DateDesc.setTag(bChecked);

		if (bChecked) {
			this.ib_DateDesc.setImageBitmap(this.bitmap_RadioCheck);
		} else {
			this.ib_DateDesc.setImageBitmap(this.bitmap_RadioUncheck);
		}
		if(bChecked == true)
			SharedPreferenceUtil.getInstance().setSort(getContext(), currentTab, SORT_FLAG_DATE_DESC);
	}

	private void setCheckBoxSizeAsc(boolean bChecked) {
		this.ib_SizeAsc.setTag(bChecked);

		if (bChecked) {
			this.ib_SizeAsc.setImageBitmap(this.bitmap_RadioCheck);
		} else {
			this.ib_SizeAsc.setImageBitmap(this.bitmap_RadioUncheck);
		}
		
		if(bChecked == true)
			SharedPreferenceUtil.getInstance().setSort(getContext(), currentTab, SORT_FLAG_SIZE_ASC);
	}

	private void setCheckBoxSizeDesc(boolean bChecked) {
		this.ib_SizeDesc.setTag(bChecked);

		if (bChecked) {
			this.ib_SizeDesc.setImageBitmap(this.bitmap_RadioCheck);
		} else {
			this.ib_SizeDesc.setImageBitmap(this.bitmap_RadioUncheck);
		}
		
		if(bChecked == true)
			SharedPreferenceUtil.getInstance().setSort(getContext(), currentTab, SORT_FLAG_SIZE_DESC);
	}

	private void setOnCheckChangeListener() {
		// Clicking an unchecked button checks it and unchecks the rest, which saves its flag, then
		// calls the listener with true for ascending and false for descending. Clicking the
		// already checked button skips all of that and only hides the panel. Example: Date Desc
		// checked, user taps Name Desc, so 20 is saved for currentTab, onSortNameConf(false) fires
		// and the panel closes.
		this.ib_NameAsc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isCheck = (boolean) ib_NameAsc.getTag();

				if (!isCheck) {
					setCheckBoxNameAsc(true);
					
					setCheckBoxNameDesc(false);
					setCheckBoxDateAsc(false);
					setCheckBoxDateDesc(false);
					setCheckBoxSizeAsc(false);
					setCheckBoxSizeDesc(false);

					if (onSortConfListener != null) {
						onSortConfListener.onSortNameConf(true);
					}
				}
				
				hide();

			}
		});

		this.ib_NameDesc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isCheck = (boolean) ib_NameDesc.getTag();

				if (!isCheck) {
					setCheckBoxNameAsc(false);
					setCheckBoxNameDesc(true);
					setCheckBoxDateAsc(false);
					setCheckBoxDateDesc(false);
					setCheckBoxSizeAsc(false);
					setCheckBoxSizeDesc(false);
					
					if (onSortConfListener != null) {
						onSortConfListener.onSortNameConf(false);
					}
				}
				
				hide();
				
			}
		});

		this.ib_DateAsc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isCheck = (boolean) ib_DateAsc.getTag();

				if (!isCheck) {
					setCheckBoxNameAsc(false);
					setCheckBoxNameDesc(false);
					setCheckBoxDateAsc(true);
					setCheckBoxDateDesc(false);
					setCheckBoxSizeAsc(false);
					setCheckBoxSizeDesc(false);

					if (onSortConfListener != null) {
						onSortConfListener.onSortDateConf(true);
					}
				}
				
				hide();
				
			}
		});

		this.ib_DateDesc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isCheck = (boolean) ib_DateDesc.getTag();

				if (!isCheck) {
					setCheckBoxNameAsc(false);
					setCheckBoxNameDesc(false);
					setCheckBoxDateAsc(false);
					setCheckBoxDateDesc(true);
					setCheckBoxSizeAsc(false);
					setCheckBoxSizeDesc(false);

					if (onSortConfListener != null) {
						onSortConfListener.onSortDateConf(false);
					}
				}
				
				hide();
			}
		});

		this.ib_SizeAsc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isCheck = (boolean) ib_SizeAsc.getTag();

				if (!isCheck) {
					setCheckBoxNameAsc(false);
					setCheckBoxNameDesc(false);
					setCheckBoxDateAsc(false);
					setCheckBoxDateDesc(false);
					setCheckBoxSizeAsc(true);
					setCheckBoxSizeDesc(false);

					if (onSortConfListener != null) {
						onSortConfListener.onSortSizeConf(true);
					}
				}
				
				hide();
			}
		});

		this.ib_SizeDesc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isCheck = (boolean) ib_SizeDesc.getTag();

				if (!isCheck) {
					setCheckBoxNameAsc(false);
					setCheckBoxNameDesc(false);
					setCheckBoxDateAsc(false);
					setCheckBoxDateDesc(false);
					setCheckBoxSizeAsc(false);
					setCheckBoxSizeDesc(true);

					if (onSortConfListener != null) {
						onSortConfListener.onSortSizeConf(false);
					}
				}
				
				hide();
			}
		});
	}

	/**
	 * With null, this clears the click handlers of all six buttons.
	 */
	private void setOnCheckChangeListener( View.OnClickListener onClickListener) {
		this.ib_NameAsc.setOnClickListener( onClickListener );
		this.ib_NameDesc.setOnClickListener( onClickListener );
		this.ib_DateAsc.setOnClickListener( onClickListener );
		this.ib_DateDesc.setOnClickListener( onClickListener );
		this.ib_SizeAsc.setOnClickListener( onClickListener );
		this.ib_SizeDesc.setOnClickListener( onClickListener );
	}

	private void initCheckbox() {
		setCheckBoxNameAsc(false);
		setCheckBoxNameDesc(false);
		setCheckBoxDateAsc(false);
		setCheckBoxDateDesc(false);
		setCheckBoxSizeAsc(false);
		setCheckBoxSizeDesc(false);
	}
	
	/**
	 * Detaches the handlers, unchecks all six, attaches fresh handlers, then checks one button,
	 * which also saves its flag for currentTab. Neither the listener nor the panel's visibility is
	 * touched. The other five setCheck methods follow the same steps.
	 */
	public void setCheckNameAsc() {
		this.setOnCheckChangeListener(null);
		this.initCheckbox();
		this.setOnCheckChangeListener();
		this.setCheckBoxNameAsc(true);
	}

	public void setCheckNameDesc() {
		this.setOnCheckChangeListener(null);
		this.initCheckbox();
		this.setOnCheckChangeListener();
		this.setCheckBoxNameDesc(true);
	}

	public void setCheckDateAsc() {
		this.setOnCheckChangeListener(null);
		this.initCheckbox();
		this.setOnCheckChangeListener();
		this.setCheckBoxDateAsc(true);
	}

	public void setCheckDateDesc() {
		this.setOnCheckChangeListener(null);
		this.initCheckbox();
		this.setOnCheckChangeListener();
		this.setCheckBoxDateDesc(true);
	}
	
	public void setCheckSizeAsc() {
		this.setOnCheckChangeListener(null);
		this.initCheckbox();
		this.setOnCheckChangeListener();
		this.setCheckBoxSizeAsc(true);
	}

	public void setCheckSizeDesc() {
		this.setOnCheckChangeListener(null);
		this.initCheckbox();
		this.setOnCheckChangeListener();
		this.setCheckBoxSizeDesc(true);
	}
	
	/**
	 * Both toggleShow overloads overwrite this value.
	 */
	public void setMode(boolean isPCTab) {
		this.isPCTab = isPCTab;
	}
	
	/**
	 * Example: 40 reaches setCheckDateDesc, so only Date Desc is checked and 40 is saved again for
	 * currentTab. A value with no case, such as 70, leaves every button unchanged.
	 */
	public void initSortConf(int nSorfFlag) {

		switch (nSorfFlag) {
			case SORT_FLAG_NAME_ASC:
				setCheckNameAsc();
				break;
			case SORT_FLAG_NAME_DESC:
				setCheckNameDesc();
				break;
			case SORT_FLAG_DATE_ASC:
				setCheckDateAsc();
				break;
			case SORT_FLAG_DATE_DESC:
				setCheckDateDesc();
				break;
			case SORT_FLAG_SIZE_ASC:
				setCheckSizeAsc();
				break;
			case SORT_FLAG_SIZE_DESC:
				setCheckSizeDesc();
				break;
		}
	}
	
	/**
	 * Takes the tab, sets isPCTab to true, and flips visibility. If the panel is visible it hides
	 * and reports false. Otherwise it shows, restores the saved flag for the tab and reports true.
	 */
	public void toggleShow(ToggleLisener toggleLisener, int setTab, boolean bPcTab)
	{
		currentTab = setTab;
		isPCTab = true;
		
		if (this.getVisibility() == View.VISIBLE) 
        {
            this.hide();
            
            if( toggleLisener != null ) 
            	toggleLisener.onToggle( false );
        } 
        else 
        {
			//tab 이 설정된 mypc의 경우는 tab이 변경될때마다 user의 설정대로 정렬조건이 선택되어서 보여져야함.
            this.show();
            
            // initSortConf runs after show, so the restored selection is drawn in the panel that
            // was just opened, and it writes the same flag back for this tab.
            int nSortMode = SharedPreferenceUtil.getInstance().getSort(getContext(), currentTab);
            initSortConf(nSortMode);
            
            if( toggleLisener != null ) 
            	toggleLisener.onToggle( true );
        }
	}
	
	
	public void setTab(int setTab)
	{
		currentTab = setTab;
	}
	
	/**
	 * Same steps as the overload above, except that isPCTab is set to false.
	 */
	public void toggleShow(ToggleLisener toggleLisener,int setTab)
	{
		currentTab = setTab;
		isPCTab = false;
		
		if (this.getVisibility() == View.VISIBLE) 
        {
            this.hide();
            
            if( toggleLisener != null ) 
            	toggleLisener.onToggle( false );
        } 
        else 
        {
			//tab 이 설정된 mypc의 경우는 tab이 변경될때마다 user의 설정대로 정렬조건이 선택되어서 보여져야함.
            this.show();
            
            int nSortMode = SharedPreferenceUtil.getInstance().getSort(getContext(), currentTab);
            initSortConf(nSortMode);
            
            if( toggleLisener != null ) 
            	toggleLisener.onToggle( true );
        }
	}
	

	/**
	 * Acts only when the panel is VISIBLE, so calling it again is harmless. The animation is
	 * attached before the change to GONE so that the change is animated.
	 */
	public void hide() {
		if (this.getVisibility() == View.VISIBLE) {
			Animation complexAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.disappear_to_top);
			this.setAnimation(complexAnimation);

			this.setVisibility(View.GONE);
		}
	}

	/**
	 * Acts only from GONE. A panel that is INVISIBLE stays hidden, and toggleShow still restores
	 * the sort and reports true.
	 */
	public void show() {
		if (this.getVisibility() == View.GONE) {
			Animation complexAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.appear_from_top);
			this.setAnimation(complexAnimation);

			this.setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * Told the panel's new state after each toggle: true when it was opened, false when it was
	 * closed.
	 */
	public interface ToggleLisener {
		void onToggle(boolean show);
	}
}
