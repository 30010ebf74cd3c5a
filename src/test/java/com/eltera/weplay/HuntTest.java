/*
 * Drives the treasure-hunt screens end to end against the stub API server: each test seeds users,
 * shops, goods and hunt rows through Run.api(), positions the device with fix(), opens Hunt as the
 * home screen does, and then follows the user into HuntDetails, HuntAddress, LocationHunt, MyHunt
 * or MapLocation. Hunt rows are the live objects the stub holds, so a test can change one
 * (found(), a put of state) and read back what the app wrote into it. Every wait goes through
 * Run.until, and every started screen is taken with Run.next only after its intent has been seen.
 */
package com.eltera.weplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.eltera.weplay.util.SharedPreferenceUtil;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import apistub.ApiServer;

/** Hunt: treasures on the map, opening one, the lists of found ones, a found goods, the map screen. */
@RunWith(RobolectricTestRunner.class)
public class HuntTest {

	@After
	public void drain() throws Exception {
		Run.drain();
	}

	@Test
	public void huntOpensTheTreasureAtHandAndShowsItsGoods_favourite() throws Exception {
		String me = Run.login("hunter");
		Run.notOpened(Favorites.class);
		String tea = goods(seller("s1")).getString("id");
		// Each 0.000001 degree of latitude is about 0.11 m, so 0.000036 degrees comes to about 4 m
		// and 0.000135 degrees to about 15 m; both rows share the same goods.
		JSONObject hunt = treasure("商品", tea, 30.000036, 120.0); // 4 m
		JSONObject further = treasure("商品", tea, 30.000135, 120.0); // 15 m
		treasure("红包", "", 30.2, 120.0); // 22 km off: not listed
		Hunt screen = openHunt(30.0, 120.0);
		// Only the two nearby rows reach jsonHunt; the row 0.2 degrees north is left out.
		assertEquals(2, screen.jsonHunt.length());
		// The popup is shown asynchronously once the list arrives, so the wait must come before
		// its views are touched.
		Run.until(() -> screen.popup_treasure != null && screen.popup_treasure.isShowing());
		assertEquals("恭喜您找到了一个宝藏\n点击开启", screen.tv_treasure_tips.getText().toString());

		screen.v_popup_treasure.findViewById(R.id.iv_treasure).performClick();
		// Opening goes through the server first, so the details screen is started only after that
		// answer comes back.
		Run.until(() -> shadowOf(screen).peekNextStartedActivity() != null);
		assertEquals("恭喜您寻获一个商品宝藏\n马上分享一下惊喜", Run.toast());
		HuntDetails details = (HuntDetails) Run.next(screen);
		assertEquals(hunt.getString("goodsid"), details.goodsid);
		assertEquals(hunt.getString("id"), details.huntid);
		// hunt is the row the stub server keeps, so the open done by the app is visible here as
		// state, with the opener's user id.
		assertEquals("opened", hunt.getString("state"));
		assertEquals(me, hunt.getString("huntuserid"));
		// The 15 m row stays untouched: only the treasure offered in the popup is opened.
		assertEquals("", further.optString("state"));

		Run.until(() -> details.foot.getVisibility() == View.VISIBLE);
		details.bt_favorite.performClick();
		// favorite flips to "1" only after the server accepts, so the toast and star icon are
		// checked after the wait.
		Run.until(() -> "1".equals(details.favorite));
		assertEquals("已收藏", Run.toast());
		assertEquals(R.drawable.icon_red_star, shadowOf(details.iv_favorite_icon.getDrawable()).getCreatedFromResId());
		// One favorite row is keyed by the goods id, not the hunt id.
		assertEquals(1, Run.api().rows("favorite", "fid", hunt.getString("goodsid")).size());
	}

