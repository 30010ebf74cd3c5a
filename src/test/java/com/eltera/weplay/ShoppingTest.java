/*
 * Drives the browsing and buying screens under Robolectric against the running API server,
 * checking what they show and the rows they write. The static helpers shop, goods and seller
 * insert rows shaped like those the app's own requests leave, and ShopOwnerTest uses them too, so
 * their fields are the defaults both test classes rely on. firstRun starts Welcome to fill the
 * local channel and category tables that category screens read. Each test logs in a new buyer at
 * HERE, creates sellers and goods, opens a screen, and waits with Run.until for asynchronous
 * results before asserting.
 */
package com.eltera.weplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.eltera.fragment.FragDialogShopping;
import com.eltera.fragment.FragMain;
import com.eltera.fragment.FragMainShopping;
import com.eltera.weplay.util.SharedPreferenceUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import apistub.ApiServer;

/** The browsing and buying jobs: home shops, Shopping, Shop, searches, goods details, favourites. */
@RunWith(RobolectricTestRunner.class)
public class ShoppingTest {

	/**
	 * JUnit calls this after every test, whether the test passed or failed.
	 */
	@After
	public void drain() throws Exception {
		Run.drain();
	}
	/**
	 * The buyer's saved location; shops at this point or within about 0.001° count as near, while
	 * the far shops sit at 31.0,121.0.
	 */
	static final String HERE = "30.2800,120.1500";
	String me;

	@Before
	public void setUp() throws Exception {
		Run.api();
		me = Run.login("buyer" + System.nanoTime() % 100000);
		// Saved before any activity is built, so the first request for nearby shops already
		// carries this location.
		new SharedPreferenceUtil(Run.context(), "loginState").setLatlng(HERE);
	}

	/** A shop as insertShop and PayToOpenShop leave it; returns its id. */
	static String shop(String owner, String name, String latlng) throws Exception {
		// nanoTime makes the url and strname unique per call, so many shops can be inserted in one
		// run. Every shop starts in service with type "1" and quick ship off; tests change the row
		// afterwards when they need another type.
		String url = "s" + System.nanoTime();
		return Run.api().insert("shop", ApiServer.obj("userid", owner, "shopname", name, "shoptype", "1", "url", url, "strname", url,
				"latlng", latlng, "tel", "0571-8888", "address", "文一路1号", "loctree", "", "shopstate", "服务中", "quickship", "false"))
				.getString("id");
	}

	/** Goods as insertGoods leaves them; returns the id. */
	static String goods(String shopid, String title, String price, String sortid) throws Exception {
		// The goods' userid is copied from the shop's owner, so goods always belong to whoever
		// owns the shop. Stock is 5, which the cart test exceeds, and the contents wrap the title
		// plus 说明, which the details page test finds.
		String owner = Run.api().row("shop", shopid).getString("userid");
		return Run.api().insert("goods", ApiServer.obj("userid", owner, "shopid", shopid, "sortid", sortid, "title", title, "price", price,
				"stock", "5", "barcode", "", "cover", "/uploads/g.jpg", "contents", "<p>" + title + "说明</p>", "state", "销售中",
				"sales", "0", "counter", "0")).getString("id");
	}

	/**
	 * Each call adds a new user row, so every shop in a test can have its own owner.
	 */
	static String seller() throws Exception {
		return Run.api().insert("user", ApiServer.obj("name", "seller", "password", "secret1", "state", "normal")).getString("id");
	}

	/** The app's first run: Welcome fills the local tables (channels, categories) from raw/category. */
	static void firstRun() {
		// Welcome is started with the package's launch intent, as on a real first start; the guide
		// adapter appears only once the tables are filled.
		Intent launch = Run.context().getPackageManager().getLaunchIntentForPackage("com.eltera.weplay");
		Welcome welcome = Robolectric.buildActivity(Welcome.class, launch).setup().get();
		final ViewPager guide = (ViewPager) welcome.findViewById(R.id.vp_welcome);
		Run.until(() -> guide.getAdapter() != null);
	}

	/**
	 * Counts through ApiServer.running directly; an empty match gives 0.
	 */
	static int rows(String table, String key, String value) {
		return ApiServer.running.rows(table, key, value).size();
	}

