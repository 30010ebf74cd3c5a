/*
 * Robolectric tests of the forum screens. Each test seeds the stub API server's tables directly,
 * drives the real activities and fragments by clicks, and waits on their asynchronous loads with
 * Run.until. Listings are read through adapter, count and row, which unwrap header adapters so
 * that positions count data rows only. Stored results are read back through last or Run.api().row.
 * Run.login sets which user the next screen acts as, so the order of logins inside a test decides
 * who is the author and who is the viewer. drain runs after every test so queued work from one
 * test cannot reach the next.
 */
package com.eltera.weplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.eltera.fragment.FragDialogForum;
import com.eltera.fragment.FragMain;
import com.eltera.fragment.FragMainForum;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import apistub.ApiServer;

/** The forum: topics near, by category, a topic and its replies, publishing, search, my topics, groups. */
@RunWith(RobolectricTestRunner.class)
public class ForumTest {

	@After
	public void drain() throws Exception {
		Run.drain();
	}

	@Test
	public void mainForumListsTopicsRefreshesAndLoadsMore() throws Exception {
		// Clearing the table makes the counts exact: only the twelve topics seeded here exist, so
		// the first page holds 10 and the next holds the remaining 2.
		Run.api().table("topic").clear();
		String uid = Run.login("ann");
		// Twelve topics in category 2, numbered 1 to 12; the newest, number 12, is expected on top
		// of the first page.
		for (int i = 1; i <= 12; i++)
			topic(uid, "2", "话题" + i, "type", "topic");
		MainKaqi home = Robolectric.buildActivity(MainKaqi.class).setup().get();
		FragMain main = (FragMain) home.getSupportFragmentManager().findFragmentById(R.id.fragment_contents);
		main.getView().findViewById(R.id.bt_forum).performClick();
		// The forum tab puts its child fragment into ll_content asynchronously, so the test waits
		// for it instead of reading it right after the click.
		Run.until(() -> main.getChildFragmentManager().findFragmentById(R.id.ll_content) instanceof FragMainForum);
		final FragMainForum forum = (FragMainForum) main.getChildFragmentManager().findFragmentById(R.id.ll_content);
		final AdapterView<?> list = forum.mPullToRefreshListView.getRefreshableView();
		// count returns -1 until the list has an adapter, so this waits both for the adapter and
		// for the first full page.
		Run.until(() -> count(list) == 10);
		assertTrue(row(list, 0).contains("话题12"));
		// The next page is asked for directly instead of by a pull gesture; the list grows from 10
		// to 12.
		forum.loadMoreData();
		Run.until(() -> count(list) == 12);
		// A third page has nothing in it, and the screen reports that with a toast rather than
		// with a change to the list.
		forum.loadMoreData();
		Run.until(() -> "已经到底了".equals(Run.toast()));
		topic(uid, "2", "新话题", "type", "topic");
		// A refresh loads from the first page again, so the list drops back to 10 rows with the
		// topic just added on top.
		forum.refreshData();
		Run.until(() -> count(list) == 10 && row(list, 0).contains("新话题"));
		// The row view is built through the unwrapped adapter's getView, and its selector button
		// opens Topic from the home activity.
		adapter(list).getView(0, null, list).findViewById(R.id.bt_selector).performClick();
		final Topic topic = (Topic) Run.next(home);
		// adapter_reply is set once Topic has loaded the topic, so its presence marks the page as
		// ready to read.
		Run.until(() -> topic.adapter_reply != null);
		assertEquals("新话题", topic.tv_topic_title.getText().toString());
	}

