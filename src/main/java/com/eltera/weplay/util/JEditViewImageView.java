/*
 * An image slot in a publish screen's content. Tapping the image or the refresh button opens a
 * two-choice dialog. Picking an option first writes this slot's index into the publish screen's
 * nowIndex, then starts the gallery or the camera for a result on the hosting activity. The
 * activity handles the result and can set the picture back through setImageBitmap.
 */
package com.eltera.weplay.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.eltera.weplay.BaikePublish;
import com.eltera.weplay.GoodsPublish;
import com.eltera.weplay.R;
import com.eltera.weplay.ServicesPublish;
import com.eltera.weplay.TopicPublish;

/**
 * 发布内容中的一张图片：点击选取（相册或拍照），结果由发布页按当前下标(nowIndex)放回；删除时只隐藏
 */
public class JEditViewImageView extends LinearLayout {

	// 与发布页的requestCode_TackPicture、requestCode_SelectPicture一致
	static final int requestCode_TackPicture = 1;
	static final int requestCode_SelectPicture = 2;

	private ImageView iv_image;
	/**
	 * Fixed at construction; this is the value the publish screen receives as nowIndex.
	 */
	private int index; // 在内容中的下标
	private String from; // 所在的发布页

	public JEditViewImageView(Context context, int index, String from) {
		super(context);
		this.index = index;
		this.from = from;
		LayoutInflater.from(context).inflate(R.layout.jeditview_image, this, true);
		iv_image = (ImageView) findViewById(R.id.imageview_image);
		iv_image.setImageResource(R.drawable.image_take_picture);
		OnClickListener pick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectPicture();
			}
		};
		iv_image.setOnClickListener(pick);
		// The refresh button shares the listener, so it replaces the picture in the same way.
		findViewById(R.id.imageview_refresh).setOnClickListener(pick);
		findViewById(R.id.imageview_delete).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hiding instead of removing keeps the other slots in place, so the indexes they
				// were given still line up.
				setVisibility(View.GONE);
			}
		});
	}

	public void setImageBitmap(Bitmap bitmap) {
		iv_image.setImageBitmap(bitmap);
	}

	/** 记下当前下标，返回发布页的图片临时地址 */
	private Uri setNowIndex() {
		// Any from value other than these three names is treated as the topic publish screen. A
		// null value throws here.
		if (from.equals("baikepublish")) {
			BaikePublish.getInstance().nowIndex = index;
			return BaikePublish.getInstance().imageUri;
		} else if (from.equals("goodspublish")) {
			GoodsPublish.getInstance().nowIndex = index;
			return GoodsPublish.getInstance().imageUri;
		} else if (from.equals("servicespublish")) {
			ServicesPublish.getInstance().nowIndex = index;
			return ServicesPublish.getInstance().imageUri;
		} else {
			TopicPublish.getInstance().nowIndex = index;
			return TopicPublish.getInstance().imageUri;
		}
	}

	private void selectPicture() {
		// The cast requires this view to be created with an Activity context, since
		// startActivityForResult is called on it.
		final Activity activity = (Activity) getContext();
		new AlertDialog.Builder(activity)
				.setTitle("添加图片")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setSingleChoiceItems(new String[] { "相册", "拍照" }, 0,
						new DialogInterface.OnClickListener() {
							// The gallery (0) starts checked, and tapping an item acts at once, so
							// no confirm button is needed.
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// Called before either activity starts, so the publish screen
								// knows the target slot when the result returns, even if another
								// slot set nowIndex earlier.
								Uri imageUri = setNowIndex();
								if (which == 0) {
									Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
									intent.addCategory(Intent.CATEGORY_OPENABLE);
									intent.setType("image/*");
									activity.startActivityForResult(intent,
											requestCode_SelectPicture);
								} else {
									Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
									// The camera writes the full photo to the publish screen's
									// imageUri instead of returning it in the result.
									intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
									activity.startActivityForResult(intent,
											requestCode_TackPicture);
								}
							}
						}).setNegativeButton("取消", null).show();
	}
}
