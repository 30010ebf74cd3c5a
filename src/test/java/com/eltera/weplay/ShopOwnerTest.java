/*
 * Tests the shop owner's screens against the API replacement: opening a shop and paying to open
 * it, shelving and deleting goods, the shop's place and settings, and publishing encyclopedia
 * entries and goods. Each test gets a new logged-in user in setUp and, through ShoppingTest's
 * helpers, a shop and goods written straight into the API's store. Screens are built with
 * Robolectric, their picture steps are answered by writing files where the screen reads them and
 * calling onActivityResult or receiveResult, and the results are checked in the stored rows, the
 * screen's fields and the latest toast. Run.routes swaps the upload route to make it fail and puts
 * it back afterwards; drain runs after each test.
 */
package com.eltera.weplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.eltera.fragment.FragDialogEditorGoodsCategory;
import com.eltera.weplay.util.SharedPreferenceUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import apistub.ApiServer;

/** The shop-owner jobs: open and pay for a shop, its goods, location and settings, publishing goods and encyclopedia entries. */
@RunWith(RobolectricTestRunner.class)
public class ShopOwnerTest {

	/**
	 * Runs after every test so that answers still under way reach this test's screens.
	 */
	@After
	public void drain() throws Exception {
		Run.drain();
	}
	/**
	 * The id of this test's user, new for each test.
	 */
	String me;
	SharedPreferenceUtil sp;

	@Before
	public void setUp() throws Exception {
		Run.api();
		// The API's store is kept for the whole JVM, so the time-based suffix gives each test's
		// owner its own name.
		me = Run.login("owner" + System.nanoTime() % 100000);
		sp = new SharedPreferenceUtil(Run.context(), "loginState");
		// The user's position, the one ShoppingTest uses for its shops.
		sp.setLatlng(ShoppingTest.HERE);
	}

