/*
 * Hosts the app's web pages in a Cordova activity. It first offers once to uninstall an older
 * package, then loads the start page behind a splash screen and adds an ad banner under the web
 * view. It queues two messages to a main-looper handler: one starts the update check and one shows
 * the desktop shortcut prompt. Shared-preference flags keep the uninstall prompt and the shortcut
 * prompt from coming back once recorded. The back key is passed to the page script, and analytics
 * calls track resume and pause.
 */
package phone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.view.View;
import android.widget.Toast;

import com.cnzz.mobile.android.sdk.MobileProbe;
import com.neihan8.R;

import java.util.List;

import net.youmi.android.banner.AdView;

import org.apache.cordova.DroidGap;
import org.tools.SysUpdate;

/**
 * 内涵吧APP主程序
 * 
 */
public class Neihan8 extends DroidGap {

	/**
	 * 开始启动页面
	 */
	private String url = "file:///android_asset/www/redirect.htm";
	private Boolean isOut = true;
	/**
	 * Created in onCreate, so setAdVisible may only be called after onCreate has run.
	 */
	private AdView adView;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 先检查是否存在旧版本
		CheckOldApp();
		// The old-version check runs before the Cordova setup, so its prompt may be shown while
		// the start page is still loading.
		// Cordova 3.7 reads these in super.onCreate, under the names its splash screen uses.
		super.setStringProperty("LoadingPageDialog", "正在加载...");
		super.setIntegerProperty("SplashDrawableId", R.drawable.loading); // 启动画面
		super.onCreate(savedInstanceState);
		// The second argument keeps the splash screen up for 3000 ms before the page is shown.
		super.loadUrl(url, 3000);
		// 广告条放在网页下方
		adView = new AdView(this);
		// root is built by super.onCreate, so the banner can only be added after that call, and it
		// lands after the web view.
		root.addView(adView);

		// 升级检查
		// The handler runs on the main looper, so the update check is queued and runs only after
		// onCreate returns.
		handlerMan.sendEmptyMessage(1);
		// 快捷方式提示
		handlerMan.sendEmptyMessage(2);

	}

	/**
	 * 检测老版本 如果存在，提示用户卸载
	 */
	protected void CheckOldApp() {
		// getPreferences uses a file private to this activity, separate from the shortcut flag's
		// file.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		// The flag is written only when the old package is found, so the package scan runs again
		// on every launch until then.
		if (!preferences.getBoolean("isCheckedOldApp", false)) {
			// 已安装的程序包
			List<PackageInfo> data = this.getPackageManager()
					.getInstalledPackages(200);
			PackageInfo targetPackage = null;
			// Any match is enough; if there were several, the last one would be kept.
			for (int i = 0; i < data.size(); i++) {
				if (data.get(i).packageName.equals("org.neihan8")) {
					targetPackage = data.get(i);
				}
			}
			if (targetPackage != null) {
				new AlertDialog.Builder(this)
						.setMessage("存在旧版本，是否立即卸载?")
						.setCancelable(true)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										Uri packageURI = Uri
												.parse("package:org.neihan8");
										Intent uninstallIntent = new Intent(
												Intent.ACTION_DELETE,
												packageURI);
										startActivity(uninstallIntent);
									}

								}).setNegativeButton("取消", null).show();

				// The flag is saved as soon as the dialog opens, before the user answers, so
				// choosing cancel does not bring the prompt back.
				preferences.edit().putBoolean("isCheckedOldApp", true).commit();
			}
		}
	}

	/**
	 * The activity never finishes itself here, so leaving the app is up to the page's backbutton
	 * handler.
	 */
	@Override
	public void onBackPressed() {
		// 返回键交给页面脚本处理
		appView.loadUrl("javascript:$(document).trigger('backbutton');");
	}

	@Override
	public void onResume() {
		super.onResume();
		// 调用监测连接
		MobileProbe.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();

		// 调用监测连接
		MobileProbe.onPause(this);
	}

	// 消息处理：1 升级检查，2 快捷方式提示
	Handler handlerMan = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 1:
					new SysUpdate().updateVersion(Neihan8.this, true);

					break;
				case 2:
					// 2.加载快捷方式
					SharedPreferences sp = getSharedPreferences(
							"never_check_shortCut", MODE_PRIVATE);
					// addSelfShortcut sets this flag, and it uses the same file and key as here.
					// Cancel leaves the flag false, so the prompt comes back on each launch until
					// the user confirms.
					boolean shortCutCreated = sp.getBoolean("IshortCut", false);
					// 判断是否有过快捷方式
					if (!shortCutCreated) {
						showDialog();
					}
					break;
				}
			}
			super.handleMessage(msg);
		}

	};

	public void setAdVisible(boolean flag) {
		adView.setVisibility(flag ? View.VISIBLE : View.GONE);
	}

	/**
	 * 用系统分享面板分享标题和图片网址
	 */
	public void ShowShareContent(String title, String imageurl) {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_SUBJECT, title);
		// For example, title "Joke" and imageurl "img.jpg" give the text "Joke img.jpg", with the
		// title also used as the subject.
		share.putExtra(Intent.EXTRA_TEXT, title + " " + imageurl);
		startActivity(Intent.createChooser(share, "分享到"));
	}

	/**
	 * 添加桌面快捷方式
	 */
	@SuppressWarnings("deprecation")
	private void addSelfShortcut() {
		// 1. 通知系统，为应用创建一个shortcut
		String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
		Intent shortcut = new Intent(ACTION_INSTALL_SHORTCUT);

		// 2. 设置快捷启动图标的名称
		// 使用的程序名字为启动程序名
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,
				this.getResources().getString(R.string.app_name));

		// 3.设置快捷启动的图标
		Parcelable iconResource = Intent.ShortcutIconResource
				.fromContext(this, R.drawable.icon);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

		// 4. 不允许重复创建，设置快捷启动的动作类型
		shortcut.putExtra("duplicate", false);
		// An explicit intent to this activity, so the shortcut opens this screen.
		Intent intent = new Intent(this, Neihan8.class);
		intent.setAction("com.lehoon.android.main");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
		// 5. 发送广播，创建快捷方式
		sendBroadcast(shortcut);

		Toast.makeText(this, "快捷方式创建成功", Toast.LENGTH_SHORT).show();

		// 6.记录已经创建过快捷方式
		SharedPreferences sp = getSharedPreferences("never_check_shortCut",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("IshortCut", true);
		editor.commit();
	}

	/**
	 * Only the confirm button creates the shortcut and records the flag, while cancel just closes
	 * the dialog.
	 */
	public void showDialog() {
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
		mBuilder.setMessage("是否创建桌面快捷方式");
		mBuilder.setTitle("提示");
		mBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		mBuilder.setPositiveButton("确认",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// 创建快捷方式
						addSelfShortcut();
					}
				});

		mBuilder.create().show();
	}
}