	@Test
	public void topicsByForumCategory() throws Exception {
		// Each of the two categories seeded below holds exactly one topic, so either filter leaves
		// a single row.
		Run.api().table("topic").clear();
		String uid = Run.login("ben");
		topic(uid, "1", "新闻话题");
		topic(uid, "2", "美食话题");
		// home's forum tab: the category dialog (raw/forumtype) picks a type
		MainKaqi home = Robolectric.buildActivity(MainKaqi.class).setup().get();
		final FragMain main = (FragMain) home.getSupportFragmentManager().findFragmentById(R.id.fragment_contents);
		main.getView().findViewById(R.id.bt_forum).performClick();
		Run.until(() -> main.getChildFragmentManager().findFragmentById(R.id.ll_content) instanceof FragMainForum);
		final AdapterView<?> list = ((FragMainForum) main.getChildFragmentManager().findFragmentById(R.id.ll_content)).mPullToRefreshListView.getRefreshableView();
		Run.until(() -> count(list) == 2);
		main.getView().findViewById(R.id.bt_category).performClick();
		// The category dialog is added with an empty tag, and that tag is how it is found here.
		Run.until(() -> main.getChildFragmentManager().findFragmentByTag("") instanceof FragDialogForum);
		AdapterView<?> grid = (AdapterView<?>) main.getChildFragmentManager().findFragmentByTag("").getView().findViewById(R.id.gv_category);
		// Nine categories are expected; position 1 carries the name of the category used for
		// sortid 2 above.
		assertEquals(9, count(grid));
		View food = adapter(grid).getView(1, null, grid);
		assertTrue(Run.texts(food).contains("美食"));
		food.findViewById(R.id.bt_selector).performClick();
		// Picking a category reloads the home list filtered to that sortid, leaving only the food
		// topic.
		Run.until(() -> count(list) == 1 && row(list, 0).contains("美食话题"));

		// Forum, from the channel index: the server's categories in a popup
		Intent i = new Intent(Run.context(), Forum.class).putExtra("from", "main");
		// Forum started with from=main lists both topics, newest first, and each row shows its
		// author's name.
		final Forum forum = Robolectric.buildActivity(Forum.class, i).setup().get();
		final AdapterView<?> grid2 = forum.mPullToRefreshListView.getRefreshableView();
		Run.until(() -> count(grid2) == 2);
		assertTrue(row(grid2, 0).contains("美食话题") && row(grid2, 0).contains("ben"));
		forum.findViewById(R.id.bt_left).performClick();
		// bt_left opens popupCategory, whose list is ordered like the grid above: position 0 is
		// category 1 and position 1 is category 2.
		ListView cats = (ListView) forum.popupCategory.getContentView().findViewById(R.id.lv_category);
		assertEquals("美食", Run.texts(adapter(cats).getView(1, null, cats)).trim());
		// performItemClick with a null view still fires the list's item listener; choosing
		// position 0 retitles the screen and filters the list to category 1.
		cats.performItemClick(null, 0, 0);
		Run.until(() -> "刷新成功".equals(Run.toast()));
		assertEquals("新闻", forum.tv_title.getText().toString());
		// The list is read without a wait because the refresh toast comes only after the reload.
		assertEquals(1, count(grid2));
		assertTrue(row(grid2, 0).contains("新闻话题"));
	}