	static void set(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/**
	 * Casts to TextView, so it also reads buttons.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** A picture as the camera or the cropper leaves it. */
	static void picture(File f) throws Exception {
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/**
	 * The owner's first shop; throws when the user has none.
	 */
	JSONObject myShop() throws Exception {
		return Run.api().rows("shop", "userid", me).get(0);
	}

	@Test
	public void openShopEditItAndPayToOpen() throws Exception {
		// with no shop categories from the server, the picker says so
		List<JSONObject> shopsorts = Run.api().table("shopsort");
		// The table is the store's live list: it is emptied for this part and refilled in finally,
		// so a failed check still leaves the categories for the other tests.
		List<JSONObject> kept = new ArrayList<JSONObject>(shopsorts);
		shopsorts.clear();
		try {
			final ShopHome empty = Robolectric.buildActivity(ShopHome.class).setup().get();
			Run.until(() -> empty.ll_register_shop.getVisibility() == View.VISIBLE);
			empty.findViewById(R.id.bt_selectsort).performClick();
			// With no categories the picker refuses with a toast and opens nothing.
			assertEquals("数据错误，请稍后再试", Run.toast());
		} finally {
			shopsorts.addAll(kept);
		}

		final ShopHome home = Robolectric.buildActivity(ShopHome.class).setup().get();
		Run.until(() -> home.ll_register_shop.getVisibility() == View.VISIBLE);
		set(home, R.id.et_shopname, "阿明杂货");
		set(home, R.id.et_urlname, "aming" + me);
		set(home, R.id.et_tel, "0571-1111");
		set(home, R.id.et_address, "文三路2号");
		set(home, R.id.et_name, "王阿明");
		set(home, R.id.et_idcode, "330100199001011234");
		home.findViewById(R.id.bt_selectsort).performClick();
		ListView sorts = (ListView) home.popupWindow.getContentView().findViewById(R.id.lv_father);
		// Position 2 in the list is 数码, stored below as shoptype 3.
		sorts.performItemClick(null, 2, 0);
		assertEquals("数码", text(home, R.id.bt_selectsort));
		// the ID card picture, cropped into imageUri, goes up with the details
		picture(new File(home.imageUri.getPath()));
		home.onActivityResult(home.requestCode_CropPicture, Activity.RESULT_OK, null);
		home.findViewById(R.id.bt_settle_accounts).performClick();
		// The toast goes on after this text, so only its start is compared.
		Run.until(() -> Run.toast().startsWith("微店资料已提交"));
		JSONObject shop = myShop();
		// The uploaded ID card is stored as a URL under the API's image prefix.
		assertTrue(shop.getString("idcodefile"), shop.getString("idcodefile").startsWith(ApiServer.IMG));
		assertEquals("阿明杂货", shop.getString("shopname"));
		assertEquals("3", shop.getString("shoptype"));
		assertEquals("未处理", shop.getString("shopstate"));

		// back on the page: the details wait for payment, and can be edited
		final ShopHome again = Robolectric.buildActivity(ShopHome.class).setup().get();
		// rightCtrl becomes "toedit" once the unpaid shop's details are loaded.
		Run.until(() -> again.rightCtrl.equals("toedit"));
		assertEquals("开启微店\n支付保证金及服务费", text(again, R.id.bt_settle_accounts));
		// a picture taken, then the edit cancelled: the next edit keeps the stored picture
		String card = shop.getString("idcodefile");
		// The name keeps its leading slash, so endsWith only matches a whole file name.
		card = card.substring(card.lastIndexOf('/')); // the stored picture's file name
		again.findViewById(R.id.bt_right).performClick();
		picture(new File(again.imageUri.getPath()));
		again.onActivityResult(again.requestCode_CropPicture, Activity.RESULT_OK, null);
		// The first click opened editing; this one cancels it, dropping the new picture, and the
		// next opens editing again.
		again.findViewById(R.id.bt_right).performClick();
		again.findViewById(R.id.bt_right).performClick();
		set(again, R.id.et_tel, "0571-2222");
		again.findViewById(R.id.bt_settle_accounts).performClick();
		Run.until(() -> Run.toast().equals("微店资料已修改"));
		assertEquals("0571-2222", myShop().getString("tel"));
		// The cancelled picture was not sent, so the stored card is unchanged.
		assertTrue(myShop().getString("idcodefile").endsWith(card));

		// a new picture that the server fails to take is told, and goes up when sent again
		Map<String, ApiServer.Api> routes = Run.routes();
		// Kept so that finally can put the route back even if a check fails.
		ApiServer.Api upload = routes.get("uploadimage");
		again.findViewById(R.id.bt_right).performClick();
		// The new crop marks a picture to send with the next save.
		again.onActivityResult(again.requestCode_CropPicture, Activity.RESULT_OK, null);
		try {
			routes.put("uploadimage", (api, q) -> {
				throw new Exception("disk full");
			});
			again.findViewById(R.id.bt_settle_accounts).performClick();
			Run.until(() -> Run.toast().equals("图片上传失败，请稍后再试"));
			// The progress bar is hidden again after the failure.
			assertEquals(View.GONE, again.pb_progress.getVisibility());
		} finally {
			routes.put("uploadimage", upload);
		}
		again.findViewById(R.id.bt_settle_accounts).performClick();
		Run.until(() -> Run.toast().equals("微店资料已修改"));
		// The screen sends pictures to this address.
		assertEquals("http://www.shopapp.example/ashx/uploadImage.ashx", again.uploadImageUrl);
		// The resent picture replaced the stored card.
		assertFalse(myShop().getString("idcodefile").endsWith(card));

		// paying: nothing in the balance, so it stays unpaid
		again.findViewById(R.id.bt_settle_accounts).performClick();
		// The pay button of an unpaid shop now opens PayToOpenShop instead of saving.
		final PayToOpenShop pay = (PayToOpenShop) Run.next(again);
		Run.until(() -> text(pay, R.id.tv_tips).equals("当前余额不足，请先充值"));
		assertEquals("未处理", myShop().getString("shopstate"));

		// with a balance and the pay password
		Run.api().row("user", me).put("wealth", "1000").put("paypass", "123456");
		final PayToOpenShop pay2 = Robolectric.buildActivity(PayToOpenShop.class).setup().get();
		Run.until(() -> pay2.findViewById(R.id.et_paypass).getVisibility() == View.VISIBLE);
		// The fee is 800.0; paid from a balance of 1000 it leaves 200.0, checked after payment.
		assertEquals("￥800.0", text(pay2, R.id.tv_right));
		pay2.findViewById(R.id.bt_settle_accounts).performClick();
		// An empty password is refused on the screen, before any request, so no wait is needed.
		assertEquals("支付密码不能为空", Run.toast());
		set(pay2, R.id.et_paypass, "654321");
		pay2.findViewById(R.id.bt_settle_accounts).performClick();
		Run.until(() -> Run.toast().equals("支付密码错误"));
		set(pay2, R.id.et_paypass, "123456");
		pay2.findViewById(R.id.bt_settle_accounts).performClick();
		Run.until(() -> pay2.isFinishing());
		assertEquals("微店已开启", Run.toast());
		assertEquals("服务中", myShop().getString("shopstate"));
		assertEquals("200.0", Run.api().row("user", me).getString("wealth"));
		// The earlier ShopHome switches to the manager view once the shop is open.
		Run.until(() -> again.ll_shop_manager.getVisibility() == View.VISIBLE);
		assertEquals("阿明杂货", text(again, R.id.tv_shopname));
	}

	@Test
	public void shopGoodsGoOffAndOnTheShelfAndAreDeleted() throws Exception {
		String s = ShoppingTest.shop(me, "我的小店", ShoppingTest.HERE);
		// ShopHome and its goods list read the shop from the prefs.
		sp.setShopId(s);
		String g = ShoppingTest.goods(s, "手工皂", "15", "12");
		ShoppingTest.goods(s, "香薰", "25", "12");
		Robolectric.buildActivity(MainKaqi.class).setup();
		ShopHome home = Robolectric.buildActivity(ShopHome.class).setup().get();
		home.findViewById(R.id.bt_goods).performClick();
		final ShopGoods list = (ShopGoods) Run.next(home);
		Run.until(() -> list.adapter != null && list.adapter.getCount() == 2);
		// The right-hand text shows the number of goods in brackets.
		assertEquals("共(2)", text(list, R.id.tv_right));
		GridView grid = list.mListView;
		// Row 1 holds 手工皂, the goods inserted first, as the checks on g show.
		View item = list.adapter.getView(1, null, grid);
		TextView set = (TextView) item.findViewById(R.id.bt_set);
		assertEquals("下架", set.getText().toString());
		set.performClick();
		// The click toggles the same view's text once the request succeeds.
		Run.until(() -> set.getText().toString().equals("上架"));
		assertEquals("已下架", Run.api().row("goods", g).getString("state"));
		// A new row from the adapter also reads 上架, so the adapter's data changed, not only the
		// clicked view.
		assertEquals("上架", ((TextView) list.adapter.getView(1, null, grid).findViewById(R.id.bt_set)).getText().toString());
		set.performClick();
		Run.until(() -> set.getText().toString().equals("下架"));
		assertEquals("销售中", Run.api().row("goods", g).getString("state"));
		item.findViewById(R.id.bt_delete).performClick();
		Run.until(() -> list.adapter.getCount() == 1);
		// The deleted goods are gone from the store.
		assertEquals(null, Run.api().row("goods", g));
	}

	@Test
	public void locationAndSettingsOfTheShop() throws Exception {
		String s = ShoppingTest.shop(me, "定位小店", "30.0,120.0");
		final ShopHome home = Robolectric.buildActivity(ShopHome.class).setup().get();
		// rightCtrl becomes "state" once the shop's data is loaded.
		Run.until(() -> home.rightCtrl.equals("state"));
		home.findViewById(R.id.bt_location).performClick();
		// HuntTest.fix sets the position before ShopLocation is opened.
		HuntTest.fix(30.01, 120.02);
		ShopLocation location = (ShopLocation) Run.next(home);
		location.findViewById(R.id.bt_settle_accounts).performClick(); // before 自动定位: the place last known
		Run.until(() -> Run.toast().equals("位置已修改"));
		assertEquals("30.28,120.15", Run.api().row("shop", s).getString("latlng"));
		// Clears the toasts so the next wait needs a new 位置已修改, not the one already shown.
		ShadowToast.reset();
		location.tv_right.performClick(); // 自动定位: the fixes after it give the shop's place
		// _lat takes the latitude given to HuntTest.fix after auto-locate is asked for.
		Run.until(() -> location._lat == 30.01);
		location.findViewById(R.id.bt_settle_accounts).performClick();
		Run.until(() -> Run.toast().equals("位置已修改"));
		assertEquals("30.01,120.02", Run.api().row("shop", s).getString("latlng"));

		home.findViewById(R.id.bt_shopset).performClick();
		ShopSetting setting = (ShopSetting) Run.next(home);
		set(setting, R.id.et_tel, "");
		setting.findViewById(R.id.bt_settle_accounts).performClick();
		// An empty phone is refused on the screen without a request.
		assertEquals("请输入电话", Run.toast());
		set(setting, R.id.et_tel, "0571-3333");
		setting.findViewById(R.id.bt_settle_accounts).performClick();
		Run.until(() -> Run.toast().equals("修改成功"));
		assertEquals("0571-3333", Run.api().row("shop", s).getString("tel"));
		setting.findViewById(R.id.sb_quickship).performClick();
		// The switch's change reaches the ShopHome's shopQuickShip field as well as the store.
		Run.until(() -> "true".equals(home.shopQuickShip));
		assertEquals("true", Run.api().row("shop", s).getString("quickship"));
	}

	@Test
	public void encyclopediaEntryThenGoodsPublishedFromItsCode() throws Exception {
		String s = ShoppingTest.shop(me, "百货店", ShoppingTest.HERE);
		// Type 12 is shown below as 超市, the supermarket type.
		Run.api().row("shop", s).put("shoptype", "12");
		sp.setLatestSort("2");
		ShoppingTest.firstRun();
		// ShopHome keeps the shop and its type (超市: goods of any channel) for the publish screens
		final ShopHome home = Robolectric.buildActivity(ShopHome.class).setup().get();
		Run.until(() -> home.rightCtrl.equals("state"));
		assertEquals("超市", sp.getShopType());
		// A barcode unique within this JVM, so rows from other runs do not match it.
		String code = "69" + System.nanoTime() % 100000000L;

		// BaikePublish: a cover picture, uploaded through HttpMultipartPost
		final BaikePublish baike = Robolectric.buildActivity(BaikePublish.class).setup().get();
		// The cover's crop is read from its Uri path with "_crop" added.
		picture(new File(baike.imageCoverUri.getPath() + "_crop"));
		baike.onActivityResult(baike.requestCode_Cover_CropPicture, Activity.RESULT_OK, null);
		set(baike, R.id.et_price, "3.5");
		set(baike, R.id.et_barcode, code);
		baike.findViewById(R.id.bt_settle_accounts).performClick();
		// Price and barcode alone are refused: the title is checked.
		assertEquals("标题不能为空", Run.toast());
		set(baike, R.id.et_title, "矿泉水550ml");
		baike.findViewById(R.id.bt_settle_accounts).performClick();
		Run.until(() -> Run.toast().equals("百科发布成功"));
		JSONObject product = Run.api().rows("product", "barcode", code).get(0);
		assertEquals("矿泉水550ml", product.getString("title"));
		// Entries store their cover as a path under /uploads/.
		assertTrue(product.getString("cover"), product.getString("cover").startsWith("/uploads/"));

		// GoodsPublish, in a brand's own shop that allows one level of agents: the scanned code fills it from the encyclopedia
		sp.setAgentLevel("0");
		sp.setAgentLimit("1");
		final GoodsPublish publish = Robolectric.buildActivity(GoodsPublish.class).setup().get();
		publish.findViewById(R.id.bt_right).performClick();
		// The activity that bt_right starts is answered with the barcode in its "result" extra.
		shadowOf(publish).receiveResult(shadowOf(publish).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("result", code));
		// The title comes from the encyclopedia entry with that barcode.
		Run.until(() -> text(publish, R.id.et_title).equals("矿泉水550ml"));
		set(publish, R.id.et_stock, "24");
		set(publish, R.id.et_firstprice, "3");
		// another channel and sort from the category dialog: 服饰 / 男装 / 衬衫
		ExpandableListView tree = categoryTree(publish);
		((RadioGroup) tree.getRootView().findViewById(R.id.rg_channel)).check(1);
		// Group 1 is the second channel's first group, whose first sort is picked next; it is
		// stored as sortid 10.
		View sorts = tree.getExpandableListAdapter().getChildView(1, 0, true, null, tree);
		GridView grid = (GridView) sorts.findViewById(R.id.gv_sorts);
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.bt_selector).performClick();
		assertEquals("==男装==\n衬衫", text(publish, R.id.bt_selectsort));
		// a paragraph in the editor
		publish.findViewById(R.id.bt_add_contents).performClick();
		LinearLayout box = (LinearLayout) publish.findViewById(R.id.ll_contents_box);
		((TextView) box.getChildAt(0).findViewById(R.id.paragraph_text)).setText("整箱24瓶");
		// and a picture from the album, cropped
		publish.findViewById(R.id.bt_add_picture).performClick();
		// Child 1 is the picture editor added after the paragraph.
		box.getChildAt(1).findViewById(R.id.imageview_image).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The album answer points at this file, and the crop is read from the file named with
		// nowIndex.
		File album = new File(publish.imageUri.getPath() + "_album.jpg");
		picture(album);
		picture(new File(publish.imageUri.getPath() + "_crop_" + publish.nowIndex));
		shadowOf(publish).receiveResult(shadowOf(publish).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(android.net.Uri.fromFile(album)));
		// The crop answer carries no data; the screen reads the crop file.
		shadowOf(publish).receiveResult(shadowOf(publish).getNextStartedActivity(), Activity.RESULT_OK, null);
		publish.findViewById(R.id.bt_settle_accounts).performClick();
		Run.until(() -> publish.isFinishing());
		assertEquals("商品发布成功", Run.toast());
		// After publishing, the screen opens the shop's goods list.
		assertEquals(ShopGoods.class.getName(), shadowOf(publish).getNextStartedActivity().getComponent().getClassName());
		JSONObject goods = Run.api().rows("goods", "barcode", code).get(0);
		assertEquals(s, goods.getString("shopid"));
		assertEquals("24", goods.getString("stock"));
		assertEquals("3", goods.getString("firstprice"));
		// Without a cover of its own, the goods take the encyclopedia entry's cover.
		assertEquals(product.getString("cover"), goods.getString("cover"));
		assertEquals("10", goods.getString("sortid"));
		assertTrue(goods.getString("contents"), goods.getString("contents").contains("<br/>整箱24瓶"));
		// The picture appears as an img tag with a backslash-escaped quote.
		assertTrue(goods.getString("contents"), goods.getString("contents").contains("<img src=\\\"http://img.shop-app.example/f"));
	}

	/** The category dialog of GoodsPublish, once shown. */
	static ExpandableListView categoryTree(GoodsPublish publish) {
		publish.findViewById(R.id.bt_selectsort).performClick();
		// The dialog fragment is added under the tag "" and is shown asynchronously, so the test
		// waits for it.
		Run.until(() -> publish.getSupportFragmentManager().findFragmentByTag("") != null);
		FragDialogEditorGoodsCategory dialog = (FragDialogEditorGoodsCategory) publish.getSupportFragmentManager().findFragmentByTag("");
		return (ExpandableListView) dialog.getView().findViewById(R.id.lv_category);
	}

	@Test
	public void ownerOfADigitalShopPublishesGoodsOfItsChannel() throws Exception {
		String s = ShoppingTest.shop(me, "数码小铺", ShoppingTest.HERE);
		// Type 3 is 数码, the type picked in the shop-opening test.
		Run.api().row("shop", s).put("shoptype", "3");
		// 更多 → 我的微店 → 发布
		MainKaqi main = Run.home();
		main.foot.findViewById(R.id.bt_more).performClick();
		// 我的微店 in the 更多 popup opens ShopHome, built next by Run.next.
		main.v_popup_main.findViewById(R.id.bt_shop).performClick();
		final ShopHome home = (ShopHome) Run.next(main);
		Run.until(() -> home.rightCtrl.equals("state"));
		home.findViewById(R.id.bt_publish).performClick();
		final GoodsPublish publish = (GoodsPublish) Run.next(home);
		// the dialog holds 数码's categories: 手机 / 智能手机
		ExpandableListView tree = categoryTree(publish);
		// In a 数码 shop group 0 child 0 is 手机, whose first sort 智能手机 is stored as sortid 2.
		GridView grid = (GridView) tree.getExpandableListAdapter().getChildView(0, 0, true, null, tree).findViewById(R.id.gv_sorts);
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.bt_selector).performClick();
		assertEquals("==手机==\n智能手机", text(publish, R.id.bt_selectsort));
		set(publish, R.id.et_title, "折叠屏手机");
		set(publish, R.id.et_price, "4999");
		set(publish, R.id.et_stock, "3");
		picture(new File(publish.imageCoverUri.getPath() + "_crop"));
		// A cover is given, so the goods do not need an encyclopedia entry.
		publish.onActivityResult(publish.requestCode_Cover_CropPicture, Activity.RESULT_OK, null);
		publish.findViewById(R.id.bt_settle_accounts).performClick();
		Run.until(() -> publish.isFinishing());
		assertEquals("商品发布成功", Run.toast());
		JSONObject goods = Run.api().rows("goods", "title", "折叠屏手机").get(0);
		// Shop and sortid are compared in one string, so a failure shows both.
		assertEquals(s + "/2", goods.getString("shopid") + "/" + goods.getString("sortid"));
	}

