/*
 * Builds, in code, a horizontally scrolling strip of six category tabs and highlights one of them.
 * Callers configure it before its view is created: setColorMode picks blue or plain drawables,
 * setCreateListener supplies the click listener attached to every tab icon, and setTab names a tab
 * to highlight at the end of onCreateView. onCreateView builds each tab through initTab, which
 * fills the parallel arrays that setTabState later restyles. A one-shot layout listener measures
 * how far the strip can scroll, and a touch listener uses that distance to show or hide the arrow
 * images and snap to either end.
 */
package velvato.jiran.com.flyingfile.fileid.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import velvato.jiran.com.velvato.R;

public class CategoryTabFragment extends Fragment
{
    /**
     * Selects the blue drawables when true; it is read when tabs are built and on every
     * setTabState call, so changing it later affects only subsequent highlighting.
     */
    public boolean colorMode = true;
    private HorizontalScrollView sv;
    /**
     * Sizes the three parallel arrays below, but initTab's switch and setTabState's icon resets
     * cover indices 0 to 5 only, so all of them must change together.
     */
    private int tabCount = 6;

    /**
     * Index i holds tab i's background container, icon and caption; initTab fills these arrays and
     * setTabState reads them.
     */
    private LinearLayout[] arrLinear = new LinearLayout[tabCount];
    private ImageView[] arrIbtn = new ImageView[tabCount];
    private TextView[] arrTv = new TextView[tabCount];

    private View.OnClickListener tabClick;
    /**
     * Content width minus display width in pixels, set once after the first layout and 0 before
     * that. For example, six tabs of 1080/5 = 216 px make 1296 px of content, so on a 1080 px
     * display maxScrollX is 216.
     */
    private int maxScrollX;
    private ImageView iv_category_tab_right_arrow;
    private ImageView iv_category_tab_left_arrow;

    public void setColorMode(boolean _colorMode)
    {
        this.colorMode = _colorMode;
    }

    /**
     * Must be called before onCreateView, because initTab attaches the listener while building
     * tabs; a later call does not reach tabs already built.
     */
    public void setCreateListener(View.OnClickListener tabClickListener)
    {
        this.tabClick = tabClickListener;
    }

    /**
     * -1 means onCreateView highlights no tab.
     */
    public int defaultTab = -1;

    public void setTab(int _tabNum)
    {
        this.defaultTab = _tabNum;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.flyingfile_fragment_category_tab, container, false);

        LinearLayout ll_category_tab_container = (LinearLayout)view.findViewById(R.id.ll_category_tab_container);

        sv = new HorizontalScrollView(getActivity());
        sv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        sv.setHorizontalScrollBarEnabled(false);

        LinearLayout ll = new LinearLayout(getActivity());
        ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ll.setOrientation(LinearLayout.HORIZONTAL);

        sv.addView(ll);

        for(int i=0; i<tabCount; i++)
        {
            View ll_inbox = initTab(i);
            ll.addView(ll_inbox);
        }

        iv_category_tab_right_arrow = (ImageView)view.findViewById(R.id.iv_category_tab_right_arrow);
        iv_category_tab_left_arrow = (ImageView)view.findViewById(R.id.iv_category_tab_left_arrow);