	@Test
	public void topicShowsRepliesAndTakesReplyFavouriteAndComplaint() throws Exception {
		String author = Run.login("cat");
		// cat writes the topic and its first reply; dan logs in afterwards, so the favourite and
		// the complaint below carry dan's id.
		String id = topic(author, "2", "周末去哪吃").getString("id");
		Run.api().insert("topicreply", ApiServer.obj("userid", author, "topicid", id, "type", "topic", "contents", "楼主先说"));
		String uid = Run.login("dan");
		// open returns once the page has loaded or the activity is finishing.
		final Topic topic = open(id);
		assertEquals("周末去哪吃", topic.tv_topic_title.getText().toString());
		assertEquals("cat", topic.tv_author.getText().toString());
		final AdapterView<?> list = topic.mListView;
		Run.until(() -> count(list) == 1);
		assertTrue(row(list, 0).contains("楼主先说"));

		// an empty reply is refused; one with an emoticon from raw/emoticons is stored and listed
		topic.bt_chat_send.performClick();
		// An empty message is refused before any request is made, so the toast can be read without
		// waiting.
		assertEquals("内容不能为空", Run.toast());
		topic.et_chat_msg.setText("好吃");
		topic.iv_chat_emoticons.performClick();
		// Emoticon 0 appends its img tag to the typed text, and that raw markup is what the reply
		// row stores.
		adapter(topic.gv_emoticons).getView(0, null, topic.gv_emoticons).findViewById(R.id.bt_emoticons).performClick();
		assertEquals("好吃<img src='e1'/>", topic.et_chat_msg.getText().toString());
		topic.bt_chat_send.performClick();
		Run.until(() -> count(list) == 2);
		// The new reply is listed first, above the seeded one.
		assertTrue(row(list, 0).contains("dan") && row(list, 0).contains("好吃"));
		assertEquals("好吃<img src='e1'/>", last("topicreply").getString("contents"));

		// favourite, then take it back
		topic.bt_addfav.performClick();
		Run.until(() -> "已推荐".equals(Run.toast()));
		assertEquals("取消推荐", topic.bt_addfav_text.getText().toString());
		JSONObject fav = last("favorite");
		// The three columns are joined into one string so that a single assertion checks user,
		// topic and type together.
		assertEquals(uid + id + "topic", fav.getString("userid") + fav.getString("fid") + fav.getString("type"));
		topic.bt_addfav.performClick();
		Run.until(() -> "已取消推荐".equals(Run.toast()));

		// complain: once, then refused
		topic.bt_more.performClick();
		topic.bt_sort2.performClick();
		topic.et_popup_complaint.setText("标题党");
		topic.bt_popup_complaint.performClick();
		// The complaint popup closes only after a successful submit, so its closing shows that the
		// request has finished.
		Run.until(() -> !topic.popup_complaint.isShowing());
		JSONObject c = last("complaint");
		// The complaint sort stored is whatever text bt_sort2_text shows at this point.
		assertEquals(id + topic.bt_sort2_text.getText() + "标题党", c.getString("complaintid") + c.getString("complaintsort") + c.getString("contents"));
		topic.bt_more.performClick();
		// A second complaint by the same user on the same topic is refused.
		topic.bt_popup_complaint.performClick();
		Run.until(() -> "您已经投诉过了".equals(Run.toast()));
	}

	@Test
	public void activityTopicIsJoinedAndLeft() throws Exception {
		// Category 5 with type activity makes Topic show the join button and an activity title.
		String id = topic(Run.login("eve"), "5", "周六爬山", "type", "activity").getString("id");
		String uid = Run.login("fay");
		final Topic topic = open(id);
		assertEquals("活动", topic.tv_title.getText().toString());
		assertEquals(View.VISIBLE, topic.bt_topic_join.getVisibility());
		topic.bt_topic_join.performClick();
		Run.until(() -> "已参加活动".equals(Run.toast()));
		// Both calls to last read the final activityjoin row, the one this join has just written.
		assertEquals(uid + id, last("activityjoin").getString("userid") + last("activityjoin").getString("topicid"));
		assertEquals("退出活动", topic.bt_topic_join.getText().toString());
		// Pressing the same button again leaves the activity.
		topic.bt_topic_join.performClick();
		Run.until(() -> "已退出活动".equals(Run.toast()));
	}

	@Test
	public void missingTopicClosesWithAnError() throws Exception {
		Run.api();
		// No topic has id 99999, so Topic closes itself with an error toast instead of loading.
		final Topic topic = open("99999");
		Run.until(() -> topic.isFinishing());
		assertEquals("数据错误，请稍后再试", Run.toast());
	}

