/*
 * Robolectric tests that launch the Neihan8 activity and check its start page, splash, plugins,
 * uninstall and shortcut prompts, analytics hooks and update flow. The update flow runs against a
 * local HTTP server. Helpers find shown dialogs by message, click their buttons, and poll for
 * results that come from background threads. Plugin calls go through the Cordova bridge, and the
 * encoded callback text is returned for assertions.
 */
package phone;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.*;

import com.Common.AppConfig;
import com.neihan8.R;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.cordova.*;
import org.calbetor.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class Neihan8Test {
	@Before
	public void noUpdateServer() {
		// This runs before each test so that every launch's update check targets loopback port 1,
		// which is expected to refuse the connection. SysUpdate then only logs, and no update
		// dialog interferes. Tests that need a server override this address through serve.
		AppConfig.CheckVersionAddr = "http://127.0.0.1:1/app/version.js";
	}

	private static Neihan8 launch() {
		return Robolectric.buildActivity(Neihan8.class).setup().get();
	}

	private static CordovaWebView webView(Neihan8 activity) {
		return (CordovaWebView) activity.findViewById(100);
	}

	private static AlertDialog dialog(String message) {
		// Returns the first showing AlertDialog whose message matches exactly, or null, which lets
		// tests assert that a prompt is absent.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d instanceof AlertDialog
					&& message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
				return (AlertDialog) d;
		return null;
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling the main looper runs the posted work of the click, so started activities,
		// broadcasts and toasts are visible right after.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static <T> T await(Callable<T> found) throws Exception {
		// This polls up to 50 times with 100 ms sleeps, about five seconds in all. Each round
		// idles the main looper so that runOnUiThread posts from SysUpdate's threads get to run.
		// It returns null if nothing turns up.
		for (int i = 0; i < 50; i++, Thread.sleep(100)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (found.call() != null) return found.call();
		}
		return null;
	}

	/** Calls a plugin as the page's bridge does; returns the callbacks. */
	private static String exec(Neihan8 activity, String service, String action, String args) throws Exception {
		// The bridge field is read by reflection to reach the queue that holds the native-to-page
		// callback messages.
		NativeToJsMessageQueue queue = ((CordovaBridge) field(CordovaWebView.class, "bridge")
				.get(webView(activity))).getMessageQueue();
		queue.setBridgeMode(0);
		webView(activity).pluginManager.exec(service, action, "cb", args);
		shadowOf(Looper.getMainLooper()).idle();
		// Returns all pending callback messages as one encoded string, or null when the plugin
		// sent none.
		return queue.popAndEncode(false);
	}

	private static Field field(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	private static void serve(int versionCode, byte[] apk) throws Exception {
		// Port 0 binds a free port. The server is never stopped and lives on for the rest of the
		// JVM.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Only the APK path gets the given bytes. Every other path gets the version JSON, so
			// serve(2, …) yields versionName "2.0", which is the "2.0" in the dialog text.
			byte[] body = exchange.getRequestURI().getPath().equals("/app/neihan8.apk") ? apk
					: ("{\"versionCode\":" + versionCode + ",\"versionName\":\"" + versionCode + ".0\"}").getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		AppConfig.CheckVersionAddr = "http://127.0.0.1:" + server.getAddress().getPort() + "/app/version.js";
	}

	@Test
	public void launchShowsStartPageSplashAndPlugins() throws Exception {
		// a new process: no splash shown yet
		field(SplashScreenInternal.class, "firstShow").set(null, true);
		field(SplashScreenInternal.class, "splashDialog").set(null, null);
		CordovaWebView view = webView(launch());
		assertEquals("file:///android_asset/www/redirect.htm", shadowOf(view).getLastLoadedUrl());
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// Dialogs are listed in show order: the loading progress dialog first, then the splash
		// image dialog.
		assertEquals("正在加载...", shadowOf((ProgressDialog) dialogs.get(0)).getMessage());
		View image = ((ViewGroup) dialogs.get(1).findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(R.drawable.loading, shadowOf(image.getBackground()).getCreatedFromResId());
		assertTrue(view.pluginManager.getPlugin("ADPlugin") instanceof ADPlugin);
		assertTrue(view.pluginManager.getPlugin("BaiduSharePlugin") instanceof BaiduSharePlugin);
	}

	@Test
	public void oldVersionPromptUninstallsOnce() {
		PackageInfo old = new PackageInfo();
		old.packageName = "org.neihan8";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(old);
		Neihan8 activity = launch();
		// Installing a package named org.neihan8 triggers the prompt. The second launch below
		// shows that the prompt does not come back after it was confirmed.
		click(dialog("存在旧版本，是否立即卸载?"), BUTTON_POSITIVE);
		Intent uninstall = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:org.neihan8", uninstall.getDataString());
		launch();
		assertNull(dialog("存在旧版本，是否立即卸载?"));
	}

	@Test
	public void resumeAndPauseReachAnalytics() {
		Robolectric.buildActivity(Neihan8.class).setup().pause();
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MobileProbe");
		assertEquals("onResume phone.Neihan8", logs.get(0).msg);
		assertEquals("onPause phone.Neihan8", logs.get(1).msg);
	}

	@Test
	public void newerVersionIsDownloadedAndInstalled() throws Exception {
		byte[] apk = {'P', 'K', 3, 4};
		serve(2, apk);
		Neihan8 activity = launch();
		// await is needed because the version check finishes on a background thread before the
		// dialog is posted.
		click(await(() -> dialog("发现新版本 2.0，是否立即更新?")), BUTTON_POSITIVE);
		// peek leaves the intent in place. It is awaited because the download thread starts the
		// installer later.
		Intent install = await(() -> shadowOf(activity).peekNextStartedActivity());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(apk, Files.readAllBytes(Paths.get(install.getData().getPath())));
	}

	@Test
	public void sameVersionIsNotOffered() throws Exception {
		serve(1, null);
		launch();
		// This waits the full five seconds, since the dialog should never appear. No download
		// starts, so the null APK is never served.
		assertNull(await(() -> dialog("发现新版本 1.0，是否立即更新?")));
	}

	@Test
	public void shortcutPromptReturnsUntilConfirmed() {
		launch();
		// Declining leaves the prompt to return on the next launch. Confirming sends the shortcut
		// broadcast and stops the prompt from returning.
		click(dialog("是否创建桌面快捷方式"), BUTTON_NEGATIVE);
		Neihan8 activity = launch();
		click(dialog("是否创建桌面快捷方式"), BUTTON_POSITIVE);
		Intent shortcut = shadowOf(activity).getBroadcastIntents().get(0);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		assertEquals("Jokes", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertEquals(Neihan8.class.getName(), ((Intent) shortcut
				.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getComponent().getClassName());
		assertEquals("快捷方式创建成功", ShadowToast.getTextOfLatestToast());
		launch();
		assertNull(dialog("是否创建桌面快捷方式"));
	}

	@Test
	public void backKeyGoesToThePage() {
		Neihan8 activity = launch();
		CordovaWebView view = webView(activity);
		CordovaPlugin plugin = view.pluginManager.getPlugin("ADPlugin");
		activity.onBackPressed();
		// Back is forwarded to the page as a jQuery event. The same plugin instance afterwards
		// shows that the plugins were not rebuilt.
		assertEquals("javascript:$(document).trigger('backbutton');", shadowOf(view).getLastLoadedUrl());
		assertSame(plugin, view.pluginManager.getPlugin("ADPlugin"));
	}

	@Test
	public void adBannerHidesAndShows() throws Exception {
		Neihan8 activity = launch();
		// The banner is taken as the second child of the web view's parent.
		View banner = ((ViewGroup) webView(activity).getParent()).getChildAt(1);
		assertNotNull(exec(activity, "ADPlugin", "SetVisible", "[false]"));
		assertEquals(View.GONE, banner.getVisibility());
		exec(activity, "ADPlugin", "SetVisible", "[true]");
		assertEquals(View.VISIBLE, banner.getVisibility());
	}

	@Test
	public void offersWallIsShown() throws Exception {
		assertTrue(exec(launch(), "ADPlugin", "ShowOffer", "[]").contains(" S01 "));
		assertEquals("积分墙", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareOpensChooserOnlyWithBothKeys() throws Exception {
		Neihan8 activity = launch();
		assertNotNull(exec(activity, "BaiduSharePlugin", "ShowShareContent", "[{\"title\":\"T\",\"imageurl\":\"u\"}]"));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("T u", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		// Without imageurl the call returns a callback carrying " F09 ", and no chooser is
		// started.
		assertTrue(exec(activity, "BaiduSharePlugin", "ShowShareContent", "[{\"title\":\"T\"}]").contains(" F09 "));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
