/*
 * Robolectric tests that start the Welcome activity the way the launcher does and follow it
 * through a first and a second run. The first test fixes a location, lets Welcome fill the tables,
 * pages the guide to its end, presses enter and checks that ServiceDialog starts and that MainKaqi
 * opens with FragMain. It then launches Welcome again and expects it to hand straight over to
 * MainKaqi without changing the channel count. The second test unmounts storage and waits for the
 * explaining toast. The count helper reads the same judb database file between steps.
 */
package com.eltera.weplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.eltera.fragment.FragMain;
import com.eltera.util.ServiceDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** The start: Welcome from the launcher, first run and second run. Also the README's start command. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Runs after each test so that Run.drain has returned before the next test begins.
	 */
	@After
	public void drain() throws Exception {
		Run.drain();
	}

	@Test
	public void launcherStartSeedsTablesOnceAndOpensHome() throws Exception {
		// first run: the tables are filled from raw/category, then the guide pages show
		HuntTest.fix(30.28, 120.15);
		final Welcome welcome = Run.welcome();
		// HuntTest.fix supplies the fix that Welcome stores here as exactly one row.
		assertEquals(1, count("location")); // the place found is kept
		assertTrue(((TextView) welcome.findViewById(R.id.tv_version)).getText().toString().startsWith("Version 1.0"));
		int channels = count("channel");
		assertTrue(channels > 0 && count("category") > 0);
		final ViewPager guide = (ViewPager) welcome.findViewById(R.id.vp_welcome);
		// Only the last guide page offers the enter control, so the pager jumps there and the next
		// line waits until Run.enter finds it.
		guide.setCurrentItem(guide.getAdapter().getCount() - 1);
		Run.until(() -> Run.enter(guide) != null);
		Run.enter(guide).performClick();

		// The service is checked before Run.next, which takes the started activity.
		assertEquals(ServiceDialog.class.getName(), shadowOf(welcome.getApplication()).getNextStartedService().getComponent().getClassName());
		MainKaqi home = (MainKaqi) Run.next(welcome);
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment_contents) instanceof FragMain);
		final ViewPager banner = (ViewPager) home.findViewById(R.id.viewPager);
		Run.until(() -> banner.getAdapter() != null); // the index answer is in
		System.out.println("Home screen shows:\n" + Run.texts(home.getWindow().getDecorView()));

		// second run: the tables are found and not loaded again, and home opens straight away
		Intent launch = Run.context().getPackageManager().getLaunchIntentForPackage("com.eltera.weplay");
		// The database file from the first run is still there, so this Welcome should only forward
		// and finish.
		final Welcome again = (Welcome) Robolectric.buildActivity(Welcome.class, launch).setup().get();
		Run.until(() -> again.isFinishing());
		assertEquals(MainKaqi.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		// Equal counts are taken as the sign that the second start did not seed the tables again.
		assertEquals(channels, count("channel"));
	}

	@Test
	public void launcherStartWithoutStorageTellsWhy() throws Exception {
		// Storage is unmounted before Welcome is built, so its start-up check sees no card.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		Intent launch = Run.context().getPackageManager().getLaunchIntentForPackage("com.eltera.weplay");
		Robolectric.buildActivity(Welcome.class, launch).setup();
		Run.until(() -> Run.toast().equals("SD卡无法访问或不存在，应用无法正常运行"));
	}

	private static int count(String table) {
		// Opens judb by its path under the files directory and creates it if it is absent;
		// querying a missing table would throw.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(Run.context().getFilesDir() + "/judb", null);
		Cursor c = db.rawQuery("select count(*) from " + table, null);
		// A count(*) query always yields one row, so the first row holds the count, 0 for an empty
		// table.
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		db.close();
		return n;
	}
}
