/*
 * Drives the service screens through Robolectric against the API replacement that Run starts,
 * checking both what each screen shows and the rows the app writes. Each test seeds users and
 * service rows straight into the API's store with login() and service(), opens a screen through
 * Run.home(), Run.next or Robolectric.buildActivity, acts on its views, and waits with Run.until
 * for the list, dialog or toast the app produces. The helpers count, rows and row read a list
 * through its adapter, below the pull-to-refresh header wrapper. pull fakes drag gestures, find
 * and decor search the latest dialog, and takePicture answers the gallery-then-crop chain of
 * results. drain runs after each test so that requests still under way finish first.
 */
package com.eltera.weplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.eltera.fragment.FragMainService;
import com.eltera.weplay.util.JEditViewImageView;
import com.eltera.weplay.util.SharedPreferenceUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import apistub.ApiServer;

/** Services: the home's service tab, Services, details, publish and edit, search, my services. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

	/**
	 * JUnit runs this after every test, a failed one included, so a test that stops early still
	 * lets its pending answers arrive before the next test builds its screens.
	 */
	@After
	public void drain() throws Exception {
		Run.drain();
	}

	/**
	 * Stored as the user's latlng by login(); service() puts rows at another point, and the
	 * Services screen test moves its rows here.
	 */
	static final String HERE = "22.603223,114.12084";

	@Test
	public void homeServiceTabListsRefreshesAndLoadsMore() throws Exception {
		// Eleven rows make one more than the first page: the list must show ten, newest first, so
		// 保洁11 leads and 保洁1 is left for the second page.
		String uid = login();
		for (int i = 1; i <= 11; i++)
			service(uid, "保洁" + i, "16");
		FragMainService frag = serviceTab(Run.home());
		ListView lv = frag.mPullToRefreshListView.getRefreshableView();
		Run.until(() -> count(lv) == 10);
		// Each row shows the title, then the channel and sort of sortid 16, "家政>日常保洁".
		assertTrue(rows(lv).startsWith("保洁11\n家政>日常保洁\n"));
		// The trailing newline keeps "保洁1" from matching the rows 保洁10 and 保洁11.
		assertFalse(rows(lv).contains("保洁1\n"));

		// Pulling from the end loads the next page, which brings the eleventh row, 保洁1.
		pull(frag.mPullToRefreshListView, Mode.PULL_FROM_END);
		Run.until(() -> count(lv) > 10);
		assertTrue(rows(lv).contains("保洁1\n"));

		service(uid, "新保洁", "16");
		// A pull from the start reloads the first page: back to ten rows, with the row inserted
		// last on top.
		pull(frag.mPullToRefreshListView, Mode.PULL_FROM_START);
		Run.until(() -> count(lv) == 10 && rows(lv).startsWith("新保洁"));
	}

	@Test
	public void homeCategoryDialogFiltersServices() throws Exception {
		String uid = login();
		service(uid, "家里保洁", "16");
		service(uid, "修空调", "18");
		MainKaqi home = Run.home();
		FragMainService frag = serviceTab(home);
		ListView lv = frag.mPullToRefreshListView.getRefreshableView();
		Run.until(() -> rows(lv).contains("修空调"));
		home.findViewById(R.id.bt_category).performClick();
		// The dialog is built once the categories arrive, so the test waits for the sort's label
		// as well as the dialog.
		Run.until(() -> ShadowDialog.getLatestDialog() != null && find(decor(), "日常保洁") != null);
		((View) find(decor(), "日常保洁").getParent()).performClick();
		Run.until(() -> rows(lv).startsWith("家里保洁") && !rows(lv).contains("修空调"));
		// The tab keeps the chosen sortid, 16 for 日常保洁, as its filter.
		assertEquals("16", frag.sort);
	}

	@Test
	public void servicesScreenListsNearbyAndByCategory() throws Exception {
		String uid = login();
		// The put is expected to change the row the API serves (the other tests read their rows
		// back the same way), so both services sit at the user's own position.
		service(uid, "家里保洁", "16").put("latlng", HERE);
		service(uid, "修空调", "18").put("latlng", HERE);
		// Run.welcome starts the API and makes the first run's local tables, which Services needs
		// when it is built directly with from=main.
		Run.welcome();
		Intent i = new Intent(Run.context(), Services.class).putExtra("from", "main");
		Services s = Robolectric.buildActivity(Services.class, i).setup().get();
		AbsListView lv = s.mPullToRefreshListView.getRefreshableView();
		Run.until(() -> rows(lv).contains("修空调") && rows(lv).contains("家里保洁"));
		assertTrue(rows(lv), rows(lv).contains("维修>空调维修\n") && rows(lv).contains("家政>日常保洁\n"));

		s.findViewById(R.id.bt_left).performClick();
		ListView channels = (ListView) s.popupWindow.getContentView().findViewById(R.id.lv_category);
		channels.performItemClick(null, 0, 0); // 家政
		ListView fathers = (ListView) s.popupWindow.getContentView().findViewById(R.id.lv_father);
		// The row is built anew by the adapter, so the click only works through the listener that
		// getView sets on tv_name.
		fathers.getAdapter().getView(0, null, fathers).findViewById(R.id.tv_name).performClick(); // 保洁
		Run.until(() -> rows(lv).startsWith("家里保洁") && !rows(lv).contains("修空调"));
		assertTrue(rows(lv), rows(lv).contains("家政>日常保洁\n"));
		// Picking a sort puts its name in the screen's title.
		assertEquals("保洁", s.tv_title.getText().toString());
	}

	@Test
	public void detailsShowsServiceTakesComplaintAndShares() throws Exception {
		String uid = login();
		JSONObject row = service(uid, "上门保洁", "16");
		FragMainService frag = serviceTab(Run.home());
		ListView lv = frag.mPullToRefreshListView.getRefreshableView();
		Run.until(() -> rows(lv).contains("上门保洁"));
		// The row view comes from the adapter, not from the screen; its bt_selector listener
		// starts ServicesDetails, which Run.next then builds.
		row(lv, "上门保洁").findViewById(R.id.bt_selector).performClick();
		ServicesDetails d = (ServicesDetails) Run.next(frag.getActivity());
		// sv_details turns visible once the service's data is shown, so the text read next is the
		// loaded one.
		Run.until(() -> d.findViewById(R.id.sv_details).getVisibility() == View.VISIBLE);
		String shown = Run.texts(d.getWindow().getDecorView());
		// "电话:13900000000" and "永久有效" come from service(), which sets that tel and isforever=true.
		assertTrue(shown, shown.contains("上门保洁") && shown.contains("电话:13900000000") && shown.contains("永久有效"));

		d.findViewById(R.id.bt_report).performClick();
		d.et_popup_complaint.setText("没有上门");
		d.bt_popup_complaint.performClick();
		ApiServer api = Run.api();
		// The complaint is posted asynchronously, so the test waits for the API to hold a row for
		// this user.
		Run.until(() -> !api.rows("complaint", "userid", uid).isEmpty());
		JSONObject c = api.rows("complaint", "userid", uid).get(0);
		assertEquals(row.getString("id"), c.getString("complaintid"));
		// The title is sent although the test picks none, so "服务虚假" is the screen's preset reason.
		assertEquals("服务虚假", c.getString("title"));
		assertEquals("没有上门", c.getString("contents"));

		d.findViewById(R.id.bt_share).performClick();
		assertEquals("上门保洁", d.shareTitle);
		// The shared link names the service by its id after "reto=service.".
		assertTrue(d.shareUrl.endsWith("reto=service." + row.getString("id")));
	}

	@Test
	public void publishFromEmptyMyServicesInSecondChannelThenEdit() throws Exception {
		String uid = login();
		FragMainService frag = serviceTab(Run.home());
		frag.getView().findViewById(R.id.bt_myservice).performClick();
		MyServices my = (MyServices) Run.next(frag.getActivity());
		ListView lv = my.mPullToRefreshListView.getRefreshableView();
		// A user with no services gets the empty view, which holds the +发布 button checked here.
		Run.until(() -> my.findViewById(R.id.tv_nothing_show).getVisibility() == View.VISIBLE);
		my.findViewById(R.id.tv_right).performClick(); // +发布
		ServicesPublish p = (ServicesPublish) Run.next(my);
		p.bt_selectsort.performClick();
		Run.until(() -> ShadowDialog.getLatestDialog() != null && find(decor(), "维修") != null);
		find(decor(), "维修").performClick();
		// The sorts of the channel appear after 维修 is clicked; the click again goes to the label's
		// parent.
		Run.until(() -> find(decor(), "空调维修") != null);
		((View) find(decor(), "空调维修").getParent()).performClick();
		Run.until(() -> p.sortid != null);
		// The button shows the chosen sort's parent between "==" marks, a line break, then the
		// sort.
		assertEquals("==家电维修==\n空调维修", p.bt_selectsort.getText().toString());
		p.et_title.setText("深度保洁");
		p.et_price.setText("120");
		p.et_name.setText("王阿姨");
		p.et_address.setText("幸福路1号");
		p.et_tel.setText("13800000001");
		p.findViewById(R.id.bt_add_contents).performClick();
		p.findViewById(R.id.bt_add_picture).performClick();
		// Children are in the order added: the paragraph first, the picture editor second.
		ViewGroup box = (ViewGroup) p.findViewById(R.id.ll_contents_box);
		((EditText) box.getChildAt(0).findViewById(R.id.paragraph_text)).setText("全屋清洁");
		takePicture(p, (JEditViewImageView) box.getChildAt(1));
		p.bt_settle_accounts.performClick();
		Run.until(() -> p.isFinishing());
		JSONObject s = Run.api().rows("service", "title", "深度保洁").get(0);
		assertEquals(uid, s.getString("userid"));
		// sortid 18 is the sort picked in the dialog, 空调维修.
		assertEquals("18", s.getString("sortid"));
		assertTrue(s.getString("contents").contains("<br/>全屋清洁"));
		assertTrue(s.getString("contents"), s.getString("contents").matches("(?s).*<img src=\\\\\"http://img.service.example/f\\d+\\.jpg.*"));

		// the empty list shows the new service; edit it: the form is filled from it, the old contents kept, its cover taken off
		s.put("cover", "c1.jpg");
		// The list was hidden while empty, so the wait covers both its row and its visibility.
		Run.until(() -> count(lv) == 1 && my.mPullToRefreshListView.getVisibility() == View.VISIBLE);
		row(lv, "深度保洁").findViewById(R.id.bt_editor).performClick();
		ServicesPublish edit = (ServicesPublish) Run.next(my);
		// isUpdate turns true once the form has been filled from the service being edited.
		Run.until(() -> edit.isUpdate);
		assertEquals("深度保洁", edit.et_title.getText().toString());
		edit.findViewById(R.id.bt_camera).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // 无封面
		edit.et_title.setText("深度保洁(周末)");
		edit.et_contents.setText("周末可约");
		edit.bt_settle_accounts.performClick();
		Run.until(() -> edit.isFinishing());
		assertEquals("深度保洁(周末)", s.getString("title"));
		assertEquals("", s.getString("cover"));
		// The edit keeps the earlier paragraph and adds the new text at the end.
		assertTrue(s.getString("contents").contains("全屋清洁") && s.getString("contents").endsWith("周末可约"));
		Run.until(() -> rows(lv).contains("深度保洁(周末)"));
	}

	@Test
	public void publishRefusesEachMissingOrTooLongField() throws Exception {
		String uid = login();
		Run.welcome();
		// Built without an intent, the screen is a new publish form rather than an edit.
		ServicesPublish p = Robolectric.buildActivity(ServicesPublish.class).setup().get();
		p.bt_settle_accounts.performClick();
		// The category is checked before every text field.
		assertEquals("请选择商品分类", Run.toast());
		pickSort(p);
		// The first slot is null so the first pass clicks with nothing filled; each later pass
		// fills one more field, and the message names the next one missing: nothing gives 标题不能为空,
		// title gives 请输入联系人, contact gives 请输入详细地址, address gives 请输入联系电话.
		EditText[] filled = { null, p.et_title, p.et_name, p.et_address };
		String[] refused = { "标题不能为空", "请输入联系人", "请输入详细地址", "请输入联系电话" };
		for (int i = 0; i < filled.length; i++) {
			if (filled[i] != null)
				filled[i].setText("x");
			p.bt_settle_accounts.performClick();
			assertEquals(refused[i], Run.toast());
		}
		// Sixteen digits, one past the 15 the message allows.
		p.et_tel.setText("1234567890123456");
		p.bt_settle_accounts.performClick();
		assertEquals("电话号码过长（15字符内）", Run.toast());
		p.et_tel.setText("13800000001");
		// Twenty-one characters, one past the price's limit of 20.
		p.et_price.setText("123456789012345678901");
		p.bt_settle_accounts.performClick();
		assertEquals("服务费用输入字符过长（20字符以内）", Run.toast());
		// a picture whose upload fails (here its file is gone) is not taken as sent
		p.et_price.setText("120");
		p.findViewById(R.id.bt_add_picture).performClick();
		ViewGroup box = (ViewGroup) p.findViewById(R.id.ll_contents_box);
		takePicture(p, (JEditViewImageView) box.getChildAt(box.getChildCount() - 1));
		// Removes the cropped file that takePicture wrote under the same name, so the upload of
		// that picture fails.
		new File(Environment.getExternalStorageDirectory(), "temp_crop_" + p.nowIndex).delete();
		p.bt_settle_accounts.performClick();
		Run.until(() -> Run.toast().equals("网络异常，请稍后再试"));
		// Nothing is stored when a picture fails, so the user has no service.
		assertTrue(Run.api().rows("service", "userid", uid).isEmpty());
	}

	@Test
	public void guestIsSentToLoginAndMissingServiceCloses() throws Exception {
		Run.api();
		// The prefs get a user id only, without the password and name that Run.login stores.
		new SharedPreferenceUtil(Run.context(), "loginState").setUserId("1000");
		// Id 999999 is not in the store, so the details load fails and the screen closes.
		ServicesDetails d = Robolectric.buildActivity(ServicesDetails.class, new Intent().putExtra("id", "999999")).setup().get();
		Run.until(() -> d.isFinishing());
		assertEquals("数据错误，请稍后再试", Run.toast());
		// The complaint button still works on the closed screen and sends the user to Login.
		d.bt_popup_complaint.performClick();
		assertEquals(Login.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());

		FragMainService frag = serviceTab(Run.home());
		frag.getView().findViewById(R.id.bt_pubservice).performClick();
		assertEquals(Login.class.getName(), shadowOf(frag.getActivity()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void searchFromHomeFindsServicesByKeyword() throws Exception {
		String uid = login();
		for (int i = 1; i <= 11; i++)
			service(uid, "冷气清洗" + i, "18");
		service(uid, "冷库保洁", "16");
		MainKaqi home = Run.home();
		serviceTab(home);
		EditText et = (EditText) home.findViewById(R.id.et_search);
		enter(et);
		// An empty field is refused with a toast and opens nothing.
		assertEquals("搜索内容不能为空", Run.toast());
		et.setText("冷气");
		enter(et);
		ServiceSearch ss = (ServiceSearch) Run.next(home);
		// The count shows all eleven matches while the grid holds only the first page of ten.
		Run.until(() -> "共11个结果".equals(ss.search_count.getText().toString()));
		AbsListView gv = (AbsListView) ss.findViewById(R.id.gv_list);
		assertEquals(10, count(gv));
		assertTrue(rows(gv).contains("冷气清洗11\n") && !rows(gv).contains("冷气清洗1\n") && !rows(gv).contains("冷库保洁"));

		pull(ss.mPullToRefreshListView, Mode.PULL_FROM_END); // more: the second page
		Run.until(() -> count(gv) > 10);
		assertEquals(11, count(gv));
		assertTrue(rows(gv).contains("冷气清洗1\n"));
	}

	@Test
	public void myServicesTakeOffShelfRenewAndDelete() throws Exception {
		String uid = login();
		JSONObject s = service(uid, "搬家", "18");
		// Not forever and an old update time: the row should read as expired.
		s.put("isforever", "false");
		s.put("updatedate", "2020-01-01 00:00:00");
		// Run.login stores the other user in the prefs, so the next line puts this test's user
		// back before MyServices reads it.
		service(Run.login("other"), "别人的", "18");
		new SharedPreferenceUtil(Run.context(), "loginState").setUserId(uid);
		MyServices my = Robolectric.buildActivity(MyServices.class).setup().get();
		ListView lv = my.mPullToRefreshListView.getRefreshableView();
		Run.until(() -> count(lv) == 1);
		assertTrue(rows(lv).contains("已过期"));
		// Only the logged-in user's services are listed.
		assertFalse(rows(lv).contains("别人的"));

		row(lv, "搬家").findViewById(R.id.bt_update).performClick();
		// Renewing gives the service a new seven-day period, replacing 已过期 with 7天有效.
		Run.until(() -> rows(lv).contains("7天有效"));
		row(lv, "搬家").findViewById(R.id.bt_state).performClick();
		Run.until(() -> rows(lv).contains("无效服务"));
		// The state button changes the stored row, not only the shown text.
		assertEquals("无效服务", s.getString("state"));
		row(lv, "搬家").findViewById(R.id.bt_delete).performClick();
		Run.until(() -> my.findViewById(R.id.tv_nothing_show).getVisibility() == View.VISIBLE);
		// Deleting removes the row from the store and leaves the empty view.
		assertNull(Run.api().row("service", s.getString("id")));
	}

	@Test
	public void userServicesOpens() throws Exception {
		// Opened without login or intent; the test only checks that the screen builds.
		Activity a = Robolectric.buildActivity(UserServices.class).setup().get();
		assertNotNull(a.getWindow().getDecorView());
	}

	// ---- helpers ----

	static String login() throws Exception {
		// Run.login adds a new user to the store on every call, even with the same name.
		String uid = Run.login("svc");
		new SharedPreferenceUtil(Run.context(), "loginState").setLatlng(HERE);
		return uid;
	}

	static JSONObject service(String uid, String title, String sortid) throws Exception {
		// The fixed tel and isforever match what the details test expects, and state 有效服务 is the
		// state that the take-off test changes.
		return Run.api().insert("service", ApiServer.obj("userid", uid, "latlng", "22.61,114.13", "sortid", sortid,
				"title", title, "price", "50", "name", "张三", "address", "幸福路2号", "tel", "13900000000",
				"isforever", "true", "cover", "", "contents", "<p>" + title + "</p>", "state", "有效服务"));
	}

	static FragMainService serviceTab(MainKaqi home) {
		// FragMainService keeps a static instance, which may still belong to an earlier test's
		// home, so the wait also checks its activity.
		home.findViewById(R.id.bt_service).performClick();
		Run.until(() -> FragMainService.getInstance() != null && FragMainService.getInstance().getActivity() == home);
		return FragMainService.getInstance();
	}

	/** The list's own rows (without the pull-to-refresh header and footer). */
	static int count(AbsListView lv) {
		Adapter a = lv.getAdapter();
		if (a instanceof HeaderViewListAdapter)
			a = ((HeaderViewListAdapter) a).getWrappedAdapter();
		// -1 while no adapter is set, so a wait for a count of 0 or 10 does not pass before the
		// list loads.
		return a == null ? -1 : a.getCount();
	}

	/** Each row of the list's adapter as its texts, one row after the other. */
	static String rows(AbsListView lv) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count(lv); i++)
			sb.append(Run.texts(row(lv, i)));
		return sb.toString();
	}

	static View row(AbsListView lv, int i) {
		Adapter a = lv.getAdapter();
		if (a instanceof HeaderViewListAdapter)
			a = ((HeaderViewListAdapter) a).getWrappedAdapter();
		// Positions count data rows only, since the header wrapper is taken off first.
		return a.getView(i, null, lv);
	}

	/** The adapter's row view showing text. */
	static View row(AbsListView lv, String text) {
		for (int i = 0; i < count(lv); i++)
			if (find(row(lv, i), text) != null)
				return row(lv, i);
		throw new AssertionError("no row " + text);
	}

	/**
	 * The user's pull: the finger drags down (to the list's top, then pulls it to refresh) or up
	 * (to its end, then pulls it to load more) until the list refreshes.
	 */
	static void pull(com.handmark.pulltorefresh.library.PullToRefreshBase<?> ptr, Mode mode) {
		// A negative step moves the finger upwards, which drags the list towards its end.
		int dy = mode == Mode.PULL_FROM_END ? -40 : 40;
		// Starting from the centre, ten moves of 40 pixels carry the finger 400 pixels.
		float x = ptr.getWidth() / 2f, y = ptr.getHeight() / 2f;
		for (int n = 0; n < 8; n++) {
			long t = android.os.SystemClock.uptimeMillis();
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			for (int i = 1; i <= 10; i++)
				ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i, 0));
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y + dy * 10, 0));
			// Stops as soon as a refresh starts; after eight tries without one it returns quietly
			// and the caller's wait fails after 30 s.
			if (ptr.isRefreshing())
				return;
			// Lets the list settle, bounce-back animations included, before the next try.
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		}
	}

	static void enter(EditText et) {
		et.requestFocus();
		shadowOf((Activity) et.getContext()).setCurrentFocus(et); // Robolectric keeps the activity's focus apart from its window's
		// Only a key-down event is sent; the screens act on it without waiting for key-up.
		et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	static View decor() {
		// Throws if no dialog was shown, so callers first wait for getLatestDialog to return one.
		Dialog d = ShadowDialog.getLatestDialog();
		return d.getWindow().getDecorView();
	}

	/** The first TextView under root showing text. */
	static TextView find(View root, String text) {
		// The whole text must match, so "保洁" does not find "日常保洁".
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text))
			return (TextView) root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				// Depth-first, children in order, so the first match in layout order wins.
				TextView t = find(((ViewGroup) root).getChildAt(i), text);
				if (t != null)
					return t;
			}
		return null;
	}

	/** The publish screen's category dialog: channel 家政, sort 日常保洁. */
	static void pickSort(ServicesPublish p) {
		p.bt_selectsort.performClick();
		Run.until(() -> ShadowDialog.getLatestDialog() != null && find(decor(), "日常保洁") != null);
		((View) find(decor(), "日常保洁").getParent()).performClick();
		// sortid is set once the choice is taken, so later steps see a category chosen.
		Run.until(() -> p.sortid != null);
	}

	/** A picture from the gallery, then cropped into the screen's temp file. */
	static void takePicture(ServicesPublish p, JEditViewImageView jeviv) throws Exception {
		jeviv.findViewById(R.id.imageview_image).performClick();
		// Item 0 of the picture dialog asks for the gallery.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		File photo = new File(Environment.getExternalStorageDirectory(), "photo.png");
		File crop = new File(Environment.getExternalStorageDirectory(), "temp_crop_" + p.nowIndex);
		photo.getParentFile().mkdirs();
		// Both files are written before the results are fed: the crop answer carries no data, so
		// the screen reads the crop from its temp file named with nowIndex.
		for (File f : new File[] { photo, crop })
			try (FileOutputStream out = new FileOutputStream(f)) {
				Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		Intent pick = shadowOf(p).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(photo)));
		Intent cropIntent = shadowOf(p).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", cropIntent.getAction());
		shadowOf(p).receiveResult(cropIntent, Activity.RESULT_OK, new Intent());
		// Holds only when this is the screen's first picture.
		assertEquals(1, p.uriIndexList.size());
	}
}
