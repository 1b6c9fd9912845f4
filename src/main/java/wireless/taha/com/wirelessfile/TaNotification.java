/*
 * Posts a status notification with Open app and Stop actions and handles the Stop action. The
 * constructor builds the notification and shows it at once under id 2101; Open app launches
 * MyActivity, and Stop sends an intent with action stop to the nested NotificationActionService.
 * That service stops TaSocketService and cancels the notification by the same id 2101, so both
 * places must keep that id equal.
 */
package wireless.taha.com.wirelessfile;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class TaNotification {
    /**
     * Kept after construction, but only used inside the constructor here.
     */
    NotificationCompat.Builder mBuilder;
    NotificationManager mNotificationManager;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public TaNotification(Context context, String tickerTxt, String notifTxt, boolean on_going){

        PendingIntent pendingIntent = PendingIntent
                .getActivity(context, 0,
                        new Intent(context, MyActivity.class), 0);

        // FLAG_ONE_SHOT lets this stop intent be sent just once.
        PendingIntent stop_service = PendingIntent.getService(context, 0,
                new Intent(context, NotificationActionService.class)
                        .setAction("stop"), PendingIntent.FLAG_ONE_SHOT);

        // The ticker text is also used as the content title; on_going makes the notification one
        // the user cannot swipe away.
        mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notif)
                .setLargeIcon(
                        ((BitmapDrawable) context.getResources().getDrawable(R.drawable.notif_big)).getBitmap())
                .setTicker(tickerTxt)
                .setContentTitle(tickerTxt)
                .setPriority(Notification.PRIORITY_MAX)
                .addAction(R.drawable.ic_notif_redirect, "Open app",
                        pendingIntent)
                .addAction(R.drawable.ic_notif_disconnect, "Stop",
                        stop_service).setContentText(notifTxt).setOngoing(on_going);

        mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.notify(2101, mBuilder.build());
    }


    public static class NotificationActionService extends IntentService {
        public NotificationActionService() {
            super(NotificationActionService.class.getSimpleName());
        }

        @Override
        protected void onHandleIntent(Intent intent) {

            String action = intent.getAction();
            // Only the stop action is acted on; intents with any other action do nothing.
            if (action.equals("stop")) {
                Intent startServiceIntent = new Intent(getApplicationContext(), TaSocketService.class);
                stopService(startServiceIntent);

                Log.i("Kiro>", "service stopped");


                NotificationManager notificationManager =
                        (NotificationManager) getApplicationContext()
                                .getSystemService(Context.NOTIFICATION_SERVICE);
                // Uses the id the constructor posted with, so the right notification is removed.
                notificationManager.cancel(2101);
            }
        }
    }
}
