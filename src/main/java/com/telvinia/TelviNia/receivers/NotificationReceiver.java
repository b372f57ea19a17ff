/*
 * Turns two broadcast actions into a status-bar notification. "action.invite" gets id 1 and share
 * and feedback buttons that open the invite and feedback screens. "action.use.app" gets id 2 and
 * opens the splash screen when tapped. The same action test runs twice, first to pick the text and
 * then to pick the intents and the tracking link. That link is requested in the background before
 * the notification is posted.
 */
package com.telvinia.TelviNia.receivers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.telvinia.TelviNia.R;
import com.telvinia.TelviNia.activities.FacebookInviteActivity;
import com.telvinia.TelviNia.activities.FeedBackActivity;
import com.telvinia.TelviNia.activities.SplashActivity;
import com.telvinia.TelviNia.utils.AsyncHttpRequest;
import com.telvinia.TelviNia.utils.Constants;

public class NotificationReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		String title = "";
		String message = "";
		// Each action has a fixed id, so a repeated broadcast replaces the earlier notification of
		// its kind instead of adding a second one.
		int mNotificationId=-1;
		
		if (action.equals("action.invite")) {
			mNotificationId = 1;
			title = "Invita gli Amici";
			message = "Ti è piaciuto TelviNia? Consiglialo ai tuoi amici altrimenti mandaci un feedback!";
		} else if (action.equals("action.use.app")) {
			mNotificationId = 2;
			title = "I consigli di Telvinia";
			message = "Ricordati di usare telvinia ogni giorno per scoprire nuovi posti dove risarmiare!";
		}
		
		// BigTextStyle shows the whole message when the notification is expanded, and auto-cancel
		// removes it once its content intent is tapped.
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(context)
		        .setSmallIcon(R.drawable.ic_launcher)
		        .setContentTitle(title)
		        .setContentText(message)
		        .setStyle(new NotificationCompat.BigTextStyle()
		        .bigText(message))
		        .setAutoCancel(true);
		
		
		PendingIntent resultPendingIntent = null;
		String link = null;
		
		if (action.equals("action.invite")) {
			String notifictionString = "ShowNotification";
			
			// The event name is built by concatenation, so the base link is followed by
			// "so=android&event=Feedback_ShowNotification".
			link = Constants.LINK_UsoApp
					+ "so=android" + "&event=Feedback_" + notifictionString;
			
			Intent resultIntent = new Intent(context, FacebookInviteActivity.class);
			Intent feedbackIntent = new Intent(context, FeedBackActivity.class);
			
		   resultPendingIntent =PendingIntent.getActivity(
				    context,
		   0,
		   resultIntent,
		   PendingIntent.FLAG_UPDATE_CURRENT
		);
		   
		   // Both PendingIntents use request code 0 but stay distinct because they target
		   // different components; FLAG_UPDATE_CURRENT refreshes an existing match instead of
		   // making a new one.
		   PendingIntent feedbackPendingIntent =PendingIntent.getActivity(
				    context,
		   0,
		   feedbackIntent,
		   PendingIntent.FLAG_UPDATE_CURRENT
		);
		
		NotificationCompat.Action ShareAction = new NotificationCompat.Action(android.R.drawable.ic_menu_share, "Condividi", resultPendingIntent);
		NotificationCompat.Action FeedbackAction = new NotificationCompat.Action(android.R.drawable.ic_menu_send, "Feedback", feedbackPendingIntent);
		// Only the invite notification gets action buttons, and tapping its body also opens the
		// invite screen.
		mBuilder.addAction(ShareAction).addAction(FeedbackAction);
		   
		} else if (action.equals("action.use.app")) {
			String notifictionString = "ShowNotification";
			
			link = Constants.LINK_UsoApp
					+ "so=android" + "&event=Remind_" + notifictionString;
			
			Intent resultIntent = new Intent(context, SplashActivity.class);
	        // NO_HISTORY keeps the splash screen off the back stack once the user leaves it.
	        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
	        
		   resultPendingIntent =PendingIntent.getActivity(
				    context,
		   0,
		   resultIntent,
		   PendingIntent.FLAG_UPDATE_CURRENT
		);
		}
		
		// The request runs asynchronously, so the notification is posted without waiting for it.
		new AsyncHttpRequest().execute(link);
		
		mBuilder.setContentIntent(resultPendingIntent);
		
		NotificationManager mNotifyMgr = 
		        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Builds the notification and issues it.
		mNotifyMgr.notify(mNotificationId, mBuilder.build());
	}

}
