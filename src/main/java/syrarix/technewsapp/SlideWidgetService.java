/*
 * Runs a collection widget for SlideAppWidget whose items are news articles. The host gets a
 * WidgetItemFactory from onGetViewFactory, and the factory fills its article list in one of two
 * ways: it copies the list cached in MySingleton under the key "widgetarticlelist", or it sends a
 * Volley POST whose reply is parsed into Article objects, cached back into MySingleton and
 * signalled to the host. Item views show a title, a cover bitmap loaded synchronously with
 * Picasso, and the source name with a local time. Each item carries the article serialized as JSON
 * for the click intent. When there is no data and no network, the widget layout is switched to a
 * no-connection state.
 */
package syrarix.technewsapp;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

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
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Binds the widget host to a WidgetItemFactory and also offers a blocking reachability check.
 */
public class SlideWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Each bind gets a new factory built on the application context, so the factory does not
        // hold the service as its context.
        return new WidgetItemFactory(getApplicationContext(), intent);
    }

    /**
     * Returns true only when a network is active and connected and an HTTP GET to a fixed host
     * answers 200. It returns false when there is no network, on any other status code, or when an
     * exception is caught and printed.
     */
    public boolean checkInternetConnection() {
        //verify internet connection
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // Replaces the calling thread's StrictMode policy with one that permits everything, so the
        // blocking connect below can run on whatever thread calls this.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // check that a network is connected, then try to reach a known host
        if (conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isConnected()) {
            try {
                URL url = new URL("http://www.google.com");

                HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                // Only the connect timeout is set, to 10000 ms, so getResponseCode can still wait
                // on the read.
                urlc.setConnectTimeout(10000);
                urlc.connect();

                if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {

                    return true;
                }
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Supplies the item views for the widget's view flipper from articlelist, which is filled from
     * the MySingleton cache or from the network request in GetArticleNetwork.
     */
    class WidgetItemFactory implements RemoteViewsFactory {

        Handler handler = new Handler(Looper.getMainLooper());
        private int appWidgetId;
        private Context context;
        Bitmap mBitmap;
        private LruCache<String, Bitmap> mMemoryCache;

        private String nbArticle = null;
        private String lastIdArticle = null;
        /**
         * The items served by getCount and getViewAt. It is replaced by a copy in
         * onDataSetChanged, and cleared and refilled by GetArticleNetwork.
         */
        public List<Article> articlelist = new ArrayList<>();
        /**
         * The map handed to MySingleton. Its only key is "widgetarticlelist", mapped to this
         * factory's articlelist.
         */
        Map<String, List<Article>> hashArticle = new HashMap<>();


        /**
         * When online, starts an asynchronous fetch, and articlelist stays empty until the reply
         * arrives. When offline, it copies a non-empty cached list, or else switches the widget to
         * the no-connection layout.
         */
        WidgetItemFactory(Context context, Intent intent) {

            this.context = context;
            appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.slide_app_widget);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // The ids of every SlideAppWidget instance, so the visibility changes below reach all
            // of them, not just appWidgetId.
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, SlideAppWidget.class));
            if (NetworkVerif.haveNetworkConnection(context)) {
                GetArticleNetwork();
            } else {
                if (MySingleton.getInstance().getWidgetAricleList() != null) {
                    // A missing entry and an empty list are handled alike: both show the
                    // no-connection state.
                    if (MySingleton.getInstance().getWidgetAricleList().get("widgetarticlelist") == null || MySingleton.getInstance().getWidgetAricleList().get("widgetarticlelist").size() == 0) {
                        if (appWidgetIds != null && appWidgetIds.length > 0) {
                            widget.setViewVisibility(R.id.example_widget_view_flipper, View.INVISIBLE);
                            widget.setViewVisibility(R.id.widget_no_cnx, View.VISIBLE);
                            widget.setViewVisibility(R.id.origineBtn, View.VISIBLE);
                            widget.setViewVisibility(R.id.widget_empty_view, View.INVISIBLE);
                            widget.setViewVisibility(R.id.progressBar2, View.INVISIBLE);
                            // A partial update changes only the visibilities set here and keeps
                            // the rest of each widget's current state.
                            appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, widget);
                        }
                    } else {
                        // Copies the cached elements into this factory's own list rather than
                        // sharing the cached list object.
                        articlelist.addAll(MySingleton.getInstance().getWidgetAricleList().get("widgetarticlelist"));
                    }
                } else if (appWidgetIds != null && appWidgetIds.length > 0) {
                    widget.setViewVisibility(R.id.example_widget_view_flipper, View.INVISIBLE);
                    widget.setViewVisibility(R.id.widget_no_cnx, View.VISIBLE);
                    widget.setViewVisibility(R.id.origineBtn, View.VISIBLE);
                    widget.setViewVisibility(R.id.widget_empty_view, View.INVISIBLE);
                    widget.setViewVisibility(R.id.progressBar2, View.INVISIBLE);
                    appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, widget);
                }
            }
        }

        /**
         * Nothing happens here, because the initial load is already done in the constructor.
         */
        public void onCreate() {


        }

        /**
         * Reuses a non-empty cached list. An empty or missing cached list triggers a fetch only when
         * online, and the no-connection layout is shown only when there is no cache map at all and
         * no connection.
         */
        public void onDataSetChanged() {
            RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.slide_app_widget);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, SlideAppWidget.class));
            if (MySingleton.getInstance().getWidgetAricleList() != null) {
                if (MySingleton.getInstance().getWidgetAricleList().get("widgetarticlelist") != null) {
                    if (MySingleton.getInstance().getWidgetAricleList().get("widgetarticlelist").size() != 0) {
                        // A new ArrayList is taken so the factory stops sharing the cached list
                        // object that GetArticleNetwork stored in the map.
                        articlelist = new ArrayList<>(MySingleton.getInstance().getWidgetAricleList().get("widgetarticlelist"));
                    } else if (NetworkVerif.haveNetworkConnection(context)) {
                        // GetArticleNetwork clears articlelist at once, so getCount returns 0
                        // until the asynchronous reply refills the list.
                        GetArticleNetwork();
                    }
                } else if (NetworkVerif.haveNetworkConnection(context)) {
                    GetArticleNetwork();
                }
            } else if (NetworkVerif.haveNetworkConnection(context)) {
                GetArticleNetwork();
            } else if (appWidgetIds != null && appWidgetIds.length > 0) {
                widget.setViewVisibility(R.id.example_widget_view_flipper, View.INVISIBLE);
                widget.setViewVisibility(R.id.widget_no_cnx, View.VISIBLE);
                widget.setViewVisibility(R.id.origineBtn, View.VISIBLE);
                widget.setViewVisibility(R.id.widget_empty_view, View.INVISIBLE);
                widget.setViewVisibility(R.id.progressBar2, View.INVISIBLE);
                appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, widget);
            }
        }

        public void onDestroy() {

        }

        public int getCount() {
            // Caps the items shown at 20. For example, 35 articles give 20 items and 7 articles
            // give 7.
            return Math.min(20, articlelist.size());
        }

        /**
         * Builds one item. Picasso's get() below blocks while it downloads, which the
         * RemoteViewsFactory contract allows because the host calls this off the main thread.
         */
        public RemoteViews getViewAt(int position) {
            RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.item_slide_widget);
            // With an empty list, a blank item layout is returned with no text, image or click
            // extras.
            if (articlelist.size() != 0) {
                view.setTextViewText(R.id.title, articlelist.get(position).getTitle());
                if (articlelist.get(position).getCover() != null && !articlelist.get(position).getCover().isEmpty()) {
                    Log.e("image", articlelist.get(position).getCover());
                    try {
                        // If the download throws IOException, the image view is left without a
                        // bitmap rather than falling back to the default drawable.
                        view.setImageViewBitmap(R.id.imgactual, Picasso.get().load(articlelist.get(position).getCover()).get());
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                } else {
                    view.setImageViewResource(R.id.imgactual, R.drawable.image_defaut);
                }
                // The parsed string is read in the default time zone, shifted by utcToLocal and
                // shown as HH:mm. For example, "... 08:15:00" in a zone at UTC+2 shows as 10:15.
                // If parsing fails, the raw string is shown instead.
                String time = articlelist.get(position).getParsed();
                Date d = null;
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
                if (time != null) {
                    try {
                        d = simpleDateFormat.parse(time);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    if (d != null) {
                        // Timestamp extends Date, so it can be passed straight to utcToLocal.
                        Timestamp timestamp = new Timestamp(d.getTime());

                        Date finalDate = utcToLocal(timestamp);
                        // Format the String
                        time = formatter.format(finalDate);
                    }
                }
                view.setTextViewText(R.id.title_site, articlelist.get(position).getSourceName() + "  " + time);

                // Create a bundle to pass extra information with the intent
                Bundle extras = new Bundle();
                Gson gson = new Gson();
                // The whole Article is serialized as JSON into the "articleModel" extra, so the
                // receiver can rebuild it without another request.
                String articleModel = gson.toJson(articlelist.get(position));
                extras.putString("articleModel", articleModel);
                Intent fillInIntent = new Intent();
                fillInIntent.putExtras(extras);
                // The card and the image carry the same fill-in extras, so a tap on either one
                // opens the same article through the collection's click template.
                view.setOnClickFillInIntent(R.id.cardView, fillInIntent);
                view.setOnClickFillInIntent(R.id.imgactual, fillInIntent);
            }


            return view;
        }

        public Bitmap getBitmapFromMemCache(String key) {
            return mMemoryCache.get(key);
        }

        public RemoteViews getLoadingView() {

            // This layout is shown in place of an item while getViewAt is still building it.
            return new RemoteViews(context.getPackageName(),
                    R.layout.loading_remoteview);
        }

        public int getViewTypeCount() {

            // It must match the layouts getViewAt returns, and that is always item_slide_widget.
            return 1;
        }

        public long getItemId(int position) {
            // The position is used as the id, so the same position keeps the same id after a
            // reload even when the article there changes.
            return position;
        }

        public boolean hasStableIds() {

            return true;
        }


        /**
         * Sends a POST with a "categories" form field and a "token" header. The reply replaces
         * articlelist, is cached in MySingleton, makes the flipper visible and, when it is not
         * empty, asks the host to reload.
         */
        private void GetArticleNetwork() {
            String tag_json_array = "json_array_req";
            ArrayList<Article> list = new ArrayList<>();
            // Clears articlelist now rather than in the reply, so the widget shows no items while
            // the request is pending.
            articlelist.clear();
            list.clear();
            StringRequest articleReq = new StringRequest(Request.Method.POST,
                    "https://news-backend.example/Resources/widget", new Response.Listener < String > () {

                @Override
                public void onResponse(String response) {
                    try {
                        // The reply must be a JSON array. Each element is mapped to an Article by
                        // Gson, and a JSONException keeps the elements parsed before it.
                        JSONArray obj = new JSONArray(response);

                        Gson gson = new Gson();
                        for (int i = 0; i < obj.length(); i++) {
                            Article newArt = gson.fromJson(obj.getJSONObject(i).toString(), Article.class);
                            list.add(newArt);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Clears again before the copy, so only this reply's articles remain in the
                    // list.
                    articlelist.clear();
                    articlelist.addAll(list);
                    // The map stores this same articlelist object, so MySingleton and this factory
                    // share one list until onDataSetChanged copies it.
                    hashArticle.put("widgetarticlelist", articlelist);
                    // Stores the map, so a later onDataSetChanged or a new factory can reuse this
                    // list without a request.
                    MySingleton.getInstance().setWidgetAricleList(hashArticle);
                    RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.slide_app_widget);
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, SlideAppWidget.class));
                    // Switches every instance from the loading or no-connection state to the
                    // flipper.
                    if (appWidgetIds != null && appWidgetIds.length > 0) {
                        widget.setViewVisibility(R.id.progressBar2, View.INVISIBLE);
                        widget.setViewVisibility(R.id.example_widget_view_flipper, View.VISIBLE);
                        widget.setViewVisibility(R.id.widget_no_cnx, View.INVISIBLE);
                        widget.setViewVisibility(R.id.origineBtn, View.INVISIBLE);
                        widget.setViewVisibility(R.id.widget_empty_view, View.INVISIBLE);
                        widget.setViewVisibility(R.id.progressBar2, View.INVISIBLE);
                        appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, widget);
                        // Makes the host call onDataSetChanged and redraw the items from the new
                        // list. An empty reply asks for no reload, which would fetch again.
                        if (!articlelist.isEmpty()) {
                            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.example_widget_view_flipper);
                        }
                    }

                }
            },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Every branch is empty, so on failure articlelist stays cleared and
                            // the widget layout is not changed.
                            if (error instanceof TimeoutError || error instanceof NoConnectionError) {

                            } else if (error instanceof AuthFailureError) {

                            } else if (error instanceof ServerError) {

                            } else if (error instanceof NetworkError) {

                            } else if (error instanceof ParseError) {

                            }
                        }
                    }
            ) {
                @Override
                protected Map < String, String > getParams() {
                    Map < String, String > params = new HashMap < > ();
                    // The category list is sent as the single string produced by its toString.
                    params.put("categories", BaseActivity.getListCategory().toString());
                    return params;
                }

                @Override
                //pass Token
                public Map < String, String > getHeaders() throws AuthFailureError {
                    Map < String, String > headers = new HashMap < > ();
                    // The token from BaseActivity is sent under the header name "token".
                    headers.put("token", BaseActivity.geTokenDB());
                    return headers;
                }

                @Override
                public Priority getPriority() {
                    // In Volley, HIGH priority requests are taken from the queue before NORMAL
                    // ones.
                    return Priority.HIGH;
                }
            };
            // Sets a 5000 ms initial timeout while keeping Volley's default retry count and
            // backoff multiplier.
            articleReq.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // Queued on the shared AppController request queue under the tag "json_array_req".
            AppController.getInstance().addToRequestQueue(articleReq, tag_json_array);
        }
        /**
         * Adds the default zone's offset at that instant, including daylight saving, to the epoch
         * millis. For example, an offset of 3600000 ms (UTC+1) moves the time one hour later.
         */
        public Date utcToLocal(Date d) {
            long dateAsLong = d.getTime();
            TimeZone timeZone = TimeZone.getDefault();
            long timeZoneOffset = timeZone.getOffset(dateAsLong);
            long localDateAsLong = dateAsLong + timeZoneOffset;
            Date localDate = new Date(localDateAsLong);
            return localDate;
        }

    }
}
