/*
 * A fragment that shows image views in a ViewPager, with one indicator dot per real image, and can
 * loop and auto-advance. onCreateView must run first, because it builds the pager, the indicator
 * layout and the handler. setData then loads the views and ads. setCycle must precede setData,
 * because it decides the dot count and the start page. In loop mode the list holds a copy of the
 * last image first and a copy of the first image last; onPageSelected maps those ends to the
 * matching real page, and the idle state jumps there without animation.
 */
package com.eltera.util;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.eltera.weplay.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 自动轮播的焦点广告位。循环时传入的图片为：最后一张、全部、第一张
 */
public class CycleViewPager extends Fragment implements OnPageChangeListener {

	private List<ImageView> imageViews = new ArrayList<ImageView>();
	/**
	 * Holds one ad per real image. In loop mode, the ad index is the page position minus 1.
	 */
	private List<FocusADS> infos;
	private ImageView[] indicators;
	private LinearLayout indicatorLayout; // 指示器
	private ViewPager viewPager;
	private ImageCycleViewListener mImageCycleViewListener;
	private CycleViewPagerHandler handler;
	/**
	 * Measured in milliseconds. It is also the delay before the first advance after setWheel;
	 * changing it affects only later reposts.
	 */
	private int time = 5000; // 轮播间隔
	/**
	 * In loop mode, onPageSelected keeps this in 1 to size-2, so it always names a real image.
	 */
	private int currentPosition = 0; // 当前位置
	private boolean isScrolling = false; // 是否正在手动拖动
	private boolean isCycle = false; // 是否循环
	private boolean isWheel = false; // 是否自动轮播
	private long releaseTime = 0; // 手松开的时间，避免手动后马上轮播

	public interface ImageCycleViewListener {
		public void onImageClick(FocusADS info, int position, View imageView);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.view_cycle_viewpager, container, false);
		viewPager = (ViewPager) view.findViewById(R.id.viewPager);
		indicatorLayout = (LinearLayout) view.findViewById(R.id.layout_viewpager_indicator);
		handler = new CycleViewPagerHandler(getActivity());
		return view;
	}

	/**
	 * Reposts itself every `time` ms while the activity is alive, wheel mode is on and there is
	 * more than one image. Once any of these checks fails it stops posting, and only
	 * setWheel(true) starts it again.
	 */
	final Runnable runnable = new Runnable() {
		@Override
		public void run() {
			if (getActivity() != null && !getActivity().isFinishing() && isWheel
					&& imageViews.size() > 1) {
				long now = System.currentTimeMillis();
				// 手动滑动后隔一段时间再轮播
				if (now - releaseTime > time - 500 && !isScrolling) {
					// Without looping, the modulo wraps the last page back to page 0. With
					// looping, the page after the last real image is the copy of the first, which
					// onPageSelected maps back to page 1.
					viewPager.setCurrentItem((currentPosition + 1) % imageViews.size(), true);
				}
				handler.postDelayed(this, time);
			}
		}
	};

	/**
	 * Replaces the shown views and their ads. views and list must be in the same order, and in
	 * loop mode views holds two more entries than list.
	 */
	public void setData(List<ImageView> views, List<FocusADS> list,
			ImageCycleViewListener listener) {
		mImageCycleViewListener = listener;
		infos = list;
		imageViews.clear();
		imageViews.addAll(views);
		int size = views.size();

		// 指示器，循环时首尾的两张不计
		indicatorLayout.removeAllViews();
		// Example: 3 ads in loop mode arrive as 5 views, giving 3 dots and start page 1. Without
		// looping, 3 views give 3 dots and start page 0.
		int count = isCycle ? size - 2 : size;
		// In loop mode, fewer than two views would give a negative count, so the count is floored
		// at zero.
		indicators = new ImageView[count > 0 ? count : 0];
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		for (int i = 0; i < indicators.length; i++) {
			View v = inflater.inflate(R.layout.view_cycle_viewpager_indicator,
					indicatorLayout, false);
			indicators[i] = (ImageView) v.findViewById(R.id.image_indicator);
			indicatorLayout.addView(v);
		}

		viewPager.setOnPageChangeListener(this);
		viewPager.setAdapter(new ViewPagerAdapter());
		// Loop mode starts on page 1, the first real image, because page 0 is the copy of the
		// last.
		currentPosition = isCycle && size > 1 ? 1 : 0;
		viewPager.setCurrentItem(currentPosition);
		// Dot 0 is the first real image in both modes.
		setIndicator(0);
	}

	/**
	 * Highlights one dot. An out-of-range position, such as -1, leaves all dots plain.
	 */
	private void setIndicator(int selectedPosition) {
		for (int i = 0; i < indicators.length; i++) {
			indicators[i].setImageResource(i == selectedPosition ? R.drawable.icon_point_pre
					: R.drawable.icon_point);
		}
	}

	/**
	 * Pins the dots to the bottom center. These rules take effect only when the indicator layout's
	 * parent is a RelativeLayout.
	 */
	public void setIndicatorCenter() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		indicatorLayout.setLayoutParams(params);
	}

	public void setCycle(boolean isCycle) {
		this.isCycle = isCycle;
	}

	public boolean isCycle() {
		return isCycle;
	}

	/**
	 * Also switches loop mode on, so call it before setData and after onCreateView has created the
	 * handler. Pending callbacks are removed first, so repeated calls never stack runnables.
	 */
	public void setWheel(boolean isWheel) {
		this.isWheel = isWheel;
		isCycle = true;
		handler.removeCallbacks(runnable);
		if (isWheel) {
			handler.postDelayed(runnable, time);
		}
	}

	public void setTime(int time) {
		this.time = time;
	}

	/**
	 * Stops the auto-advance so the runnable no longer drives the destroyed pager.
	 */
	@Override
	public void onDestroyView() {
		if (handler != null) {
			handler.removeCallbacks(runnable);
		}
		super.onDestroyView();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Dragging pauses the auto-advance through isScrolling. The other states clear the flag
		// below.
		if (state == ViewPager.SCROLL_STATE_DRAGGING) {
			isScrolling = true;
			return;
		} else if (state == ViewPager.SCROLL_STATE_IDLE) {
			// Set whenever any scroll settles, including automatic ones.
			releaseTime = System.currentTimeMillis();
			// 循环时停在首尾的重复图片上，跳回真实的位置
			viewPager.setCurrentItem(currentPosition, false);
		}
		isScrolling = false;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Example in loop mode with 5 pages (max 4): page 0 becomes 3 and page 4 becomes 1. The
		// dot shown is currentPosition - 1, so pages 1 to 3 light dots 0 to 2.
		int max = imageViews.size() - 1;
		currentPosition = position;
		if (isCycle) {
			if (position == 0) {
				currentPosition = max - 1;
			} else if (position == max) {
				currentPosition = 1;
			}
			setIndicator(currentPosition - 1);
		} else {
			setIndicator(currentPosition);
		}
	}

	private class ViewPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return imageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			// Pages reuse views from the list instead of creating new ones. destroyItem detaches a
			// view, so it can be added again when its page comes back.
			ImageView v = imageViews.get(position);
			if (mImageCycleViewListener != null) {
				v.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The click reports the ad and position of the page that is current when
						// the click happens. The ad index is mapped the same way as the dots.
						mImageCycleViewListener.onImageClick(
								infos.get(isCycle ? currentPosition - 1 : currentPosition),
								currentPosition, v);
					}
				});
			}
			container.addView(v);
			return v;
		}
	}
}
