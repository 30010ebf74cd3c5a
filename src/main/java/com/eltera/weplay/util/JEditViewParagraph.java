/*
 * A removable paragraph of publish content, whose trimmed text is read through getText.
 */
package com.eltera.weplay.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.eltera.weplay.R;

/**
 * 发布内容中的一段文字，删除时只隐藏（保持各段的下标不变）
 */
public class JEditViewParagraph extends LinearLayout {

	private EditText et_text;

	public JEditViewParagraph(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.jeditview_paragraph, this, true);
		et_text = (EditText) findViewById(R.id.paragraph_text);
		findViewById(R.id.paragraph_delete).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setVisibility(View.GONE);
			}
		});
	}

	public String getText() {
		// Trimmed, so a paragraph of only spaces or line breaks reads as empty. A hidden paragraph
		// still returns its text.
		return et_text.getText().toString().trim();
	}
}
