/*
 * Runs a home-screen widget that shows a stack of articles fetched over HTTP for the user's chosen
 * categories, and switches between that stack, an empty-setup message and a no-connection message.
 * onUpdate builds the layout and wires the clicks: the logo and empty text open BaseActivity, the
 * refresh and origin buttons broadcast REFRESH_ACTION back to this provider, and stack items
 * broadcast ACTION_DETAIL. onReceive routes each broadcast by action; the update and refresh paths
 * check BaseActivity's flag, category list and the network before calling GetArticleNetwork. The
 * response handler counts new ids against the list cached in MySingleton under "widgetarticlelist"
 * through checkNewarticle, which must run before that cache is replaced. It then stores the
 * fetched articles and tells the stack to reload through notifyAppWidgetViewDataChanged.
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
import org.json.JSONObject;

/**
 * Implementation of App Widget functionality.
 */
public class BlackListWidget extends AppWidgetProvider {
    private static final String SYNC_CLICKED = "automaticWidgetSyncButtonClick";
    public static final String EXTRA_ITEM_POSITION ="extraItemPosition";
    /**
     * ACTION_DETAIL, REFRESH_ACTION, REFRESH_CHANGE_LANGUAGE and REFRESH_ACTION_APP are the
     * actions onReceive dispatches on; REFRESH_ACTION_APP is also the action of the activity
     * intent opened from the logo.
     */
    public static final String ACTION_DETAIL = "actionDetail";
    public static final String REFRESH_ACTION = "REFRESH_ACTION";
    public static final String REFRESH_CHANGE_LANGUAGE = "refresh_langauge_change";
    public static final String REFRESH_ACTION_APP = "OPEN_APP";
    /**
     * Extra key that carries the clicked article's string from the item broadcast into the
     * BaseActivity intent.
     */
    public static final String ARTICLE_ITEM = "articleModel";
    /**
     * Fetched articles, filled from list after each response, passed to checkNewarticle and, when
     * nothing is cached yet, put into hashArticle.
     */
    public  List<Article> articlelist = new ArrayList<>();
    /**
     * Shared RemoteViews reassigned by onUpdate, onReceive and refreshWidget; RemoteViews queues
     * its actions, so each partiallyUpdateAppWidget call in refreshWidget resends every visibility
     * change made earlier on the same object.
     */
    public RemoteViews views;
    final ArrayList<String> listIdCat = new ArrayList<>();
    String lang = null;
    String language;
    /**
     * Articles parsed from the latest response; it is cleared before each parse, so each parse
     * starts empty.
     */
    final ArrayList<Article> list = new ArrayList<>();
    String tag_json_arry = "json_array_req";
    public List<Article> listarticle = new ArrayList<>();
    /**
     * Map handed to MySingleton.setWidgetAricleList; the only key used with it is
     * "widgetarticlelist".
     */
    Map<String,List<Article>> hashArticle = new HashMap<>();
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Count of fetched ids missing from the cached list, raised by checkNewarticle and never reset
     * in this class; 0 selects the no_refresh_news branch of the response handler.
     */
    private int nbArticle;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        //for widget locale
        // The locale is applied before any getString call below, so every widget text comes out in
        // the chosen language.
        LocaleManager.setNewLocale(context, BaseActivity.getFlag());
        // Each widget instance gets its own adapter intent, though every PendingIntent below is
        // created with request code 0.
        for (int appWidgetId : appWidgetIds) {
            Intent intent = new Intent(context, BaseActivity.class);
            intent.setAction(REFRESH_ACTION_APP);
            intent.putExtra("updateWidget", "updateWidget");
            // Opens BaseActivity with the updateWidget extra; this is the target of both the logo
            // and the empty-list text.
            PendingIntent appIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Intent detailIntent = new Intent(context,BlackListWidget.class);
            detailIntent.setAction(ACTION_DETAIL);
            detailIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Broadcasts back to this provider; as the stack's pending intent template, each item
            // click arrives in onReceive as ACTION_DETAIL, combined with the fill-in extras the
            // clicked item supplies.
            PendingIntent intDetail = PendingIntent.getBroadcast(context,0,detailIntent,PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent syncPendingIntent;

            Intent serviceIntent = new Intent(context,BlackListWidgetService.class);
            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Writing the intent's own URI into its data makes intents for different widget ids
            // compare as different, so the system keeps a separate remote adapter binding per
            // widget instead of reusing one.
            serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
            PendingIntent.getBroadcast(context, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent refreshIntent = new Intent(context, BlackListWidget.class);
            refreshIntent.setAction(REFRESH_ACTION);
            // The refresh broadcast carries every id, but refreshWidget looks the ids up again
            // from AppWidgetManager and only checks that extras exist.
            refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
            syncPendingIntent = PendingIntent.getBroadcast(context, 0, refreshIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
             views = new RemoteViews(context.getPackageName(),
                    R.layout.geek_tech_widget_dark);
            views.setTextViewText(R.id.appwidget_title,(context.getResources().getString(R.string.widget_title)));
            views.setTextViewText(R.id.update_text,context.getResources().getString(R.string.widget_new_article));
            views.setTextViewText(R.id.widget_empty_list,context.getResources().getString(R.string.widget_empty));
            views.setTextViewText(R.id.widget_no_cnx,context.getResources().getString(R.string.widget_no_cnx));
            views.setTextViewText(R.id.origineBtn,context.getResources().getString(R.string.btn_alert));
            views.setOnClickPendingIntent(R.id.logo,appIntent);
            // Both buttons send REFRESH_ACTION, so the origin button shown with the no-connection
            // message works as a retry.
            views.setOnClickPendingIntent(R.id.origineBtn, syncPendingIntent);
            views.setOnClickPendingIntent(R.id.refresh_btn, syncPendingIntent);
            // The empty-list text starts hidden; onReceive and refreshWidget show it when the flag
            // or the category list is missing.
            views.setViewVisibility(R.id.widget_empty_list, View.INVISIBLE);
            views.setOnClickPendingIntent(R.id.widget_empty_list, appIntent);
            // The stack's items are supplied by BlackListWidgetService, reached through this
            // intent.
            views.setRemoteAdapter( R.id.example_widget_stack_view, serviceIntent);
            views.setPendingIntentTemplate(R.id.example_widget_stack_view,
                    intDetail);
            // A full update replaces the whole layout; every later change in this class uses
            // partial updates that touch only the listed views.
            appWidgetManager.updateAppWidget(appWidgetId, views);

        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive dispatches the standard widget broadcasts to onUpdate, onEnabled,
        // onDisabled and onDeleted, so on ACTION_APPWIDGET_UPDATE the layout is already rebuilt
        // before the checks below run.
        super.onReceive(context, intent);
        final String action = intent.getAction();
        if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            views = new RemoteViews(context.getPackageName(), R.layout.geek_tech_widget_dark);
             final Bundle bundle = intent.getExtras();
            AppWidgetManager appWidgetMgr = AppWidgetManager.getInstance(context);
            if (bundle != null) {
                int[] appWidgetIds = appWidgetMgr.getAppWidgetIds(new ComponentName(context, BlackListWidget.class));
               // A missing flag or an empty category list shows the empty-list text in place of
               // the stack; with both set but no network, nothing changes here and the stack keeps
               // what it showed.
               if(BaseActivity.getFlag()==null||BaseActivity.getListCategory()==null || BaseActivity.getListCategory().size()==0){
                   views.setViewVisibility(R.id.widget_empty_list,View.VISIBLE);
                   views.setViewVisibility(R.id.widget_no_cnx,View.INVISIBLE);
                   views.setViewVisibility(R.id.origineBtn,View.INVISIBLE);
                   views.setViewVisibility(R.id.example_widget_stack_view,View.INVISIBLE);
                   appWidgetMgr.partiallyUpdateAppWidget(appWidgetIds, views);
              }else {
                   if(NetworkVerif.haveNetworkConnection(context)){
                       GetArticleNetwork(context);
                   }

               }
            }
        }
        // A language change redraws the widget through onUpdate, then notifyAppWidgetViewDataChanged
        // makes the stack's factory reload its items.
        if (action.equals(REFRESH_CHANGE_LANGUAGE)) {
            views = new RemoteViews(context.getPackageName(), R.layout.geek_tech_widget_dark);
            final Bundle bundle = intent.getExtras();
            AppWidgetManager appWidgetMgr = AppWidgetManager.getInstance(context);
            if (bundle != null) {
                int[] appWidgetIds = appWidgetMgr.getAppWidgetIds(new ComponentName(context, BlackListWidget.class));
                onUpdate(context, appWidgetMgr, appWidgetIds);
                appWidgetMgr.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.example_widget_stack_view);
            }
        }

        // The article extra is forwarded unchanged; FLAG_ACTIVITY_NEW_TASK is needed because an
        // activity started from a receiver's context has no task to join.
        if (intent.getAction().equals(ACTION_DETAIL)) {
            String article = intent.getStringExtra(ARTICLE_ITEM);
             Intent intentRedirect = new Intent(context, BaseActivity.class);
            intentRedirect.putExtra(ARTICLE_ITEM, article);
            intentRedirect.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentRedirect);
            
        }
        if (intent.getAction().equals(REFRESH_ACTION_APP)) {
            Intent intentRedirect = new Intent(context, BaseActivity.class);
            intentRedirect.putExtra("updateWidget","updateWidget");
            intentRedirect.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentRedirect);
        }

