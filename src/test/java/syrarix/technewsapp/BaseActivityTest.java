/*
 * Tests BaseActivity against a database file in the Dart side's layout, written by Host. Launch
 * should load the categories of the stored language flag. An articleModel extra (widget tap) or
 * payload extra (notification) should store the article in articles_widget_notif and send it over
 * the MethodChannel. Dart's updateCategories call should update the activity's static fields and
 * MySingleton. Before each test, the database is rewritten with flag en, token tok and categories
 * 1 and 2, and Host.start resets the static state that outlives a test. Channel traffic is checked
 * through ShadowLog messages, read per tag in the order they were logged.
 */
package syrarix.technewsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    /**
     * The tests derive variants with String.replace on the id or title. The JSON has no liked key,
     * so the stored liked column ends up as the text null.
     */
    private static final String ARTICLE = "{\"id\":\"501\",\"title\":\"Chip news\",\"parsed\":\"2026-12-01 10:00:00\","
            + "\"id_cat\":\"1\",\"source_name\":\"Pocket Wire\",\"count_like\":12}";

    @Before
    public void setUp() throws Exception {
        Host.writeDatabase("en", "tok", "1", "2");
        Host.start();
    }

    @Test
    public void launchLoadsTheCategoriesOfTheCurrentLanguage() {
        // The fr row must be skipped, because only rows whose flag matches the stored flag en are
        // expected, giving exactly 1 and 2.
        Host.sql("INSERT INTO categoriesWidget VALUES ('9', 'fr')");
        Robolectric.buildActivity(BaseActivity.class).setup();
        assertEquals(Arrays.asList("1", "2"), BaseActivity.categoryList);
    }

    @Test
    public void launchFromAWidgetTapStoresSendsAndOpensTheArticle() {
        // A widget tap is expected to do three things: store one row, send one callArticle
        // message, and push the /detail route.
        Robolectric.buildActivity(BaseActivity.class, open("articleModel", ARTICLE)).setup();
        assertEquals("1", stored("501"));
        assertEquals(Arrays.asList("callListener to Dart: callArticle " + ARTICLE), logs("MethodChannel"));
        assertEquals(Arrays.asList("pushRoute /detail"), logs("NavigationChannel"));
    }

    @Test
    public void launchFromANotificationStoresAndSendsTheArticle() {
        // Only the stored row and the Dart message are checked for a notification launch.
        Robolectric.buildActivity(BaseActivity.class, open("payload", ARTICLE)).setup();
        assertEquals("1", stored("501"));
        assertEquals(Arrays.asList("callListener to Dart: callArticle " + ARTICLE), logs("MethodChannel"));
    }

    @Test
    public void runningActivityOpensArticlesAndTheHomePage() {
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class).setup();
        String other = ARTICLE.replace("501", "502");
        // The intents reach the running activity in order, so the expected logs list both
        // callArticle messages and then the routes in the same order. The updateWidget extra is
        // expected to give /homePage.
        controller.newIntent(open("payload", ARTICLE));
        controller.newIntent(open("articleModel", other));
        controller.newIntent(open("updateWidget", "updateWidget"));
        assertEquals("1", stored("501"));
        assertEquals("1", stored("502"));
        assertEquals(Arrays.asList("callListener to Dart: callArticle " + ARTICLE, "callListener to Dart: callArticle " + other),
                logs("MethodChannel"));
        assertEquals(Arrays.asList("pushRoute /detail", "pushRoute /detail", "pushRoute /homePage"), logs("NavigationChannel"));
    }

    @Test
    public void dartSendsTheCategoriesTokenAndHome() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("categories", Arrays.asList("3", "4"));
        arguments.put("token", "t2");
        arguments.put("Accueil", "home");
        // Sends updateCategories on the com.example.app/widget channel through the engine's own
        // messenger, so the activity's handler receives it as if Dart had called.
        new MethodChannel(activity.getFlutterEngine().getDartExecutor().getBinaryMessenger(), "com.example.app/widget")
                .invokeMethod("updateCategories", arguments);
        assertEquals(Arrays.asList("3", "4"), BaseActivity.categoryList);
        assertEquals("t2", BaseActivity.token);
        assertEquals("home", BaseActivity.accueil);
        // MySingleton keeps the categories as the list's toString form, so [3, 4] rather than 3,4.
        assertEquals("[3, 4]", MySingleton.getInstance().getCategorieList());
        assertEquals("t2", MySingleton.getInstance().getToken());
    }

    @Test
    public void readsTheLanguageFlagTokenAndCategoriesOfThatLanguage() {
        // A second user and category of language en are added, so each getter must select by the
        // stored flag fr rather than take the first row.
        Host.writeDatabase("fr", "tok-fr", "7");
        Host.sql("INSERT INTO user VALUES ('u2', 'Other', '', '', 'en', 'reader', 'tok-en')");
        Host.sql("INSERT INTO categoriesWidget VALUES ('8', 'en')");
        assertEquals("fr", BaseActivity.getFlag());
        assertEquals("tok-fr", BaseActivity.geTokenDB());
        assertEquals(Arrays.asList("7"), BaseActivity.getListCategory());
    }

    @Test
    public void tokenFallsBackToTheFirstColumnAndTheFlagToEnglish() {
        // With an empty token, the first column of the user row, its id u1, is returned instead.
        Host.sql("UPDATE user SET token = ''");
        assertEquals("u1", BaseActivity.geTokenDB());
        Host.sql("DELETE FROM languages");
        assertEquals("en", BaseActivity.getFlag());
        // The token is null once languages is empty, even though getFlag now gives en and u1's
        // flag is en.
        assertNull(BaseActivity.geTokenDB());
    }

    @Test
    public void categoriesFallBackToTheCategoriesTable() {
        Host.sql("DELETE FROM categoriesWidget");
        // With categoriesWidget empty, only the categories rows of the flag en count: 5 and not 6.
        Host.sql("INSERT INTO categories VALUES ('5', 'en'), ('6', 'fr')");
        assertEquals(Arrays.asList("5"), BaseActivity.getListCategory());
    }

    @Test
    public void storesAnArticleOncePerIdWithAMissingLikedAsText() {
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class, open("articleModel", ARTICLE)).setup();
        // The same id arrives again with a new title. The count must stay 1 and the first title
        // must be kept.
        controller.newIntent(open("articleModel", ARTICLE.replace("Chip news", "Chip news again")));
        assertEquals("1", Host.query("SELECT count(*) FROM articles_widget_notif"));
        assertEquals("Chip news|null|12", Host.query("SELECT title || '|' || liked || '|' || count FROM articles_widget_notif"));
    }

    private static Intent open(String key, String value) {
        return new Intent(RuntimeEnvironment.getApplication(), BaseActivity.class).putExtra(key, value);
    }

    /**
     * Returns the row count as text, so "1" means the id was stored exactly once.
     */
    private static String stored(String id) {
        return Host.query("SELECT count(*) FROM articles_widget_notif WHERE id_article = ?", id);
    }

    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }
}