	/**
	 * One near shop and twelve far ones: the first page holds 10 with the near shop first. Paging
	 * up reaches the total row count, one more pull reports the end, and a pull down returns to
	 * 10.
	 */
	@Test
	public void homeShowsShopsNearWithFocusFollowRefreshAndMore() throws Exception {
		String near = shop(seller(), "近邻小店", HERE);
		goods(near, "手机壳", "9.9", "3");
		for (int i = 0; i < 12; i++)
			shop(seller(), "远店" + i, "31.0,121.0");
		MainKaqi home = Robolectric.buildActivity(MainKaqi.class).setup().get();
		Run.until(() -> FragMainShopping.getInstance() != null && FragMainShopping.getInstance().jsonShops.length() > 0);
		final FragMainShopping f = FragMainShopping.getInstance();
		final ListView list = f.mPullToRefreshListView.getRefreshableView();
		assertEquals(10, f.jsonShops.length());
		// The whole shop table, including rows from earlier tests, is the target the paging loop
		// must reach.
		final int shops = Run.api().table("shop").size();
		// Header views come before the data rows, so the first shop sits at getHeaderViewsCount().
		View first = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		GridView goods = (GridView) first.findViewById(R.id.gv_goods);
		String shown = Run.texts(first) + Run.texts(goods.getAdapter().getView(0, null, goods));
		assertTrue(shown, shown.contains("近邻小店") && shown.contains("手机壳") && shown.contains("￥9.9"));
		// the focus ads fill the banner, a cycle of both with one on each side
		ViewPager banner = (ViewPager) f.getFragmentManager().findFragmentById(R.id.cycle_focus).getView().findViewById(R.id.viewPager);
		// Two focus ads give a count of 4, one extra page at each end of the cycle.
		Run.until(() -> banner.getAdapter() != null && banner.getAdapter().getCount() == 4);

		// follow, then stop following
		TextView follow = (TextView) first.findViewById(R.id.bt_attention);
		// The follow row is counted after each click: 1 while following, 0 after stopping.
		follow.performClick();
		Run.until(() -> follow.getText().toString().equals("取消关注"));
		assertEquals(1, rows("attention", "userid", me));
		follow.performClick();
		Run.until(() -> follow.getText().toString().equals("+关注"));
		assertEquals(0, rows("attention", "userid", me));

		// pulling up loads more, to the end
		while (f.jsonShops.length() < shops) {
			// Each pull must add rows, so the loop waits for growth past the previous length; a
			// page that added nothing would keep it waiting.
			final int had = f.jsonShops.length();
			ServicesTest.pull(f.mPullToRefreshListView, Mode.PULL_FROM_END);
			Run.until(() -> f.jsonShops.length() > had);
		}
		ServicesTest.pull(f.mPullToRefreshListView, Mode.PULL_FROM_END);
		Run.until(() -> Run.toast().equals("已经到底了"));

		// pulling down starts from the first page again
		ServicesTest.pull(f.mPullToRefreshListView, Mode.PULL_FROM_START);
		// A pull from the start discards the extra pages and reloads only the first 10.
		Run.until(() -> f.jsonShops.length() == 10);

		// a shop opens the shop page
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		// The first data row is the near shop, so the started Shop intent carries its id.
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(Shop.class.getName(), open.getComponent().getClassName());
		assertEquals(near, open.getStringExtra("id"));
	}

	/**
	 * Opens the home category dialog. Its first fragment filters home shops by type and its second
	 * opens GoodsSearch for a goods category.
	 */
	@Test
	public void homeCategoryDialogChoosesShopTypeOrGoodsCategory() throws Exception {
		shop(seller(), "潮流服饰", HERE);
		Run.api().rows("shop", "shopname", "潮流服饰").get(0).put("shoptype", "2");
		firstRun();
		MainKaqi home = Robolectric.buildActivity(MainKaqi.class).setup().get();
		Run.until(() -> FragMainShopping.getInstance() != null && FragMainShopping.getInstance().jsonShops.length() > 0);
		home.findViewById(R.id.bt_category).performClick();
		FragMain main = (FragMain) home.getSupportFragmentManager().findFragmentById(R.id.fragment_contents);
		// The dialog and its two child fragments are added asynchronously, so each level is
		// awaited before it is used.
		Run.until(() -> main.getChildFragmentManager().findFragmentByTag("") != null);
		FragDialogShopping dialog = (FragDialogShopping) main.getChildFragmentManager().findFragmentByTag("");
		Run.until(() -> dialog.getChildFragmentManager().getFragments().size() == 2);

		// FragShopCategory: 服饰 (shop type 2) lists only those shops at home
		GridView types = (GridView) dialog.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.gv_category);
		// Position 1 of the type grid is 服饰, the type written as shoptype "2" above, so only that
		// shop remains.
		View clothes = types.getAdapter().getView(1, null, types);
		assertTrue(Run.texts(clothes).contains("服饰"));
		clothes.findViewById(R.id.bt_selector).performClick();
		final FragMainShopping f = FragMainShopping.getInstance();
		Run.until(() -> f.jsonShops.length() == 1 && f.jsonShops.optJSONObject(0).optString("shopname").equals("潮流服饰"));

