/*
 * Compound view showing an image, a percentage label, a done-mark image and a progress bar for an
 * upload. Both constructors inflate progress_uploadimage into this layout and then call InitView
 * to find the children, so the setters only work after construction. The context must be an
 * Activity, because both constructors cast it to one.
 */
package com.eltera.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltera.weplay.R;

public class ProgressUploadImage extends RelativeLayout {
	TextView tv_uploadimage_text;
	ImageView iv_uploadimage, iv_uploadimage_ok;
	ProgressBar pb_uploadimage;
	Activity activity;

	public ProgressUploadImage(Context context) {
		super(context);
		// A non-Activity context, such as the application context, makes this cast throw
		// ClassCastException.
		activity = (Activity) context;
		LayoutInflater.from(context).inflate(R.layout.progress_uploadimage,
				this, true);
		InitView();
	}

	public ProgressUploadImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		activity = (Activity) context;
		LayoutInflater.from(context).inflate(R.layout.progress_uploadimage,
				this, true);
		InitView();
	}

	public void setProgress(int value) {
		pb_uploadimage.setProgress(value);
		setText(value + "%");
		// At exactly 100 the label is hidden and the done image shown; a later lower value does
		// not reverse this, so setProgress(100) then setProgress(40) leaves the label gone.
		if (value == 100) {
			iv_uploadimage_ok.setVisibility(View.VISIBLE);
			tv_uploadimage_text.setVisibility(View.GONE);
		}
	};

	public void setImageResource(int res) {
		iv_uploadimage.setImageResource(res);
	};

	public void setImageBitmap(Bitmap bm) {
		iv_uploadimage.setImageBitmap(bm);
	};

	public void setText(String text) {
		tv_uploadimage_text.setText(text);
	}

	/**
	 * Must run after inflation, since findViewById only finds children already attached to this
	 * layout.
	 */
	public void InitView() {
		tv_uploadimage_text = (TextView) findViewById(R.id.tv_uploadimage_text);
		iv_uploadimage = (ImageView) findViewById(R.id.iv_uploadimage);
		iv_uploadimage_ok = (ImageView) findViewById(R.id.iv_uploadimage_ok);
		pb_uploadimage = (ProgressBar) findViewById(R.id.pb_uploadimage);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	}
}