        ViewTreeObserver vto = sv.getViewTreeObserver();
        // Removes itself on the first global layout so the measurement happens once; any
        // exception, such as a detached activity, is swallowed and leaves maxScrollX unchanged.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                try
                {
                    sv.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    maxScrollX = sv.getChildAt(0).getMeasuredWidth() - getActivity().getWindowManager().getDefaultDisplay().getWidth();
                }
                catch (Exception e)
                {}
            }
        });

        sv.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                iv_category_tab_right_arrow.setVisibility(View.VISIBLE);
                iv_category_tab_left_arrow.setVisibility(View.VISIBLE);
                // Within 50 px of the right end, the right arrow is hidden, and a rightward move
                // since the last touch event snaps to the end. With maxScrollX 216, a scrollX of
                // 180 that rose from 170 jumps to 216.
                if(sv.getScrollX() <= maxScrollX && sv.getScrollX() >= maxScrollX - 50)
                {
                    iv_category_tab_right_arrow.setVisibility(View.GONE);
                    if(prePosition < sv.getScrollX())
                    {
                        sv.scrollTo(maxScrollX, 0);
                    }
                }
                else if(sv.getScrollX() >= 0 && sv.getScrollX() <= 50)
                {
                    iv_category_tab_left_arrow.setVisibility(View.GONE);
                    if(prePosition > sv.getScrollX())
                    {
                        sv.scrollTo(0, 0);
                    }
                }

                // Remembers this scroll position so the next touch event can tell the direction of
                // movement.
                prePosition = sv.getScrollX();
                // Returning false leaves the touch to the scroll view, so normal scrolling still
                // happens.
                return false;
            }
        });

        ll_category_tab_container.addView(sv);

        // defaultTab is applied last because setTabState needs sv and both arrow views to exist.
        if(defaultTab != -1)
        {
            setTabState(defaultTab);
        }

        return view;
    }
    int prePosition;

    private View initTab(int _tag)
    {
        DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
        int width = dm.widthPixels;

        // Each tab is one fifth of the screen width, so five fit at once and the sixth is reached
        // by scrolling.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((width/5), ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams layoutParamswm = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams layoutParamsmm = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A 1 px wide divider, added to every tab except the first so that dividers sit between
        // tabs.
        LinearLayout.LayoutParams lineparams = new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.WRAP_CONTENT);

        FrameLayout ll_box = new FrameLayout(getActivity());
        ll_box.setLayoutParams(layoutParams);

        LinearLayout ll = new LinearLayout(getActivity());
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setGravity(Gravity.CENTER);
        ll.setLayoutParams(layoutParamsmm);
        ll.setBackgroundResource(colorMode==true?R.drawable.ic_bg2_blue:R.drawable.ic_bg);

        ImageView ll_ib = new ImageView(getActivity());
        // The icon's view id is its tab index, which lets the single shared click listener tell
        // the tabs apart with getId.
        ll_ib.setId(_tag);
        ll_ib.setBackgroundColor(0);

        TextView ll_tv = new TextView(getActivity());
        ll_tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getResources().getDimension(R.dimen.FontSize_File_Contents));
        ll_tv.setLayoutParams(layoutParamswm);

        ImageView iv = new ImageView(getActivity());
        iv.setLayoutParams(lineparams);
        iv.setBackgroundResource(R.drawable.line_bg_blue);

        ll.addView(ll_ib);
        ll.addView(ll_tv);

        ll_box.addView(ll);
        if(_tag!=0)
            ll_box.addView(iv);

        ll_ib.setOnClickListener(tabClick);

        arrLinear[_tag] = ll;
        arrIbtn[_tag] = ll_ib;
        arrTv[_tag] = ll_tv;

        switch(_tag)
        {
            case 0:
                ll_ib.setImageResource(R.drawable.ic_off00);
                ll_tv.setText(R.string.MtoM_Tab_Caption_Inbox);
                break;
            case 1:
                ll_ib.setImageResource(R.drawable.ic_off01);
                ll_tv.setText(R.string.MtoM_Tab_Caption_Picture);
                break;
            case 2:
                ll_ib.setImageResource(R.drawable.ic_off02);
                ll_tv.setText(R.string.MtoM_Tab_Caption_Music);
                break;
            case 3:
                ll_ib.setImageResource(R.drawable.ic_off03);
                ll_tv.setText(R.string.MtoM_Tab_Caption_Video);
                break;
            case 4:
                ll_ib.setImageResource(R.drawable.ic_off04);
                ll_tv.setText(R.string.MtoM_Tab_Caption_Document);
                break;
            case 5:
                ll_ib.setImageResource(R.drawable.ic_off05);
                ll_tv.setText(R.string.MtoM_Tab_Caption_APK);
                break;
        }

        return ll_box;
    }

    /**
     * Resets all six tabs to the unselected look, then gives _caseNum the selected background, a
     * white caption and its "on" icon. An index outside 0 to 5, or a call made before the arrays
     * are filled, throws inside the try and is caught, leaving whatever reset already happened.
     */
    public void setTabState(int _caseNum)
    {
        // 모든 탭을 기본 상태로 되돌린 뒤 선택된 탭만 강조
        try
        {
            for(int i=0; i<tabCount; i++)
            {
                arrLinear[i].setBackgroundResource(colorMode==true?R.drawable.ic_bg2_blue:R.drawable.ic_bg);
                arrTv[i].setTextColor(Color.BLACK);
            }

            arrIbtn[0].setImageResource(R.drawable.ic_off00);
            arrIbtn[1].setImageResource(R.drawable.ic_off01);
            arrIbtn[2].setImageResource(R.drawable.ic_off02);
            arrIbtn[3].setImageResource(R.drawable.ic_off03);
            arrIbtn[4].setImageResource(R.drawable.ic_off04);
            arrIbtn[5].setImageResource(R.drawable.ic_off05);

            arrLinear[_caseNum].setBackgroundResource(colorMode==true?R.drawable.ic_bg2_ov_blue:R.drawable.ic_bg2_ov);
            arrTv[_caseNum].setTextColor(Color.WHITE);

            switch(_caseNum)
            {
                case 0:
                    arrIbtn[_caseNum].setImageResource(colorMode==true?R.drawable.ic_on00_blue:R.drawable.ic_on00);
                    break;
                case 1:
                    arrIbtn[_caseNum].setImageResource(colorMode==true?R.drawable.ic_on01_blue:R.drawable.ic_on01);
                    break;
                case 2:
                    arrIbtn[_caseNum].setImageResource(colorMode==true?R.drawable.ic_on02_blue:R.drawable.ic_on02);
                    break;
                case 3:
                    arrIbtn[_caseNum].setImageResource(colorMode==true?R.drawable.ic_on03_blue:R.drawable.ic_on03);
                    break;
                case 4:
                    arrIbtn[_caseNum].setImageResource(colorMode==true?R.drawable.ic_on04_blue:R.drawable.ic_on04);
                    break;
                case 5:
                    arrIbtn[_caseNum].setImageResource(colorMode==true?R.drawable.ic_on05_blue:R.drawable.ic_on05);
                    break;
            }
        }
        catch (Exception e)
        {
            e.getStackTrace();
        }

        // The last tab scrolls to the right end and shows only the left arrow, and the first tab
        // shows only the right arrow without scrolling; other tabs leave both arrows as they are.
        if(_caseNum == 5)
        {
            sv.scrollTo(maxScrollX, 0);
            iv_category_tab_right_arrow.setVisibility(View.GONE);
            iv_category_tab_left_arrow.setVisibility(View.VISIBLE);
        }
        else if(_caseNum == 0)
        {
            iv_category_tab_right_arrow.setVisibility(View.VISIBLE);
            iv_category_tab_left_arrow.setVisibility(View.GONE);
        }
    }
}
