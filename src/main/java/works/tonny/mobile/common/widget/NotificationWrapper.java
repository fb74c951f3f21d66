/*
 * Shows a status notification with an optional progress bar, always under notification id 1, so
 * each send replaces the one before. On Android O and later it creates the channel once and reuses
 * a single builder; on older versions it makes a fresh NotificationCompat builder each time.
 */
package works.tonny.mobile.common.widget;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

public class NotificationWrapper extends ContextWrapper {
	private String channelId;
	private String channelName;
	/**
	 * Created on the first send and kept, so the channel is registered only once per wrapper.
	 */
	private NotificationChannel channel;
	private NotificationManager manager;
	/**
	 * Reused across sends on Android O and later, so a value set earlier stays unless overwritten:
	 * a later call with total 0 leaves the previous progress bar in place.
	 */
	private Notification.Builder builder;

	public NotificationWrapper(Context context, String channelId, String channelName) {
		super(context);
		this.channelId = channelId;
		this.channelName = channelName;
	}

	@RequiresApi(api = Build.VERSION_CODES.O)
	private synchronized void createNotificationChannel() {
		// 创建NotificationChannel，其中channelId是传递进来的参数，channelName则是渠道的名字
		// NotificationManager.IMPORTANCE_DEFAULT则表示该渠道通知重要性一般

		if (channel == null) {
			channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
			// 把创建好的渠道添加到通知管理器中
			getManager().createNotificationChannel(channel);
		}
	}

	private NotificationManager getManager() {
		//获得NotificationManager实例
		if (manager == null) {
			manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		}
		return manager;
	}

	@RequiresApi(api = Build.VERSION_CODES.O)
	private Notification.Builder getChannelNotification(String title, String text, int total, int progress, PendingIntent pIntent) {
		// 创建一个Notification通知，并设置
		if (builder == null) {
			builder = new Notification.Builder(getApplicationContext(), channelId)
					.setOnlyAlertOnce(true)
					.setSmallIcon(android.R.drawable.stat_notify_more)
					.setAutoCancel(true);

		}
		// 这个构造器的channelId必须设置和上面通知渠道的ID一致

		builder.setContentTitle(title)
				.setContentText(text)
				.setContentIntent(pIntent);
		// Progress equal to total shows a full bar here, while the older path below shows no bar
		// in that case.
		if (total > 0 && progress <= total) {
			builder.setWhen(System.currentTimeMillis())
					.setProgress(total, progress, false);
		}

		builder.setPriority(Notification.PRIORITY_HIGH);

		return builder;
	}

	private NotificationCompat.Builder getCompatNotification(String title, String text, int total, int progress, PendingIntent pIntent) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
				.setContentTitle(title)
				.setContentText(text)
				.setSmallIcon(android.R.drawable.stat_notify_more)
				.setContentIntent(pIntent)
				.setAutoCancel(true);
		// Progress must be strictly below total: with total 100, progress 100 shows no bar.
		if (total > 0 && progress < total) {
			builder.setWhen(System.currentTimeMillis())
					.setProgress(total, progress, false);
		}

		return builder;
	}

	public void sendNotification(String title, String text, int total, int progress) {
		// Sends without a content intent.
		sendNotification(title, text, total, progress, null);
	}

	public void sendNotification(String title, String text, int total, int progress, PendingIntent pIntent) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createNotificationChannel();
			Notification notification = getChannelNotification(title, text, total, progress, pIntent).build();

			// The fixed id makes every send update the same notification.
			getManager().notify(1, notification);
		} else {
			Notification notification = getCompatNotification(title, text, total, progress, pIntent).build();
			getManager().notify(1, notification);
		}
	}
}
