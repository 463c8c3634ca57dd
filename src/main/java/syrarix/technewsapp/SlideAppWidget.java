/*
 * Drives the flipper widget: onUpdate builds each widget's views, localized texts and click
 * intents, and binds its flipper to SlideWidgetService as the adapter. The logo and the empty view
 * open BaseActivity directly. The other clicks come back as broadcasts to this same receiver,
 * whose onReceive dispatches on the action string: item taps open the article, next and previous
 * flip one widget, and refresh and update broadcasts redraw status views and tell the adapters to
 * reload. The update broadcast also clears the article map in MySingleton that the stack widget's
 * factory reads.
 */
package syrarix.technewsapp;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

/**
 * Implementation of App Widget functionality.
 */
public class SlideAppWidget extends AppWidgetProvider {
    /**
     * Extra key for an article's JSON text. ACTION_DETAIL reads it from the tapped item's merged
     * intent and passes it on to BaseActivity under the same key.
     */
    public static final String ARTICLE_ITEM = "articleModel";
    /**
     * The NEXT, PREVIOUS, DETAIL and REFRESH broadcasts built in onUpdate target this class
     * explicitly, so they reach onReceive below.
     */
    public final static String PREVIOUS_ACTION = "apdapterviewflipperwidget.PREVIOUS";
    public final static String NEXT_ACTION = "apdapterviewflipperwidget.NEXT";
    public final static String EXTRA_ITEM_POSITION = "extraItemPosition";
    public static final String REFRESH_ACTION_APP = "OPEN_APP";
    public static final String REFRESH_ACTION = "apdapterviewflipperwidget.REFRESH";
    public static final String ACTION_DETAIL = "actionDetail";
    private static final String SYNC_CLICKED = "automaticWidgetSyncButtonClick";
    private String language = null;


