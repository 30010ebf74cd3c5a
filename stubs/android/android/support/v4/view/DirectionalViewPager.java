/*
 * Stand-in for DirectionalViewPager (a ViewPager that can page vertically): a support-v4 ViewPager
 * that, when set VERTICAL, lays its pages out top to bottom and reads drags along the vertical axis.
 */
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class DirectionalViewPager extends ViewPager
{
	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	private int mOrientation = HORIZONTAL;

	public DirectionalViewPager(Context context)
	{
		super(context);
	}

	public DirectionalViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setOrientation(int orientation)
	{
		mOrientation = orientation;
		if (orientation == VERTICAL)
		{
			//页面上下排列
			setPageTransformer(false, new ViewPager.PageTransformer()
			{
				public void transformPage(View page, float position)
				{
					page.setTranslationX(page.getWidth() * -position);
					page.setTranslationY(page.getHeight() * position);
				}
			});
		}
		else
		{
			setPageTransformer(false, null);
		}
	}

	/**
	 * 竖直拖动当作水平拖动交给 ViewPager
	 */
	private MotionEvent swapXY(MotionEvent ev)
	{
		float width = getWidth();
		float height = getHeight();
		ev.setLocation(ev.getY() / height * width, ev.getX() / width * height);
		return ev;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		if (mOrientation != VERTICAL)
		{
			return super.onInterceptTouchEvent(ev);
		}
		boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
		swapXY(ev);
		return intercepted;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (mOrientation != VERTICAL)
		{
			return super.onTouchEvent(ev);
		}
		return super.onTouchEvent(swapXY(ev));
	}
}
