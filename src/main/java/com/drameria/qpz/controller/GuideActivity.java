/*
 * Shows three full-screen guide pages in a ViewPager, each a guideitem layout with one of the pics
 * as its background; the last page carries a start button that opens MainActivity with a fade and
 * finishes the guide. One dot view per page is added to the point layout. The page-change listener
 * records the selected page, and ViewPagerAdapter serves the prebuilt page views directly.
 */
package com.drameria.qpz.controller;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.drameria.qpz.R;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends Activity {

	private ViewPager viewPager;	// 页卡内容
	
	// 引导图片资源
	private final int[] pics = { R.drawable.guide1, R.drawable.guide2, R.drawable.guide3 };
	
	// 底部小点图片
	private List<ImageView> imageViews;

	// 引导页面List
	private List<View> views;
	
	// 当前引导图片的位置
	private int currentIndex = 0;
	/**
	 * Set together with currentIndex in onPageSelected, so both hold the selected page.
	 */
	private int oldIndex = 0;
	
	/**
	 * Read from the display metrics in onCreate; getDip multiplies by it, so 8 dp at density 2.0
	 * gives 16 px.
	 */
	private float density = 0.0f;
	
	private ViewPagerAdapter vpAdapter;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide);
		
		viewPager = (ViewPager) findViewById(R.id.userguideviewpagerLayout);
		views = new ArrayList<View>();
		imageViews = new ArrayList<ImageView>();
		density = getResources().getDisplayMetrics().density;
		
		// 初始化引导图片列表
		for (int i = 0; i < pics.length; i++) {
			RelativeLayout view = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.guideitem, null);
			view.setBackgroundResource(pics[i]);
			// Only the last page gets the start button.
			if (i == pics.length - 1){
				Button startButton = new Button(this);
				
				// No background, so only the white text shows over the page image.
				startButton.setBackgroundDrawable (null);
				startButton.setVisibility(View.VISIBLE);
				startButton.setText("开始使用");
				startButton.setTextColor (Color.WHITE);
				startButton.setPadding(10, 5, 10, 5);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE);
				// Placed a quarter of the screen height down, less 30 px: on a 1920 px tall screen
				// that is 450 px.
				lp.topMargin = getResources().getDisplayMetrics().heightPixels / 4 - 30;
				lp.leftMargin = 10;
				view.addView (startButton,lp);
				startButton.setOnClickListener (new View.OnClickListener() {
		
					@Override
					public void onClick (View v) {
						Intent mainIntent = new Intent(GuideActivity.this,MainActivity.class);
						GuideActivity.this.startActivity(mainIntent);
						GuideActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
						GuideActivity.this.finish();
					}
				});
			}
			views.add(view);
		}
		// 初始化Adapter
		vpAdapter = new ViewPagerAdapter(views);
		
		viewPager.setAdapter(vpAdapter);
		
		LinearLayout pointLayout = (LinearLayout) findViewById(R.id.ly_pager_point);
		
		// One params object is shared by every dot, giving each an 8 px margin on both sides.
		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lParams.leftMargin = 8;
		lParams.rightMargin = 8;
		for (int i = 0; i < pics.length; i++) {
			ImageView imageView = new ImageView(GuideActivity.this);
			imageView.setLayoutParams(lParams);
			imageViews.add(imageView);
			pointLayout.addView(imageView);
		}
		
		// Both indices are set to the first page here, since the listener is attached only
		// afterwards.
		viewPager.setCurrentItem(0);
		oldIndex = 0;
		currentIndex = 0;
		viewPager.setOnPageChangeListener(new PagerChange());
	}
	
	private int getDip(int dp){
		return (int) (dp * density);
	}
	
	/**
	 * 设置滑动监听
	 *		
	 */
	class PagerChange implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageSelected(int position) {
			currentIndex = position;
			oldIndex = currentIndex;
		}
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}
		@Override
		public void onPageScrollStateChanged(int state) {
			
		}
	}
	
	/**
	 * Serves the page views themselves, keeping the list it is given.
	 */
	class ViewPagerAdapter extends PagerAdapter{
		
		private List<View> views;
		
		public ViewPagerAdapter(List<View> views) {
			this.views = views;
		}
		
		/**
		 * A dropped page is removed from the pager but stays in the list, so the same view is
		 * added again when the page returns.
		 */
		@Override
		public void destroyItem ( View container, int position, Object object) {
			((ViewPager) container).removeView(views.get(position));
		}

		@Override
		public void finishUpdate ( View container) {
		
		}

		@Override
		public int getCount () {
			// A null list counts as zero pages.
			if (views != null) {
				return views.size();
			}
			return 0;
		}

		/**
		 * The page view itself is returned as the key, which isViewFromObject matches by identity.
		 */
		@Override
		public Object instantiateItem ( View container, int position) {
			((ViewPager)container).addView(views.get(position), 0);
			
			return views.get(position);
		}

		@Override
		public boolean isViewFromObject ( View view, Object object) {
			return view == object;
		}
 
		@Override
		public void restoreState ( Parcelable state, ClassLoader loader) {
			
		}

		/**
		 * No state is saved, so restoreState has nothing to read back.
		 */
		@Override
		public Parcelable saveState () {
		
			return null;
		}

		@Override
		public void startUpdate ( View container) {
		
		}
	}
}