        if (intent.getAction().equals(REFRESH_ACTION)) {
            refreshWidget(context, intent);
        }

    }

    /**
     * Handles the refresh button: shows the progress bar at once, then ends in one of four states:
     * no flag, no categories, online fetch, or offline with or without cached articles.
     */
    public void refreshWidget(final Context mContext,Intent intent){
        views = new RemoteViews(mContext.getPackageName(), R.layout.geek_tech_widget_dark);
        final Bundle bundle = intent.getExtras();
        AppWidgetManager appWidgetMgr = AppWidgetManager.getInstance(mContext);
        if (bundle != null) {
            int[] appWidgetId = appWidgetMgr.getAppWidgetIds(new ComponentName(mContext, BlackListWidget.class));
            if (appWidgetId != null && appWidgetId.length > 0) {
                // The spinner replaces the refresh button so the click is visibly taken before any
                // check runs.
                views.setViewVisibility(R.id.progressBar2, View.VISIBLE);
                views.setViewVisibility(R.id.refresh_btn, View.INVISIBLE);
                appWidgetMgr.partiallyUpdateAppWidget(appWidgetId,views);
            }
            // No flag and no categories both lead to the same empty-list state, with the spinner
            // swapped back for the refresh button.
            if(BaseActivity.getFlag()==null) {
                views.setViewVisibility(R.id.widget_empty_list,View.VISIBLE);
                views.setViewVisibility(R.id.widget_no_cnx,View.INVISIBLE);
                views.setViewVisibility(R.id.origineBtn,View.INVISIBLE);
                views.setViewVisibility(R.id.progressBar2, View.INVISIBLE);
                views.setViewVisibility(R.id.refresh_btn, View.VISIBLE);
                views.setViewVisibility(R.id.example_widget_stack_view,View.INVISIBLE);
                appWidgetMgr.partiallyUpdateAppWidget(appWidgetId,views);

            }else {

                if(BaseActivity.getListCategory()==null || BaseActivity.getListCategory().size()==0){
                    views.setViewVisibility(R.id.widget_empty_list,View.VISIBLE);
                    views.setViewVisibility(R.id.widget_no_cnx,View.INVISIBLE);
                    views.setViewVisibility(R.id.origineBtn,View.INVISIBLE);
                    views.setViewVisibility(R.id.progressBar2, View.INVISIBLE);
                    views.setViewVisibility(R.id.refresh_btn, View.VISIBLE);
                    views.setViewVisibility(R.id.example_widget_stack_view,View.INVISIBLE);
                    appWidgetMgr.partiallyUpdateAppWidget(appWidgetId,views);
                }else {

                    // The request is asynchronous, so the spinner is hidden right after it is
                    // queued, not when the response arrives; the response handler sets the final
                    // layout.
                    if(NetworkVerif.haveNetworkConnection(mContext)){
                        GetArticleNetwork(mContext);
                        if (appWidgetId != null && appWidgetId.length > 0) {
                            views.setViewVisibility(R.id.progressBar2, View.INVISIBLE);
                            views.setViewVisibility(R.id.refresh_btn, View.VISIBLE);
                            appWidgetMgr.partiallyUpdateAppWidget(appWidgetId,views);
                        }
                    }else {
                        // Offline with nothing cached is the only case that swaps the stack for
                        // the no-connection message; with cached articles the stack keeps showing
                        // them.
                        if (MySingleton.getInstance().getWidgetAricleList()==null || MySingleton.getInstance().getWidgetAricleList().get("widgetarticlelist") == null
                                || MySingleton.getInstance().getWidgetAricleList().get("widgetarticlelist").size() == 0) {
                            showConnectionMessage(mContext);

                        }
                        if (appWidgetId != null && appWidgetId.length > 0) {
                            views.setViewVisibility(R.id.progressBar2, View.INVISIBLE);
                            views.setViewVisibility(R.id.refresh_btn, View.VISIBLE);
                            appWidgetMgr.partiallyUpdateAppWidget(appWidgetId,views);
                        }
                    }
                }

            }
        }
    }
    /**
     * Uses its own RemoteViews rather than the shared field, so this update carries only the six
     * visibility changes below.
     */
    private void showConnectionMessage(final Context mContext) {
        final RemoteViews views = new RemoteViews(mContext.getPackageName(),R.layout.geek_tech_widget_dark);
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
        final int[] appWidgetId = appWidgetManager.getAppWidgetIds(new ComponentName(mContext, BlackListWidget.class));

         if (appWidgetId != null && appWidgetId.length > 0) {
            views.setViewVisibility(R.id.example_widget_stack_view,View.INVISIBLE);
            views.setViewVisibility(R.id.widget_no_cnx,View.VISIBLE);
            // The origin button shown here sends REFRESH_ACTION, so tapping it reruns
            // refreshWidget.
            views.setViewVisibility(R.id.origineBtn,View.VISIBLE);
            views.setViewVisibility(R.id.widget_empty_list,View.INVISIBLE);
            views.setViewVisibility(R.id.progressBar2, View.INVISIBLE);
            views.setViewVisibility(R.id.refresh_btn, View.VISIBLE);
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId,views);
        }

    }

    /**
     * The system calls onEnabled when the first instance of this widget is placed; WIDGET_ACTIVE
     * is set true, and commit writes it synchronously.
     */
    @Override
    public void onEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("WIDGET_ACTIVE", true);
        editor.commit();
        super.onEnabled(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
    }

    @Override
    public void onDisabled(Context context) {
        // Called when the last instance is removed, so WIDGET_ACTIVE becomes false only once no
        // widget remains.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("WIDGET_ACTIVE", false);
        editor.commit();
        super.onDisabled(context);
    }

    private void setWidgetActive( boolean isActive){

    }

    /**
     * Posts the category list with a token header, then on response parses the JSON array into
     * Article objects and updates the cache and the widget.
     */
    private void GetArticleNetwork(final Context context) {
        list.clear();
        articlelist.clear();
        // The listener runs on the main thread, which is where Volley delivers responses, so the
        // Handler created inside it posts to the main looper.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://widget-api.example/Resources/widget", new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    // Each array element is turned back into a string and mapped onto Article by
                    // Gson field names.
                    JSONArray jsonArray = new JSONArray(response);
                    Gson gson = new Gson();
                    list.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject dataObj = jsonArray.getJSONObject(i);
                        Article article = gson.fromJson(dataObj.toString(), Article.class);
                        list.add(article);

                    }
                } catch (JSONException e) {
                    // On a JSONException the articles parsed before the bad element stay in list;
                    // for example, a malformed third element leaves two articles. A response that
                    // is not an array leaves list empty.
                    e.printStackTrace();

                }
                articlelist.addAll(list);
                // checkNewarticle must read the cached ids before any branch below replaces the
                // cache, or every fetched id would already be present and nbArticle would stay 0.
                checkNewarticle(articlelist);
                // No cache map yet counts as a first load: the fetched list becomes the cache and
                // the stack is shown and told to reload without any new-article banner.
                if(MySingleton.getInstance().getWidgetAricleList()==null || MySingleton.getInstance().getWidgetAricleList().size()==0) {
                    hashArticle.put("widgetarticlelist", articlelist);
                    MySingleton.getInstance().setWidgetAricleList(hashArticle);
                    final RemoteViews views = new RemoteViews(context.getPackageName(),
                            R.layout.geek_tech_widget_dark);
                    final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, BlackListWidget.class));
                    views.setViewVisibility(R.id.example_widget_stack_view,View.VISIBLE);
                    views.setViewVisibility(R.id.progressBar2, View.INVISIBLE);
                    views.setViewVisibility(R.id.refresh_btn, View.VISIBLE);
                    views.setViewVisibility(R.id.widget_no_cnx,View.INVISIBLE);
                    views.setViewVisibility(R.id.origineBtn,View.INVISIBLE);
                    views.setViewVisibility(R.id.widget_empty_list,View.INVISIBLE);
                    appWidgetManager.partiallyUpdateAppWidget(appWidgetIds,views);
                    appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds,R.id.example_widget_stack_view);
                }else {
                    if (MySingleton.getInstance().getWidgetAricleList().get("widgetarticlelist").size() != 0) {
                        // New articles were found, so the fetched articles replace the cached
                        // list, which is cleared only after checkNewarticle has read its ids.
                        if(nbArticle!=0){
                            // The cached list object is emptied and refilled in place, so other
                            // code holding it through MySingleton sees the new articles.
                            MySingleton.getInstance().getWidgetAricleList().get("widgetarticlelist").clear();
                            articlelist.addAll(0,list);
                            MySingleton.getInstance().getWidgetAricleList().get("widgetarticlelist").addAll(0,list);
                            final RemoteViews views = new RemoteViews(context.getPackageName(),
                                    R.layout.geek_tech_widget_dark);
                            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                            final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, BlackListWidget.class));
                            if (appWidgetIds != null && appWidgetIds.length > 0) {
                                views.setViewVisibility(R.id.example_widget_stack_view,View.VISIBLE);
                                views.setViewVisibility(R.id.widget_empty_list, View.INVISIBLE);
                                views.setViewVisibility(R.id.appwidget_title, View.INVISIBLE);
                                views.setViewVisibility(R.id.update_text, View.VISIBLE);
                                views.setViewVisibility(R.id.progressBar2, View.INVISIBLE);
                                views.setViewVisibility(R.id.refresh_btn, View.VISIBLE);
                                // The banner reads the count then the widget_new_article string;
                                // for example, with cached ids {a, b, c} and fetched {d, e, a},
                                // nbArticle is 2 and the banner starts with "2 ".
                                views.setTextViewText(R.id.update_text, String.valueOf(nbArticle) + " " + context.getApplicationContext().getResources().getString(R.string.widget_new_article));
                                views.setInt(R.id.update_text, "setBackgroundResource", R.drawable.back_text_update_widget);
                                appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, views);
                                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.example_widget_stack_view);
                            }
                            // After 2000 ms the stack jumps to its first item and the title
                            // replaces the banner; the runnable reuses the same views, so the
                            // update also resends the banner-time actions before overriding them.
                            new android.os.Handler().postDelayed(
                                    new Runnable() {
                                        public void run() {
                                            if (appWidgetIds != null && appWidgetIds.length > 0) {
                                                views.setDisplayedChild(R.id.example_widget_stack_view, 0);
                                                views.setViewVisibility(R.id.appwidget_title, View.VISIBLE);
                                                views.setViewVisibility(R.id.update_text, View.INVISIBLE);
                                                views.setViewVisibility(R.id.example_widget_stack_view,View.VISIBLE);
                                                views.setViewVisibility(R.id.progressBar2, View.INVISIBLE);
                                                views.setViewVisibility(R.id.refresh_btn, View.VISIBLE);
                                                views.setViewVisibility(R.id.widget_no_cnx,View.INVISIBLE);
                                                views.setViewVisibility(R.id.origineBtn,View.INVISIBLE);
                                                views.setViewVisibility(R.id.widget_empty_list,View.INVISIBLE);
                                                appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, views);

                                            }
                                        }
                                    },
                                    2000);
                        }
                        else {
                            // Nothing new: the cache stays as it was and a no_refresh_news banner
                            // shows for 2000 ms before the title returns.
                            final RemoteViews views = new RemoteViews(context.getPackageName(),
                                    R.layout.geek_tech_widget_dark);
                            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                            final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, BlackListWidget.class));
                            if (appWidgetIds != null && appWidgetIds.length > 0) {
                                views.setViewVisibility(R.id.example_widget_stack_view,View.VISIBLE);
                                views.setViewVisibility(R.id.widget_empty_list, View.INVISIBLE);
                                views.setViewVisibility(R.id.appwidget_title, View.INVISIBLE);
                                views.setViewVisibility(R.id.update_text, View.VISIBLE);
                                views.setViewVisibility(R.id.progressBar2, View.INVISIBLE);
                                views.setViewVisibility(R.id.refresh_btn, View.VISIBLE);
                                views.setViewVisibility(R.id.widget_no_cnx,View.INVISIBLE);
                                views.setViewVisibility(R.id.origineBtn,View.INVISIBLE);
                                views.setTextViewText(R.id.update_text, context.getResources().getString(R.string.no_refresh_news));
                                views.setInt(R.id.update_text, "setBackgroundResource", R.drawable.back_text_widget);

                                appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, views);
                            }

                            new android.os.Handler().postDelayed(
                                    new Runnable() {
                                        public void run() {
                                            views.setViewVisibility(R.id.appwidget_title, View.VISIBLE);
                                            views.setViewVisibility(R.id.update_text, View.INVISIBLE);
                                            appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, views);
                                        }
                                    },
                                    2000);
                        }

                    } else if (MySingleton.getInstance().getWidgetAricleList().get("widgetarticlelist").size() == 0) {
                        hashArticle.put("widgetarticlelist", articlelist);
                        MySingleton.getInstance().setWidgetAricleList(hashArticle);
                        final RemoteViews views = new RemoteViews(context.getPackageName(),
                                R.layout.geek_tech_widget_dark);
                        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                        final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, BlackListWidget.class));
                        views.setViewVisibility(R.id.example_widget_stack_view,View.VISIBLE);
                        views.setViewVisibility(R.id.progressBar2, View.INVISIBLE);
                        views.setViewVisibility(R.id.refresh_btn, View.VISIBLE);
                        views.setViewVisibility(R.id.widget_no_cnx,View.INVISIBLE);
                        views.setViewVisibility(R.id.origineBtn,View.INVISIBLE);
                        views.setViewVisibility(R.id.widget_empty_list,View.INVISIBLE);
                        appWidgetManager.partiallyUpdateAppWidget(appWidgetIds,views);
                        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds,R.id.example_widget_stack_view);

                    }
                }
            }

        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {



                if (error instanceof TimeoutError) {

                } else if (error instanceof NoConnectionError) {

                } else if (error instanceof AuthFailureError) {

                } else if (error instanceof ServerError) {

                } else if (error instanceof NetworkError) {

                } else if (error instanceof ParseError) {

                }
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The categories are sent as the list's toString() form; for a standard Java list
                // holding 1 and 4 that is "[1, 4]".
                params.put("categories", BaseActivity.getListCategory().toString());
                return params;
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // The token is read when Volley builds the request, not when GetArticleNetwork is
                // called.
                headers.put("token", BaseActivity.geTokenDB());
                return headers;
            }
            @Override
            public Priority getPriority() {
                // HIGH lets this request be taken ahead of lower-priority requests waiting in the
                // same queue.
                return Priority.HIGH;
            }


        };
        // A 5000 ms timeout with one retry; Volley adds timeout times the multiplier on each
        // retry, so with 1.0 the retry waits 10000 ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000,1, 1.0f));
        AppController.getInstance().addToRequestQueue(stringRequest, tag_json_arry);

    }
    /**
     * Adds to nbArticle the number of fetched ids absent from the cached list; each lookup scans
     * the old id list, so the cost grows with both list sizes.
     */
    private void checkNewarticle(List<Article> list) {

        final List<String> oldlistIdarticle = new ArrayList<>();
        final List<String> newlistIdarticle = new ArrayList<>();
        int i=0;
        // Without a cache map the old id list stays empty.
        if(MySingleton.getInstance().getWidgetAricleList()!=null && MySingleton.getInstance().getWidgetAricleList().size()!=0){
            for (int j = 0; j < MySingleton.getInstance().getWidgetAricleList().get("widgetarticlelist").size(); j++) {
                oldlistIdarticle.add(MySingleton.getInstance().getWidgetAricleList().get("widgetarticlelist").get(j).getId());
            }
        }

        for (int j = 0; j < list.size(); j++) {
            newlistIdarticle.add(list.get(j).getId());
        }
        // With no cached ids nothing is counted, so a first load never reports new articles; a
        // fetched id that appears twice and is not cached counts twice.
        if(oldlistIdarticle.size()!=0) {
            while (i < newlistIdarticle.size()) {
                if (!oldlistIdarticle.contains(newlistIdarticle.get(i))) {
                nbArticle++;
                    }
                i++;
            }
        }
    }



}
