/*
 * Uploads one local image file as a multipart POST in the background and hands the server's reply
 * to the screen that started the upload. The constructor takes the file path from the progress
 * view's tag. doInBackground sends the file and reports byte progress, which onProgressUpdate
 * passes to that view on the UI thread. onPostExecute then branches on item: for services, goods,
 * baike and topic it writes the reply into that screen's singleton, sets isUploaded and updates
 * the loading dialog's counter text; for userphoto it stores the reply on the personal fragment's
 * singleton.
 */
package com.eltera.util;

import android.content.Context;
import android.os.AsyncTask;

import com.eltera.fragment.FragPersonal;
import com.eltera.weplay.BaikePublish;
import com.eltera.weplay.GoodsPublish;
import com.eltera.weplay.ServicesPublish;
import com.eltera.weplay.TopicPublish;
import com.eltera.weplay.util.Common;

import java.io.File;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class HttpMultipartPost extends AsyncTask<String, Integer, String> {
	/**
	 * Byte length of the whole multipart body; the progress listener divides by it, so it must be
	 * set before the request is executed.
	 */
	private long totalSize;
	/**
	 * Progress view for this upload; its tag holds the source file URI, and it receives percentage
	 * updates.
	 */
	private ProgressUploadImage pui;
	private Context context;
	private String filePath;
	/**
	 * uploadUrl is the POST target; item selects which screen's state onPostExecute updates, and a
	 * value matching no branch leaves all state unchanged.
	 */
	String uploadUrl, item;
	/**
	 * isCover marks the cover image, whose reply becomes coverUrl instead of an entry in the
	 * per-index result map.
	 */
	boolean isCover;
	/**
	 * Key under which a non-cover reply is stored in imageUploadedResultList and recorded in
	 * imageIndexResult.
	 */
	Integer uriIndex;
	
	public HttpMultipartPost(Context context, ProgressUploadImage pui,
			String uploadUrl, String item, boolean isCover, Integer uriIndex) {
		this.context = context;
		String filepath = pui.getTag().toString();
		this.filePath = filepath.replace("file://", "");
		this.pui = pui;
		this.uploadUrl = uploadUrl;
		this.item = item;
		this.isCover = isCover;
		this.uriIndex = uriIndex;
	}

	@Override
	protected void onPreExecute() {
	}

	@SuppressWarnings("deprecation")
	@Override
	protected String doInBackground(String... params) {
		// Stays null if any step below throws; onPostExecute treats null as a failed upload.
		String serverResponse = null;
		HttpClient httpClient = new DefaultHttpClient();
        HttpContext httpContext = new BasicHttpContext();
        HttpPost httpPost = new HttpPost(uploadUrl.toString());
        try {
        	// The listener runs as bytes are written and turns the running count into a
        	// percentage, e.g. 512 of 2048 bytes gives (512 / 2048f) * 100 = 25.
        	CustomMultipartEntity multipartContent = new CustomMultipartEntity(new CustomMultipartEntity.ProgressListener() {
				@Override
				public void transferred(long num) { publishProgress((int) ((num / (float) totalSize) * 100)); }
 			});
			File sourceFile = new File(filePath);
			// The file goes in the single part named "data".
			multipartContent.addPart("data", new FileBody(sourceFile));// Adding file
			// Measured after the part is added, so the size includes the file and the multipart
			// framing.
			totalSize = multipartContent.getContentLength();
			httpPost.setEntity(multipartContent);
			// Blocks this background thread until the whole body is sent and the response arrives.
			HttpResponse response = httpClient.execute(httpPost, httpContext);
			// The response body is returned as a string and later stored as the upload result or
			// cover URL.
			serverResponse = EntityUtils.toString(response.getEntity());
		} catch (Exception e) {
			// Any failure is only logged; the method still returns, and serverResponse is null.
			e.printStackTrace();
		}
		return serverResponse;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		// Runs on the UI thread, so the view can be updated directly.
		pui.setProgress((int) (progress[0]));
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPostExecute(String result) {
		// 上传失败（无返回）时提示，不记为已上传
		if (result == null && !item.equals("userphoto")) {
			// Returns before any state changes, so isUploaded stays unchanged on failure;
			// userphoto skips this check and stores a null result instead.
			Common.createToastDialog(context, "网络异常，请稍后再试", 0, false).show();
			return;
		}
		// Each publishing branch works on its own singleton through the same steps; only the class
		// differs.
		if (item.equals("services")) {
			if (!isCover) {
				// A reply is stored under its image index, so results can arrive in any order and
				// still map back to their images.
				ServicesPublish.getInstance().imageUploadedResultList.put(
						uriIndex, result);
				ServicesPublish.getInstance().imageIndexResult.add(uriIndex);
				ServicesPublish.getInstance().isUploaded = true;
				// Asks whether more body images follow the current uploadIndex; if so the dialog
				// shows the next number, otherwise the completed count.
				if (ServicesPublish.getInstance().uploadIndex + 1 < ServicesPublish
						.getInstance().uriIndexList.size()) {
					// With a cover the counter counts the cover as image 1, so both numbers shift
					// by one; e.g. uploadIndex 0 with three body images shows 2/4, or 1/3 without
					// a cover.
					if (ServicesPublish.getInstance().bitmap_cover != null)
						ServicesPublish.getInstance().dialog_loading_tv
								.setText("正在上传图片"
										+ (ServicesPublish.getInstance().uploadIndex + 2)
										+ "/"
										+ (ServicesPublish.getInstance().uriIndexList
												.size() + 1) + "\n请稍后");
					else
						ServicesPublish.getInstance().dialog_loading_tv
								.setText("正在上传图片"
										+ (ServicesPublish.getInstance().uploadIndex + 1)
										+ "/"
										+ ServicesPublish.getInstance().uriIndexList
												.size() + "\n请稍后");
				} else {
					// Final body image: shows the total as both numbers, e.g. 4/4 with a cover and
					// three body images, or 3/3 without.
					if (ServicesPublish.getInstance().bitmap_cover != null)
						ServicesPublish.getInstance().dialog_loading_tv
								.setText("图片上传成功"
										+ (ServicesPublish.getInstance().uriIndexList
												.size() + 1)
										+ "/"
										+ (ServicesPublish.getInstance().uriIndexList
												.size() + 1) + "\n请稍后");
					else
						ServicesPublish.getInstance().dialog_loading_tv
								.setText("图片上传成功"
										+ ServicesPublish.getInstance().uriIndexList
												.size()
										+ "/"
										+ ServicesPublish.getInstance().uriIndexList
												.size() + "\n请稍后");
				}
			} else {
				// The cover is counted as image 1, so after it finishes, body images still pending
				// shows 2/(size + 1); with no body images it shows 1/1.
				if (ServicesPublish.getInstance().uriIndexList.size() > 0)
					ServicesPublish.getInstance().dialog_loading_tv
							.setText("正在上传图片2/"
									+ (ServicesPublish.getInstance().uriIndexList
											.size() + 1) + "\n请稍后");
				else
					ServicesPublish.getInstance().dialog_loading_tv
							.setText("图片上传成功1/1\n请稍后");
				ServicesPublish.getInstance().isUploaded = true;
				// Unlike body images, the cover's reply goes into a single field, so a later cover
				// upload replaces it.
				ServicesPublish.getInstance().coverUrl = result;
			}
		} else if (item.equals("goods")) {
			if (!isCover) {
				GoodsPublish.getInstance().imageUploadedResultList.put(
						uriIndex, result);
				GoodsPublish.getInstance().imageIndexResult.add(uriIndex);
				GoodsPublish.getInstance().isUploaded = true;
				if (GoodsPublish.getInstance().uploadIndex + 1 < GoodsPublish
						.getInstance().uriIndexList.size()) {
					if (GoodsPublish.getInstance().bitmap_cover != null)
						GoodsPublish.getInstance().dialog_loading_tv
								.setText("正在上传图片"
										+ (GoodsPublish.getInstance().uploadIndex + 2)
										+ "/"
										+ (GoodsPublish.getInstance().uriIndexList
												.size() + 1) + "\n请稍后");
					else
						GoodsPublish.getInstance().dialog_loading_tv
								.setText("正在上传图片"
										+ (GoodsPublish.getInstance().uploadIndex + 1)
										+ "/"
										+ GoodsPublish.getInstance().uriIndexList
												.size() + "\n请稍后");
				} else {
					if (GoodsPublish.getInstance().bitmap_cover != null)
						GoodsPublish.getInstance().dialog_loading_tv
								.setText("图片上传成功"
										+ (GoodsPublish.getInstance().uriIndexList
												.size() + 1)
										+ "/"
										+ (GoodsPublish.getInstance().uriIndexList
												.size() + 1) + "\n请稍后");
					else
						GoodsPublish.getInstance().dialog_loading_tv
								.setText("图片上传成功"
										+ GoodsPublish.getInstance().uriIndexList
												.size()
										+ "/"
										+ GoodsPublish.getInstance().uriIndexList
												.size() + "\n请稍后");
				}
			} else {
				if (GoodsPublish.getInstance().uriIndexList.size() > 0)
					GoodsPublish.getInstance().dialog_loading_tv
							.setText("正在上传图片2/"
									+ (GoodsPublish.getInstance().uriIndexList
											.size() + 1) + "\n请稍后");
				else
					GoodsPublish.getInstance().dialog_loading_tv
							.setText("图片上传成功1/1\n请稍后");
				GoodsPublish.getInstance().isUploaded = true;
				GoodsPublish.getInstance().coverUrl = result;
			}
		} else if (item.equals("baike")) {
			if (!isCover) {
				BaikePublish.getInstance().imageUploadedResultList.put(
						uriIndex, result);
				BaikePublish.getInstance().imageIndexResult.add(uriIndex);
				BaikePublish.getInstance().isUploaded = true;
				if (BaikePublish.getInstance().uploadIndex + 1 < BaikePublish
						.getInstance().uriIndexList.size()) {
					if (BaikePublish.getInstance().bitmap_cover != null)
						BaikePublish.getInstance().dialog_loading_tv
								.setText("正在上传图片"
										+ (BaikePublish.getInstance().uploadIndex + 2)
										+ "/"
										+ (BaikePublish.getInstance().uriIndexList
												.size() + 1) + "\n请稍后");
					else
						BaikePublish.getInstance().dialog_loading_tv
								.setText("正在上传图片"
										+ (BaikePublish.getInstance().uploadIndex + 1)
										+ "/"
										+ BaikePublish.getInstance().uriIndexList
												.size() + "\n请稍后");
				} else {
					if (BaikePublish.getInstance().bitmap_cover != null)
						BaikePublish.getInstance().dialog_loading_tv
								.setText("图片上传成功"
										+ (BaikePublish.getInstance().uriIndexList
												.size() + 1)
										+ "/"
										+ (BaikePublish.getInstance().uriIndexList
												.size() + 1) + "\n请稍后");
					else
						BaikePublish.getInstance().dialog_loading_tv
								.setText("图片上传成功"
										+ BaikePublish.getInstance().uriIndexList
												.size()
										+ "/"
										+ BaikePublish.getInstance().uriIndexList
												.size() + "\n请稍后");
				}
			} else {
				if (BaikePublish.getInstance().uriIndexList.size() > 0)
					BaikePublish.getInstance().dialog_loading_tv
							.setText("正在上传图片2/"
									+ (BaikePublish.getInstance().uriIndexList
											.size() + 1) + "\n请稍后");
				else
					BaikePublish.getInstance().dialog_loading_tv
							.setText("图片上传成功1/1\n请稍后");
				BaikePublish.getInstance().isUploaded = true;
				BaikePublish.getInstance().coverUrl = result;
			}
		} else if (item.equals("topic")) {
			if (!isCover) {
				TopicPublish.getInstance().imageUploadedResultList.put(
						uriIndex, result);
				TopicPublish.getInstance().imageIndexResult.add(uriIndex);
				TopicPublish.getInstance().isUploaded = true;
				if (TopicPublish.getInstance().uploadIndex + 1 < TopicPublish
						.getInstance().uriIndexList.size()) {
					if (TopicPublish.getInstance().bitmap_cover != null)
						TopicPublish.getInstance().dialog_loading_tv
								.setText("正在上传图片"
										+ (TopicPublish.getInstance().uploadIndex + 2)
										+ "/"
										+ (TopicPublish.getInstance().uriIndexList
												.size() + 1) + "\n请稍后");
					else
						TopicPublish.getInstance().dialog_loading_tv
								.setText("正在上传图片"
										+ (TopicPublish.getInstance().uploadIndex + 1)
										+ "/"
										+ TopicPublish.getInstance().uriIndexList
												.size() + "\n请稍后");
				} else {
					if (TopicPublish.getInstance().bitmap_cover != null)
						TopicPublish.getInstance().dialog_loading_tv
								.setText("图片上传成功"
										+ (TopicPublish.getInstance().uriIndexList
												.size() + 1)
										+ "/"
										+ (TopicPublish.getInstance().uriIndexList
												.size() + 1) + "\n请稍后");
					else
						TopicPublish.getInstance().dialog_loading_tv
								.setText("图片上传成功"
										+ TopicPublish.getInstance().uriIndexList
												.size()
										+ "/"
										+ TopicPublish.getInstance().uriIndexList
												.size() + "\n请稍后");
				}
			} else {
				if (TopicPublish.getInstance().uriIndexList.size() > 0)
					TopicPublish.getInstance().dialog_loading_tv
							.setText("正在上传图片2/"
									+ (TopicPublish.getInstance().uriIndexList
											.size() + 1) + "\n请稍后");
				else
					TopicPublish.getInstance().dialog_loading_tv
							.setText("图片上传成功1/1\n请稍后");
				TopicPublish.getInstance().isUploaded = true;
				TopicPublish.getInstance().coverUrl = result;
			}
		} else if (item.equals("userphoto")) {
			// The personal screen reads uploadState for the reply, which may be null when the
			// request failed.
			FragPersonal.getInstance().isUploaded = true;
			FragPersonal.getInstance().uploadState = result;
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCancelled() {
		// Cancellation only writes a console line; it changes no screen state and shows nothing to
		// the user.
		System.out.println("cancle");
	}
}
