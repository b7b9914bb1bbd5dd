/*
 * Downloads a track from a URL into the external storage Music directory and reports progress and
 * results as status-bar notifications. DownloadFromUrl takes a fresh id from the static counter
 * and starts an asynchronous request whose handler saves the body to a temporary file. On success
 * that file's bytes are copied to the target .mp3, and the id is used to replace the progress
 * notification with a completion or error one. Both the success and failure paths then remove the
 * track's name from the shared DataController download queue.
 */
package com.evlevex.vkMusic3;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.ImageButton;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;

public class DownloaderService extends Service {

	/**
	 * Static, so every instance of the service and every download callback works on this one
	 * controller's download queue.
	 */
	static DataController dc = new DataController();
	static ImageButton btnDownload;
	static Context context;

	static String source = "";

	static String songTitle;
	static String artistName;

	/**
	 * Source of notification ids, shared across instances; because addCount increments before
	 * returning, the first download gets id 2, the next 3, and so on.
	 */
	static int counter = 1;

	MyBinder binder = new MyBinder();

	/**
	 * Handed out by onBind so a bound client can get this service instance and call
	 * DownloadFromUrl on it directly.
	 */
	class MyBinder extends Binder {
		DownloaderService getService() {
			return DownloaderService.this;
		}
	}

	/**
	 * Reads the whole file into memory in 8 KiB chunks; on an IOException it returns null, and
	 * writing that null in onSuccess throws, which lands in that method's catch and shows the
	 * error notification.
	 */
	public static byte[] convertFileToByteArray(File f) {
		byte[] byteArray = null;
		try {
			InputStream inputStream = new FileInputStream(f);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] b = new byte[1024 * 8];
			int bytesRead = 0;

			while ((bytesRead = inputStream.read(b)) != -1) {
				bos.write(b, 0, bytesRead);
			}
			inputStream.close();

			byteArray = bos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return byteArray;
	}

	public int addCount() {
		counter++;
		return counter;
	}

	/**
	 * fileName serves as the notification title, as the queue key and, with slashes turned into
	 * dashes, as the file name: "AC/DC - Song" becomes Music/AC-DC - Song.mp3. If that file
	 * already exists the method does nothing.
	 */
	public void DownloadFromUrl(String DownloadUrl, final String fileName) {

		// Captured as final so every callback of this download posts to and cancels the same
		// notification id.
		final int cnt = addCount();

		AsyncHttpClient client = new AsyncHttpClient();

		File filedir = new File(Environment.getExternalStorageDirectory()
				+ File.separator + Environment.DIRECTORY_MUSIC);
		// Creates the Music directory if it is absent; the target file is created inside it later,
		// in onSuccess.
		filedir.mkdirs();

		final File file = new File(Environment.getExternalStorageDirectory()
				+ File.separator + Environment.DIRECTORY_MUSIC + File.separator
				+ fileName.replace("/", "-") + ".mp3"); // Target path in the
														// music directory of
														// external storage.

		if (!file.exists() & !file.exists()) {

			// The handler buffers the response into its own temporary file; the copy to the target
			// path happens only in onSuccess.
			client.get(DownloadUrl, new FileAsyncHttpResponseHandler(context) {

				// Per-download callback count; notifications are posted at the 500th, 1000th, and
				// later multiples of 500, so the first 499 callbacks show nothing.
				int cnt2 = 0;

				@Override
				public void onProgress(int bytesWritten, int totalSize) {
					cnt2++;

					// Update the progress notification only every 500 callbacks
					if (cnt2 % 500 == 0) {
						showNotificationInProgress(cnt, fileName, totalSize,
								bytesWritten);
					}
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						File response) {
					try {
						// createNewFile returns false instead of throwing when the file exists, so
						// the exists check below is what decides between the success and error
						// paths.
						file.createNewFile();// Create new file
						if (file.exists()) {
							FileOutputStream fo = new FileOutputStream(file);
							try {
								fo.write(convertFileToByteArray(response));
							} finally {
								fo.close();
							}
							// Removes the ongoing progress entry before a new non-ongoing one is
							// posted under the same id.
							cancelNotification(cnt);

							// Show Downloaded notification
							showNotificationComplete(cnt, fileName);

						} else {
							cancelNotification(cnt);
							// Show File Error Notification
							showNotificationError(cnt, fileName);
						}
					} catch (Exception e) {
						cancelNotification(cnt);

						// Show File Error Notification
						showNotificationError(cnt, fileName);
					}

					// Runs after every success callback, whether or not writing succeeded;
					// onFailure does the same.
					dc.removeFromDownloadQueue(fileName);

				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable t, File response) {

					cancelNotification(cnt);

					// Show File Error Notification
					showNotificationError(cnt, fileName);

					// Out of the queue, so the track shows its download button again and can be
					// retried.
					dc.removeFromDownloadQueue(fileName);
				}
			});

		}

	}

