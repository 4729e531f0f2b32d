package com.melnolix.eadmon;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.google.android.c2dm.C2DMBaseReceiver;
import com.melnolix.eadmon.helpers.AppHelper;
import com.melnolix.eadmon.model.SystemException;

import java.io.IOException;

/**
 * C2DM
 * Receiver implementation
 * eAdmon Application
 */
public class C2DMReceiver extends C2DMBaseReceiver
{
	private static final String TAG = "C2DMReceiver";
	/**
	 * Assigned on each onMessage before showNotification uses it, so it is null until the first
	 * message arrives.
	 */
	private NotificationManager mNotificationManager;

	public C2DMReceiver()
	{
		super("");
	}

	/**
	 * Method called on successful register at C2DM server. Should send
	 * registrationId to application server.
	 */
	@Override
	public void onRegistered(Context context, String registrationId) throws IOException 
	{
		// Same preferences file the content activity reads.
		SharedPreferences settings = getSharedPreferences("eadmonPrefs", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		// uuid del dispositivo		
		String uuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		// Token de las notificaciones
		editor.putString("token_notif", registrationId);
		// The token and uuid are stored even when the server registration below fails.
		editor.putString("uuid", uuid);
		
		// A null id means the server registration failed. In that case notifications_on and userid
		// keep their previous values.
		String id = sendRegistrationId(uuid, registrationId);
		
		if(id != null)
		{
			editor.putBoolean("notifications_on", true);
			editor.putString("userid", id);
		}

		// Se confirman los cambios de las preferencias
		editor.commit();
	}
	

	/**
	 * Method called on receiving a new message.
	 */
	@Override
	protected void onMessage(Context context, Intent intent) 
	{	
		Log.i(TAG, "Message: Fantastic!!!");
		
		// Se obtiene el servicio de notificaciones
		mNotificationManager =	(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Se obtienen los extras desde el intent a partir del payload que nos ha llegado
		Bundle extras = intent.getExtras();
		// Se obtiene el mensaje propiamente dicho
		// Si la notificación tiene una url significa que nos querrán mandare a una página web
		if(extras != null)
		{
			// Every message with extras must carry a payload extra, because toString is called on
			// it unguarded.
			String msg = extras.get("payload").toString();
			
			// A url extra makes a tap open that address in a viewer. Without one, a tap opens
			// EAdmonMainActivity.
			if(extras.get("url") != null)
			{
				showNotification(msg, extras.get("url").toString(), intent);
				Log.i("C2DM",extras.get("url").toString());
			}
			else
				// Eso sí se pasa el payload del intent propiamente en donde viene el mensaje
				showNotification(msg, intent);
			
			Log.i("C2DM",extras.get("payload").toString());
		}
	}

	/**
	 * Mostrar la notificación sin url del lado del cliente
	 * @param msg
	 * @param notificationIntent
	 */
	private void showNotification(String msg,Intent notificationIntent) {
		// A null url selects the EAdmonMainActivity target.
		showNotification(msg, null,notificationIntent);
	}

	/**
	 * Creates a notification and posts it to the notification manager.
	 */
	private void showNotification(String msg, String url,Intent notificationIntent) {		
		
		// Establishing notification options 
		int icon = R.drawable.icon_notif;
		CharSequence tickerText = "eAdmon";
		long when = System.currentTimeMillis();
		
		Notification notification = new Notification(icon, tickerText, when);

		CharSequence contentTitle = "eAdmon";		
		CharSequence contentText = msg;		
		PendingIntent contentIntent;
		Intent notificationIntent2;
		
		// Si el payload trae una url significa que el mensaje se dirige a una página web, de lo contrario el mensaje es para la aplicación directamente
		if(url != null)
			// Si contiene una url lanzamos un intent cambiando la acción a View, si no a EAdmonMainActivity 
			notificationIntent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		else
			notificationIntent2 = new Intent(this,EAdmonMainActivity.class);
		
		// With request code 0 and flags 0, an existing matching PendingIntent is reused as is.
		contentIntent = PendingIntent.getActivity(this, 0, notificationIntent2, 0);
				
		// Establecemos el título al notification
		notification.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
				
		// Se define el sonido por defecto
		notification.defaults |= Notification.DEFAULT_SOUND;
				
		// Tapping dismisses the notification. The fixed id 1 passed to notify below makes each new
		// message replace the previous one instead of stacking.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		// Último paso propiamente se despacha la notificación
		mNotificationManager.notify(1, notification);
	}
	
	/**
	 * Envía el ID de registro al servidor
	 * @param id
	 * @param token
	 * @return Retorna el id del usuario
	 */
	private String sendRegistrationId(String id,String token)
	{
		String userId = null;		
		try {
			// A SystemException is printed and swallowed, leaving null for the caller.
			userId = AppHelper.registerDeviceForNotification(id,token);						
		} catch (SystemException e) {
			e.printStackTrace();
		}
		
		return userId;
	}

	/**
	 * Method called on background error.
	 */
	@Override
	public void onError(Context context, String errorId) 
	{
		// The errorId is discarded. Nothing is retried.
		Log.e("C2DM","Error occured!!!");
	}
}
