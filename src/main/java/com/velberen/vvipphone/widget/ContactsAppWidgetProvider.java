/*
 * Keeps home-screen contact widgets in sync with a name and number stored per widget id in the
 * "SETTING_PREFERENCE" preferences, which the configure activity writes. onUpdate reads those two
 * entries, shows the name, and wires a tap to open WidgetToCallActivity with the name and number.
 * onDeleted removes the entries of widgets that are taken off the home screen.
 */
package com.velberen.vvipphone.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import com.velberen.vvipphone.R;

public class ContactsAppWidgetProvider extends AppWidgetProvider {
	
	public static final String CLICK_NAME_ACTION = "com.velberen.vvipphone.widget.click";

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// Keys carry the widget id as a suffix, so widget 7 uses "APPWIDGET_NAME7" and
		// "APPWIDGET_NUMBER7". Removing both leaves no entries behind for widgets that no longer
		// exist.
		for (int i = 0; i < appWidgetIds.length; i++) {
			int widgetid = appWidgetIds[i];
			SharedPreferences sp = context.getSharedPreferences("SETTING_PREFERENCE", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.remove("APPWIDGET_NAME"+widgetid);
            editor.remove("APPWIDGET_NUMBER"+widgetid);
            editor.commit();
		}
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
        if (AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED.equals(action)) {
        }
        else if (CLICK_NAME_ACTION.equals(action)) {
        }
		// The base class dispatches the standard widget broadcasts to onUpdate, onDeleted,
		// onEnabled and onDisabled, so this call must stay for those methods to run.
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		SharedPreferences sp = context.getSharedPreferences("SETTING_PREFERENCE", Context.MODE_PRIVATE);
		for (int i = 0; i < appWidgetIds.length; i++) {
			int widgetid = appWidgetIds[i];
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_contacts);
            // If a widget has no stored entries, it still renders with fixed default text rather
            // than failing.
            String name = sp.getString("APPWIDGET_NAME"+widgetid, "无");
            String number = sp.getString("APPWIDGET_NUMBER"+widgetid, "号码为空");
            remoteViews.setTextViewText(R.id.widget_contacts_name, name);
            Intent startActivityIntent = new Intent();
            startActivityIntent.putExtra("type", 0);
            startActivityIntent.putExtra("name", name);
            startActivityIntent.putExtra("phoneNumber", number);
            startActivityIntent.setClass(context, WidgetToCallActivity.class);
            // Using the widget id as the request code gives each widget its own PendingIntent.
            // With one shared code, intents that differ only in extras would match, and
            // FLAG_UPDATE_CURRENT would give every widget the last number set.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, widgetid, startActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.widget_contacts_layout, pendingIntent);
			appWidgetManager.updateAppWidget(widgetid, remoteViews);
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
