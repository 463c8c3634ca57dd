/*
 * Drives a home-screen app widget that shows news articles in a stack view and refreshes them from
 * a web endpoint. onUpdate builds each instance's layout: logo and empty-list taps open
 * BaseActivity, the refresh and retry buttons send a REFRESH_ACTION broadcast back to this
 * provider, list-item taps arrive as ACTION_DETAIL broadcasts, and the rows come from
 * SyraRixWidgetService through a remote adapter. refreshWidget checks the saved language flag, the
 * chosen categories and connectivity, then shows a status message, redisplays the list cached in
 * MySingleton, or calls GetArticleNetwork. That method posts the categories and token with Volley
 * and parses the reply with Gson. It counts unseen ids through checkNewarticle, updates the cache
 * and briefly shows a new-article or no-news banner before restoring the title. onEnabled and
 * onDisabled record in shared preferences whether any instance exists.
 */
package syrarix.technewsapp;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implementation of App Widget functionality.
 */
public class SyraRixWidget extends AppWidgetProvider {
    /**
     * Action of the broadcast sent by both the refresh button and the retry button; onReceive
     * passes it to refreshWidget.
     */
    public static final String REFRESH_ACTION ="REFRESH_ACTION";
    /**
     * Action set on the intent the logo tap opens BaseActivity with; onReceive also answers a
     * broadcast of this action by starting BaseActivity with the same updateWidget extra.
     */
    public static final String REFRESH_ACTION_APP="OPEN_APP";
    public static final String REFRESH_CHANGE_LANGUAGE="refresh_langauge_change";
    /**
     * RemoteViews under construction, reassigned at the start of onUpdate, refreshWidget and two
     * onReceive branches; RemoteViews records each setter call and replays all of them on every
     * update it is sent with.
     */
    public RemoteViews views;
    public static final String EXTRA_ITEM_POSITION = "extraItemPosition";
    /**
     * Articles of the latest response; on a first load this same list object is stored in
     * MySingleton as the cached widget list.
     */
    public List<Article> articlelist = new ArrayList<>();
    final ArrayList<String> listIdCat=new ArrayList<String>();
    String lang=null;
    /**
     * Articles parsed from one response, emptied before each request and again before parsing.
     */
    final ArrayList<Article> list = new ArrayList<Article>();
    String tag_json_arry = "json_array_req";
    public List<Article> listarticle = new ArrayList<>();
    /**
     * Map handed to MySingleton; the widget list is always stored under the key widgetarticlelist,
     * which refreshWidget and checkNewarticle read back.
     */
    Map<String, List<Article>> hashArticle = new HashMap<String, List<Article>>();
    /**
     * Count of fetched ids absent from the cached list, raised by checkNewarticle and never reset
     * in this class, so it starts at zero only on a new provider instance.
     */
    private int nbArticle;
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Extra key that carries an article, as a string, from a tapped stack item on to BaseActivity.
     */
    public static final String ARTICLE_ITEM ="articleModel";
    public static final String ACTION_DETAIL="actionDetail";
    private static final String SYNC_CLICKED = "automaticWidgetSyncButtonClick";
    String language;