		// FragGoodsCategory: a category opens GoodsSearch with it
		ExpandableListView tree = (ExpandableListView) dialog.getChildFragmentManager().getFragments().get(1).getView()
				.findViewById(R.id.lv_category);
		// Group 0 of the goods tree is 手机; its click button passes the category as sort "1" with
		// sorttype "category".
		View phones = tree.getExpandableListAdapter().getGroupView(0, true, null, tree);
		phones.findViewById(R.id.bt_click).performClick();
		Intent search = shadowOf(home).getNextStartedActivity();
		assertEquals(GoodsSearch.class.getName(), search.getComponent().getClassName());
		assertEquals("1", search.getStringExtra("sort"));
		assertEquals("category", search.getStringExtra("sorttype"));
		assertEquals("手机", search.getStringExtra("sortname"));
	}

	/**
	 * Lists goods in Shopping, narrows them to the first category of the popup, then opens the
	 * phone's details from the grid.
	 */
	@Test
	public void shoppingListsGoodsAndFiltersByCategory() throws Exception {
		String s = shop(seller(), "数码店", "30.2810,120.1510");
		String phone = goods(s, "智能手机X", "1999", "2");
		goods(s, "碎花连衣裙", "199", "8");
		firstRun();
		final Shopping shopping = Robolectric.buildActivity(Shopping.class, new Intent().putExtra("from", "main")).setup().get();
		Run.until(() -> shopping.adapter_goods != null && shopping.adapter_goods.getCount() >= 2);
		// the category popup: channel 数码's first category, 手机
		shopping.findViewById(R.id.bt_left).performClick();
		// The left button opens a popup whose list holds the categories; item 0 is 手机.
		ListView categories = (ListView) shopping.popupWindow.getContentView().findViewById(R.id.lv_father);
		View first = categories.getAdapter().getView(0, null, categories);
		assertEquals("手机", ((TextView) first.findViewById(R.id.tv_name)).getText().toString());
		first.findViewById(R.id.tv_name).performClick();
		Run.until(() -> Run.toast().equals("刷新成功"));
		String listed = shopping.goodsList.toString();
		// After filtering, the phone stays and the dress in another category is gone, and the
		// title shows the category.
		assertTrue(listed, listed.contains("智能手机X") && !listed.contains("碎花连衣裙"));
		assertEquals("手机", shopping.tv_title.getText().toString());
		GridView grid = shopping.mPullToRefreshListView.getRefreshableView();
		// The list order is not fixed, so the phone's position is looked up by id; the loop throws
		// if the phone is missing.
		int at = 0;
		while (!shopping.goodsList.get(at).get("id").equals(phone))
			at++;
		View item = shopping.adapter_goods.getView(at, null, grid);
		assertTrue(Run.texts(item).contains("智能手机X"));
		grid.performItemClick(item, at, 0);
		Intent open = shadowOf(shopping).getNextStartedActivity();
		assertEquals(GoodsDetails.class.getName(), open.getComponent().getClassName());
		assertEquals(phone, open.getStringExtra("goodsid"));
		// the shops page from the foot
		shopping.findViewById(R.id.bt_shop).performClick();
		// The foot's shop button opens the Shops list.
		assertTrue(Run.next(shopping) instanceof Shops);
	}

	/**
	 * Opens a shop with two goods in different categories and checks its header, banner,
	 * categories, following, complaint, share and scan search.
	 */
	@Test
	public void shopPageShowsGoodsAndFollowsComplainsSharesSearches() throws Exception {
		String s = shop(seller(), "水果铺", "30.2810,120.1510");
		goods(s, "红富士苹果", "12", "14");
		goods(s, "苏打饼干", "8", "12");
		final Shop shop = Robolectric.buildActivity(Shop.class, new Intent().putExtra("id", s)).setup().get();
		final TextView goodscount = (TextView) shop.findViewById(R.id.tv_goodscount);
		Run.until(() -> shop.goodsList.size() == 2);
		assertEquals("水果铺", ((TextView) shop.findViewById(R.id.tv_shopname)).getText().toString());
		assertEquals("2", goodscount.getText().toString());
		assertEquals("展柜推荐", ((TextView) shop.findViewById(R.id.tv_recommand)).getText().toString());
		// the focus ads in its banner
		final ViewPager banner = (ViewPager) shop.getSupportFragmentManager().findFragmentById(R.id.cycle_focus).getView()
				.findViewById(R.id.viewPager);
		// Like the home banner, two focus ads make a count of 4.
		Run.until(() -> banner.getAdapter() != null && banner.getAdapter().getCount() == 4);
		// its goods categories, from the goods it sells
		assertEquals(2, shop.jsonChannel.getJSONObject(0).getJSONArray("jsoncategory").length());

		// Both goods fall under the first channel, so it lists two categories; following raises
		// the follower count to 1.
		shop.findViewById(R.id.bt_attention).performClick();
		Run.until(() -> Run.toast().equals("关注成功"));
		assertEquals("1", ((TextView) shop.findViewById(R.id.tv_attcount)).getText().toString());
		assertEquals("取消关注", ((TextView) shop.findViewById(R.id.bt_attention_text)).getText().toString());

		// complain from the shop's info popup
		shop.findViewById(R.id.iv_logo).performClick();
		// The logo opens the info popup that holds the complaint button.
		shop.bt_complaint.performClick();
		View complaint = shop.popup_complaint.getContentView();
		complaint.findViewById(R.id.bt_sort2).performClick();
		((TextView) complaint.findViewById(R.id.et_popup_complaint)).setText("店员态度很差");
		// The second reason button is stored as 态度恶劣, and the complaint row records the shop id
		// and the buyer.
		complaint.findViewById(R.id.bt_popup_complaint).performClick();
		Run.until(() -> rows("complaint", "complaintid", s) == 1);
		JSONObject c = Run.api().rows("complaint", "complaintid", s).get(0);
		assertEquals("态度恶劣", c.getString("complaintsort"));
		assertEquals(me, c.getString("userid"));

		// Sharing is only clicked; nothing about its result is asserted.
		shop.findViewById(R.id.bt_share).performClick();

		// a scanned code searches the shop: ShopSearch with its url name
		shop.findViewById(R.id.iv_qrcode).performClick();
		// A scanned text is treated as a search key inside this shop, so ShopSearch opens with 苹果
		// and finds the one apple item.
		shadowOf(shop).receiveResult(shadowOf(shop).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("result", "苹果"));
		final ShopSearch found = (ShopSearch) Run.next(shop);
		Run.until(() -> Run.texts(found.getWindow().getDecorView()).contains("共1个结果"));
		assertTrue(Run.texts(found.getWindow().getDecorView()).contains("搜索：苹果"));
	}

	/**
	 * Searches by key, rejects an empty key, reorders by price, and searches a whole channel
	 * passed by intent.
	 */
	@Test
	public void goodsSearchFindsByKeyAndCategoryAndOrders() throws Exception {
		String s = shop(seller(), "服饰店", "30.2810,120.1510");
		goods(s, "纯棉衬衫", "99", "10");
		goods(s, "亚麻衬衫", "59", "10");
		goods(s, "连衣裙", "159", "8");
		final GoodsSearch search = Robolectric.buildActivity(GoodsSearch.class, new Intent().putExtra("key", "衬衫")).setup().get();
		// Both 衬衫 items match the key and the dress does not.
		Run.until(() -> search.goodsList.size() == 2);
		assertTrue(Run.texts(search.getWindow().getDecorView()).contains("共2个结果"));
		EditText key = (EditText) search.findViewById(R.id.et_search);
		key.setText("");
		ServicesTest.enter(key);
		// An empty key is refused before any request, so the toast is there at once.
		assertEquals("搜索内容不能为空", Run.toast());
		// by price, from the order popup
		search.search_index.performClick();
		// Item 2 of the order list is price; ascending order puts 亚麻衬衫 at 59 before 纯棉衬衫 at 99.
		ListView orders = (ListView) search.popup_index.getContentView().findViewById(R.id.lv_index);
		View price = orders.getAdapter().getView(2, null, orders);
		price.performClick();
		Run.until(() -> search.goodsList.size() == 2 && search.goodsList.get(0).get("title").equals("亚麻衬衫"));
		assertEquals("价格", search.search_index.getText().toString());

		// a channel chosen in FragGoodsCategory
		final GoodsSearch channel = Robolectric.buildActivity(GoodsSearch.class,
				new Intent().putExtra("sort", "2").putExtra("sorttype", "channel").putExtra("sortname", "服饰")).setup().get();
		// The channel search covers sortids 8 and 10, so the dress and the shirts all appear.
		Run.until(() -> channel.goodsList.toString().contains("连衣裙") && channel.goodsList.toString().contains("亚麻衬衫"));
		assertTrue(Run.texts(channel.getWindow().getDecorView()).contains("分类：服饰"));
	}

	/**
	 * Shows a goods item, adds it to favourites, adds two to the cart, is refused when stock runs
	 * out, and hands four units to Buy.
	 */
	@Test
	public void goodsDetailsFavouriteCartAndBuy() throws Exception {
		String s = shop(seller(), "数码店", "30.2810,120.1510");
		String g = goods(s, "蓝牙耳机", "199", "3");
		final GoodsDetails details = Robolectric.buildActivity(GoodsDetails.class, new Intent().putExtra("goodsid", g)).setup().get();
		// The foot becomes visible only after the details have loaded.
		Run.until(() -> details.foot.getVisibility() == View.VISIBLE);
		String shown = Run.texts(details.getWindow().getDecorView());
		assertTrue(shown, shown.contains("蓝牙耳机") && shown.contains("￥199.0") && shown.contains("数码店"));
		WebView info = (WebView) details.findViewById(R.id.wv_details);
		// The WebView's last URL is fetched directly, since Robolectric does not render the page.
		String page = fetch(shadowOf(info).getLastLoadedUrl());
		assertTrue(page, page.contains("蓝牙耳机说明"));

		details.findViewById(R.id.bt_addfav).performClick();
		Run.until(() -> Run.toast().equals("已收藏"));
		assertEquals("true", details.favorite);

		// add two to the cart
		details.findViewById(R.id.bt_addcart).performClick();
		// The same editor popup serves both the cart and the buy-now buttons.
		View editor = details.v_popup_buy_editor;
		// The amount starts at 1; one press of the add button makes it 2.
		editor.findViewById(R.id.bt_addsum).performClick();
		assertEquals("2", ((TextView) editor.findViewById(R.id.et_sum)).getText().toString());
		editor.findViewById(R.id.bt_buy).performClick();
		Run.until(() -> Run.toast().equals("已添加到购物车"));
		JSONObject cart = Run.api().rows("shopcart", "userid", me).get(0);
		assertEquals(g, cart.getString("goodsid"));
		assertEquals("2", cart.getString("sum"));
		// more than the stock (5) holds
		((TextView) editor.findViewById(R.id.et_sum)).setText("4");
		// Two are already in the cart, and 2 + 4 = 6 exceeds the stock of 5, so the server
		// refuses.
		editor.findViewById(R.id.bt_buy).performClick();
		Run.until(() -> Run.toast().equals("库存不足，请到购物车查看"));

		// buy now hands the goods to Buy
		details.findViewById(R.id.bt_justbuy).performClick();
		// The editor still holds 4, so Buy receives sum 4 and the goods id as an int extra.
		editor.findViewById(R.id.bt_buy).performClick();
		Intent buy = shadowOf(details).getNextStartedActivity();
		assertEquals(Buy.class.getName(), buy.getComponent().getClassName());
		assertEquals(Integer.parseInt(g), buy.getIntExtra("goodsid", 0));
		assertEquals(4, buy.getIntExtra("sum", 0));
	}

	/**
	 * The buyer owns the shop, so buy now is refused locally and no activity is started.
	 */
	@Test
	public void ownGoodsCannotBeBought() throws Exception {
		String g = goods(shop(me, "我的店", "30.2810,120.1510"), "自家茶叶", "50", "12");
		final GoodsDetails details = Robolectric.buildActivity(GoodsDetails.class, new Intent().putExtra("goodsid", g)).setup().get();
		Run.until(() -> details.foot.getVisibility() == View.VISIBLE);
		details.findViewById(R.id.bt_justbuy).performClick();
		details.v_popup_buy_editor.findViewById(R.id.bt_buy).performClick();
		assertEquals("不能购买自己的商品", Run.toast());
		assertEquals(null, shadowOf(details).getNextStartedActivity());
	}

	/**
	 * Of the two goods only one is a favourite, so exactly that one is listed.
	 */
	@Test
	public void favoritesListsFavouriteGoods() throws Exception {
		String s = shop(seller(), "零食店", "30.2810,120.1510");
		String g = goods(s, "牛肉干", "35", "11");
		goods(s, "薯片", "6", "11");
		Run.api().insert("favorite", ApiServer.obj("userid", me, "fid", g, "type", "goods"));
		final Favorites favorites = Robolectric.buildActivity(Favorites.class).setup().get();
		Run.until(() -> favorites.goodsList != null && favorites.goodsList.size() == 1);
		assertEquals("牛肉干", favorites.goodsList.get(0).get("title"));
	}

	/** The text a URL of the API answers. */
	static String fetch(String url) throws Exception {
		// The whole answer is read and decoded as UTF-8, so Chinese page text compares correctly.
		try (java.io.InputStream in = new java.net.URL(url).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}
}
