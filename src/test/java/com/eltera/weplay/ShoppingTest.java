package com.eltera.weplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.eltera.fragment.FragMainShopping;
import com.eltera.weplay.util.SharedPreferenceUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import apistub.ApiServer;

/** The browsing and buying jobs: home shops, Shopping, Shop, searches, goods details, favourites. */
@RunWith(RobolectricTestRunner.class)
public class ShoppingTest {
	static final String HERE = "30.2800,120.1500";
	String me;

	@Before
	public void setUp() throws Exception {
		Run.api();
		me = Run.login("buyer" + System.nanoTime() % 100000);
		new SharedPreferenceUtil(Run.context(), "loginState").setLatlng(HERE);
	}

	/** A shop as insertShop and PayToOpenShop leave it; returns its id. */
	static String shop(String owner, String name, String latlng) throws Exception {
		String url = "s" + System.nanoTime();
		return Run.api().insert("shop", ApiServer.obj("userid", owner, "shopname", name, "shoptype", "1", "url", url, "strname", url,
				"latlng", latlng, "tel", "0571-8888", "address", "文一路1号", "loctree", "", "shopstate", "服务中", "quickship", "false"))
				.getString("id");
	}

	/** Goods as insertGoods leaves them; returns the id. */
	static String goods(String shopid, String title, String price, String sortid) throws Exception {
		String owner = Run.api().row("shop", shopid).getString("userid");
		return Run.api().insert("goods", ApiServer.obj("userid", owner, "shopid", shopid, "sortid", sortid, "title", title, "price", price,
				"stock", "5", "barcode", "", "cover", "/uploads/g.jpg", "contents", "<p>" + title + "说明</p>", "state", "销售中",
				"sales", "0", "counter", "0")).getString("id");
	}

	static String seller() throws Exception {
		return Run.api().insert("user", ApiServer.obj("name", "seller", "password", "secret1", "state", "normal")).getString("id");
	}

	static String toast() {
		Toast t = ShadowToast.getLatestToast();
		return t == null ? "" : Run.texts(t.getView()).trim();
	}

	static int rows(String table, String key, String value) throws Exception {
		return Run.api().rows(table, key, value).size();
	}

	@Test
	public void homeShowsShopsNearWithFocusFollowRefreshAndMore() throws Exception {
		String near = shop(seller(), "近邻小店", "30.2810,120.1510");
		goods(near, "手机壳", "9.9", "3");
		for (int i = 0; i < 12; i++)
			shop(seller(), "远店" + i, "31.0,121.0");
		MainKaqi home = Robolectric.buildActivity(MainKaqi.class).setup().get();
		Run.until(() -> FragMainShopping.getInstance() != null && FragMainShopping.getInstance().jsonShops.length() > 0);
		final FragMainShopping f = FragMainShopping.getInstance();
		final ListView list = f.mPullToRefreshListView.getRefreshableView();
		assertEquals(10, f.jsonShops.length());
		View first = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		GridView goods = (GridView) first.findViewById(R.id.gv_goods);
		String shown = Run.texts(first) + Run.texts(goods.getAdapter().getView(0, null, goods));
		assertTrue(shown, shown.contains("近邻小店") && shown.contains("手机壳") && shown.contains("￥9.9"));
		// the focus ads fill the banner, a cycle of both with one on each side
		ViewPager banner = (ViewPager) f.getFragmentManager().findFragmentById(R.id.cycle_focus).getView().findViewById(R.id.viewPager);
		Run.until(() -> banner.getAdapter() != null && banner.getAdapter().getCount() == 4);

		// follow, then stop following
		TextView follow = (TextView) first.findViewById(R.id.bt_attention);
		follow.performClick();
		Run.until(() -> follow.getText().toString().equals("取消关注"));
		assertEquals(1, rows("attention", "userid", me));
		follow.performClick();
		Run.until(() -> follow.getText().toString().equals("+关注"));
		assertEquals(0, rows("attention", "userid", me));

		// load more brings the rest, then the end
		f.loadMoreData();
		Run.until(() -> f.jsonShops.length() == 13);
		f.loadMoreData();
		Run.until(() -> toast().equals("已经到底了"));

		// refreshing (a pull down) starts from the first page again, of the shop type chosen in FragShopCategory
		f.typeid = "2";
		f.refreshData();
		Run.until(() -> f.jsonShops.length() == 0);

		// a shop opens the shop page
		f.typeid = "";
		f.refreshData();
		Run.until(() -> f.jsonShops.length() == 10);
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(Shop.class.getName(), open.getComponent().getClassName());
		assertEquals(near, open.getStringExtra("id"));
	}
}
