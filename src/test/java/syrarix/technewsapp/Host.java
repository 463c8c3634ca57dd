package syrarix.technewsapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.squareup.picasso.PicassoProvider;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import backend.WidgetBackend;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** Does the part of the widget host and of the Dart side that the start and the tests need. */
class Host {
    static final String DB = "/data/user/0/syrarix.technewsapp/app_flutter/db_syrarix_v3";
    static WidgetBackend backend;
    private static final ExecutorService HOST_THREAD = Executors.newSingleThreadExecutor();

    /** Starts the backend replacement once, points the app at it and clears what lives across tests. */
    static Application start() throws Exception {
        if (backend == null) {
            backend = new WidgetBackend(Paths.get("stubs/backend/data"));
            backend.start();
        }
        System.setProperty("backend.url", backend.url());
        Robolectric.setupContentProvider(PicassoProvider.class);
        MySingleton.getInstance().setWidgetAricleList(null);
        MySingleton.getInstance().setCategorieList(null);
        MySingleton.getInstance().setToken(null);
        BaseActivity.categoryList = new ArrayList<>();
        BaseActivity.token = null;
        BaseActivity.accueil = null;
        WidgetService.bound.clear();
        online(true);
        return RuntimeEnvironment.getApplication();
    }

    /** Gives the device a Wi-Fi and a mobile network, as Android names them; Wi-Fi is active when online. */
    static void online(boolean connected) {
        ShadowConnectivityManager networks = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
        networks.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE", false));
        NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, "WIFI", connected);
        networks.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        networks.setActiveNetworkInfo(connected ? wifi : null);
    }

    static NetworkInfo network(int type, String name, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", name);
        return info;
    }

    /** Writes the Dart side's file: the language flag, a user of that language and its categories. */
    static void writeDatabase(String flag, String token, String... categories) {
        new File(DB).getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(DB, null);
        for (String table : new String[]{"languages", "user", "categoriesWidget", "categories", "articles_widget_notif"}) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        db.execSQL("CREATE TABLE languages (flag TEXT)");
        db.execSQL("CREATE TABLE user (id TEXT, name TEXT, email TEXT, photo TEXT, flag TEXT, type TEXT, token TEXT)");
        db.execSQL("CREATE TABLE categoriesWidget (id TEXT, flag TEXT)");
        db.execSQL("CREATE TABLE categories (id TEXT, flag TEXT)");
        db.execSQL("CREATE TABLE articles_widget_notif (id_article TEXT, title TEXT, description TEXT, pdate TEXT,"
                + " link TEXT, id_cat TEXT, source TEXT, image TEXT, img_source TEXT, type TEXT, count TEXT, liked TEXT,"
                + " source_id TEXT, description_remove TEXT, default_view TEXT, smart TEXT, description_resume TEXT,"
                + " site_url TEXT, img_src TEXT, nb_comment INTEGER)");
        db.execSQL("INSERT INTO languages VALUES (?)", new Object[]{flag});
        db.execSQL("INSERT INTO user VALUES ('u1', 'Reader', 'reader@example.org', '', ?, 'reader', ?)", new Object[]{flag, token});
        for (String category : categories) {
            db.execSQL("INSERT INTO categoriesWidget VALUES (?, ?)", new Object[]{category, flag});
        }
        db.close();
    }

    static ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
    }

    /** Places a widget as the launcher does: the provider is enabled with the first one, then updated with its id. */
    static int place(Class<? extends AppWidgetProvider> kind) {
        return widgets().createWidget(kind, kind == SyraRixWidget.class ? R.layout.geek_tech_widget
                : kind == BlackListWidget.class ? R.layout.geek_tech_widget_dark : R.layout.slide_app_widget);
    }

    /** Binds the widget's service as the widget host does: the factory, then its first load. */
    static RemoteViewsService.RemoteViewsFactory bind(Class<? extends RemoteViewsService> service, int id) {
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(service)
                .onGetViewFactory(new Intent(RuntimeEnvironment.getApplication(), service).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        factory.onCreate();
        WidgetService.bound.put(id, factory);
        factory.onDataSetChanged();
        return factory;
    }

    static void sql(String sql, Object... args) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(sql, args);
        db.close();
    }

    /** The first column of the first row that the query gives. */
    static String query(String sql, String... args) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB, null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery(sql, args)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            db.close();
        }
    }

    /** A backend article with the given id, newer than those of the data file. */
    static JsonObject article(String id) {
        JsonObject article = backend.articles.get(0).deepCopy();
        article.addProperty("id", id);
        article.addProperty("parsed", "2026-12-31 23:0" + id.charAt(2) + ":00");
        return article;
    }

    /** The article list that the widgets and services share, or null before the first load. */
    static List<Article> cache() {
        Map<String, List<Article>> shared = MySingleton.getInstance().getWidgetAricleList();
        return shared == null ? null : shared.get("widgetarticlelist");
    }

    /** Runs the main looper until done holds, for at most 15 s. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** Runs the main looper until the backend has had no request for half a second, for at most 15 s. */
    static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        long quietSince = System.currentTimeMillis();
        int seen = backend.requests.get();
        while (System.currentTimeMillis() - quietSince < 500 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            if (backend.requests.get() != seen) {
                seen = backend.requests.get();
                quietSince = System.currentTimeMillis();
            }
        }
    }

    /**
     * An item of a widget's list as the widget host shows it: asked for off the main thread, marked
     * as a collection item and applied.
     */
    static View item(RemoteViewsService.RemoteViewsFactory factory, int position) throws Exception {
        RemoteViews views = HOST_THREAD.submit(() -> factory.getViewAt(position)).get();
        views.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        return views.apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication()));
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