	@Test
	public void huntOpensWithNoTreasureNearby() throws Exception {
		Run.login("alone");
		Hunt screen = openHunt(45.0, 90.0);
		// No rows exist near this point, so the list is empty and the screen stays open instead of
		// finishing.
		assertEquals(0, screen.jsonHunt.length());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void openingATreasureSomeoneFoundFirstIsRefused_andWhatIsHuntIsServed() throws Exception {
		Run.login("late");
		JSONObject hunt = treasure("红包", "", 31.0001, 121.0);
		Hunt screen = openHunt(31.0, 121.0);
		Run.until(() -> screen.popup_treasure != null && screen.popup_treasure.isShowing());
		// The row is marked opened after the popup appears, so the tap meets a treasure someone
		// else took first.
		hunt.put("state", "opened");
		screen.v_popup_treasure.findViewById(R.id.iv_treasure).performClick();
		Run.until(() -> "宝藏已被他人开启".equals(Run.toast()));
		// A refused open starts no details screen.
		assertNull(shadowOf(screen).peekNextStartedActivity());

		screen.iv_right.performClick();
		Intent page = shadowOf(screen).getNextStartedActivity();
		assertEquals(Browser.class.getName(), page.getComponent().getClassName());
		assertEquals("什么是寻宝？", page.getStringExtra("title"));
		// The help page is fetched from the URL the intent carries, and its text must mention the
		// range.
		try (InputStream in = new URL(page.getStringExtra("url")).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("20米以内"));
		}
	}

