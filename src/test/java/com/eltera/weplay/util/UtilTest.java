/*
 * Unit tests for the helpers the jobs use. The Common tests cover escaping JSON content and
 * reading it back, mobile and email patterns, and great-circle distance. The AESCipher test covers
 * a round trip and also the older format with no IV. The AsyncHttpUtil test checks that a response
 * handler still fires after garbage collection. The SqlHelper test checks table detection on an
 * in-memory database.
 */
package com.eltera.weplay.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.eltera.weplay.Run;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on in the utility classes. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	@After
	public void drain() throws Exception {
		Run.drain();
	}

	@Test
	public void jsonContentSurvivesEncodeAndDecode() {
		// Mixes Chinese, quotes, a newline, a tab, a backslash and an apostrophe, each of which
		// must be escaped inside a JSON string.
		String text = "他说 \"好\"\n\tC:\\path it's";
		String sent = Common.EncodeJsonContent(text);
		// The encoded form must carry no raw line break or tab.
		assertFalse(sent.contains("\n") || sent.contains("\t"));
		assertEquals(text, Common.DecodeJsonContent(sent));
	}

	@Test
	public void mobileAndEmailChecks() {
		assertTrue(Common.isMobileNum("13912345678"));
		// Only eleven-digit numbers with an accepted prefix pass, so a 12 prefix fails, and so do
		// ten digits.
		assertFalse(Common.isMobileNum("12912345678"));
		assertFalse(Common.isMobileNum("1391234567"));
		assertTrue(Common.isEmail("a.b@mail.example"));
		// A domain with no dot fails, and so does a space in the local part.
		assertFalse(Common.isEmail("a.b@mail"));
		assertFalse(Common.isEmail("a b@mail.example"));
	}

	@Test
	public void distanceInKilometres() {
		assertEquals(0.0, Common.getDistance(22.6, 114.1, 22.6, 114.1), 0);
		// one degree of latitude is about 111 km
		assertEquals(111.3, Common.getDistance(22.0, 114.0, 23.0, 114.0), 0.1);
	}

	@Test
	public void savedPasswordsRoundTripUnderTheAppKey() throws Exception {
		// Uses the app's fixed key, and the sealed text must differ from the plain text.
		String sealed = AESCipher.encrypt(Config.aesKey, "secret1");
		assertNotEquals("secret1", sealed);
		assertEquals("secret1", AESCipher.decrypt(Config.aesKey, sealed));
		// one saved in the earlier form, without an IV, still reads
		javax.crypto.Cipher ecb = javax.crypto.Cipher.getInstance("AES/ECB/PKCS5Padding");
		// Builds the older format by hand: the key is the MD5 of the UTF-8 key string (16 bytes,
		// so AES-128), in ECB mode with PKCS5 padding and no IV.
		ecb.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(
				java.security.MessageDigest.getInstance("MD5").digest(Config.aesKey.getBytes("UTF-8")), "AES"));
		// The 7 bytes of "secret1" pad to one 16-byte block, and %032X prints it as 32 uppercase
		// hex digits, keeping any leading zeros.
		String old = String.format("%032X", new java.math.BigInteger(1, ecb.doFinal("secret1".getBytes("UTF-8"))));
		assertEquals("secret1", AESCipher.decrypt(Config.aesKey, old));
	}

	@Test
	public void answerSurvivesACollectionBeforeItIsHandedOver() throws Exception {
		Run.api();
		// A one-element array lets the anonymous handler set a flag the test can read.
		final boolean[] answered = { false };
		AsyncHttpUtil.post("http://api.app.example/android/2014-10-10/getCategory.aspx", new RequestParams(),
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONArray response) {
						answered[0] = true;
					}
				});
		Thread.sleep(1500); // the answer is in and waits on the main looper
		// Collection runs while the answer waits, so a handler held only weakly would be lost and
		// the flag would never be set.
		System.gc();
		Run.until(() -> answered[0]);
	}

	@Test
	public void tableExistence() {
		// A null path gives a fresh in-memory database, so no table exists at first.
		SQLiteDatabase db = SQLiteDatabase.create(null);
		assertFalse(SqlHelper.isTableExist(db, "channel"));
		db.execSQL("create table channel(_id integer primary key)");
		assertTrue(SqlHelper.isTableExist(db, "channel"));
	}
}