    /**
     * Rebuilds every listed instance from scratch, so it also clears any status banner or message
     * drawn earlier.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // Runs before the getString calls in the loop so the labels are read after the saved
        // language flag is applied.
        LocaleManager.setNewLocale(context,BaseActivity.getFlag());
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            Intent intent = new Intent(context, BaseActivity.class);
            intent.setAction(REFRESH_ACTION_APP);
            intent.putExtra("updateWidget","updateWidget");
            // Every pending intent here uses request code 0, so the system tells them apart only
            // by action, component and data; FLAG_UPDATE_CURRENT overwrites the extras of a match,
            // so instances share one PendingIntent per action carrying the last loop pass's
            // extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Intent clickIntent = new Intent(context, SyraRixWidget.class );
            clickIntent.setAction(ACTION_DETAIL);
            clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            PendingIntent clickPendingIntent =PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent serviceIntent = new Intent(context, SyraRixWidgetService.class);
            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Putting the intent's own URI into its data makes it differ per widget id, because
            // intent equality ignores extras; this keeps a separate remote adapter binding for
            // each instance.
            serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
            PendingIntent.getBroadcast(context, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Carries the ids of this call, but refreshWidget only checks that extras exist and
            // looks up every instance itself.
            Intent refreshIntent = new Intent(context, SyraRixWidget.class);
            refreshIntent.setAction(REFRESH_ACTION);
            refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
            PendingIntent pendingRefreshIntent = PendingIntent.getBroadcast(context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Construct the RemoteViews object
            views = new RemoteViews(context.getPackageName(), R.layout.geek_tech_widget);
            // Labels are set from the context's resources here instead of being left to the
            // layout, so they follow the locale applied at the start of the method.
            views.setTextViewText(R.id.appwidget_title,context.getResources().getString(R.string.widget_title));
            views.setTextViewText(R.id.update_text,context.getResources().getString(R.string.widget_new_article));
            views.setTextViewText(R.id.widget_empty_list,context.getResources().getString(R.string.widget_empty));
            views.setTextViewText(R.id.widget_no_cnx,context.getResources().getString(R.string.widget_no_cnx));
            views.setTextViewText(R.id.origineBtn,context.getResources().getString(R.string.btn_alert));
            views.setOnClickPendingIntent(R.id.logo, pendingIntent);
            views.setOnClickPendingIntent(R.id.origineBtn, pendingRefreshIntent);
            views.setOnClickPendingIntent(R.id.refresh_btn, pendingRefreshIntent);
            // The empty-list message starts hidden; onReceive and refreshWidget show it when no
            // language flag or no categories are set.
            views.setViewVisibility(R.id.widget_empty_list, View.INVISIBLE);
            views.setOnClickPendingIntent(R.id.widget_empty_list, pendingIntent);
            // The stack view's rows come from SyraRixWidgetService; notifyAppWidgetViewDataChanged
            // calls elsewhere make that adapter reload.
            views.setRemoteAdapter(R.id.example_widget_stack_view, serviceIntent);
            // Rows supply fill-in intents that merge into this template, so a tapped item arrives
            // back here as an ACTION_DETAIL broadcast whose ARTICLE_ITEM extra onReceive forwards.
            views.setPendingIntentTemplate(R.id.example_widget_stack_view, clickPendingIntent);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);

    }

    /**
     * The base class dispatches the standard widget broadcasts first, so an update broadcast with
     * ids has already run onUpdate before the checks below; each following if tests one action.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        super.onReceive(context, intent);
        final String action = intent.getAction();
        // After the base class redraws, an update broadcast also starts a fetch, but only with a
        // language flag, at least one category and a connection; offline it leaves the widget as
        // onUpdate drew it.
        if(action.equals( AppWidgetManager.ACTION_APPWIDGET_UPDATE)){
            views = new RemoteViews(context.getPackageName(), R.layout.geek_tech_widget);
            Bundle extras = intent.getExtras();
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            if(extras!=null){
                // Updates go to every instance of this provider, not only to the ids named in the
                // broadcast.
                int[] appWidgetIds= appWidgetManager.getAppWidgetIds(new ComponentName(context, SyraRixWidget.class));
                if(BaseActivity.getFlag() == null || BaseActivity.getListCategory() == null
                        || BaseActivity.getListCategory().size() == 0){
                    // Missing setup shows only the empty-list message, whose tap onUpdate wired to
                    // open the app.
                    views.setViewVisibility(R.id.widget_empty_list,View.VISIBLE);
                    views.setViewVisibility(R.id.widget_no_cnx, View.INVISIBLE);
                    views.setViewVisibility(R.id.origineBtn,View.INVISIBLE);
                    views.setViewVisibility(R.id.example_widget_stack_view,View.INVISIBLE);
                    appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, views);
                }else {
                    if(NetworkVerif.haveNetworkConnection(context)){
                        GetArticleNetwork(context);
                    }
                }
            }
        }
        // Language change: redraw the widget and reload its list
        if(action.equals(REFRESH_CHANGE_LANGUAGE)){
            // onUpdate redraws the widget in the new language with its adapter and taps. The notify
            // call then makes the stack view reload its data.
            views = new RemoteViews(context.getPackageName(), R.layout.geek_tech_widget);
            Bundle extras = intent.getExtras();

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            if(extras!=null){
                int[] appWidgetIds= appWidgetManager.getAppWidgetIds(new ComponentName(context, SyraRixWidget.class));
                onUpdate(context, appWidgetManager, appWidgetIds);
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds,R.id.example_widget_stack_view);
            }
        }
        // Item tap: forwards the article string to BaseActivity; FLAG_ACTIVITY_NEW_TASK is
        // required because a receiver context, not an activity, starts it.
        if(intent.getAction().equals(ACTION_DETAIL)){
            String article = intent.getStringExtra(ARTICLE_ITEM);
            Intent openIntent=new Intent(context,BaseActivity.class);
            openIntent.putExtra(ARTICLE_ITEM,article);
            openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(openIntent);
        }
        // Opens the app with the same updateWidget extra the logo tap uses.
        if(intent.getAction().equals(REFRESH_ACTION_APP)){
            Intent openIntent=new Intent(context,BaseActivity.class);
            openIntent.putExtra("updateWidget","updateWidget");
            openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(openIntent);
        }

        if(intent.getAction().equals(REFRESH_ACTION)){
            refreshWidget(context,intent);
        }
    }
    /**
     * Handles the refresh button: after showing the spinner it picks one outcome in order, no flag
     * or no categories shows the empty-list message, offline with a cached list redisplays it,
     * offline without one shows the no-connection message, and online starts GetArticleNetwork.
     */
    public void refreshWidget(Context context,Intent intent){
        Log.e("refreshWidget","refreshWidget");
        views = new RemoteViews(context.getPackageName(), R.layout.geek_tech_widget);
        final Bundle extras = intent.getExtras();
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if(extras!=null){
            final int[] appWidgetIds= appWidgetManager.getAppWidgetIds(new ComponentName(context, SyraRixWidget.class));
            if(appWidgetIds!=null && appWidgetIds.length>0){
                // The spinner replaces the refresh button while work runs; each branch below swaps
                // them back.
                views.setViewVisibility(R.id.progressBar2,View.VISIBLE);
                views.setViewVisibility(R.id.refresh_btn,View.INVISIBLE);
                appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, views);
            }

            // The missing-flag and missing-category cases draw the same empty state; only the
            // order of the tests differs.
            if(BaseActivity.getFlag() == null){
                    views.setViewVisibility(R.id.widget_empty_list,View.VISIBLE);
                    views.setViewVisibility(R.id.widget_no_cnx, View.INVISIBLE);
                    views.setViewVisibility(R.id.origineBtn,View.INVISIBLE);
                    views.setViewVisibility(R.id.progressBar2,View.INVISIBLE);
                    views.setViewVisibility(R.id.refresh_btn,View.VISIBLE);
                    views.setViewVisibility(R.id.example_widget_stack_view,View.INVISIBLE);
                    appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, views);

            }else {
                if(BaseActivity.getListCategory() == null || BaseActivity.getListCategory().size() == 0){
                    views.setViewVisibility(R.id.widget_empty_list,View.VISIBLE);
                    views.setViewVisibility(R.id.widget_no_cnx, View.INVISIBLE);
                    views.setViewVisibility(R.id.origineBtn,View.INVISIBLE);
                    views.setViewVisibility(R.id.progressBar2,View.INVISIBLE);
                    views.setViewVisibility(R.id.refresh_btn,View.VISIBLE);
                    views.setViewVisibility(R.id.example_widget_stack_view,View.INVISIBLE);
                    appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, views);
                }else {
                    // Offline: reuse the list an earlier successful fetch stored in MySingleton,
                    // but only if it holds at least one article.
                    if(!NetworkVerif.haveNetworkConnection(context)){
                        // there are list exists  and can done refresh
                        if(MySingleton.getInstance().getWidgetAricleList() != null
                                && MySingleton.getInstance().getWidgetAricleList().get("widgetarticlelist") != null
                                && MySingleton.getInstance().getWidgetAricleList().get("widgetarticlelist").size() != 0){
                            Log.e("getWidgetAricleList is",String.valueOf(MySingleton.getInstance().getWidgetAricleList().get("widgetarticlelist").size()));
                            // A fresh local RemoteViews is sent here, so the field views with its
                            // spinner-on change is not part of this update.
                            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.geek_tech_widget);
                            views.setViewVisibility(R.id.example_widget_stack_view,View.VISIBLE);
                            views.setViewVisibility(R.id.progressBar2,View.INVISIBLE);
                            views.setViewVisibility(R.id.refresh_btn,View.VISIBLE);
                            views.setViewVisibility(R.id.widget_no_cnx, View.INVISIBLE);
                            views.setViewVisibility(R.id.origineBtn,View.INVISIBLE);
                            views.setViewVisibility(R.id.widget_empty_list,View.INVISIBLE);
                            appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, views);
                            // Makes the stack view's adapter reload from the cached list.
                            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds,R.id.example_widget_stack_view);
                        }else {
                            Log.e("showConnectionMessage","showConnectionMessage");
                            showConnectionMessage(context);
                        }
                        // Resends the field views; its recorded actions replay in order, spinner
                        // on then spinner off, so it ends with the spinner hidden and the refresh
                        // button shown.
                        if(appWidgetIds!=null && appWidgetIds.length>0){
                            views.setViewVisibility(R.id.progressBar2,View.INVISIBLE);
                            views.setViewVisibility(R.id.refresh_btn,View.VISIBLE);
                            appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, views);
                        }
                    }else {
                        // Volley runs the request asynchronously, so the lines after this call run
                        // before the reply and hide the spinner at once; the result screen comes
                        // later from the response listener.
                        GetArticleNetwork(context);
                        if(appWidgetIds!=null && appWidgetIds.length>0){
                            views.setViewVisibility(R.id.progressBar2,View.INVISIBLE);
                            views.setViewVisibility(R.id.refresh_btn,View.VISIBLE);
                            appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, views);
                        }
                    }
                }
            }

        }
    }

