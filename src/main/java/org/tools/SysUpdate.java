/*
 * Checks a remote JSON version file on a background thread and, when its versionCode is above the
 * installed one, offers an update dialog on the UI thread. Confirming downloads the APK from the
 * version file's directory into the app's external files folder with a progress bar, then passes
 * it to the system installer. Check and download failures are only logged, so the user sees no
 * error.
 */
package org.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.Common.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * 版本升级：读取 version.js，有新版本时提示下载并安装
 */
public class SysUpdate {

	/**
	 * @param silent 启动时的静默检查：无新版本或检查失败时不提示
	 */
	public void updateVersion(final Activity activity, boolean silent) {
		new Thread() {
			public void run() {
				try {
					// The \\A delimiter makes the Scanner return the whole response as one token,
					// which must be a JSON object such as {"versionCode":2,"versionName":"2.0"}.
					JSONObject version = new JSONObject(new Scanner(new URL(
							AppConfig.CheckVersionAddr).openStream(), "UTF-8")
							.useDelimiter("\\A").next());
					final String versionName = version.getString("versionName");
					int current = activity.getPackageManager().getPackageInfo(
							activity.getPackageName(), 0).versionCode;
					// The comparison is strictly greater: with installed code 1, a remote code of
					// 2 shows the dialog and a remote code of 1 shows nothing.
					if (version.getInt("versionCode") > current) {
						// The check runs off the main thread, so building and showing the dialog
						// is posted back to the UI thread.
						activity.runOnUiThread(new Runnable() {
							public void run() {
								showUpdateDialog(activity, versionName);
							}
						});
					}
				} catch (Exception e) {
					Log.w("SysUpdate", "版本检查失败: " + e);
				}
			}
		}.start();
	}

	private void showUpdateDialog(final Activity activity, String versionName) {
		new AlertDialog.Builder(activity).setTitle("版本更新")
				.setMessage("发现新版本 " + versionName + "，是否立即更新?")
				.setPositiveButton("更新", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						download(activity);
					}
				}).setNegativeButton("取消", null).show();
	}

	/**
	 * 从 version.js 所在目录下载 APK，完成后交给系统安装
	 */
	private void download(final Activity activity) {
		final ProgressDialog progress = new ProgressDialog(activity);
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progress.setMessage("正在下载...");
		progress.show();
		new Thread() {
			public void run() {
				try {
					// The APK name is resolved against the version file URL, so a relative name
					// replaces version.js and points into the same directory.
					URLConnection conn = new URL(new URL(AppConfig.CheckVersionAddr),
							AppConfig.UPDATE_SERVERAPK).openConnection();
					progress.setMax(conn.getContentLength());
					File apk = new File(activity.getExternalFilesDir(null), AppConfig.UPDATE_SERVERAPK);
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(apk);
					byte[] buffer = new byte[4096];
					for (int n; (n = in.read(buffer)) > 0;) {
						out.write(buffer, 0, n);
						progress.incrementProgressBy(n);
					}
					out.close();
					in.close();
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					activity.startActivity(intent);
				} catch (Exception e) {
					Log.w("SysUpdate", "下载失败: " + e);
				}
				// This runs after a finished download and after a caught failure alike, so the
				// progress dialog is closed on both paths.
				progress.dismiss();
			}
		}.start();
	}
}