	@Test
	public void topicIsPublishedWithParagraphAndUploadedPicture() throws Exception {
		String uid = Run.login("gus");
		// gus is made an approved member of group 1, so the publish screen has a group to offer.
		Run.api().insert("groupuser", ApiServer.obj("groupid", "1", "userid", uid, "state", "已通过"));
		// the first topic, from the home forum tab's 我的话题, empty so far
		MainKaqi home = Run.home();
		forum(home).getView().findViewById(R.id.bt_mytopic).performClick();
		final MyTopics my = (MyTopics) Run.next(home);
		// tv_nothing_show becomes visible when the user has no topics, which is the starting state
		// this test expects.
		Run.until(() -> my.tv_nothing_show.isShown());
		my.tv_right.performClick();
		final TopicPublish pub = (TopicPublish) Run.next(my);
		// The publish button becomes visible once the screen has finished loading its choices.
		Run.until(() -> pub.bt_settle_accounts.getVisibility() == View.VISIBLE);
		pub.bt_settle_accounts.performClick();
		// With no group chosen, publishing is refused before any request, so the toast is read
		// directly.
		assertEquals("请选择发布小组", Run.toast());

		pub.bt_selectsort.performClick();
		// Position 1 of the category list is sortid 2, as the stored row confirms later.
		pub.lv_category.performItemClick(null, 1, 1);
		pub.bt_selectgroup.performClick();
		assertEquals("同城美食", Run.texts(adapter(pub.lv_groups).getView(0, null, pub.lv_groups)).trim());
		pub.lv_groups.performItemClick(null, 0, 0);
		pub.et_title.setText("自制蛋糕");
		pub.et_contents.setText("第一段");
		// bt_add_contents adds a paragraph box as child 0 of ll_contents_box; the picture box
		// added next becomes child 1.
		pub.bt_add_contents.performClick();
		((TextView) pub.ll_contents_box.getChildAt(0).findViewById(R.id.paragraph_text)).setText("第二段");

		// a picture from the album, cropped, in the paragraph-and-picture editor
		pub.bt_add_picture.performClick();
		pub.ll_contents_box.getChildAt(1).findViewById(R.id.imageview_image).performClick();
		// Item 0 of the chooser dialog starts the album pick, and its intent is answered below
		// with a file written here.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		File album = new File(Run.context().getCacheDir(), "album.png");
		// A real PNG is written so that the screen has a decodable image to send on to cropping.
		picture(album.getPath());
		ShadowActivity sa = shadowOf(pub);
		sa.receiveResult(sa.getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(album)));
		// The crop screen is expected to write to imageUri's path plus "_crop" plus nowIndex, so
		// the file is made under that exact name before the crop result comes back with no data.
		picture(pub.imageUri.getPath() + "_crop" + pub.nowIndex);
		sa.receiveResult(sa.getNextStartedActivity(), Activity.RESULT_OK, null);
		// One picture is now queued for upload.
		assertEquals(1, pub.uriIndexList.size());

