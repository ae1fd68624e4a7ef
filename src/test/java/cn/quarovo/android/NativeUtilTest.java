/*
 * Robolectric tests of the NativeUtil calls the engine makes, each run against a freshly started
 * KooFishGL. They cover the SysFun switch (system and device info, resource lookup, file deletion,
 * screen orientation and opening URLs) and file save and load under getFilePath(). They also cover
 * joining the split font assets, network detection and the logging helpers. Results are checked
 * through Robolectric shadows of the build, activity, connectivity service and log.
 */
package cn.quarovo.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import cn.quarovo.Fish.KooFishGL;
import cn.quarovo.Fish.KooFishGLTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NativeUtilTest {

	private KooFishGL activity;

	@Before
	public void startGame() {
		// start() also sets the device and subscriber ids that the EGetIMEI and EGetIMSI answers
		// are compared with.
		activity = KooFishGLTest.start();
	}

	@Test
	public void sysFunAnswersTheEngine() throws Exception {
		// A model name with spaces; the expected EGetModel answer has them removed.
		ShadowBuild.setModel("Nexus One X");
		assertEquals("android", NativeUtil.SysFun(NativeUtil.EGetOS, null));
		assertEquals(Build.VERSION.RELEASE, NativeUtil.SysFun(NativeUtil.EGetOSVersion, null));
		assertEquals("NexusOneX", NativeUtil.SysFun(NativeUtil.EGetModel, null));
		assertEquals("860000000000001", NativeUtil.SysFun(NativeUtil.EGetIMEI, null));
		assertEquals("460000000000002", NativeUtil.SysFun(NativeUtil.EGetIMSI, null));
		assertEquals("0", NativeUtil.SysFun(NativeUtil.EGetChannel, null));
		assertTrue((Long) NativeUtil.SysFun(NativeUtil.EGetFreeRAM, null) > 0);
		assertEquals("1.0", NativeUtil.SysFun(NativeUtil.EGetGameVersion, null));
		assertEquals(1, NativeUtil.getVersionCode(activity));
		// Writes the file first so EMsgGetResourceData has data to return, then deletes it, and
		// EDeleteFile answers null.
		NativeUtil.saveConfig("res/map.dat", new byte[] { 7, 8 }, "");
		assertArrayEquals(new byte[] { 7, 8 }, (byte[]) NativeUtil.SysFun(NativeUtil.EMsgGetResourceData, "res/map.dat"));
		assertNull(NativeUtil.SysFun(NativeUtil.EDeleteFile, "res/map.dat"));
	}

	@Test
	public void wideScreenSetsTheOrientation() {
		NativeUtil.SysFun(NativeUtil.ESetWideScreen, "landscape");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		NativeUtil.SysFun(NativeUtil.ESetWideScreen, "portrait");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		NativeUtil.SysFun(NativeUtil.ESetWideScreen, "landscape");
		// Switching to landscape first makes the null case prove the orientation goes back to
		// portrait instead of staying as it was.
		NativeUtil.SysFun(NativeUtil.ESetWideScreen, null);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
	}

	@Test
	public void openUrlAndInstallStartViewIntents() throws Exception {
		NativeUtil.SysFun(NativeUtil.EOpenURL, "http://127.0.0.1/fish");
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.parse("http://127.0.0.1/fish"), open.getData());

		String apk = NativeUtil.getFilePath() + "update.apk";
		Path file = Files.write(Paths.get(apk), new byte[] { 1 });
		// The file starts owner-only so the test can see SysOpen widen it to readable by everyone.
		Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------"));
		NativeUtil.SysOpen(apk);
		// Polls up to 250 times at 20 ms, about 5 seconds, because the permission change finishes
		// after SysOpen returns.
		for (int i = 0; i < 250 && !Files.getPosixFilePermissions(file).contains(PosixFilePermission.OTHERS_READ); i++) {
			Thread.sleep(20);// chmod runs as its own process
		}
		assertEquals(PosixFilePermissions.fromString("rw-r--r--"), Files.getPosixFilePermissions(file));
		// The install intent must carry the file URI and the package-archive MIME type, not just
		// the path.
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(new File(apk)), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void engineFilesRoundTrip() throws Exception {
		NativeUtil.saveConfig("config.dat", new byte[] { 1, 2, 3 }, "");
		// Both calls write the same name in ww mode, so the second call's content, level 2, is the
		// one read back.
		NativeUtil.WriteData2File("save/level.dat", "level 9".getBytes(), "ww");
		NativeUtil.saveAppFile("save/level.dat", "level 2".getBytes(), "ww");
		assertArrayEquals(new byte[] { 1, 2, 3 }, NativeUtil.loadConfig("config.dat"));
		assertEquals("level 2", new String(NativeUtil.GetFileData("save/level.dat")));
		assertTrue(NativeUtil.fileExists("save/level.dat"));
		assertTrue(new File(NativeUtil.getFilePath(), "save/level.dat").isFile());

		// Missing names give null from both loaders and false from fileExists rather than an
		// exception.
		assertNull(NativeUtil.loadAppFile("none.dat"));
		assertNull(NativeUtil.GetResourceData("save/none.dat"));
		assertFalse(NativeUtil.fileExists("none.dat"));
	}

	@Test
	public void fontPartsAreJoined() throws Exception {
		// TTFExists is expected to join the assets hkwwt.ttf.pat1 to pat6 into one font file; the
		// loop rebuilds that concatenation from the assets to compare.
		assertTrue(NativeUtil.TTFExists(activity));
		ByteArrayOutputStream parts = new ByteArrayOutputStream();
		for (int i = 1; i <= 6; i++) {
			try (InputStream in = activity.getAssets().open("hkwwt.ttf.pat" + i)) {
				parts.write(in.readAllBytes());
			}
		}
		// A relative path, resolved against the test's working directory.
		byte[] font = Files.readAllBytes(new File("data/data/cn.quarovo.Fish/TTF/hkwwt.ttf").toPath());
		assertArrayEquals(parts.toByteArray(), font);
		assertEquals(0x00010000, ByteBuffer.wrap(font).getInt());// TrueType
	}

	@Test
	public void networkAvailability() {
		assertTrue(NativeUtil.isNetworkAvailable());
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing the shadow's active network is what makes isNetworkAvailable report false.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(NativeUtil.isNetworkAvailable());
	}

	@Test
	public void logCallsWriteTheirLines() {
		// Clears earlier entries so the list indexes below count only the calls made here.
		ShadowLog.clear();
		NativeUtil.XLOG("x1");
		NativeUtil.XLOG("net", "x2");
		NativeUtil.msgBox("x3");
		NativeUtil.UpdateAchievement(4);
		NativeUtil.UpdateScore(5, 60);
		NativeUtil.VideoPlay("intro.mp4");
		// Single-argument XLOG and msgBox share NativeUtil.TAG, so x1 is entry 0 and x3 entry 1
		// there, and msgBox must log at info level.
		assertEquals("x1", ShadowLog.getLogsForTag(NativeUtil.TAG).get(0).msg);
		assertEquals("x2", ShadowLog.getLogsForTag("net").get(0).msg);
		assertEquals("x3", ShadowLog.getLogsForTag(NativeUtil.TAG).get(1).msg);
		assertEquals(Log.INFO, ShadowLog.getLogsForTag(NativeUtil.TAG).get(1).type);
		// The achievement and score calls log under the literal tag TAG, joining their arguments
		// as shown, and one of these calls must write an error-level entry under a third tag.
		assertEquals("UpdateAchievement4", ShadowLog.getLogsForTag("TAG").get(0).msg);
		assertEquals("UpdateScore:5:60", ShadowLog.getLogsForTag("TAG").get(1).msg);
		assertEquals(Log.ERROR, ShadowLog.getLogsForTag("Nick").get(0).type);
	}
}
