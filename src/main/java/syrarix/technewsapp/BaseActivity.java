/*
 * Hosts the Flutter UI and bridges it to native code through two method channels and the SQLite
 * database kept by the Flutter side under app_flutter. On create it loads the widget category list
 * from that database. When launched or re-launched with an article JSON extra (payload or
 * articleModel), it decodes the JSON with Gson into an Article and stores it in
 * articles_widget_notif unless that id is already there. It then passes the raw JSON to Flutter
 * through channelClick and pushes a route. The widget channel handler receives categories, token
 * and Accueil from Flutter and copies them into static fields and MySingleton. Each static helper
 * opens the database, queries, closes its cursor and swallows SQLiteException, returning its
 * default.
 */
package syrarix.technewsapp;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.FlutterMain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseActivity extends FlutterActivity {
    /**
     * Channel name shared with the Dart side; renaming it requires the same change there.
     */
    private static final String CHANNEL = "com.example.app/widget";
    /**
     * Channel on which Flutter is sent callArticle with an article's JSON string.
     */
    private static final String CHANNEL_CLICK = "callListener";
    /**
     * Static handle reassigned by every database helper below to a freshly opened connection.
     */
    public static SQLiteDatabase db;
    MethodChannel channel;

    /**
     * Category ids, replaced both by getListCategory in onCreate and by the categories list Dart
     * sends on CHANNEL.
     */
    public static List<String> categoryList = new ArrayList<>();
    public static String token;

    public static String accueil;
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this new intent; without it the extras below would come
        // from the intent that first launched the activity.
        setIntent(intent);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Extras are tried in the order payload, updateWidget, articleModel, and only the
            // first one present is handled.
            if (extras.getString("payload") != null) {
                String arguments = extras.getString("payload");
                // The extra must hold JSON for an Article; Gson fills fields by their
                // @SerializedName keys.
                Article article = (new Gson()).fromJson(arguments, Article.class);
                insertArticleNotif(article);
                // Flutter gets the original JSON string rather than the Article, so Dart parses it
                // itself before /detail is pushed.
                channelClick.invokeMethod("callArticle", extras.getString("payload"));

                getFlutterEngine().getNavigationChannel().pushRoute("/detail");

            }
            else if (extras.getString("updateWidget") != null) {

                // A widget refresh request only returns Flutter to the home page; nothing is
                // stored.
                getFlutterEngine().getNavigationChannel().pushRoute("/homePage");
            } else if(extras.getString("articleModel") != null) {
                String arguments = extras.getString("articleModel");
                Article article = (new Gson()).fromJson(arguments, Article.class);
                insertArticleNotif(article);
                channelClick.invokeMethod("callArticle", extras.getString("articleModel"));
                getFlutterEngine().getNavigationChannel().pushRoute("/detail");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
            super.onCreate(savedInstanceState);

            // Starts Flutter's loader before anything else, then reads categoryList from the
            // database the Dart side maintains.
            FlutterMain.startInitialization(this);

            categoryList = getListCategory();
            Bundle extras =  getIntent().getExtras();
        // Here articleModel is checked before payload, the reverse of onNewIntent; the payload
        // branch calls getFlutterEngine() without pushing /detail.
        if(extras != null && extras.getString("articleModel") != null) {
            String arguments = extras.getString("articleModel");
            Article article = (new Gson()).fromJson(arguments, Article.class);
            insertArticleNotif(article);
            channelClick.invokeMethod("callArticle", extras.getString("articleModel"));
            getFlutterEngine().getNavigationChannel().pushRoute("/detail");
        } else if(extras != null && extras.getString("payload") != null) {

            String arguments = extras.getString("payload");
            Article article = (new Gson()).fromJson(arguments, Article.class);
            insertArticleNotif(article);
            channelClick.invokeMethod("callArticle", extras.getString("payload"));
            getFlutterEngine();
        }
    }


    static String getFlag() {
                // Returned when the database cannot be opened, when the languages table is empty,
                // or when any SQLiteException occurs.
                String flag = "en";
                try {

                    Cursor dbcursor = null;
                    // Opens the Flutter side's database file by absolute path in read-write mode;
                    // a missing file raises SQLiteException, which the empty catch absorbs,
                    // leaving flag at "en".
                    db = SQLiteDatabase.openDatabase("/data/user/0/syrarix.technewsapp/app_flutter/db_syrarix_v3", null, SQLiteDatabase.OPEN_READWRITE );
                    try {

                        dbcursor = db.rawQuery(
                                "SELECT *  FROM languages ", null);
                        if(dbcursor.moveToFirst()) {
                            // Column 0 of the first languages row is the flag; any further rows
                            // are ignored.
                            flag = dbcursor.getString(0);
                            Log.e("flag native is ",flag);

                        }
                    } finally {
                        if (dbcursor != null) {
                            dbcursor.close();
                        }
                    }
                } catch (SQLiteException se ) {
                }
                return flag;
            }

    static String geTokenDB() {
        // Stays null when the database, the matching user row, or both candidate columns are
        // unavailable.
        String token=null;
        try {
            db = SQLiteDatabase.openDatabase("/data/user/0/syrarix.technewsapp/app_flutter/db_syrarix_v3", null, SQLiteDatabase.OPEN_READWRITE );
            Cursor dbcursor = null;
            try {

                dbcursor = db.rawQuery(
                        "SELECT  * FROM user  WHERE flag = (SELECT flag FROM languages)", null);
                // In SQLite the scalar subquery yields the first languages row's flag, and only
                // the first user row matching it is read.
                if(dbcursor.moveToFirst()) {
                        // fall back to the first column when column 6 is empty
                        if(dbcursor.getString(6) != null && !dbcursor.getString(6).isEmpty()) {
                            token = dbcursor.getString(6);
                        } else {
                            token = dbcursor.getString(0);
                        }

                }
            } finally {
                if (dbcursor != null) {
                    dbcursor.close();
                }
            }
        } catch (SQLiteException se ) {
        }
        return token;
    }

    static List<String> getListCategory() {
        // Collects column 0 of each categoriesWidget row for the current flag, or of categories
        // when categoriesWidget has none; an error leaves the list empty or partly filled.
        List<String> list = new ArrayList<>();
        try {
            db = SQLiteDatabase.openDatabase("/data/user/0/syrarix.technewsapp/app_flutter/db_syrarix_v3", null, SQLiteDatabase.OPEN_READWRITE );
            Cursor dbcursor = null;
            try {

                dbcursor = db.rawQuery(
                        "SELECT * FROM categoriesWidget WHERE flag = (SELECT flag FROM languages)", null);
                if(dbcursor.moveToFirst()) {
                    do {
                        list.add(dbcursor.getString(0));
                        Log.e("categoryList native is ",categoryList.toString());

                }while (dbcursor.moveToNext());

                } else {
                    // The first cursor is closed before the variable is reused, because the
                    // finally block only closes whatever dbcursor holds last.
                    dbcursor.close();
                    dbcursor = db.rawQuery(
                            "SELECT * FROM categories WHERE flag = (SELECT flag FROM languages)", null);
                    if(dbcursor.moveToFirst()) {
                        do {
                            list.add(dbcursor.getString(0));
                            Log.e("categoryList native is ",categoryList.toString());

                        }while (dbcursor.moveToNext());
                    }
                }
            } finally {
                if (dbcursor != null) {
                    dbcursor.close();
                }
            }
        } catch (SQLiteException se ) {

        }
        return list;
    }

    /**
     * Stores an article once per id; if articles_widget_notif already has a row with that
     * id_article, it returns without writing.
     */
    void insertArticleNotif (Article article) {

        ContentValues articleValues = new ContentValues();
        try {
            db = SQLiteDatabase.openDatabase("/data/user/0/syrarix.technewsapp/app_flutter/db_syrarix_v3", null, SQLiteDatabase.OPEN_READWRITE );
                Cursor dbcursor = null;
                try {
                    dbcursor = db.rawQuery(
                            "SELECT * FROM articles_widget_notif WHERE id_article = ?", new String[]{String.valueOf(article.getId())});
                    dbcursor.moveToFirst();
                    // The early return still runs the finally block, so the cursor is closed on
                    // this path too.
                    if(dbcursor.getCount() > 0) {
                            return;
                    }else{
                        // Column names differ from the Article names: fulldescription maps to
                        // description, parsed to pdate, sourceName to source, cover to image,
                        // icone to img_source and description to description_resume.
                        articleValues.put("id_article",article.getId());
                        articleValues.put("title",article.getTitle());
                        articleValues.put("description",article.getFulldescription());
                        articleValues.put("pdate",article.getParsed());
                        articleValues.put("link",article.getLink());
                        articleValues.put("id_cat",article.getIdCat());
                        articleValues.put("source",article.getSourceName());
                        articleValues.put("image",article.getCover());
                        articleValues.put("img_source",article.getIcone());
                        articleValues.put("type",article.getType());
                        // countLike is stored as text, so 12 becomes "12".
                        articleValues.put("count",String.valueOf(article.getCountLike()));
                        // A null liked is stored as the four-letter string "null", not as SQL
                        // NULL.
                        if(article.getLiked() != null){
                            articleValues.put("liked",article.getLiked());
                        } else {
                            articleValues.put("liked","null");

                        }
                        articleValues.put("source_id",article.getSourceId());
                        articleValues.put("description_remove",article.getDescription_remove());
                        articleValues.put("default_view",article.getDefault_view());
                        articleValues.put("smart",article.getSmart());
                       articleValues.put("description_resume",article.getDescription());
                       articleValues.put("site_url",article.getSiteUrl());
                        articleValues.put("img_src",article.getImgSrc());
                        // Put as an Integer, unlike count above, which is put as a string.
                        articleValues.put("nb_comment",article.getComments());
                        // SQLiteDatabase.insert returns -1 on failure instead of throwing; the
                        // returned row id is not used here.
                        db.insert ("articles_widget_notif", null, articleValues);
                        Log.e("insertArticleNotif is ",article.getTitle());
                        }
                } finally {
                    if (dbcursor != null) {
                        dbcursor.close();
                    }
                }
        } catch (SQLiteException se ) {

        }
    }
    private Map<Integer, Runnable> callbackById = new HashMap<>();
    /**
     * Assigned in configureFlutterEngine; the article branches in onCreate and onNewIntent call
     * invokeMethod on it.
     */
    MethodChannel channelClick;

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL);
        // This uses CHANNEL on the same messenger as channel, so calls sent through channel
        // reach this handler. Every method name is handled the same way; call.method is only
        // logged.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL).setMethodCallHandler((call, result) -> {
            Log.i("MSG",call.method);

            // Each call overwrites categoryList, token and accueil. categories and Accueil must be
            // present and non-null, because toString and Log.e are applied to them.
            categoryList = call.argument("categories");
            Log.e("categoryList", categoryList.toString());
            // MySingleton receives the list's toString form, such as "[a, b]", not the list
            // itself.
            MySingleton.getInstance().setCategorieList(categoryList.toString());
            token = call.argument("token");
            MySingleton.getInstance().setToken(token);
           accueil = call.argument("Accueil");
            Log.e("accueil is ", accueil);
        });

        // Bound to the same messenger as the widget channels; Dart must listen under this name to
        // receive callArticle.
        channelClick = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL_CLICK);

    }
}