//    Shows the no-connection message in every widget instance
    private void showConnectionMessage(Context context){
        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.geek_tech_widget);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds= appWidgetManager.getAppWidgetIds(new ComponentName(context, SyraRixWidget.class));
        if(appWidgetIds!=null && appWidgetIds.length>0){
            views.setViewVisibility(R.id.example_widget_stack_view,View.INVISIBLE);
            views.setViewVisibility(R.id.widget_no_cnx, View.VISIBLE);
            // The retry button appears with the message; onUpdate wires it to the same refresh
            // broadcast as the refresh button.
            views.setViewVisibility(R.id.origineBtn,View.VISIBLE);
            views.setViewVisibility(R.id.widget_empty_list,View.INVISIBLE);
            views.setViewVisibility(R.id.progressBar2,View.INVISIBLE);
            views.setViewVisibility(R.id.refresh_btn,View.VISIBLE);
            appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, views);
        }
    }
    /**
     * Removing one instance does no cleanup here; the shared preference flag changes only in
     * onDisabled when the last instance goes.
     */
    @Override
    public void onDeleted(Context context, int[] ids) {
    }
//Fetches the articles of the chosen categories and fills the widget list
    private void GetArticleNetwork(final Context context){
        Log.e("GetArticleNetwork","GetArticleNetwork");
        Log.e("categories",  BaseActivity.getListCategory().toString());
        // Both lists are emptied before queuing so the listener starts from nothing; Volley
        // delivers the reply later on the main thread.
        list.clear();
        articlelist.clear();
        // POSTs the chosen categories as a form parameter and the token as a header, both built by
        // the overrides below when Volley sends the request.
        StringRequest objRequest = new StringRequest(Request.Method.POST, "https://widget-api.example/Resources/widget", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Each array element is mapped to an Article by Gson; a JSONException prints
                    // its stack trace and keeps whatever was parsed before it, possibly nothing.
                    JSONArray jsonArray = new JSONArray(response);
                    Gson gson = new Gson();
                    list.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Article article = gson.fromJson(jsonArray.getJSONObject(i).toString(), Article.class);
                        list.add(article);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                articlelist.addAll(list);
                // Adds to nbArticle the number of fetched ids absent from the cached list.
                checkNewarticle(articlelist);
                // Three outcomes follow: no cache or an empty cached list stores this reply as the
                // cache; a cache plus new ids refills it and shows a count banner; a cache with no
                // new ids leaves it alone and shows a no-news banner.
                if(MySingleton.getInstance().getWidgetAricleList()!=null &&
                        MySingleton.getInstance().getWidgetAricleList().size()!=0){

                    if(MySingleton.getInstance().getWidgetAricleList().get("widgetarticlelist").size() != 0){
                        if(nbArticle!=0) {
                            // The cached list is emptied and refilled in place, so the map in
                            // MySingleton keeps the same list object.
                            MySingleton.getInstance().getWidgetAricleList().get("widgetarticlelist").clear();
                            articlelist.addAll(0, list);
                            MySingleton.getInstance().getWidgetAricleList().get("widgetarticlelist").addAll(0, list);
                            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.geek_tech_widget);
                            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, SyraRixWidget.class));
                            if (appWidgetIds != null && appWidgetIds.length > 0) {
                                views.setViewVisibility(R.id.example_widget_stack_view, View.VISIBLE);
                                views.setViewVisibility(R.id.widget_empty_list, View.INVISIBLE);
                                views.setViewVisibility(R.id.appwidget_title, View.INVISIBLE);
                                views.setViewVisibility(R.id.update_text, View.VISIBLE);
                                views.setViewVisibility(R.id.progressBar2, View.INVISIBLE);
                                views.setViewVisibility(R.id.refresh_btn, View.VISIBLE);
                                // The banner reads the count, a space, then the localized label;
                                // with cached ids a, b, c and fetched ids b, c, d, e, nbArticle is
                                // 2 and the banner starts with 2.
                                views.setTextViewText(R.id.update_text, String.valueOf(nbArticle) + " " + context.getApplicationContext().getResources().getString(R.string.widget_new_article));
                                // setInt calls the view's setBackgroundResource by name through
                                // RemoteViews to swap the banner background.
                                views.setInt(R.id.update_text,"setBackgroundResource",R.drawable.back_text_update_widget);
                                appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, views);
                                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.example_widget_stack_view);
                            }

                            // After 2000 ms the title replaces the banner and the stack jumps back
                            // to its first card; a plain Handler works here because the listener
                            // runs on the main thread.
                            new Handler().postDelayed(new Runnable(){
                                @Override
                                public void run() {
                                if (appWidgetIds != null && appWidgetIds.length > 0) {
                                    views.setDisplayedChild(R.id.example_widget_stack_view, 0);
                                    views.setViewVisibility(R.id.appwidget_title, View.VISIBLE);
                                    views.setViewVisibility(R.id.update_text, View.INVISIBLE);
                                    views.setViewVisibility(R.id.example_widget_stack_view, View.VISIBLE);
                                    views.setViewVisibility(R.id.progressBar2, View.INVISIBLE);
                                    views.setViewVisibility(R.id.refresh_btn, View.VISIBLE);
                                    views.setViewVisibility(R.id.widget_no_cnx, View.INVISIBLE);
                                    views.setViewVisibility(R.id.origineBtn, View.INVISIBLE);
                                    views.setViewVisibility(R.id.widget_empty_list, View.INVISIBLE);
                                    appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, views);
                                }
                                }
                            },2000);
                        }else {

                            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.geek_tech_widget);
                            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, SyraRixWidget.class));
                            if (appWidgetIds != null && appWidgetIds.length > 0) {
                                views.setViewVisibility(R.id.example_widget_stack_view, View.VISIBLE);
                                views.setViewVisibility(R.id.widget_empty_list, View.INVISIBLE);
                                views.setViewVisibility(R.id.appwidget_title, View.INVISIBLE);
                                views.setViewVisibility(R.id.update_text, View.VISIBLE);
                                views.setViewVisibility(R.id.progressBar2, View.INVISIBLE);
                                views.setViewVisibility(R.id.refresh_btn, View.VISIBLE);
                                views.setViewVisibility(R.id.widget_no_cnx, View.INVISIBLE);
                                views.setViewVisibility(R.id.origineBtn, View.INVISIBLE);
                                // No new ids: shows the no_refresh_news text on the plain banner
                                // background, leaving the cache and stack data untouched.
                                views.setTextViewText(R.id.update_text, context.getResources().getString(R.string.no_refresh_news));
                                views.setInt(R.id.update_text,"setBackgroundResource",R.drawable.back_text_widget);
                                appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, views);
                            }
                            // Restores the title after 2000 ms, sending the update without
                            // re-checking the ids.
                            new Handler().postDelayed(new Runnable(){
                                @Override
                                public void run() {
                                    views.setViewVisibility(R.id.appwidget_title, View.VISIBLE);
                                    views.setViewVisibility(R.id.update_text, View.INVISIBLE);
                                    appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, views);
                                }
                            },2000);
                        }
                    }else {
                        // First load: this instance's articlelist becomes the cached list under
                        // widgetarticlelist, then the stack view is shown and told to reload.
                        hashArticle.put("widgetarticlelist",articlelist);
                        MySingleton.getInstance().setWidgetAricleList(hashArticle);
                        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.geek_tech_widget);
                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                        int[] appWidgetIds= appWidgetManager.getAppWidgetIds(new ComponentName(context, SyraRixWidget.class));
                        views.setViewVisibility(R.id.example_widget_stack_view,View.VISIBLE);
                        views.setViewVisibility(R.id.progressBar2,View.INVISIBLE);
                        views.setViewVisibility(R.id.refresh_btn,View.VISIBLE);
                        views.setViewVisibility(R.id.widget_no_cnx, View.INVISIBLE);
                        views.setViewVisibility(R.id.origineBtn,View.INVISIBLE);
                        views.setViewVisibility(R.id.widget_empty_list,View.INVISIBLE);
                        appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, views);
                        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds,R.id.example_widget_stack_view);
                    }

                }else {
                    // No map in MySingleton yet, or an empty one: same first-load path as the
                    // empty cached list case above.
                    hashArticle.put("widgetarticlelist",articlelist);
                    MySingleton.getInstance().setWidgetAricleList(hashArticle);
                    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.geek_tech_widget);
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    int[] appWidgetIds= appWidgetManager.getAppWidgetIds(new ComponentName(context, SyraRixWidget.class));
                    views.setViewVisibility(R.id.example_widget_stack_view,View.VISIBLE);
                    views.setViewVisibility(R.id.progressBar2,View.INVISIBLE);
                    views.setViewVisibility(R.id.refresh_btn,View.VISIBLE);
                    views.setViewVisibility(R.id.widget_no_cnx, View.INVISIBLE);
                    views.setViewVisibility(R.id.origineBtn,View.INVISIBLE);
                    views.setViewVisibility(R.id.widget_empty_list,View.INVISIBLE);
                    appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, views);
                    appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds,R.id.example_widget_stack_view);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every error type lands in an empty branch, so a failed request leaves the cache
                // and the widget as they were; refreshWidget has already hidden the spinner.
                if(error instanceof TimeoutError || error instanceof NoConnectionError){

                }else if (error instanceof AuthFailureError) {
                }  else if (error instanceof ServerError) {

                } else if (error instanceof NetworkError) {

                } else if (error instanceof ParseError) {
                }

            }
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Categories are sent as the collection's toString text, for a standard Java list
                // the bracketed form such as [1, 4].
                params.put("categories", BaseActivity.getListCategory().toString());
                return params;
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // The token is read from BaseActivity each time Volley builds the headers.
                params.put("token", BaseActivity.geTokenDB());
                return params;
            }
            @Override
            public Priority getPriority() {
                // HIGH priority lets Volley dispatch this request ahead of lower-priority ones
                // already queued.
                return Priority.HIGH;
            }
        };
        // 5000 ms timeout with one retry; Volley grows the timeout by itself times the multiplier,
        // so the retry waits 10000 ms, about 15 seconds in all before the error listener runs.
        objRequest.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                1,
                1.0f));
        // Queued on the app's shared request queue under the json_array_req tag.
        AppController.getInstance().addToRequestQueue(objRequest,tag_json_arry);
    }

