/*
 * Exercises the messaging screens against the stub API server and its socket: chats are pushed
 * through Run.api().socket, follows are inserted as attention rows, and the tests then read what
 * Message, FragMessage's two child pages and Chat display. Message and FragMessageList list
 * conversations newest first with unread counts; FragMessageUsers groups followed users by letter
 * under an AssortView index bar; Chat loads the history, sends through the server, and adds what
 * the socket pushes. ServiceDialog must be started and LoginInfo set before a chat can receive
 * pushes.
 */
package com.eltera.weplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.eltera.fragment.FragMessage;
import com.eltera.fragment.FragMessageList;
import com.eltera.fragment.FragMessageUsers;
import com.eltera.socket.LoginInfo;
import com.eltera.util.AssortView;
import com.eltera.util.ServiceDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apistub.ApiServer;

/** Messages: the conversations, the followed users, and a chat with its socket. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {

	@After
	public void drain() throws Exception {
		Run.drain();
	}

	@Test
	public void messageListsConversationsWithUnreadCountsAndOpensAChat() throws Exception {
		String me = Run.login("reader");
		String amy = user("Amy");
		// Each socket chat is stored as a message row for the receiver, unread until its chat
		// opens.
		Run.api().socket.chat(amy, me, "chat", "0", "hi");
		Run.api().socket.chat(amy, me, "chat", "0", "there?");
		Run.api().socket.chat(user("Shop keeper"), me, "order", "88", "shipped");
		Message screen = Robolectric.buildActivity(Message.class, new Intent().setClass(Run.context(), Message.class)).setup().get();
		Run.until(() -> screen.adapter != null);
		// Amy's two messages and the shop keeper's one make three unread.
		assertEquals("未读(3)", screen.tv_right.getText().toString());
		String shown = Run.texts(screen.mListView);
		// The latest sender is listed first, each name followed by its unread count.
		assertTrue(shown, shown.contains("Shop keeper\n(1)\nAmy\n(2)"));

		// Position 1 is Amy, so her two messages are marked read and the total drops from 3 to 1.
		screen.mListView.performItemClick(null, 1, 1);
		assertEquals("未读(1)", screen.tv_right.getText().toString());
		Intent chat = shadowOf(screen).getNextStartedActivity();
		assertEquals(Chat.class.getName(), chat.getComponent().getClassName());
		assertEquals(amy, chat.getStringExtra("userid"));
		assertEquals("Amy", chat.getStringExtra("username"));
	}

	@Test
	public void fragMessageShowsConversationsAndFollowedUsersByLetter() throws Exception {
		String me = Run.login("follower");
		String bob = user("Bob");
		Run.api().socket.chat(bob, me, "chat", "0", "yo");
		// Three followed users: the message thread with Bob also makes him appear in the
		// conversation page.
		for (String id : new String[] { bob, user("陈明"), user("Cathy") })
			Run.api().insert("attention", ApiServer.obj("userid", me, "attentionid", id, "type", "user"));
		MainKaqi home = Robolectric.buildActivity(MainKaqi.class).setup().get();
		home.bt_message.performClick();
		Run.until(() -> home.getSupportFragmentManager().findFragmentById(R.id.fragment_contents) instanceof FragMessage);
		FragMessage frag = (FragMessage) home.getSupportFragmentManager().findFragmentById(R.id.fragment_contents);
		Run.until(() -> Run.texts(frag.getView()).contains("Bob\n(1)"));

		// Switches to the followed-users child page, whose view is then taken from the child
		// fragment manager.
		frag.getView().findViewById(R.id.select_users).performClick();
		View users = null;
		for (Fragment f : frag.getChildFragmentManager().getFragments())
			if (f instanceof FragMessageUsers)
				users = f.getView();
		final View page = users;
		// Users appear under a letter header, with Bob under B.
		Run.until(() -> Run.texts(page).contains("B\nBob\n"));
		String shown = Run.texts(users);
		assertTrue(shown, shown.contains("C\nCathy\n") && shown.contains("陈明"));
		// Letter groups are sorted, so B comes before C.
		assertTrue(shown.indexOf("B\n") < shown.indexOf("C\n"));

		AssortView bar = (AssortView) users.findViewById(R.id.assort);
		long t = SystemClock.uptimeMillis();
		// Pressing at 2.5/27 of the bar's height lands in the middle of the third of 27 equal
		// bands, which must show C in the letter popup.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, bar.getHeight() * 2.5f / 27, 0));
		PopupWindow letter = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertEquals("C", ((TextView) letter.getContentView().findViewById(R.id.tv_name)).getText().toString());
		// Lifting the finger hides the letter popup.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 0, 0));
		assertFalse(letter.isShowing());
	}

	@Test
	public void chatShowsTheTalk_sendsWithAnEmoticon_andGetsWhatTheSocketPushes() throws Exception {
		String me = Run.login("talker");
		String amy = user("Amy");
		JSONObject old = Run.api().socket.chat(amy, me, "chat", "0", "hi");
		// Starting the dialog service connects the socket; the wait makes sure LoginInfo holds
		// this login before the chat opens.
		Robolectric.buildService(ServiceDialog.class).create().startCommand(0, 1);
		Run.until(() -> LoginInfo.getInstance().getUserName().equals("talker"));

		Chat chat = openChat(amy, "Amy");
		Run.until(() -> chat.adapter_chat != null && chat.lv_msgbox.getChildCount() == 1);
		assertEquals("Amy", chat.tv_title.getText().toString());
		assertTrue(Run.texts(chat.lv_msgbox).contains("hi"));
		// Loading the chat marks the earlier message read on the server.
		assertEquals("true", old.getString("isread"));

		chat.iv_chat_emoticons.performClick();
		assertTrue(chat.hsv_emoticons.isShown());
		chat.et_chat_msg.setText("hello ");
		// Tapping the first emoticon appends its img tag to the typed text.
		chat.gv_emoticons.getAdapter().getView(0, null, chat.gv_emoticons).findViewById(R.id.bt_emoticons).performClick();
		assertEquals("hello <img src='e1'/>", chat.et_chat_msg.getText().toString());
		chat.bt_chat_send.performClick();
		// The input is cleared on send, before the server answer adds the second row.
		assertEquals("", chat.et_chat_msg.getText().toString());
		Run.until(() -> chat.lv_msgbox.getChildCount() == 2);
		// The sent row is stored under the receiver with the emoticon tag kept as text.
		JSONObject sent = Run.api().rows("chat", "receiveid", amy).get(0);
		assertEquals(me, sent.getString("userid"));
		assertEquals("hello <img src='e1'/>", sent.getString("contents"));

		// A message pushed while the chat is open becomes a third row without a reload.
		Run.api().socket.chat(amy, me, "chat", "0", "nice");
		Run.until(() -> chat.lv_msgbox.getChildCount() == 3);
		assertTrue(Run.texts(chat.lv_msgbox.getChildAt(2)).contains("nice"));
	}

	@Test
	public void chatRefusesAnEmptyMessageAndTakesAComplaint() throws Exception {
		String me = Run.login("complainer");
		String spam = user("Spammer");
		Chat chat = openChat(spam, "Spammer");
		Run.until(() -> chat.adapter_chat != null);
		// With no talk yet, tv_msgshow is shown.
		assertTrue(chat.tv_msgshow.isShown());
		// Text of only spaces counts as empty and is refused with a toast.
		chat.et_chat_msg.setText("  ");
		chat.bt_chat_send.performClick();
		assertEquals("内容不能为空", Run.toast());

		chat.tv_right.performClick();
		assertTrue(chat.popup_complaint.isShowing());
		// The second category button picks the category saved as complaintsort below.
		chat.bt_sort2.performClick();
		chat.et_popup_complaint.setText("asks for money");
		chat.bt_popup_complaint.performClick();
		Run.until(() -> !chat.popup_complaint.isShowing());
		assertEquals("投诉成功，我们会尽快处理", Run.toast());
		// The complaint row records the chat type, the other user's id, the category and the typed
		// text.
		JSONObject c = Run.api().rows("complaint", "userid", me).get(0);
		assertEquals("chat", c.getString("type"));
		assertEquals(spam, c.getString("complaintid"));
		assertEquals("欺诈", c.getString("complaintsort"));
		assertEquals("asks for money", c.getString("contents"));
	}

	@Test
	public void messagesAskAGuestToLogInAndNoOneChatsWithHimself() throws Exception {
		// The stub server starts but no one logs in, so the message page treats the user as a
		// guest.
		Run.api();
		MainKaqi home = Robolectric.buildActivity(MainKaqi.class).setup().get();
		home.bt_message.performClick();
		Run.until(() -> home.getSupportFragmentManager().findFragmentById(R.id.fragment_contents) instanceof FragMessage);
		FragMessage frag = (FragMessage) home.getSupportFragmentManager().findFragmentById(R.id.fragment_contents);
		// Child fragments are added asynchronously; the list is null until they exist.
		Run.until(() -> frag.getChildFragmentManager().getFragments() != null);
		FragMessageList list = null;
		for (Fragment f : frag.getChildFragmentManager().getFragments())
			if (f instanceof FragMessageList)
				list = (FragMessageList) f;
		TextView refresh = (TextView) list.getView().findViewById(R.id.bt_refresh);
		assertEquals("请先登录", refresh.getText().toString());
		// As a guest, the refresh button opens the login screen instead.
		refresh.performClick();
		assertEquals(Login.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		String me = Run.login("loner");
		// Opening a chat with one's own id shows a toast and closes the screen.
		Chat chat = openChat(me, "loner");
		assertEquals("不能跟自己聊天", Run.toast());
		assertTrue(chat.isFinishing());
	}

	/** Chat as FragMessageList and Message open it. */
	static Chat openChat(String userid, String username) {
		// Chat needs only the other user's id and name as extras.
		Intent i = new Intent(Run.context(), Chat.class).putExtra("userid", userid).putExtra("username", username);
		return Robolectric.buildActivity(Chat.class, i).setup().get();
	}

	static String user(String name) throws Exception {
		// Every test user shares the same position and an empty photo; the new row's id is
		// returned.
		return Run.api().insert("user", ApiServer.obj("name", name, "photo", "", "latlng", "30.0,120.0")).getString("id");
	}

}