    /**
     * For each widget id, builds a fresh RemoteViews and pushes it whole with updateAppWidget, so
     * every text, adapter and click binding must be set again on each call.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Runs before the getString calls below, which read the widget texts from this context's
        // resources.
        LocaleManager.setNewLocale(context, BaseActivity.getFlag());
        for (int appWidgetId : appWidgetIds) {
            Intent detailIntent = new Intent(context, SlideAppWidget.class);
            detailIntent.setAction(ACTION_DETAIL);
            detailIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The PendingIntents here use request code 0 with FLAG_UPDATE_CURRENT, except next and
            // previous, which use the widget id. Extras do not make intents distinct, so with
            // several widgets the widget id extra from the last one updated replaces the earlier
            // ones in the detail intent.
            PendingIntent viewIntent = PendingIntent.getBroadcast(context, 0, detailIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Intent adapter = new Intent(context, SlideWidgetService.class);
            adapter.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Intent.filterEquals ignores extras, so the intent's own URI, which includes the
            // widget id extra, is set as its data to make the adapter intent differ per widget.
            // Without it, widgets could share one remote views factory.
            adapter.setData(Uri.parse(adapter.toUri(Intent.URI_INTENT_SCHEME)));
            Intent refresh = new Intent(context, BaseActivity.class);
            refresh.setAction(REFRESH_ACTION_APP);
            refresh.putExtra("updateWidget", "updateWidget");
            // Opens BaseActivity with the updateWidget extra when the logo or the empty view is
            // tapped.
            PendingIntent viewRefreshApp = PendingIntent.getActivity(context, 0, refresh, PendingIntent.FLAG_UPDATE_CURRENT);
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.slide_app_widget);
            remoteViews.setTextViewText(R.id.appwidget_title, context.getResources().getString(R.string.widget_title));
            remoteViews.setTextViewText(R.id.widget_empty_list, context.getResources().getString(R.string.widget_empty));
            remoteViews.setTextViewText(R.id.widget_no_cnx, context.getResources().getString(R.string.widget_no_cnx));
            remoteViews.setTextViewText(R.id.origineBtn, context.getResources().getString(R.string.btn_alert));
            remoteViews.setOnClickPendingIntent(R.id.logo, viewRefreshApp);
            remoteViews.setRemoteAdapter(R.id.example_widget_view_flipper, adapter);
            remoteViews.setOnClickPendingIntent(R.id.widget_empty_view, viewRefreshApp);
            // Starts the flipper at its first item.
            remoteViews.setDisplayedChild(R.id.example_widget_view_flipper, 0);
            // Item views only set fill-in intents, which the framework merges into this template.
            // An item tap therefore arrives as an ACTION_DETAIL broadcast with the item's extras
            // added.
            remoteViews.setPendingIntentTemplate(R.id.example_widget_view_flipper, viewIntent);
            Intent nextIntent = new Intent(context, SlideAppWidget.class);
            nextIntent.setAction(NEXT_ACTION);
            nextIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Using the widget id as request code gives each widget its own next and previous
            // PendingIntent, so its id extra is not replaced by another widget's.
            PendingIntent nextPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.next, nextPendingIntent);
            Intent previousIntent = new Intent(context, SlideAppWidget.class);
            previousIntent.setAction(PREVIOUS_ACTION);
            previousIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            PendingIntent previousPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, previousIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.previous, previousPendingIntent);
            Intent sync = new Intent(context, SlideAppWidget.class);
            sync.setAction(REFRESH_ACTION);
            // Carries no widget id; the REFRESH_ACTION handler works on every widget of this
            // provider.
            PendingIntent syncPendingIntent = PendingIntent.getBroadcast(context, 0, sync, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.origineBtn, syncPendingIntent);
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
   }


    /**
     * Checks the action against each constant in turn; the action strings differ, so at most one
     * branch runs before the base class is called.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            RemoteViews remoteViews = new RemoteViews(
                    context.getPackageName(), R.layout.slide_app_widget);

            Bundle extras = intent.getExtras();
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Runs only when the update intent has extras. Clearing the MySingleton map removes
            // the widgetarticlelist entry, so the next onDataSetChanged in SyraRixWidgetService
            // finds no key and fetches from the network if connected.
            if (extras != null) {
                if (MySingleton.getInstance().getWidgetAricleList() != null) {
                    MySingleton.getInstance().getWidgetAricleList().clear();
                }
                ComponentName thisWidget = new ComponentName(context, SlideAppWidget.class);
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

                if (appWidgetIds != null && appWidgetIds.length > 0) {
                    // Swaps the empty view for the flipper on every widget of this provider, then
                    // asks each adapter to reload its data.
                    remoteViews.setViewVisibility(R.id.widget_empty_view, View.INVISIBLE);
                    remoteViews.setViewVisibility(R.id.example_widget_view_flipper, View.VISIBLE);
                    appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, remoteViews);
                    appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.example_widget_view_flipper);
                }
            }
        }

        // Starts BaseActivity from the receiver, which needs FLAG_ACTIVITY_NEW_TASK because there
        // is no calling activity task. The article extra is null if the tap carried none.
        if (intent.getAction().equals(ACTION_DETAIL)) {
            int appWidgetId = intent.getIntExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            String article = intent.getStringExtra(ARTICLE_ITEM);
            Intent detailIntent = new Intent(context, BaseActivity.class);
            detailIntent.putExtra(ARTICLE_ITEM, article);
            detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(detailIntent);

        }
        // Opens BaseActivity with the same updateWidget extra as the logo tap.
        if (intent.getAction().equals(REFRESH_ACTION_APP)) {
            Intent refreshApp = new Intent(context, BaseActivity.class);
            refreshApp.putExtra("updateWidget", "updateWidget");
            refreshApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(refreshApp);

        }
        // Shows the progress bar and hides the sync button and the no-connection text on all
        // widgets, then asks the flipper adapters to reload. The reload call runs even when no
        // widget ids are found.
        if (intent.getAction().equals(REFRESH_ACTION)) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisWidget = new ComponentName(context, SlideAppWidget.class);
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.slide_app_widget);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            if (appWidgetIds != null && appWidgetIds.length > 0) {
                remoteViews.setViewVisibility(R.id.progressBar2, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.origineBtn, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.widget_no_cnx, View.INVISIBLE);
                appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, remoteViews);
            }
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetManager.getAppWidgetIds(thisWidget), R.id.example_widget_view_flipper);

        }
        // Flips only the widget named in the extra, using id 0 if the extra is missing. The
        // partial update leaves that widget's other views and its adapter binding as they are.
        if (intent.getAction().equals(NEXT_ACTION)) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int appWidgetId = intent.getIntExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.slide_app_widget);
            views.showNext(R.id.example_widget_view_flipper);
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
        }
        // Same as NEXT_ACTION but steps back one item.
        if (intent.getAction().equals(PREVIOUS_ACTION)) {

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int appWidgetId = intent.getIntExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.slide_app_widget);
            views.showPrevious(R.id.example_widget_view_flipper);
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
        }

        // Called last for every action. The base class dispatches the standard widget broadcasts,
        // such as ACTION_APPWIDGET_UPDATE with widget ids to onUpdate, and ignores the custom
        // actions.
        super.onReceive(context, intent);
    }


    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }
}
