// Stand-in for CarouselView (com.synnapps.carouselview.CarouselView): a swipeable row of pages, here
// a ViewPager whose pages come from the ViewListener.
package com.synnapps.carouselview;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Shows only ViewListener pages; unlike the library's CarouselView, it draws no page indicator and
 * never slides pages by itself.
 */
public class CarouselView extends FrameLayout {

    private final ViewPager viewPager;
    private int pageCount = 0;
    private ViewListener viewListener;

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager(context);
        viewPager.setId(View.generateViewId());
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return viewListener == null ? 0 : pageCount;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                View page = viewListener.setViewForPosition(position);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
        viewPager.getAdapter().notifyDataSetChanged();
    }

    public void setViewListener(ViewListener viewListener) {
        this.viewListener = viewListener;
        viewPager.getAdapter().notifyDataSetChanged();
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        viewPager.setCurrentItem(item, smoothScroll);
    }
}
