/*
 * Draws the index entries as equal-height rows that fill the view, and turns touches into letter
 * callbacks. The touch's Y position picks a row. While the finger is down or moving, the listener
 * hears each newly entered letter. Any other action clears the highlight and calls
 * onTouchAssortUP. The selected row is redrawn blue and bold.
 */
package com.eltera.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 列表旁的A-Z字母索引条，按AssortPinyinList的首字母分组（非字母归入#）
 */
public class AssortView extends View {

	public interface OnTouchAssortListener {
		public void onTouchAssortListener(String s);

		public void onTouchAssortUP();
	}

	private String[] assort = { "A", "B", "C", "D", "E", "F", "G", "H", "I",
			"J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V",
			"W", "X", "Y", "Z", "#" };
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * -1 means no row is highlighted. It is reset to -1 when a touch ends, so the next down always
	 * differs from it and always reports its letter.
	 */
	private int selectIndex = -1;
	private OnTouchAssortListener onTouch;

	public AssortView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnTouchAssortListener(OnTouchAssortListener onTouch) {
		this.onTouch = onTouch;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Each of the 27 entries gets height / 27. The text size is 80% of the smaller of row
		// height and view width, so letters fit both ways.
		float itemHeight = (float) getHeight() / assort.length;
		paint.setTextSize(Math.min(itemHeight * 0.8f, getWidth() * 0.8f));
		for (int i = 0; i < assort.length; i++) {
			paint.setColor(i == selectIndex ? Color.rgb(51, 153, 255) : Color.GRAY);
			paint.setFakeBoldText(i == selectIndex);
			// Shifts the baseline by half of ascent plus descent, so each glyph is centered
			// vertically in its row.
			float y = itemHeight * i + itemHeight / 2 - (paint.descent() + paint.ascent()) / 2;
			canvas.drawText(assort[i], getWidth() / 2f, y, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Example: with a view height of 540, a touch at y = 100 gives 100 / 540 * 27 = 5, the row
		// "F". Touches above or below the view are clamped to "A" or "#".
		int index = (int) (event.getY() / getHeight() * assort.length);
		if (index < 0) {
			index = 0;
		} else if (index >= assort.length) {
			index = assort.length - 1;
		}
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// Reporting only on a change keeps a finger that moves within one row from firing the
			// same letter again.
			if (selectIndex != index) {
				selectIndex = index;
				if (onTouch != null) {
					onTouch.onTouchAssortListener(assort[index]);
				}
				invalidate();
			}
			break;
		default:
			selectIndex = -1;
			if (onTouch != null) {
				onTouch.onTouchAssortUP();
			}
			invalidate();
			break;
		}
		// Consuming every event keeps the following move and up events coming to this view.
		return true;
	}
}
