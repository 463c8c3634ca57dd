/*
 * Supplies the rows of a home-screen widget's stack of news articles, drawing them from a server
 * fetch or from a list cached in MySingleton. The factory's constructor chooses the first source.
 * With no categories it shows an empty-list panel. Online it starts a POST request. Offline it
 * reuses the cached list or shows a no-connection panel. A successful response fills articlelist,
 * publishes it to the singleton, then tells the widget its data changed, so the framework calls
 * onDataSetChanged and then getCount and getViewAt to build up to twenty cards. A separate method
 * probes connectivity by opening an HTTP connection.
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
import org.json.JSONObject;

//factory expose the data to the widget collection remoteview
public class BlackListWidgetService extends RemoteViewsService {
    /**
     * A new factory is built for each bind request, using the application context so the factory
     * holds no reference to this service.
     */
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetItemFactory(this.getApplicationContext(), intent);
    }


    /**
     * Shared state: articlelist is the single source for getCount and getViewAt, while list is a
     * scratch buffer filled by the network response before being copied across.
     */
    class WidgetItemFactory implements RemoteViewsFactory {
        String language;
        Bitmap mBitmap;
        private LruCache<String, Bitmap> mMemoryCache;
        private int nbArticle;
        Handler handler = new Handler(Looper.getMainLooper());
        String tag_json_arry = "json_array_req";
        final ArrayList<String> listIdCat = new ArrayList<>();
        final ArrayList<String> ListIdSource = new ArrayList<>();
        String lang = null;
        /**
         * Cleared before each request and again at the start of each response, so stale articles
         * never leak into a new result.
         */
        final ArrayList<Article> list = new ArrayList<>();
        public List<Article> articlelist = new ArrayList<>();
        public List<Article> listarticle = new ArrayList<>();
        /**
         * Holds articlelist itself under the key "widgetarticlelist", so later clear and addAll
         * calls on articlelist also change this map's entry.
         */
        Map<String, List<Article>> hashArticle = new HashMap<>();
        final ArrayList<Article> listCached = new ArrayList<>();
        ArrayList<Article> articleSaved = new ArrayList<>();
        private String lastIdArticle = null;
        private Context context;
        private int appWidgetId;


        WidgetItemFactory(Context context, Intent intent) {
            this.context = context;
            // Falls back to INVALID_APPWIDGET_ID when the launching intent carries no widget id.
            appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            // Without categories there is nothing to request, so the empty-list panel is shown and
            // no fetch is started.
            if (BaseActivity.getListCategory() == null || BaseActivity.getListCategory().size() == 0) {
                showEmptyList();
            } else {
                if (NetworkVerif.haveNetworkConnection(context)) {
                    GetArticleNetwork();
                } else {
                    // All three checks must pass (a map exists, the key is present, the list is
                    // non-empty) before the cached articles are used offline; otherwise the
                    // no-connection panel replaces the stack.
                    if ((MySingleton.getInstance().getWidgetAricleList() != null) && (MySingleton.getInstance().getWidgetAricleList().get("widgetarticlelist") != null) && !(MySingleton.getInstance().getWidgetAricleList().get("widgetarticlelist")).isEmpty())
                        articlelist.addAll(MySingleton.getInstance().getWidgetAricleList().get("widgetarticlelist"));
                    else
                        showConnectionMessage();
                }
            }


        }

        /**
         * Stores only when the key is absent, so the first bitmap cached for a key is kept and
         * later ones are dropped.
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
         * Swaps every instance of the widget to the empty-list state, hiding the stack and spinner
         * while leaving refresh available.
         */
        private void showEmptyList() {
            RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.geek_tech_widget_dark);

            ComponentName thisWidget = new ComponentName(context, BlackListWidget.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] ids = appWidgetManager.getAppWidgetIds(thisWidget);

            // When no instance of the widget is placed there is nothing to update, so no call is
            // made to the manager.
            if (ids != null && ids.length > 0) {

                remoteView.setViewVisibility(R.id.example_widget_stack_view, View.INVISIBLE);
                remoteView.setViewVisibility(R.id.widget_no_cnx, View.INVISIBLE);
                remoteView.setViewVisibility(R.id.origineBtn, View.INVISIBLE);
                remoteView.setViewVisibility(R.id.widget_empty_list, View.VISIBLE);
                remoteView.setViewVisibility(R.id.progressBar2, View.INVISIBLE);
                remoteView.setViewVisibility(R.id.refresh_btn, View.VISIBLE);

                // A partial update changes only these visibilities and keeps the widget's other
                // views and pending intents.
                appWidgetManager.partiallyUpdateAppWidget(ids, remoteView);

            }
        }

        /**
         * Same panel switch as showEmptyList, except it shows the no-connection text and the
         * origineBtn view instead of the empty-list text.
         */
        private void showConnectionMessage() {
            RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.geek_tech_widget_dark);

            ComponentName thisWidget = new ComponentName(context, BlackListWidget.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] ids = appWidgetManager.getAppWidgetIds(thisWidget);

            if (ids != null && ids.length > 0) {

                remoteView.setViewVisibility(R.id.example_widget_stack_view, View.INVISIBLE);
                remoteView.setViewVisibility(R.id.widget_no_cnx, View.VISIBLE);
                remoteView.setViewVisibility(R.id.origineBtn, View.VISIBLE);
                remoteView.setViewVisibility(R.id.widget_empty_list, View.INVISIBLE);
                remoteView.setViewVisibility(R.id.progressBar2, View.INVISIBLE);
                remoteView.setViewVisibility(R.id.refresh_btn, View.VISIBLE);


                appWidgetManager.partiallyUpdateAppWidget(ids, remoteView);

            }

        }

        /**
         * Replaces what articlelist holds with a copy of the cached articles. A fetch starts only
         * when the singleton has no map at all, not when the map exists but its list is empty.
         */
        @Override
        public void onDataSetChanged() {
            // If the map exists but its list is missing or empty, articlelist keeps its current
            // contents and no fetch is made.
            if ((MySingleton.getInstance().getWidgetAricleList() != null)) {
                if (!((MySingleton.getInstance().getWidgetAricleList().get("widgetarticlelist") == null) || MySingleton.getInstance().getWidgetAricleList().get("widgetarticlelist").isEmpty()))
                    articlelist = new ArrayList<>(MySingleton.getInstance().getWidgetAricleList().get("widgetarticlelist"));

            } else
                GetArticleNetwork();

        }

        @Override
        public void onDestroy() {
            // Clears the list so a destroyed factory keeps no articles.
            articlelist.clear();
        }

        @Override
        public int getCount() {
            // Caps the stack at twenty cards: with 35 articles, positions 0 to 19 are built and
            // the rest are never shown.
            return Math.min(20, articlelist.size());
        }

        @Override
        public RemoteViews getViewAt(int i) {
            final RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.black_list_widget_item);

            ComponentName thisWidget = new ComponentName(context, BlackListWidget.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] ids = appWidgetManager.getAppWidgetIds(thisWidget);

            // With an empty list the item layout is returned blank, with no text, image or click
            // intent.
            if (articlelist.size() != 0) {
                remoteView.setTextViewText(R.id.title, articlelist.get(i).getTitle());
                if ((articlelist.get(i).getCover() != null) && !(articlelist.get(i).getCover().isEmpty())) {
                    try {
                        // Picasso's get() downloads synchronously, which the framework permits
                        // here because getViewAt runs off the main thread; on IOException the
                        // image view keeps the layout's default.
                        remoteView.setImageViewBitmap(R.id.imgactual, Picasso.get().load(articlelist.get(i).getCover()).get());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else remoteView.setImageViewResource(R.id.imgactual, (R.drawable.image_defaut));
                if ((articlelist.get(i).getParsed()) != null) {
                    String parsedDate = articlelist.get(i).getParsed();
                    // The string is parsed in the device zone, then utcToLocal adds that zone's
                    // offset again. So a value ending in 14:05:00 on a device at UTC+2 is shown as
                    // "16:05".
                    SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    SimpleDateFormat formatterHeure = new SimpleDateFormat("HH:mm");
                    Date heure = null;
                    if (parsedDate != null) {
                        try {
                            heure = parser.parse(parsedDate);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        if (heure != null) parsedDate = formatterHeure.format(utcToLocal(new Timestamp(heure.getTime()))); //l'heure affichee sur la vignette
                    }
                    // The subtitle is the source name, two spaces, then the time; it is set only
                    // when the article has a parsed value.
                    remoteView.setTextViewText(R.id.title_site, articlelist.get(i).getSourceName() + "  " + parsedDate);

                }

                Bundle extras = new Bundle();
                // The whole article travels as JSON under "articleModel", so the receiving screen
                // can rebuild it without another request.
                extras.putString("articleModel", new Gson().toJson(articlelist.get(i)));
                final Intent fillInIntent = new Intent();
                fillInIntent.putExtras(extras);

                // A fill-in intent merges into the collection's pending-intent template, so
                // tapping either the card or the image delivers the same article.
                remoteView.setOnClickFillInIntent(R.id.cardView, fillInIntent);
                remoteView.setOnClickFillInIntent(R.id.imgactual, fillInIntent);

            }


            return remoteView;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Shown in place of each row until getViewAt returns it.
            return new RemoteViews(context.getPackageName(), R.layout.loading_remoteview_dark);
        }

        @Override
        public int getViewTypeCount() {
            // Only one item layout is ever inflated, so a single view type matches.
            return 1;
        }

        @Override
        public long getItemId(int i) {
            // Ids equal positions, which is why hasStableIds can report true only while the list
            // order stays fixed between refreshes.
            return i;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public void onCreate() {
        }

        /**
         * POSTs the categories with the token header. Parsed articles replace what articlelist
         * holds and are published to MySingleton for offline reuse, then the stack is shown and
         * refreshed.
         */
        public void GetArticleNetwork() {
            // Emptied before sending, so a response always starts from a clean buffer.
            list.clear();

            StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://news-backend.example/Resources/widget",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {
                            try {
                                // If parsing throws partway, the articles parsed before the bad
                                // element are still copied into articlelist.
                                JSONArray jsonArray = new JSONArray(s);
                                Gson gson = new Gson();
                                list.clear();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    Article article = gson.fromJson(jsonObject.toString(), Article.class);
                                    list.add(article);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // articlelist is cleared and refilled in place, so the map entry and
                            // the singleton still point at this same list.
                            articlelist.clear();
                            articlelist.addAll(list);
                            hashArticle.put("widgetarticlelist", articlelist);
                            MySingleton.getInstance().setWidgetAricleList(hashArticle);

                            RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.geek_tech_widget_dark);

                            ComponentName thisWidget = new ComponentName(context, BlackListWidget.class);
                            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                            int[] ids = appWidgetManager.getAppWidgetIds(thisWidget);

                            // The stack becomes visible only after a response, then
                            // notifyAppWidgetViewDataChanged makes the framework call
                            // onDataSetChanged and rebuild the rows.
                            if (ids != null && ids.length > 0) {

                                remoteView.setViewVisibility(R.id.example_widget_stack_view, View.VISIBLE);
                                remoteView.setViewVisibility(R.id.widget_empty_list, View.INVISIBLE);

                                appWidgetManager.partiallyUpdateAppWidget(ids, remoteView);
                                appWidgetManager.notifyAppWidgetViewDataChanged(ids, R.id.example_widget_stack_view);
                            }


                        }

                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    // No branch changes the widget's panels, so after a failed request the widget
                    // keeps whatever it showed before.
                    if ((error instanceof TimeoutError) || (error instanceof NoConnectionError)) {


                    } else if (error instanceof AuthFailureError) {

                    } else if (error instanceof ServerError) {

                    } else if (error instanceof NetworkError) {

                    } else if (error instanceof ParseError) {
                        return;
                    }
                }

            }
            ) {


                @Override
                protected Map<String, String> getParams() {

                    Map<String, String> params = new HashMap<>();
                    // The categories go as the list's toString form in a single form field.
                    params.put("categories", BaseActivity.getListCategory().toString());
                    return params;
                }


                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {

                    Map<String, String> params = new HashMap<>();
                    // The token is read again for each attempt, since Volley calls getHeaders when
                    // it builds each request.
                    params.put("token", BaseActivity.geTokenDB());
                    return params;
                }



                @Override
                public Priority getPriority() {
                    // HIGH priority lets this request be served ahead of normal-priority ones
                    // already in the shared queue.
                    return Priority.HIGH;
                }


            }

                    ;

            // Each try waits 5000 ms, uses Volley's default retry count, and a backoff multiplier
            // of 1.0 keeps the timeout from growing between retries.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f));
            // The tag lets every request sent under "json_array_req" be cancelled together through
            // the shared queue.
            AppController.getInstance().addToRequestQueue(stringRequest, tag_json_arry);
        }
        public Date utcToLocal(Date utcDate) {
            // The offset is taken at that instant, so daylight saving is included; for example
            // UTC+1 adds 3,600,000 ms.
            long offset = TimeZone.getDefault().getOffset(utcDate.getTime());
            return new Date(utcDate.getTime() + offset);
        }

    }


    /**
     * Returns true only when an active network reports connected and the HTTP probe answers 200.
     * Any other status, or an IO failure, gives false.
     */
    public boolean checkInternetConnection() {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = conMgr.getActiveNetworkInfo();
        // ARE WE CONNECTED TO THE NET
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            // Allowing all operations on this thread lets the blocking connection below run on
            // whichever thread calls this method.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }


        if (activeNetworkInfo != null
                && activeNetworkInfo.isConnected()) {
            try {
                HttpURLConnection urlc = (HttpURLConnection) (new URL("http://www.google.com").openConnection());
                // The connect phase gives up after ten seconds, which surfaces as an IOException
                // and a false result.
                urlc.setConnectTimeout(10000);
                urlc.connect();
                if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    return true;
                } else {
                    return false;
                }
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return false;
    }

}