	/**
	 * Drawing needs the native graphics, which run in a sandbox of their own where Run.api() is not
	 * at hand: Hunt gets the list as MainKaqi hands getHuntList's answer on (a header, then the
	 * treasures), and opens no treasure.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void huntViewDrawsTheTreasuresOnTheRadar() throws Exception {
		// The user and stored position are written directly instead of through Run.login, because
		// the server is not reachable under native graphics.
		new SharedPreferenceUtil(Run.context(), "loginState").setUserId("10001");
		new SharedPreferenceUtil(Run.context(), "loginState").setLatlng("32.0,122.0");
		fix(32.0, 122.0);
		// The first element is a status header with a count, and the rest are treasures; this
		// treasure is 0.00012 degrees north of the fix.
		String list = "[{\"state\":\"success\",\"count\":1},{\"id\":\"1\",\"latitude\":\"32.00012\",\"longitude\":\"122.0\"}]";
		Hunt screen = Robolectric.buildActivity(Hunt.class, new Intent(Run.context(), Hunt.class).putExtra("from", "main")
				.putExtra("json", list)).setup().get();
		// 0.00012 degrees of latitude is about 13.3 m, shown to three decimals as 0.013km.
		Run.until(() -> screen.tv_hunt_tips.getText().toString().equals("当前离您最近的宝藏\n0.013km"));
		// GeoPoint takes microdegrees, so 32.00012 becomes 32000120; the point is projected to
		// find where the radar should draw it.
		Point dot = ((MapView) screen.findViewById(R.id.bmapView)).getProjection().toPixels(new GeoPoint(32000120, 122000000), null);
		// The dot must fall inside the radar view, or the pixel reads below would be out of range.
		assertTrue(dot.x > 0 && dot.x < screen.huntView.getWidth() && dot.y > 0 && dot.y < screen.huntView.getHeight());
		Bitmap b = Bitmap.createBitmap(screen.huntView.getWidth(), screen.huntView.getHeight(), Bitmap.Config.ARGB_8888);
		screen.huntView.draw(new Canvas(b));
		// The treasure's pixel is opaque green, while a point 20 px down and right of it stays
		// fully transparent.
		assertEquals(0xff009900, b.getPixel(dot.x, dot.y));
		assertEquals(0, b.getPixel(dot.x + 20, dot.y + 20));
	}

	@Test
	public void locationHuntListsTreasuresOthersFoundNearby() throws Exception {
		String other = Run.api().insert("user", ApiServer.obj("name", "Finder", "photo", "")).getString("id");
		JSONObject g = goods(seller("s2"));
		// Rows marked found by another user are what the nearby list shows; the points-type row
		// also carries a price of 20.
		found(treasure("商品", g.getString("id"), 33.0, 123.0), other, ApiServer.now());
		found(treasure("积分", "", 33.001, 123.0).put("price", "20"), other, ApiServer.now());
		String far = Run.api().insert("user", ApiServer.obj("name", "Faraway", "photo", "")).getString("id");
		found(treasure("红包", "", 33.2, 123.0), far, ApiServer.now()); // 22 km off
		Run.login("neighbour");
		Hunt screen = openHunt(33.0, 123.0);
		screen.bt_otherhunt.performClick();
		LocationHunt list = (LocationHunt) Run.next(screen);
		// The adapter is set only once the server's answer is in, so the texts are read after it.
		Run.until(() -> list.adapter != null);
		String shown = Run.texts(list.getWindow().getDecorView());
		assertTrue(shown, shown.contains("寻获一个商品宝藏\n用户：Finder\n"));
		assertTrue(shown, shown.contains("+积分\n20\n寻获一个积分宝藏\n用户：Finder\n"));
		// The finder 22 km away is filtered out of the nearby list.
		assertFalse(shown, shown.contains("Faraway"));
	}

	@Test
	public void myHuntListsMyFindsAndOpensAGoodsStillToTake() throws Exception {
		String me = Run.login("finder");
		JSONObject g = goods(seller("s3"));
		// fresh is found now, the second goods find is dated in 2014, and the red-packet find
		// carries a price of 5.
		JSONObject fresh = found(treasure("商品", g.getString("id"), 34.0, 124.0), me, ApiServer.now());
		found(treasure("商品", g.getString("id"), 34.0, 124.0), me, "2014-01-01 10:00:00");
		found(treasure("红包", "", 34.0, 124.0).put("price", "5"), me, ApiServer.now());
		Hunt screen = openHunt(34.0, 124.0);
		screen.bt_myhunt.performClick();
		MyHunt mine = (MyHunt) Run.next(screen);
		// tv_right appears only after the user's finds have loaded.
		Run.until(() -> mine.adapter != null && mine.tv_right.isShown());
		assertEquals("菜鸟", mine.tv_right.getText().toString());
		String shown = Run.texts(mine.getWindow().getDecorView());
		// A red-packet find shows only the day part of its date, the first 10 characters.
		assertTrue(shown, shown.contains("寻获一个红包宝藏\n日期：" + fresh.getString("huntdate").substring(0, 10)));
		assertTrue(shown, shown.contains("￥5"));
		assertTrue(shown, shown.contains("寻获一个商品宝藏\n已经过期"));
		assertTrue(shown, shown.contains("寻获一个商品宝藏\n即将过期，点击领取"));

		// latest first: the expired goods opens nothing, the fresh one its goods
		mine.mListView.performItemClick(null, 1, 1);
		assertNull(shadowOf(mine).peekNextStartedActivity());
		// Rows come newest-inserted first: position 0 is the red packet, 1 the 2014 goods, 2 the
		// fresh goods.
		mine.mListView.performItemClick(null, 2, 2);
		Intent i = shadowOf(mine).getNextStartedActivity();
		assertEquals(HuntDetails.class.getName(), i.getComponent().getClassName());
		assertEquals(g.getString("id"), i.getStringExtra("goodsid"));
		assertEquals(fresh.getString("id"), i.getStringExtra("huntid"));

		// taking it: an order, and the find shows taken; it can't be ordered again
		HuntDetails d = (HuntDetails) Robolectric.buildActivity(HuntDetails.class, i).setup().get();
		Run.until(() -> d.foot.getVisibility() == View.VISIBLE);
		d.bt_goods_buy.performClick(); // shares first
		d.bt_goods_buy.performClick();
		// The second tap starts the checkout; its intent is reused for both passes below.
		Intent take = shadowOf(d).getNextStartedActivity();
		// The same take intent is settled twice: the first pass places the order, the second is
		// refused because the find is already taken.
		for (String answer : new String[] { "下单成功，请到我的订单付款", "宝藏不存在或已领取" }) {
			HuntAddress a = Robolectric.buildActivity(HuntAddress.class, take).setup().get();
			OrdersTest.address(a, "小宝");
			a.bt_settle_accounts.performClick();
			Run.until(() -> a.isFinishing());
			assertEquals(answer, Run.toast());
		}
		// Exactly one order row carries the find's id, so the refused second pass wrote nothing.
		assertEquals(1, Run.api().rows("orders", "huntid", fresh.getString("id")).size());
		String taken = "寻获一个商品宝藏\n日期：" + fresh.getString("huntdate");
		// Once taken, the goods find shows its full date instead of the expiry prompt.
		Run.until(() -> Run.texts(mine.getWindow().getDecorView()).contains(taken));
	}

	@Test
	public void myHuntWithNothingFoundSaysSo() throws Exception {
		Run.login("newcomer");
		Intent i = new Intent(Run.context(), MyHunt.class).putExtra("grade", "0");
		MyHunt mine = Robolectric.buildActivity(MyHunt.class, i).setup().get();
		// A user with no finds gets the empty-state view, while the pull-to-refresh list stays
		// hidden.
		Run.until(() -> mine.tv_nothing_show.isShown());
		assertFalse(mine.mPullToRefreshListView.isShown());
	}

	@Test
	public void huntDetailsShowsTheGoods_thenTakeItToCheckout() throws Exception {
		Run.login("taker");
		JSONObject g = goods(seller("s4"));
		// huntid 77 is checked later to pass through unchanged to checkout.
		HuntDetails d = details(g.getString("id"), "77");
		assertEquals("商家：s4 shop", d.tv_goods_shop.getText().toString());
		assertEquals("单价:￥99", d.tv_goods_price.getText().toString());

		d.bt_goods_buy.performClick(); // shares first
		assertNull(shadowOf(d).peekNextStartedActivity());
		d.bt_goods_buy.performClick();
		Intent i = shadowOf(d).getNextStartedActivity();
		assertEquals(HuntAddress.class.getName(), i.getComponent().getClassName());
		// The checkout intent carries goodsid as an int, not a string.
		assertEquals(g.getInt("id"), i.getIntExtra("goodsid", 0));
		assertEquals("77", i.getStringExtra("huntid"));
		// The goods price of 99 reaches checkout as a double.
		assertEquals(99.0, i.getDoubleExtra("price", 0), 0);
		// Handing off to checkout also closes the details screen.
		assertTrue(d.isFinishing());
	}

	@Test
	public void huntDetailsAddsToCart() throws Exception {
		String me = Run.login("carter");
		JSONObject g = goods(seller("s5"));
		HuntDetails d = details(g.getString("id"), "0");
		// nothing in the screen opens its cart popup; it is shown as its own method does
		d.ShowPopup(d.rl_body, d.v_popup);
		// One tap on the add button makes the cart row's sum 2, as asserted below.
		d.bt_addsum.performClick();
		d.bt_addcart.performClick();
		Run.until(() -> d.isFinishing());
		assertEquals("已添加到购物车", Run.toast());
		JSONObject row = Run.api().rows("shopcart", "userid", me).get(0);
		assertEquals(g.getString("id"), row.getString("goodsid"));
		assertEquals(2, row.getInt("sum"));
	}

	@Test
	public void huntDetailsRefusesTakingOnesOwnTreasure_andLeavesOnMissingGoods() throws Exception {
		String me = Run.login("owner");
		// The shop belongs to the logged-in user, so the goods and the treasure count as their
		// own.
		HuntDetails d = details(goods(Run.api().insert("shop", ApiServer.obj("userid", me, "shopname", "mine", "latlng", "35.0,125.0"))).getString("id"), "1");
		d.bt_goods_buy.performClick();
		d.bt_goods_buy.performClick();
		// The refusal comes on the second tap, after sharing, and starts nothing.
		assertEquals("不能领取自己的宝藏", Run.toast());
		assertNull(shadowOf(d).peekNextStartedActivity());

		HuntDetails gone = Robolectric.buildActivity(HuntDetails.class,
				new Intent(Run.context(), HuntDetails.class).putExtra("goodsid", "999999").putExtra("huntid", "1")).setup().get();
		Run.until(() -> gone.isFinishing());
		assertEquals("数据错误，请稍后再试", Run.toast());
	}

	@Test
	public void mapLocationShowsMyPlace_orTheShopsWithTheWayThere() throws Exception {
		Run.login("walker");
		new SharedPreferenceUtil(Run.context(), "loginState").setLatlng("36.0,126.0");
		// The stored position (36.0) and the device fix (36.001) differ on purpose, so the wait
		// below can show the store being updated.
		fix(36.001, 126.0);
		MainKaqi home = Robolectric.buildActivity(MainKaqi.class).setup().get();
		home.findViewById(R.id.bt_location).performClick();
		MapLocation map = (MapLocation) Run.next(home);
		assertEquals("我的位置", map.tv_title.getText().toString());
		MapView view = (MapView) map.findViewById(R.id.bmapView);
		// Without shop coordinates the map opens on the user's own place with a single overlay.
		assertEquals(1, view.getOverlays().size());
		// The fix is written back into the stored position as "36.001,126.0".
		Run.until(() -> new SharedPreferenceUtil(Run.context(), "loginState").getLatlng().equals("36.001,126.0"));

		Intent shop = new Intent(Run.context(), MapLocation.class).putExtra("lat", 36.0).putExtra("lng", 126.0);
		MapLocation there = Robolectric.buildActivity(MapLocation.class, shop).setup().get();
		assertEquals("商家位置", there.tv_title.getText().toString());
		// With shop coordinates the map holds three overlays.
		assertEquals(3, ((MapView) there.findViewById(R.id.bmapView)).getOverlays().size());
		// 0.001 degrees of latitude between the fix and the shop is about 111 m, shown as about
		// 0.11 km.
		Run.until(() -> there.tv_right.getText().toString().startsWith("约0.11"));
	}

	// ---- helpers ----

	/** Hunt as the home screen's (MainKaqi's) hunt button opens it, the user stored at (lat, lng) and the device there. */
	static Hunt openHunt(double lat, double lng) throws Exception {
		// The stored position and the device fix are set to the same point before the home screen
		// opens.
		new SharedPreferenceUtil(Run.context(), "loginState").setLatlng(lat + "," + lng);
		fix(lat, lng);
		// The hunt button starts Hunt asynchronously, so its intent is awaited before Run.next
		// takes it.
		MainKaqi home = Run.home();
		home.bt_hunt.performClick();
		Run.until(() -> shadowOf(home).peekNextStartedActivity() != null);
		return (Hunt) Run.next(home);
	}

