/*
 * Robolectric tests for the game activity KooFishGL. start() builds and runs it through the full
 * lifecycle with fixed device and subscriber ids, and other test classes reuse it to get a running
 * game. The tests check that creation fills KooUiActivity's static context and ids and sets a
 * FrameLayout content view. They also check that an intent with the game's broadcast action
 * reaches the one registered Broadcast receiver, which keeps the intent and produces a
 * NativeBroadcast log line at info level.
 */
package cn.quarovo.Fish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.FrameLayout;

import cn.quarovo.android.Broadcast;
import cn.quarovo.android.NativeUtil;
import cn.quarovo.ui.KooUiActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class KooFishGLTest {

	/** Starts the game as Android does; the stand-in engine library is loaded by then. */
	public static KooFishGL start() {
		ActivityController<KooFishGL> controller = Robolectric.buildActivity(KooFishGL.class);
		// The ids must be set on the shadow before setup() runs onCreate, because onCreate reads
		// them only once.
		TelephonyManager tm = (TelephonyManager) controller.get().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("860000000000001");
		shadowOf(tm).setSubscriberId("460000000000002");
		return controller.setup().get();
	}

	@Test
	public void startSetsUpTheGameActivity() {
		KooFishGL activity = start();
		assertSame(activity, KooUiActivity.sAppContext);
		assertEquals("860000000000001", KooUiActivity.mIMEI);
		assertEquals("460000000000002", KooUiActivity.mIMSI);
		assertTrue(shadowOf(activity).getContentView() instanceof FrameLayout);
		assertEquals("KooFish", activity.getString(R.string.app_name));
	}

	@Test
	public void outsideBroadcastReachesTheEngine() {
		start();
		Context app = RuntimeEnvironment.getApplication();
		ShadowLog.clear();
		Intent intent = new Intent("cn.quarovo.Fish.BROADCAST").putExtra("msg", "hello");
		app.sendBroadcast(intent);
		// sendBroadcast only queues delivery; idling the main looper runs the receiver before the
		// assertions look at it.
		shadowOf(Looper.getMainLooper()).idle();

		List<BroadcastReceiver> receivers = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(intent);
		// Exactly one receiver must match, which makes the cast below refer to the receiver the
		// game registered during start().
		assertEquals(1, receivers.size());
		Intent kept = ((Broadcast) receivers.get(0)).getBrIntent();
		assertNotNull(kept);
		assertEquals("hello", kept.getStringExtra("msg"));
		assertTrue(ShadowLog.getLogsForTag(NativeUtil.TAG).stream().anyMatch(l -> l.type == Log.INFO && l.msg.contains("NativeBroadcast")));
	}
}
