/*
 * A ViewPager subclass that adds only the constructor used when it is inflated from layout XML.
 */
package com.alriria.common.iattools.lib.utils.customviews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class WrapContentHeightViewPager extends ViewPager {

    public WrapContentHeightViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