	/** The device's last known position, which the Baidu location stand-in hands on. */
	static void fix(double lat, double lng) {
		// Robolectric's LocationManager shadow keeps the last known location per provider, so the
		// GPS entry set here is what getLastKnownLocation returns.
		LocationManager lm = (LocationManager) Run.context().getSystemService(Context.LOCATION_SERVICE);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		// A current timestamp keeps the fix from looking stale to code that checks its age.
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
	}

	/**
	 * Opens HuntDetails for a goods and hunt id, returning only once the foot bar is visible, that
	 * is after the goods has loaded.
	 */
	static HuntDetails details(String goodsid, String huntid) {
		Intent i = new Intent(Run.context(), HuntDetails.class).putExtra("goodsid", goodsid).putExtra("huntid", huntid);
		HuntDetails d = Robolectric.buildActivity(HuntDetails.class, i).setup().get();
		Run.until(() -> d.foot.getVisibility() == View.VISIBLE);
		return d;
	}

	static JSONObject seller(String name) throws Exception {
		// Each seller is a new user with a shop at 30.0,120.0, named after the seller with " shop"
		// appended.
		String uid = Run.api().insert("user", ApiServer.obj("name", name, "photo", "")).getString("id");
		return Run.api().insert("shop", ApiServer.obj("userid", uid, "shopname", name + " shop", "latlng", "30.0,120.0",
				"tel", "0571-1", "address", "Road 1"));
	}

	/**
	 * Every goods is the same tea priced 99 with 5 in stock, owned by the shop's user.
	 */
	static JSONObject goods(JSONObject shop) throws Exception {
		return Run.api().insert("goods", ApiServer.obj("userid", shop.getString("userid"), "shopid", shop.getString("id"),
				"title", "Tea", "price", "99", "stock", "5", "cover", ApiServer.IMG + "tea.png", "contents", "Green tea"));
	}

	/**
	 * A new treasure has no state, so it counts as unopened; its title is its type and its price
	 * is "0".
	 */
	static JSONObject treasure(String type, String goodsid, double lat, double lng) throws Exception {
		return Run.api().insert("hunt", ApiServer.obj("type", type, "goodsid", goodsid, "latlng", lat + "," + lng,
				"title", type, "contents", "", "price", "0"));
	}

	/**
	 * Marks a treasure as opened by uid at date and not yet received, changing the given row in
	 * place and returning it.
	 */
	static JSONObject found(JSONObject hunt, String uid, String date) throws Exception {
		return hunt.put("state", "opened").put("huntuserid", uid).put("huntdate", date).put("isreceived", "false");
	}

}