	@Test
	public void everyShopTypeButTheSupermarketFindsGoodsCategories() throws Exception {
		String s = ShoppingTest.shop(me, "样样小铺", ShoppingTest.HERE);
		// ShoppingTest.firstRun runs before ShopHome is built here.
		ShoppingTest.firstRun();
		final ShopHome home = Robolectric.buildActivity(ShopHome.class).setup().get();
		Run.until(() -> home.rightCtrl.equals("state"));
		home.findViewById(R.id.bt_selectsort).performClick();
		// The picker's list must hold more than the 超市 type that the loop skips.
		assertTrue(home.sortList.size() > 1);
		for (HashMap<String, String> type : home.sortList) {
			if (type.get("name").equals("超市"))
				continue;
			Run.api().row("shop", s).put("shoptype", type.get("id"));
			// A new ShopHome reads the changed shoptype and stores its name in the prefs, where
			// GoodsPublish finds it.
			Robolectric.buildActivity(ShopHome.class).setup();
			// type is a new variable on each pass, so the lambda may use it.
			Run.until(() -> sp.getShopType().equals(type.get("name")));
			GoodsPublish publish = Robolectric.buildActivity(GoodsPublish.class).setup().get();
			ExpandableListView tree = categoryTree(publish);
			assertTrue(type.get("name"), tree.getExpandableListAdapter().getGroupCount() > 0);
			GridView grid = (GridView) tree.getExpandableListAdapter().getChildView(0, 0, true, null, tree).findViewById(R.id.gv_sorts);
			// Each type's first group must offer at least one sort.
			assertTrue(type.get("name"), grid.getAdapter().getCount() > 0);
		}
	}
}
