/*
 * Binds each of the three RemoteViewsService classes through Host.bind against the backend
 * replacement. It checks item views, the loading view, the empty and offline states,
 * duplicate-free reloads and the number of backend requests. setUp writes language en, token tok
 * and categories 1 and 2, then resets shared state with Host.start. Tests that loop over services
 * call Host.start again in each round, so the shared article cache is empty and every service does
 * its own load. Partial widget updates and data-change notices reach the views and bound factories
 * through the WidgetService shadow.
 */
package syrarix.technewsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    /**
     * The order matters: subList(0, 2) picks the two stack services, SyraRix and BlackList.
     */
    private static final List<Class<? extends RemoteViewsService>> SERVICES =
            Arrays.asList(SyraRixWidgetService.class, BlackListWidgetService.class, SlideWidgetService.class);
    /**
     * Captured when the test object is created, so tearDown can restore the default after a test
     * changes it.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() throws Exception {
        Host.writeDatabase("en", "tok", "1", "2");
        Host.start();
        widgets = Host.widgets();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void itemsShowTheArticlesInLocalTimeAndCarryThem() throws Exception {
        // The backend's times are UTC; Tokyo is nine hours ahead.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        for (Class<? extends RemoteViewsService> service : SERVICES) {
            Host.start();
            RemoteViewsService.RemoteViewsFactory factory = Host.bind(service, 1);
            // The load is asynchronous, so the main looper runs until the shared cache holds
            // articles.
            Host.waitFor(() -> Host.cache() != null && !Host.cache().isEmpty());
            List<Article> articles = Host.cache();
            assertEquals(20, factory.getCount());
            // Only the BlackList service uses the dark loading layout.
            assertEquals(service == BlackListWidgetService.class ? R.layout.loading_remoteview_dark : R.layout.loading_remoteview,
                    factory.getLoadingView().getLayoutId());

            View item = Host.item(factory, 0);
            assertEquals("Budget handset shows strong results in tests", Host.text(item, R.id.title));
            // The site line is the source name, two spaces, then the article's UTC time shown as
            // HH:mm in Tokyo time.
            assertEquals("Apps Weekly  02:44", Host.text(item, R.id.title_site));
            ImageView cover = item.findViewById(R.id.imgactual);
            // The cover must be the downloaded image, 24 pixels wide, and not the default
            // drawable.
            assertNotEquals(R.drawable.image_defaut, shadowOf(cover.getDrawable()).getCreatedFromResId());
            assertEquals(24, cover.getDrawable().getIntrinsicWidth());
            // The card's fill-in intent carries the article as JSON under articleModel; the first
            // item is article 109.
            assertEquals("109", new Gson().fromJson(fillIn(item.findViewById(R.id.cardView)).getStringExtra("articleModel"), Article.class).getId());

            // Finds the first cached article with an empty cover; the backend data must contain
            // one.
            int withoutCover = 0;
            while (!articles.get(withoutCover).getCover().isEmpty()) {
                withoutCover++;
            }
            ImageView defaultCover = Host.item(factory, withoutCover).findViewById(R.id.imgactual);
            assertEquals(R.drawable.image_defaut, shadowOf(defaultCover.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void withoutCategoriesTheStackServicesShowTheEmptyText() throws Exception {
        for (Class<? extends RemoteViewsService> service : SERVICES.subList(0, 2)) {
            Host.writeDatabase("en", "tok", "1", "2");
            Host.start();
            // Placing the widget makes its provider load the shared cache first. The database is
            // then rewritten with no categories before the service is bound.
            int id = place(service);
            Host.waitFor(() -> Host.cache() != null);
            Host.writeDatabase("en", "tok");
            Host.bind(service, id);
            assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.widget_empty_list).getVisibility());
            assertEquals(View.INVISIBLE, widgets.getViewFor(id).findViewById(R.id.example_widget_stack_view).getVisibility());
        }
    }

    @Test
    public void offlineTheyShowNoConnectionOrTheCachedArticles() throws Exception {
        for (Class<? extends RemoteViewsService> service : SERVICES) {
            // BlackListWidgetService loads from the backend even offline: let that reply land first.
            Host.settle();
            Host.start();
            Host.online(false);
            int id = place(service);
            // The view is taken before binding, because partial updates are reapplied to this same
            // view.
            View widget = widgets.getViewFor(id);
            Host.bind(service, id);
            assertEquals(service.getSimpleName(), View.VISIBLE, widget.findViewById(R.id.widget_no_cnx).getVisibility());
            assertEquals(View.VISIBLE, widget.findViewById(R.id.origineBtn).getVisibility());

            // Seeds the shared cache with one article and binds again, so the offline service must
            // show the cached item.
            Article cached = new Article("7");
            cached.setTitle("Kept from the last load");
            cached.setSourceName("Wire");
            cached.setParsed("today");
            Map<String, List<Article>> shared = new HashMap<>();
            shared.put("widgetarticlelist", new ArrayList<>(Arrays.asList(cached)));
            MySingleton.getInstance().setWidgetAricleList(shared);
            View item = Host.item(Host.bind(service, id), 0);
            assertEquals("Kept from the last load", Host.text(item, R.id.title));
            // A time in another form is shown as it came.
            assertEquals("Wire  today", Host.text(item, R.id.title_site));
        }
    }

    @Test
    public void aShortReplyGivesOneItemPerArticleHoweverOftenTheListReloads() throws Exception {
        // Only category 9 is stored, so the reply is expected to hold just the three articles
        // added below.
        Host.writeDatabase("en", "tok", "9");
        List<JsonObject> added = new ArrayList<>();
        for (String id : new String[]{"991", "992", "993"}) {
            // Host.article takes the minute from the id's third digit: 991 gives 23:01 and 993
            // gives 23:03. The expected order is therefore 993, 992, 991.
            JsonObject article = Host.article(id);
            article.addProperty("id_cat", "9");
            added.add(article);
        }
        Host.backend.articles.addAll(added);
        try {
            for (Class<? extends RemoteViewsService> service : SERVICES) {
                Host.start();
                RemoteViewsService.RemoteViewsFactory factory = Host.bind(service, place(service));
                Host.settle();
                // An extra reload must not repeat items; the count has to stay 3.
                factory.onDataSetChanged();
                assertEquals(service.getSimpleName(), 3, factory.getCount());
                for (int position = 0; position < 3; position++) {
                    String carried = fillIn(Host.item(factory, position).findViewById(R.id.cardView)).getStringExtra("articleModel");
                    assertEquals(String.valueOf(993 - position), new Gson().fromJson(carried, Article.class).getId());
                }
            }
        } finally {
            // The backend is shared by all tests, so the added articles are removed even when an
            // assertion fails.
            Host.backend.articles.removeAll(added);
        }

        // An empty reply asks for no reload, so the slide service asks only from its constructor
        // and its first load.
        Host.start();
        // The database still holds only category 9 and the added articles are gone, so the
        // backend's reply is empty.
        int before = Host.backend.requests.get();
        Host.bind(SlideWidgetService.class, place(SlideWidgetService.class));
        Host.settle();
        assertEquals(before + 2, Host.backend.requests.get());
    }

    @Test
    public void checkInternetConnectionIsFalseWithoutANetwork() throws Exception {
        Host.online(false);
        // Each service's own connectivity check must report false when no network is active.
        assertFalse(Robolectric.setupService(SyraRixWidgetService.class).checkInternetConnection());
        assertFalse(Robolectric.setupService(BlackListWidgetService.class).checkInternetConnection());
        assertFalse(Robolectric.setupService(SlideWidgetService.class).checkInternetConnection());
    }

    /**
     * Maps each service to the widget provider that uses it, so the widget is placed with the
     * right layout.
     */
    private static int place(Class<? extends RemoteViewsService> service) {
        return Host.place(service == SyraRixWidgetService.class ? SyraRixWidget.class
                : service == BlackListWidgetService.class ? BlackListWidget.class : SlideAppWidget.class);
    }

    /** The fill-in intent that the widget host merges into the list's template when the view is tapped. */
    private static Intent fillIn(View view) {
        // The tag holds the RemoteResponse. The first element of its launch options is the intent
        // the host would merge.
        return ((RemoteViews.RemoteResponse) view.getTag(com.android.internal.R.id.fillInIntent)).getLaunchOptions(view).first;
    }
}