//Function to check if there are new articles .
    private void  checkNewarticle(List<Article> list){
        // Ids of the cached articles; stays empty when MySingleton holds no map.
        List<String> oldlistIdarticle = new ArrayList<>();
        List<String> newlistIdarticle = new ArrayList<>();
        if(MySingleton.getInstance().getWidgetAricleList() != null
                && MySingleton.getInstance().getWidgetAricleList().size()!=0){
            for(int i=0;i<MySingleton.getInstance().getWidgetAricleList().get("widgetarticlelist").size();i++){
                oldlistIdarticle.add(MySingleton.getInstance().getWidgetAricleList().get("widgetarticlelist").get(i).getId());
            }
        }
            for(int i=0;i<list.size();i++){
                newlistIdarticle.add(list.get(i).getId());
            }
            // With no cached ids nothing is counted, so a first load leaves nbArticle unchanged;
            // otherwise each fetched id missing from the cache adds one, repeats included, e.g.
            // cache a, b and fetched b, c, c add 2.
            if(oldlistIdarticle.size()!=0){
                for (int i=0;i<list.size();i++){
                    if(!oldlistIdarticle.contains(newlistIdarticle.get(i))){
                        nbArticle=nbArticle+1;
                    }
                }
            }
    }
//These 2 methods keep track of the existence of widgets
    @Override
    public void onEnabled(Context context) {
        // onEnabled runs when the first instance is placed and onDisabled when the last is
        // removed, so WIDGET_ACTIVE is true while any instance exists; commit writes synchronously
        // before the receiver returns.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("WIDGET_ACTIVE", true);
        editor.commit();
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context) {
        // Same key as onEnabled, set to false once the last instance is gone.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("WIDGET_ACTIVE", false);
        editor.commit();
        super.onDisabled(context);
    }

    private void setWidgetActive(boolean active) {
    }
}
