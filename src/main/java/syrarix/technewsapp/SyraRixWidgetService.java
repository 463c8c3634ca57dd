/*
 * Supplies the article stack of the SyraRixWidget widgets through a RemoteViewsFactory. The
 * factory loads articles either from the web service, as a POST with the selected categories and a
 * token, or from the list shared in MySingleton under widgetarticlelist. When neither yields
 * articles, it switches every widget to an empty-list or no-connection state. The network callback
 * stores the articles, publishes them and asks the widgets to reload, which triggers
 * onDataSetChanged; getCount and getViewAt then render articlelist as cards with title, cover,
 * source and local time. The service also offers a blocking reachability check.
 */
package syrarix.technewsapp;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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

public class SyraRixWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {

        // Each call creates a new factory bound to the application context and to the widget id in
        // the intent.
        return new WidgetItemFactory(getApplicationContext(), intent);
    }

   /**
    * Holds the article state of one factory. articlelist is written by the constructor, the
    * network callback, onDataSetChanged and onDestroy, and read by getCount and getViewAt.
    */
   class WidgetItemFactory implements RemoteViewsFactory {
        String language;
        Bitmap mBitmap;
        private LruCache<String, Bitmap> mMemoryCache;
        Handler handler = new Handler(Looper.getMainLooper());
        String tag_json_arry = "json_array_req";
        final ArrayList<String> listIdCat = new ArrayList<>();
        final ArrayList<String> ListIdSource = new ArrayList<>();
        String lang = null;
        /**
         * Staging buffer for parsed response items; it is cleared before each request and again
         * when each response arrives.
         */
        final ArrayList<Article> list = new ArrayList<>();
        public List<Article> articlelist = new ArrayList<>();
        public List<Article> listarticle = new ArrayList<>();
        /**
         * Published to MySingleton as the shared map; widgetarticlelist is the only key put into
         * it here.
         */
        Map<String, List<Article>> hashArticle = new HashMap<>();
        private Context context = null;
        private int appWidgetId;
        private int nbArticle;
        final ArrayList<Article> listCached = new ArrayList<>();
        ArrayList<Article> articleSaved = new ArrayList<>();
        private String lastIdArticle = null;

        /**
         * Chooses the first load. With no categories, the widgets show the empty-list state.
         * Online, a request is sent and articlelist stays empty until it answers. Offline, a
         * non-empty shared list is appended to articlelist, while a missing map, a missing key or
         * an empty list shows the no-connection state.
         */
        WidgetItemFactory(Context context, Intent intent) {
            this.context = context;
            this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            if (BaseActivity.getListCategory() == null || BaseActivity.getListCategory().size() == 0) {
                showEmptyList();
            } else {
                if (NetworkVerif.haveNetworkConnection(context)) {
                    //c'est au niveau de cette fonction qu'on recupère la liste des articles
                    GetArticleNetwork();
                } else if (MySingleton.getInstance().getWidgetAricleList() != null) {
                    if (MySingleton.getInstance().getWidgetAricleList().get("widgetarticlelist") != null) {
                        if (MySingleton.getInstance().getWidgetAricleList().get("widgetarticlelist").size() != 0) {
                            articlelist.addAll(MySingleton.getInstance().getWidgetAricleList().get("widgetarticlelist"));
                        } else {

                            showConnectionMessage();
                        }
                    } else {
                        showConnectionMessage();
                    }
                } else {
                    showConnectionMessage();
                }
            }
        }


        /**
         * Keeps the first bitmap stored under a key; a later call with the same key leaves the
         * cached one in place.
         */
        public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
            if (getBitmapFromMemCache(key) == null) {
                mMemoryCache.put(key, bitmap);
            }
        }

        public Bitmap getBitmapFromMemCache(String key) {
            return mMemoryCache.get(key);
        }

        /**
         * Applies to every SyraRixWidget instance, not only appWidgetId. Shows the empty-list
         * text and the refresh button, and hides the stack, the connection message and origineBtn.
         */
        private void showEmptyList() {
            RemoteViews remoteViews = new RemoteViews(
                    context.getPackageName(), R.layout.geek_tech_widget);
            AppWidgetManager appWidgetManager = AppWidgetManager
                    .getInstance(context);
            ComponentName thisWidget = new ComponentName(context,
                    SyraRixWidget.class);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

            if (appWidgetIds != null && appWidgetIds.length > 0) {
                remoteViews.setViewVisibility(R.id.example_widget_stack_view, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.widget_no_cnx, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.origineBtn, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.widget_empty_list, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.progressBar2, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.refresh_btn, View.VISIBLE);
                appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, remoteViews);
            }

        }

        /**
         * Like showEmptyList, but shows the no-connection text and origineBtn and hides the
         * empty-list text, again on every SyraRixWidget instance.
         */
        private void showConnectionMessage() {
            RemoteViews remoteViews = new RemoteViews(
                    context.getPackageName(), R.layout.geek_tech_widget);
            AppWidgetManager appWidgetManager = AppWidgetManager
                    .getInstance(context);
            ComponentName thisWidget = new ComponentName(context,
                    SyraRixWidget.class);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

            if (appWidgetIds != null && appWidgetIds.length > 0) {
                remoteViews.setViewVisibility(R.id.example_widget_stack_view, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.widget_no_cnx, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.origineBtn, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.widget_empty_list, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.progressBar2, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.refresh_btn, View.VISIBLE);
                appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, remoteViews);
            }

        }

        /**
         * Nothing to do here, since the constructor already starts the first load.
         */
        @Override
        public void onCreate() {
        }

        /**
         * Prefers the shared list and goes to the network only when the map or its key is absent.
         * An empty list under the key neither fetches nor changes anything. A non-empty one
         * replaces what articlelist holds with a copy of it.
         */
        @Override
        public void onDataSetChanged() {
            // Chargement des articles en cache
            if (BaseActivity.getListCategory() == null || BaseActivity.getListCategory().size() == 0) {
                showEmptyList();
            } else {
                if (MySingleton.getInstance().getWidgetAricleList() != null) {
                    if (MySingleton.getInstance().getWidgetAricleList().get("widgetarticlelist") != null) {
                        // For example, after a response with 12 articles the key holds 12, so
                        // articlelist becomes a 12-item copy and getCount reports 12.
                        if (MySingleton.getInstance().getWidgetAricleList().get("widgetarticlelist").size() > 0) {
                            articlelist = new ArrayList<>(MySingleton.getInstance().getWidgetAricleList().get("widgetarticlelist"));
                        }
                    } else {
                        if (NetworkVerif.haveNetworkConnection(context)) {
                            GetArticleNetwork();
                        } else {
                            showConnectionMessage();
                        }
                    }
                } else {
                    if (NetworkVerif.haveNetworkConnection(context)) {
                        //c'est au niveau de cette fonction qu'on recupère la liste des articles
                        GetArticleNetwork();
                    } else {
                        showConnectionMessage();
                    }
                }
            }

        }

        @Override
        public void onDestroy() {
            // After this, getCount reports 0.
            articlelist.clear();
        }

        /**
         * Reports at most 20 items, and no more than articlelist holds, since getViewAt reads
         * articlelist at each position.
         */
        @Override
        public int getCount() {
            return Math.min(20, articlelist.size());
        }

        /**
         * Builds one card per position from list_widget_item. With an empty articlelist, the
         * layout is returned with its defaults and no click intent.
         */
        @Override
        public RemoteViews getViewAt(final int position) {

            RemoteViews rv = new RemoteViews(
                    context.getPackageName(), R.layout.list_widget_item);

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisWidget = new ComponentName(context, SyraRixWidget.class);
            int[] ids = appWidgetManager.getAppWidgetIds(thisWidget);

            if (articlelist.size() != 0) {
                //remplace le titre par le titre de l'article en position {position} de la liste
                rv.setTextViewText(R.id.title, articlelist.get(position).getTitle());

                //remplace l'image par l'image de l'article en position {position} de la liste si elle existe sinon on affiche une image par défaut
                if (articlelist.get(position).getCover() != null && !articlelist.get(position).getCover().isEmpty()) {

                    Log.e("image", articlelist.get(position).getCover());
                    try {
                        // Picasso's get() blocks until the download and decode finish, which the
                        // framework permits because getViewAt runs off the main thread. On
                        // IOException the image view keeps its layout image rather than the
                        // default drawable.
                        Bitmap bitmap = Picasso.get().load(articlelist.get(position).getCover()).get();
                        rv.setImageViewBitmap(R.id.imgactual, bitmap);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    rv.setImageViewResource(R.id.imgactual, R.drawable.image_defaut);
                }
                //Parser la date de l'article en tenant compte du fuseau horaire
                if (articlelist.get(position).getParsed() != null) {

                    String parsedDate = articlelist.get(position).getParsed();
                    // The text is parsed in the device zone and then shifted by that zone's
                    // offset, which amounts to reading it as UTC: a time of 14:05:00 on a device
                    // at UTC+2 shows as 16:05.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
                    if (parsedDate != null) {
                        Date date = null;
                        try {
                            date = sdf.parse(parsedDate);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        if (date != null) {
                            Timestamp timestamp = new Timestamp(date.getTime());
                            parsedDate = formatter.format(utcToLocal(timestamp));
                        }
                    }

                    // Source name and time are separated by two spaces; an unparsable time is shown
                    // as received. When getParsed() is null, title_site keeps its layout text.
                    rv.setTextViewText(R.id.title_site, articlelist.get(position).getSourceName() + "  " + parsedDate);

                }

                Bundle extras = new Bundle();
                // The article is serialized to JSON under articleModel. When the card or the image
                // is tapped, the framework merges this fill-in intent into the collection's
                // pending intent template.
                extras.putString("articleModel", new Gson().toJson(articlelist.get(position)));
                Intent fillInIntent = new Intent();
                fillInIntent.putExtras(extras);
                rv.setOnClickFillInIntent(R.id.cardView, fillInIntent);
                rv.setOnClickFillInIntent(R.id.imgactual, fillInIntent);

            }
            return rv;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Shown for an item while its getViewAt is still running.
            return new RemoteViews(
                    context.getPackageName(), R.layout.loading_remoteview);
        }

        @Override
        public int getViewTypeCount() {
            // Treat all items the same
            return 1;
        }

        /**
         * Ids are positions, so id 3 names whatever article is fourth in the current list.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Sends the selected categories and fetches the widget articles. On success the articles
         * replace what articlelist holds and are published to MySingleton. Every widget is then
         * told to reload the stack view, and the next onDataSetChanged finds the shared list. An
         * error response changes nothing on screen.
         */
        public void GetArticleNetwork() {
            list.clear();
            // Expects a JSON array of article objects as the response body; the categories go as a
            // form parameter and the token as a header.
            final StringRequest stringRequest = new StringRequest(StringRequest.Method.POST, "https://news-backend.example/Resources/widget",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            try {
                                // Items parsed before a JSONException are kept. If the third
                                // element of five is not an object, list holds two articles, and
                                // those two are still published below.
                                JSONArray array = new JSONArray(response);
                                Gson gson = new Gson();
                                list.clear();
                                for (int i = 0; i < array.length(); i++) {
                                    Article article = gson.fromJson(array.getJSONObject(i).toString(), Article.class);
                                    list.add(article);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            articlelist.clear();
                            articlelist.addAll(list);
                            // The map holds articlelist itself, not a copy, until onDataSetChanged
                            // takes a copy of it. Until then, changes to articlelist, including the
                            // clear() in onDestroy, are visible through MySingleton.
                            hashArticle.put("widgetarticlelist", articlelist);
                            MySingleton.getInstance().setWidgetAricleList(hashArticle);
                            RemoteViews remoteViews = new RemoteViews(
                                    context.getPackageName(), R.layout.geek_tech_widget);
                            AppWidgetManager appWidgetManager = AppWidgetManager
                                    .getInstance(context);
                            ComponentName thisWidget = new ComponentName(context,
                                    SyraRixWidget.class);
                            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

                            if (appWidgetIds != null && appWidgetIds.length > 0) {
                                remoteViews.setViewVisibility(R.id.example_widget_stack_view, View.VISIBLE);
                                remoteViews.setViewVisibility(R.id.widget_empty_list, View.INVISIBLE);
                                appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, remoteViews);
                                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.example_widget_stack_view);
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (error instanceof TimeoutError
                            || error instanceof NoConnectionError
                            || error instanceof AuthFailureError
                            || error instanceof ServerError
                            || error instanceof NetworkError) {

                    } else if (error instanceof ParseError) {

                    }
                }
            }) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    //passer les catégories selectioner dans le web service
                    params.put("categories", BaseActivity.getListCategory().toString());
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("token", BaseActivity.geTokenDB());
                    return params;
                }

                @Override
                public Priority getPriority() {
                    // Volley takes higher-priority requests from its queue first.
                    return Priority.HIGH;
                }
            };

            // Timeout of 5000 ms with one retry and a backoff multiplier of 1. The retry therefore
            // waits up to 5000 + 5000 × 1 = 10000 ms before the error listener runs.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1f));
            // Queued under the json_array_req tag on the app's shared request queue.
            AppController.getInstance().addToRequestQueue(stringRequest, tag_json_arry);
        }

        /**
         * Adds the default zone's offset at that instant, daylight saving included: with an offset
         * of 3600000 ms, 10:00 becomes 11:00.
         */
        public Date utcToLocal(Date orig) {
            return new Date(orig.getTime() + TimeZone.getDefault().getOffset(orig.getTime()));
        }
    }


    /**
     * Checks that the active network is connected, then opens an HTTP connection to a public
     * website and returns true only for a 200 response. The caller is blocked for up to the
     * 10-second connect timeout plus the time to read the response.
     */
    public boolean checkInternetConnection() {
        boolean conn_ok = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        // Permitting everything in the thread policy lets this network call run on whichever
        // thread calls the method, the main thread included. The change stays in effect on that
        // thread after the method returns.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        if (network != null && network.isConnected()) {
            URL url = null;
            try {
                url = new URL("http://www.google.com");
                HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                urlc.setConnectTimeout(10000);
                urlc.connect();
                if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    conn_ok = true;
                }

            } catch (MalformedURLException e) {

                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // A malformed URL, any I/O error or any other response code leaves conn_ok false.
            return conn_ok;
        }

        // No active network, or one that is not connected, returns false without any network I/O.
        return false;
    }
}
