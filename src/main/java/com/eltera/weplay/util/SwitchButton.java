package com.eltera.weplay.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 开关按钮：画出开/关状态，点击切换并通知监听
 */
public class SwitchButton extends View {

	public interface OnChangeListener {
		public void onChange(SwitchButton sb, boolean state);
	}

	private boolean state = false; // true为开
	private OnChangeListener listener;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF rect = new RectF();

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public void setOnChangeListener(OnChangeListener listener) {
		this.listener = listener;
	}

	/** 设为开，不通知监听 */
	public void setOn() {
		state = true;
		invalidate();
	}

	/** 设为关，不通知监听 */
	public void setOff() {
		state = false;
		invalidate();
	}

	@Override
	public boolean performClick() {
		state = !state;
		invalidate();
		if (listener != null) {
			listener.onChange(this, state);
		}
		return super.performClick();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (50 * density), widthMeasureSpec),
				resolveSize((int) (30 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth(), h = getHeight();
		float r = h / 2;
		// 底
		rect.set(0, 0, w, h);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(state ? Color.rgb(76, 217, 100) : Color.rgb(220, 220, 220));
		canvas.drawRoundRect(rect, r, r, paint);
		// 滑块
		float cx = state ? w - r : r;
		paint.setColor(Color.WHITE);
		canvas.drawCircle(cx, r, r - 2, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.rgb(200, 200, 200));
		canvas.drawCircle(cx, r, r - 2, paint);
	}
}
