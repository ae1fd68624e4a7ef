/*
 * Robolectric tests for the Huafubao payment entry point, built on a started KooFishGL with a
 * listener that records each error as code, space, message. The listener returns the toast flag,
 * so each test chooses whether the plug-in also shows a Toast. request() supplies the six required
 * fields. The tests check missing and empty fields, no network, and launching the billing app for
 * result when its package is installed. When it is not installed, they follow the HttpRequest
 * round trip that ends in a dialog offering the client download or showing the connection error.
 */
package com.dallanex.huafubao.plugin.android.intf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;

import billing.BillingServer;

import cn.quarovo.Fish.KooFishGL;
import cn.quarovo.Fish.KooFishGLTest;

import com.dallanex.huafubao.plugin.android.a.HttpRequest;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class HuafubaoTest {

	private KooFishGL activity;
	private final List<String> errors = new ArrayList<>();
	private boolean toast;
	private Huafubao huafubao;

	@Before
	public void startGame() {
		activity = KooFishGLTest.start();
		// errors.add always returns true, so the listener's answer is exactly the current toast
		// flag.
		huafubao = new Huafubao(activity, (code, msg) -> errors.add(code + " " + msg) && toast);
	}

	private static Map<String, String> request() {
		Map<String, String> params = new HashMap<>();
		params.put(Huafubao.MERID_STRING, "m1");
		params.put(Huafubao.GOODSID_STRING, "g1");
		params.put(Huafubao.ORDERID_STRING, "o1");
		params.put(Huafubao.MERDATE_STRING, "20261212");
		params.put(Huafubao.AMOUNT_STRING, "200");
		params.put(Huafubao.MERPRIV_STRING, "p1");
		return params;
	}

	private AlertDialog awaitReply() throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		// Loops while the latest dialog is still the plug-in's own dialog, idling the main looper
		// every 20 ms so the HttpRequest reply message gets handled; that reply must also have
		// dismissed the dialog.
		while (ShadowAlertDialog.getLatestAlertDialog() == huafubao.dialog) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(huafubao.dialog.isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void missingFieldsAreReported() {
		Map<String, String> params = request();
		params.remove(Huafubao.MERID_STRING);
		huafubao.setRequest(params);
		// A missing merchant id gives code 1, and with toast still false no Toast is shown.
		assertEquals("1 " + Huafubao.ERROR_NO_MERID_STR, errors.get(0));
		assertNull(ShadowToast.getLatestToast());

		toast = true;
		params = request();
		// An empty amount counts as missing too, giving code 5, and with toast on its message also
		// appears as a Toast; no activity starts for a rejected request.
		params.put(Huafubao.AMOUNT_STRING, "");
		huafubao.setRequest(params);
		assertEquals("5 " + Huafubao.ERROR_NO_AMOUNT_STR, errors.get(1));
		assertEquals(Huafubao.ERROR_NO_AMOUNT_STR, ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void noNetworkIsReported() {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		huafubao.setRequest(request());
		// No billing package is installed here either, yet code 7 is the only error, so the
		// network check ends the request before the install check.
		assertEquals("7 " + Huafubao.ERROR_NO_NETWORK_STR, errors.get(0));
		assertEquals(1, errors.size());
	}

	@Test
	public void installedBillingAppIsStartedForResult() {
		PackageInfo billingApp = new PackageInfo();
		billingApp.packageName = Huafubao.PACKAGAENAME;
		// Installing a package with that name is enough for the plug-in to treat the billing app
		// as present; this setRequest overload puts isNetResult false into the intent.
		shadowOf(activity.getPackageManager()).installPackage(billingApp);
		huafubao.setRequest(request(), false);
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Huafubao.HUAFUBAOREQCODE, started.requestCode);
		Intent intent = started.intent;
		assertEquals("com.dallanex.huafubao.ui.BillingActivity", intent.getComponent().getClassName());
		assertEquals("m1", intent.getStringExtra(Huafubao.MERID_STRING));
		assertEquals("200", intent.getStringExtra(Huafubao.AMOUNT_STRING));
		assertEquals("p1", intent.getStringExtra(Huafubao.MERPRIV_STRING));
		assertEquals(false, intent.getBooleanExtra(Huafubao.ISNETRESULT_STRING, true));
		assertTrue(errors.isEmpty());
	}

	@Test
	public void notInstalledOffersTheServersUrl() throws Exception {
		HttpServer server = BillingServer.start(0);
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			// serverUrl is static, so it is pointed at the local BillingServer on its free port
			// for this request.
			HttpRequest.serverUrl = base;
			toast = true;
			huafubao.setRequest(request());
			// Code 6 is reported right away, before the server's reply arrives.
			assertEquals("6 " + Huafubao.ERROR_NO_INSTALL_STR, errors.get(0));
			AlertDialog offer = awaitReply();
			assertEquals("您手机上没有安装安全支付服务，是否安装？", shadowOf(offer).getMessage());
			offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			Intent open = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, open.getAction());
			// The server builds the URL from the clientName it received, so the plug-in must have
			// asked for RemoteBilling.
			assertEquals(base + "client/RemoteBilling.apk", open.getDataString());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void unreachableServerShowsTheError() throws Exception {
		// Nothing listens on port 1, so HttpRequest reports what 100 with its connection-failure
		// text, which the plug-in shows in a dialog instead of starting anything.
		HttpRequest.serverUrl = "http://127.0.0.1:1/";
		toast = true;
		huafubao.setRequest(request());
		AlertDialog error = awaitReply();
		assertTrue(shadowOf(error).getMessage().toString().startsWith("连接服务器失败"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