		pub.bt_settle_accounts.performClick();
		Run.until(() -> "发布成功".equals(Run.toast()));
		assertTrue(pub.isFinishing());
		JSONObject t = last("topic");
		// userid, title, sortid 2 and groupid 1 are joined into one string for a single check.
		assertEquals(uid + "自制蛋糕21", t.getString("userid") + t.getString("title") + t.getString("sortid") + t.getString("groupid"));
		// The stored contents join the paragraphs with <br/> and hold the uploaded image's address
		// in an escaped src attribute; the group captures the file name after the image host.
		Matcher m = Pattern.compile("第一段<br/>第二段.*<img src=\\\\\"http://img.app-service.example/([^\\\\]+)\\\\\"").matcher(t.getString("contents"));
		assertTrue(t.getString("contents"), m.find());
		// Removing every non-digit from the captured file name gives the id of an upload row,
		// which must exist.
		assertTrue(Run.api().row("upload", m.group(1).replaceAll("\\D", "")) != null);
		// Back on MyTopics, the list now holds the one new topic and is shown in place of the
		// empty message.
		Run.until(() -> count(my.mListView) == 1 && my.mListView.isShown());
		assertTrue(row(my.mListView, 0).contains("自制蛋糕"));
		assertEquals("发布成功", Run.toast());
	}

	@Test
	public void myTopicsAreEditedAndClosed() throws Exception {
		// ivy's topic must not appear among hal's, so MyTopics is expected to list two rows, not
		// three.
		topic(Run.login("ivy"), "2", "别人的话题");
		String uid = Run.login("hal");
		topic(uid, "1", "旧话题");
		final String id = topic(uid, "2", "草稿").getString("id");
		final MyTopics my = Robolectric.buildActivity(MyTopics.class, new Intent(Run.context(), MyTopics.class)).setup().get();
		final AdapterView<?> list = my.mListView;
		Run.until(() -> count(list) == 2);
		// The newest topic, the draft, comes first, and its row shows the category name for sortid
		// 2.
		assertTrue(row(list, 0).contains("草稿") && row(list, 0).contains("美食"));

		// edit: TopicPublish loads the topic, the new text is added to the old
		adapter(list).getView(0, null, list).findViewById(R.id.bt_editor).performClick();
		final TopicPublish pub = (TopicPublish) Run.next(my);
		Run.until(() -> pub.bt_settle_accounts.getVisibility() == View.VISIBLE);
		assertEquals("草稿", pub.et_title.getText().toString());
		assertEquals("美食", pub.bt_selectsort.getText().toString());
		pub.et_title.setText("定稿");
		pub.et_contents.setText("补充");
		pub.cb_save.setChecked(true);
		pub.bt_settle_accounts.performClick();
		// The wait covers both the toast and MyTopics refreshing its first row with the new title.
		Run.until(() -> "更新成功".equals(Run.toast()) && row(list, 0).contains("定稿"));
		// The stored contents are the contents written by topic(), followed directly by the added
		// text.
		assertEquals("<p>草稿的内容</p>补充", Run.api().row("topic", id).getString("contents"));

		// close it to replies
		adapter(list).getView(0, null, list).findViewById(R.id.bt_delete).performClick();
		Run.until(() -> "话题已关闭".equals(Run.toast()) && row(list, 0).contains("已关闭"));
		assertEquals("已关闭", Run.api().row("topic", id).getString("state"));
	}

	@Test
	public void topicSearchFindsByKeywordAndRefusesAnEmptyOne() throws Exception {
		String uid = Run.login("jay");
		topic(uid, "2", "芝士蛋糕做法");
		topic(uid, "8", "周末爬山");
		// The key extra starts a search at once; only the cake topic matches.
		Intent i = new Intent(Run.context(), TopicSearch.class).putExtra("key", "蛋糕");
		final TopicSearch search = Robolectric.buildActivity(TopicSearch.class, i).setup().get();
		Run.until(() -> count(search.mListView) == 1);
		assertEquals("共1个结果", search.search_count.getText().toString());
		assertTrue(row(search.mListView, 0).contains("芝士蛋糕做法"));
		// A single space counts as empty, and Enter on the field triggers the search.
		search.et_search.setText(" ");
		search.et_search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("搜索内容不能为空", Run.toast());

		// twelve found: the first page, then the next on a pull up
		for (int n = 1; n <= 12; n++)
			topic(uid, "2", "饺子" + n);
		search.et_search.setText("饺子");
		ServicesTest.enter(search.et_search);
		Run.until(() -> count(search.mListView) == 10);
		// A pull from the end of the list loads the second page.
		ServicesTest.pull(search.mPullToRefreshListView, com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.PULL_FROM_END);
		Run.until(() -> count(search.mListView) == 12);
	}

	@Test
	public void groupPageIsJoinedAndFollowed() throws Exception {
		// topic() always puts topics in group 1, so the group page shows that group's name and
		// topic count.
		String id = topic(Run.login("leo"), "2", "小组里的话题").getString("id");
		String uid = Run.login("kim");
		Run.notOpened(Main.class);
		MainKaqi home = Run.home();
		final AdapterView<?> list = forum(home).mPullToRefreshListView.getRefreshableView();
		Run.until(() -> count(list) > 0 && row(list, 0).contains("小组里的话题"));
		adapter(list).getView(0, null, list).findViewById(R.id.bt_selector).performClick();
		final Topic topic = (Topic) Run.next(home);
		Run.until(() -> topic.adapter_reply != null);
		assertEquals("小组：同城美食", topic.tv_groupname.getText().toString());
		topic.bt_group.performClick();
		final Group group = (Group) Run.next(topic);
		Run.until(() -> count(group.mListView) > 0);
		assertEquals("同城美食", group.tv_title.getText().toString());
		// The count shown must equal the number of topic rows with groupid 1 on the server at this
		// moment.
		assertEquals(String.valueOf(Run.api().rows("topic", "groupid", "1").size()), group.tv_topiccount.getText().toString());
		assertEquals("加入小组", group.bt_apply_text.getText().toString());

		// joining asks for a reason; an empty one is refused
		group.bt_apply.performClick();
		group.bt_popup_apply.performClick();
		assertEquals("请输入申请说明", Run.toast());
		group.et_popup_contents.setText("爱吃");
		group.bt_popup_apply.performClick();
		Run.until(() -> "已加入小组".equals(Run.toast()));
		assertEquals("退出小组", group.bt_apply_text.getText().toString());
		// The stored membership is approved at once, with no further step.
		assertEquals("已通过", ApiServer.running.rows("groupuser", "userid", uid).get(0).getString("state"));

		group.bt_attention.performClick();
		Run.until(() -> "关注成功".equals(Run.toast()));
		assertEquals("取消关注", group.bt_attention_text.getText().toString());
		JSONObject a = last("attention");
		// The attention row records the user, group id 1 and the type group.
		assertEquals(uid + "1group", a.getString("userid") + a.getString("attentionid") + a.getString("type"));
	}

	@Test
	public void atmeOpensFromMain() throws Exception {
		// The stub server is started and a user logged in before main() runs Welcome and builds
		// Main.
		Run.api();
		Run.login("max");
		Main main = main();
		main.findViewById(R.id.bt_atme).performClick();
		assertTrue(Run.next(main) instanceof Atme);
	}

	// ---- helpers ----
	/** The home screen's forum tab. */
	static FragMainForum forum(MainKaqi home) {
		// Clicks the forum tab and waits until its fragment is in place, so callers can read its
		// list at once.
		final FragMain main = (FragMain) home.getSupportFragmentManager().findFragmentById(R.id.fragment_contents);
		main.getView().findViewById(R.id.bt_forum).performClick();
		Run.until(() -> main.getChildFragmentManager().findFragmentById(R.id.ll_content) instanceof FragMainForum);
		return (FragMainForum) main.getChildFragmentManager().findFragmentById(R.id.ll_content);
	}

	/** Main (channel index), once Welcome's first run has made the local tables. */
	static Main main() {
		// Welcome is started with the package's launcher intent, the same intent the system would
		// use.
		Intent launch = Run.context().getPackageManager().getLaunchIntentForPackage("com.eltera.weplay");
		final Welcome welcome = Robolectric.buildActivity(Welcome.class, launch).setup().get();
		final View guide = welcome.findViewById(R.id.vp_welcome);
		// Welcome either shows its guide pages or finishes and moves on; either outcome means its
		// first-run setup has run.
		Run.until(() -> guide.isShown() || welcome.isFinishing());
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	/** A picture file where the camera (or the crop screen) was asked to write it. */
	static void picture(String path) throws Exception {
		// Any valid bitmap will do; an 8 by 8 PNG is small and decodable.
		Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(path)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Topic as a list row opens it. */
	static Topic open(String id) {
		// The topic is opened by its id extra; open also returns when the activity is finishing,
		// so error cases can check isFinishing.
		Intent i = new Intent(Run.context(), Topic.class).putExtra("id", id);
		final Topic topic = Robolectric.buildActivity(Topic.class, i).setup().get();
		Run.until(() -> topic.isFinishing() || topic.adapter_reply != null);
		return topic;
	}

	/**
	 * Returns the row inserted most recently. It reads ApiServer.running without calling
	 * Run.api(), so the server must already be running, and an empty table makes get(-1) throw.
	 */
	static JSONObject last(String table) {
		java.util.List<JSONObject> rows = ApiServer.running.table(table);
		return rows.get(rows.size() - 1);
	}


	/** A topic as insertTopic leaves it (in group 1, near the user), with extra keys. */
	static JSONObject topic(String uid, String sortid, String title, Object... kv) throws Exception {
		// The pairs in kv are put first, and the fixed columns after them overwrite any key of the
		// same name. For example, topic(uid, "5", "x", "type", "activity") gives a row of type
		// activity in group 1 with sortid 5.
		JSONObject t = ApiServer.obj(kv);
		t.put("userid", uid).put("groupid", "1").put("sortid", sortid).put("title", title).put("contents", "<p>" + title + "的内容</p>")
				.put("latlng", "0.001,0.001").put("cover", "").put("state", "正常");
		// Returns the row as inserted, including the server-assigned id that the tests read.
		return Run.api().insert("topic", t);
	}

	static Adapter adapter(AdapterView<?> list) {
		Adapter a = list.getAdapter();
		// A ListView with headers or footers wraps its adapter in HeaderViewListAdapter;
		// unwrapping makes position 0 the first data row rather than a header.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	static int count(AdapterView<?> list) {
		// -1 is never a real count, so a wait on count == 0 cannot pass before an adapter exists.
		return adapter(list) == null ? -1 : adapter(list).getCount();
	}

	/** What row i of the list shows. */
	static String row(AdapterView<?> list, int i) {
		// A fresh view is built for position i, and Run.texts reads what that view shows.
		return Run.texts(adapter(list).getView(i, null, list));
	}

}