	public void showNotificationComplete(int cnt, String title) {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("com.evlevex.vkMusic2", "");
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.icon).setContentTitle(title)
				.setContentText(getString(R.string.download_complete))
				.setTicker(getString(R.string.download_complete))
				.setOngoing(false);

		// Using cnt as the request code keeps each download's PendingIntent distinct;
		// FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(this,
				cnt, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.setContentIntent(resultPendingIntent);
		mBuilder.setAutoCancel(false);
		mBuilder.setOnlyAlertOnce(true);

		NotificationManager notifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting with the same id replaces whatever notification this download showed before.
		notifyMgr.notify(cnt, mBuilder.build());
	}

	public void showNotificationError(int cnt, String title) {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("com.evlevex.vkMusic2", "");
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.icon).setContentTitle(title)
				.setContentText(getString(R.string.download_error))
				.setTicker(getString(R.string.download_error))
				.setOngoing(false);

		PendingIntent resultPendingIntent = PendingIntent.getActivity(this,
				cnt, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.setContentIntent(resultPendingIntent);
		mBuilder.setAutoCancel(false);
		mBuilder.setOnlyAlertOnce(true);

		NotificationManager notifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notifyMgr.notify(cnt, mBuilder.build());

	}

	/**
	 * The bar shows downloaded out of fileSize, both in bytes as passed from onProgress, and stays
	 * ongoing, so the user cannot swipe it away.
	 */
	public void showNotificationInProgress(int cnt, String title, int fileSize,
			int downloaded) {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("com.evlevex.vkMusic2", "");
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.icon).setContentTitle(title)
				.setContentText(getString(R.string.download_started))
				.setTicker(getString(R.string.download_started))
				.setProgress(fileSize, downloaded, false).setOngoing(true);

		PendingIntent resultPendingIntent = PendingIntent.getActivity(this,
				cnt, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.setContentIntent(resultPendingIntent);
		mBuilder.setAutoCancel(false);
		mBuilder.setOnlyAlertOnce(true);

		NotificationManager notifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notifyMgr.notify(cnt, mBuilder.build());

	}

	/**
	 * Same layout as the progress notification, but with an indeterminate bar because no sizes are
	 * known yet.
	 */
	public void showNotificationStarted(int cnt, String title) {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("com.evlevex.vkMusic2", "");
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.icon).setContentTitle(title)
				.setContentText(getString(R.string.download_started))
				.setTicker(getString(R.string.download_started))
				.setProgress(0, 0, true).setOngoing(true);

		PendingIntent resultPendingIntent = PendingIntent.getActivity(this,
				cnt, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.setContentIntent(resultPendingIntent);
		mBuilder.setAutoCancel(false);
		mBuilder.setOnlyAlertOnce(true);

		NotificationManager notifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notifyMgr.notify(cnt, mBuilder.build());

	}

	/**
	 * Removes the notification posted under this download's id.
	 */
	public void cancelNotification(int cnt) {
		NotificationManager notifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notifyMgr.cancel(cnt);
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Returns the same binder on every bind, so all clients reach this one instance.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

}
