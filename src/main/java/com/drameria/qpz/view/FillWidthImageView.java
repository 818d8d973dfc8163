/*
 * Makes an image fill its measured width while keeping the drawable's height-to-width ratio. The
 * height never exceeds the screen height minus the status and title bars; when that cap applies,
 * the width shrinks to keep the ratio.
 */
package com.drameria.qpz.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.drameria.qpz.utils.Constant;

public class FillWidthImageView extends ImageView {

    private int _extra_height = 0;
    private boolean _hadinit = false;

    public FillWidthImageView(Context context) {
        super(context);
        init();
    }

    public FillWidthImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FillWidthImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        if (!_hadinit) {
            _hadinit = true;
            // The context must be an Activity, since it is cast here. The bar heights are read
            // once per view.
            _extra_height = Constant.getSystemStatusBarHeight((Activity) getContext()) + Constant.getTitleBarHeight(getContext());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if (getContext() != null) {
            if (getDrawable() != null) {
                // Width 1080 with a 1000 by 2000 drawable gives scale 2.0 and height 2160. With a
                // 1920 px screen and 200 px of bars the cap is 1720, so the width becomes 860. The
                // cast needs a BitmapDrawable.
                float scale = (float) ((BitmapDrawable) getDrawable()).getIntrinsicHeight() / ((BitmapDrawable) getDrawable()).getIntrinsicWidth();
                height = (int) (width * scale);
                if (height > Constant.getScreenHeight(getContext()) - _extra_height) {
                    height = Constant.getScreenHeight(getContext()) - _extra_height;
                    width = (int) (height / scale);
                }
            }
        }
        setMeasuredDimension(width, height);
    }
}
