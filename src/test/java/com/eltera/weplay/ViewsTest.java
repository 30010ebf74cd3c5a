/*
 * Checks two view rules: the page order and dots of the home focus banner, and the letter
 * AssortView reports for a touch position. The banner test compares the pager and the dot row
 * against the number of rows in the focus table. selectedDot finds the highlighted dot by the
 * drawable resource it was made from.
 */
package com.eltera.weplay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.eltera.util.AssortView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules that jobs rest on in the views: the focus banner's page order, the A–Z bar's letter. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

	@After
	public void drain() throws Exception {
		Run.drain();
	}

	@Test
	public void focusBannerCyclesThroughTheAdsInOrder() throws Exception {
		int ads = Run.api().table("focus").size();
		MainKaqi home = Robolectric.buildActivity(MainKaqi.class).setup().get();
		final ViewPager pager = (ViewPager) home.findViewById(R.id.viewPager);
		Run.until(() -> pager.getAdapter() != null);
		LinearLayout dots = (LinearLayout) home.findViewById(R.id.layout_viewpager_indicator);
		// the last ad before the first and the first after the last, so the banner wraps round
		assertEquals(ads + 2, pager.getAdapter().getCount());
		assertEquals(ads, dots.getChildCount());
		// Page 0 is the copy of the last ad, so the first real ad is at item 1 and lights dot 0.
		assertEquals(1, pager.getCurrentItem());
		assertEquals(0, selectedDot(dots));

		// 5.1 seconds of main-looper time must bring exactly one advance: item 1 becomes 2, and
		// dot 0 becomes dot 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
		assertEquals(2, pager.getCurrentItem());
		assertEquals(1, selectedDot(dots));

		// the copy of the first ad at the end stands for the first
		pager.setCurrentItem(ads + 1, false);
		assertEquals(0, selectedDot(dots));
	}

	/**
	 * Gives -1 when no dot was made from icon_point_pre.
	 */
	private static int selectedDot(LinearLayout dots) {
		for (int i = 0; i < dots.getChildCount(); i++) {
			ImageView dot = (ImageView) dots.getChildAt(i).findViewById(R.id.image_indicator);
			if (shadowOf(dot.getDrawable()).getCreatedFromResId() == R.drawable.icon_point_pre)
				return i;
		}
		return -1;
	}

	@Test
	public void indexBarGivesTheLetterUnderTheFinger() {
		AssortView bar = new AssortView(Run.context(), null);
		bar.layout(0, 0, 30, 270); // 27 rows of 10 px: A..Z and #
		final StringBuilder seen = new StringBuilder();
		bar.setOnTouchAssortListener(new AssortView.OnTouchAssortListener() {
			public void onTouchAssortListener(String s) {
				seen.append(s);
			}

			public void onTouchAssortUP() {
				seen.append('^');
			}
		});
		long t = SystemClock.uptimeMillis();
		// With 10 px rows, y 5 falls in row 0 (A), y 25 in row 2 (C) and y 265 in row 26 (#). The
		// up event adds ^, giving AC#^.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 5, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 25, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 265, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 265, 0));
		assertEquals("AC#^", seen.toString());
	}
}
