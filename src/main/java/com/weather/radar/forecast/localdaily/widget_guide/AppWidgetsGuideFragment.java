/*
 * Shows a paged, step-by-step guide with a dot indicator and a Next button that turns into a
 * finish button on the final step. onCreateView inflates the layout and binds views. onViewCreated
 * then builds the step list, hands it to a WidgetGuidePagerAdapter that makes one
 * PagerWidgetGuideItem per step, and links the indicator to the pager. The field guideItems is
 * shared by the adapter, the label logic and the click handler, which all compare positions with
 * its last index.
 */
package com.weather.radar.forecast.localdaily.widget_guide;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.weather.radar.forecast.localdaily.R;
import com.weather.radar.forecast.localdaily.weather.indicator.CirclePageIndicatorLockScreen;

import java.util.ArrayList;
import java.util.List;

public class AppWidgetsGuideFragment extends Fragment {
    private Unbinder unbinder;

    @BindView(R.id.pager_widget_guide) ViewPager pagerWidgetGuide;
    @BindView(R.id.circle_pager) CirclePageIndicatorLockScreen circlePager;
    @BindView(R.id.tv_next_guide) TextView tvNextGuide;
    @BindView(R.id.iv_next_guide) AppCompatImageView ivNextGuide;

    private List<WidgetGuide> guideItems = new ArrayList<>();
    private WidgetGuidePagerAdapter pagerAdapter;

    /**
     * Passes an empty argument bundle, and the fragment reads no arguments back.
     */
    public static AppWidgetsGuideFragment newInstance() {
        Bundle args = new Bundle();
        AppWidgetsGuideFragment fragment = new AppWidgetsGuideFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // unbinder is set only in onCreateView, so this relies on that having run for the current
        // view.
        unbinder.unbind();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_widget_guide, container, false);
        // Kept so onDestroyView() can release the bound views.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        circlePager.setStrokeColor(Color.BLUE);
        circlePager.setFillColor(Color.BLUE);

        // The list must be filled before the adapter is built, because the adapter keeps this same
        // list and uses its size as the page count.
        initGuideItems();
        // Uses the activity's fragment manager, so the page fragments are added to the activity's
        // manager rather than to this fragment's child manager.
        pagerAdapter = new WidgetGuidePagerAdapter(getActivity().getSupportFragmentManager(), guideItems);
        pagerWidgetGuide.setAdapter(pagerAdapter);
        circlePager.setViewPager(pagerWidgetGuide);
        // The first label is set by hand here. After that, only the listener's onPageSelected(position)
        // callback changes it.
        updateNextButton(0);
        pagerWidgetGuide.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateNextButton(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Chooses the label and icon from the position. With four steps, positions 0 to 2 show the
     * next label and arrow, and position 3, equal to size() - 1, shows the done label and check
     * icon.
     */
    private void updateNextButton(int position) {
        if (position == guideItems.size() - 1) {
            tvNextGuide.setText(getString(R.string.lbl_ok_got_it));
            ivNextGuide.setImageResource(R.drawable.ic_check_black_24dp);
        } else {
            tvNextGuide.setText(getString(R.string.lbl_next));
            ivNextGuide.setImageResource(R.drawable.ic_arrow_right_black_24dp);
        }
    }

    private void initGuideItems() {
        // The field outlives the view, so clearing it first keeps the list at four entries when
        // onViewCreated runs again.
        guideItems.clear();
        guideItems.add(new WidgetGuide(getString(R.string.lbl_guide_app_widgets_step_0), R.drawable.guide_step_0));
        guideItems.add(new WidgetGuide(getString(R.string.lbl_guide_app_widgets_step_1), R.drawable.guide_step_1));
        guideItems.add(new WidgetGuide(getString(R.string.lbl_guide_app_widgets_step_2), R.drawable.guide_step_2));
        guideItems.add(new WidgetGuide(getString(R.string.lbl_guide_app_widgets_step_3), R.drawable.guide_step_3));
    }

    @OnClick(R.id.ll_next_page)
    void onNextGuide() {
        // On the last page the tap calls getActivity().onBackPressed() instead of advancing. For example,
        // with four steps a tap on page 3 exits.
        if (pagerWidgetGuide.getCurrentItem() == guideItems.size() - 1) {
            getActivity().onBackPressed();
        } else {
            pagerWidgetGuide.setCurrentItem(pagerWidgetGuide.getCurrentItem() + 1);
        }
    }

    /**
     * Does nothing. Having a click listener makes the container take taps on its area.
     */
    @OnClick(R.id.rl_container)
    void fakeClick() {}
}
