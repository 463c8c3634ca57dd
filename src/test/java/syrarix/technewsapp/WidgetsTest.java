/*
 * Robolectric tests drive the app's three home-screen widget providers through broadcasts and
 * check the views each one leaves on the shadow widget manager. setUp writes a database with a
 * language, a token and two category ids, starts the app through Host and keeps the shadow
 * manager; tests then place widgets, send actions and read visibility, text and click listeners.
 * The test backend behind Host.backend is shared state: its request counter, last categories and
 * token, and its article list, which one test changes and restores. Asynchronous loading is
 * awaited with Host.waitFor and Host.settle, and delayed UI work is run by idling the main looper.
 */
package syrarix.technewsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterViewFlipper;
import android.widget.ArrayAdapter;
import android.widget.RemoteViewsService;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * Providers whose list is a stack view with a refresh_btn; they share SyraRixWidget's action
     * names, so tests send SyraRixWidget constants to both.
     */
    private static final List<Class<? extends AppWidgetProvider>> STACK_WIDGETS = Arrays.asList(SyraRixWidget.class, BlackListWidget.class);
    /**
     * Adds the slide widget, which uses its own REFRESH_ACTION and a flipper instead of a stack
     * view.
     */
    private static final List<Class<? extends AppWidgetProvider>> ALL_WIDGETS = Arrays.asList(SyraRixWidget.class, BlackListWidget.class, SlideAppWidget.class);
    private Application app;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() throws Exception {
        // The arguments are read by later assertions as language, token and category ids: "tok"
        // reaches the backend as the token and 1, 2 as "[1, 2]".
        Host.writeDatabase("en", "tok", "1", "2");
        app = Host.start();
        widgets = Host.widgets();
    }

    @Test
    public void placingShowsTheStoredLanguageAndWiresTheTaps() throws Exception {
        // Rewritten after setUp with "fr", so the French strings below show that each widget reads
        // the stored language when it is placed.
        Host.writeDatabase("fr", "tok", "1", "2");
        for (Class<? extends AppWidgetProvider> kind : ALL_WIDGETS) {
            View widget = widgets.getViewFor(Host.place(kind));
            assertEquals("Actualités tech", Host.text(widget, R.id.appwidget_title));
            assertEquals("Pas de connexion internet", Host.text(widget, R.id.widget_no_cnx));
            assertEquals("Réessayer", Host.text(widget, R.id.origineBtn));
            widget.findViewById(R.id.logo).performClick();
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(BaseActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals("updateWidget", opened.getStringExtra("updateWidget"));
            // The slide widget has no refresh_btn; its retry button origineBtn is the tap that
            // asks for a refresh.
            widget.findViewById(kind == SlideAppWidget.class ? R.id.origineBtn : R.id.refresh_btn).performClick();
            // The refresh tap's broadcast is the newest one recorded, so only the last intent is
            // checked.
            Intent refresh = last(shadowOf(app).getBroadcastIntents());
            // The tap targets the widget's own provider class, not a shared receiver.
            assertEquals(kind.getName(), refresh.getComponent().getClassName());
            assertEquals(kind == SlideAppWidget.class ? SlideAppWidget.REFRESH_ACTION : SyraRixWidget.REFRESH_ACTION, refresh.getAction());
        }
    }

    @Test
    public void updateFetchesTheSelectedCategoriesWithTheTokenAndShowsTheList() throws Exception {
        for (Class<? extends AppWidgetProvider> kind : STACK_WIDGETS) {
            Host.start();
            int id = placeAndLoad(kind);
            View widget = widgets.getViewFor(id);
            // The stored ids 1 and 2 arrive as a list's string form, "[1, 2]".
            assertEquals("[1, 2]", Host.backend.lastCategories);
            assertEquals("tok", Host.backend.lastToken);
            // 20 is the most the backend returns in one reply.
            assertEquals(20, Host.cache().size());
            assertVisible(widget, R.id.example_widget_stack_view);
            // A first load counts nothing new, so no banner.
            assertHidden(widget, R.id.widget_empty_list, R.id.update_text, R.id.widget_no_cnx);

            // A cached list left empty is filled again by the next update.
            Host.cache().clear();
            // An update sent while the cached list is empty must trigger a new fetch; waitFor
            // polls until the cache is filled again.
            send(kind, AppWidgetManager.ACTION_APPWIDGET_UPDATE, id);
            Host.waitFor(() -> !Host.cache().isEmpty());
        }
    }

    @Test
    public void updateWithoutCategoriesShowsTheEmptyText() throws Exception {
        // Only a language and a token, no category ids.
        Host.writeDatabase("en", "tok");
        for (Class<? extends AppWidgetProvider> kind : STACK_WIDGETS) {
            View widget = widgets.getViewFor(Host.place(kind));
            // With no categories the empty text shows and the stack view stays hidden.
            assertVisible(widget, R.id.widget_empty_list);
            assertHidden(widget, R.id.example_widget_stack_view);
        }
    }

    @Test
    public void slideUpdateClearsTheCachedListAndShowsTheFlipper() throws Exception {
        int id = Host.place(SlideAppWidget.class);
        // Binds the slide widget's service for this id and keeps its factory to count the cards
        // after the reload.
        RemoteViewsService.RemoteViewsFactory factory = Host.bind(SlideWidgetService.class, id);
        Host.settle();
        // The map reference is taken before the update, so the emptiness check shows that the same
        // shared map was cleared rather than replaced.
        Map<String, List<Article>> cached = MySingleton.getInstance().getWidgetAricleList();
        // Counting requests before the update lets the check after settle prove exactly one new
        // backend call.
        int before = Host.backend.requests.get();
        send(SlideAppWidget.class, AppWidgetManager.ACTION_APPWIDGET_UPDATE, id);
        assertTrue(cached.isEmpty());
        View widget = widgets.getViewFor(id);
        assertVisible(widget, R.id.example_widget_view_flipper);
        assertHidden(widget, R.id.widget_empty_view);
        // The reload that the update asks for goes to the backend.
        Host.settle();
        assertEquals(before + 1, Host.backend.requests.get());
        assertEquals(20, factory.getCount());
    }

    @Test
    public void refreshCountsTheNewArticlesOrSaysThereAreNone() throws Exception {
        for (Class<? extends AppWidgetProvider> kind : STACK_WIDGETS) {
            Host.start();
            int id = placeAndLoad(kind);
            View widget = widgets.getViewFor(id);
            // Two extra articles are added to the backend's shared list; the finally block removes
            // them so the next kind and later tests see the original data.
            JsonObject first = Host.article("901");
            JsonObject second = Host.article("902");
            try {
                Host.backend.articles.add(first);
                Host.backend.articles.add(second);
                send(kind, SyraRixWidget.REFRESH_ACTION, id);
                // Both added articles are new to the cached list, giving "2 new articles" on the
                // update background.
                assertBannerForTwoSeconds(widget, "2 new articles", R.drawable.back_text_update_widget);
                // The refresh replaces the cache with the backend's reply, which puts 902 first
                // and is still capped at 20.
                assertEquals("902", Host.cache().get(0).getId());
                assertEquals(20, Host.cache().size());

                // A second refresh with nothing added counts zero and shows the "No new articles"
                // text on its own background.
                send(kind, SyraRixWidget.REFRESH_ACTION, id);
                assertBannerForTwoSeconds(widget, "No new articles", R.drawable.back_text_widget);
            } finally {
                Host.backend.articles.remove(first);
                Host.backend.articles.remove(second);
            }
        }
    }

    @Test
    public void refreshOfflineKeepsTheCachedListOrShowsNoConnection() throws Exception {
        for (Class<? extends AppWidgetProvider> kind : STACK_WIDGETS) {
            Host.start();
            int id = placeAndLoad(kind);
            View widget = widgets.getViewFor(id);
            Host.online(false);
            // Offline, but a cached list exists, so the stack view stays and no connection message
            // appears.
            send(kind, SyraRixWidget.REFRESH_ACTION, id);
            assertVisible(widget, R.id.example_widget_stack_view, R.id.refresh_btn);
            assertHidden(widget, R.id.widget_no_cnx, R.id.origineBtn, R.id.progressBar2);

            // A slide widget's update empties the shared map.
            Host.place(SlideAppWidget.class);
            // With the shared map emptied and still offline, the refresh has nothing to show and
            // falls back to the no-connection view with its retry button.
            send(kind, SyraRixWidget.REFRESH_ACTION, id);
            assertVisible(widget, R.id.widget_no_cnx, R.id.origineBtn, R.id.refresh_btn);
            assertHidden(widget, R.id.example_widget_stack_view, R.id.progressBar2);
        }
    }

    @Test
    public void slideRefreshShowsItsSpinnerAndHidesTheRetryButton() throws Exception {
        Host.online(false);
        int id = Host.place(SlideAppWidget.class);
        View widget = widgets.getViewFor(id);
        // Sets up the slide widget's view factory before the refresh; offline, the widget first
        // shows no connection and the retry button.
        Robolectric.setupService(SlideWidgetService.class).onGetViewFactory(new Intent());
        assertVisible(widget, R.id.widget_no_cnx, R.id.origineBtn);
        // Refresh hides the no-connection text and retry button and shows progressBar2 while
        // loading.
        send(SlideAppWidget.class, SlideAppWidget.REFRESH_ACTION, id);
        assertVisible(widget, R.id.progressBar2);
        assertHidden(widget, R.id.widget_no_cnx, R.id.origineBtn);
    }

    @Test
    public void languageChangeRedrawsTheWidget() throws Exception {
        Host.online(false);
        for (Class<? extends AppWidgetProvider> kind : STACK_WIDGETS) {
            int id = Host.place(kind);
            // Offline refresh first puts the stack widget into its no-connection state.
            send(kind, SyraRixWidget.REFRESH_ACTION, id);
            assertVisible(widgets.getViewFor(id), R.id.widget_no_cnx);
            // A launcher draws a full update afresh from the layout.
            widgets.setAlwaysRecreateViewsDuringUpdate(true);
            send(kind, SyraRixWidget.REFRESH_CHANGE_LANGUAGE, id);
            // Turned off again so the next kind's sends update views in place.
            widgets.setAlwaysRecreateViewsDuringUpdate(false);
            // Because the views were rebuilt from the layout, these checks see the state the
            // language-change update itself sets, with the stack view back and the no-connection
            // views hidden.
            assertVisible(widgets.getViewFor(id), R.id.example_widget_stack_view);
            assertHidden(widgets.getViewFor(id), R.id.widget_no_cnx, R.id.origineBtn);
        }
    }

    @Test
    public void aLauncherThatDrawsAgainFromTheStoredViewsKeepsTheTapsAndTheState() throws Exception {
        // Each kind is driven through its actions, then redrawn only from the views the app sent;
        // click listeners and visibility must survive that.
        for (Class<? extends AppWidgetProvider> kind : ALL_WIDGETS) {
            Host.start();
            int id = Host.place(kind);
            if (kind == SlideAppWidget.class) {
                send(kind, SlideAppWidget.REFRESH_ACTION, id);
                send(kind, SlideAppWidget.NEXT_ACTION, id);
                send(kind, SlideAppWidget.PREVIOUS_ACTION, id);
            } else {
                Host.waitFor(() -> Host.cache() != null && !Host.cache().isEmpty());
                send(kind, SyraRixWidget.REFRESH_CHANGE_LANGUAGE, id);
                send(kind, SyraRixWidget.REFRESH_ACTION, id);
                Host.settle();
                // Lets the two-second banner timer run out so it does not change the views later.
                ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
                Host.online(false);
                // With the shared list nulled and the device offline, the last refresh has no
                // cached articles, so the stack widgets end in the no-connection state checked
                // below.
                MySingleton.getInstance().setWidgetAricleList(null);
                send(kind, SyraRixWidget.REFRESH_ACTION, id);
            }
            // The launcher restarts and draws the widget from the views the app sent.
            widgets.reconstructWidgetViewAsIfPhoneWasRotated(id);
            View widget = widgets.getViewFor(id);
            for (int tap : kind == SlideAppWidget.class ? new int[]{R.id.logo, R.id.origineBtn, R.id.next, R.id.previous}
                    : new int[]{R.id.logo, R.id.origineBtn, R.id.refresh_btn}) {
                // The resource entry name is the failure message, so a missing listener names its
                // view.
                assertTrue(widget.getResources().getResourceEntryName(tap), widget.findViewById(tap).hasOnClickListeners());
            }
            if (kind != SlideAppWidget.class) {
                assertVisible(widget, R.id.widget_no_cnx, R.id.origineBtn, R.id.refresh_btn);
                assertHidden(widget, R.id.example_widget_stack_view, R.id.progressBar2);
            }
        }
    }

    @Test
    public void articleTapAndOpenAppStartTheActivity() throws Exception {
        String article = "{\"id\":\"101\",\"title\":\"Foldable phone gets a major update\"}";
        for (Class<? extends AppWidgetProvider> kind : ALL_WIDGETS) {
            // onReceive is called directly on a fresh provider without a component; every kind
            // must handle ACTION_DETAIL.
            kind.newInstance().onReceive(app, new Intent(SyraRixWidget.ACTION_DETAIL).putExtra("articleModel", article));
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(BaseActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(article, opened.getStringExtra("articleModel"));
            // Masking the flags checks only the new-task bit, which a start from a receiver's
            // context needs.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

            // REFRESH_ACTION_APP opens the app with the same "updateWidget" extra as the logo tap.
            kind.newInstance().onReceive(app, new Intent(SyraRixWidget.REFRESH_ACTION_APP));
            opened = shadowOf(app).getNextStartedActivity();
            assertEquals(BaseActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals("updateWidget", opened.getStringExtra("updateWidget"));
        }
    }

    @Test
    public void nextAndPreviousMoveTheFlipper() throws Exception {
        View widget = widgets.getViewFor(Host.place(SlideAppWidget.class));
        AdapterViewFlipper flipper = widget.findViewById(R.id.example_widget_view_flipper);
        // A second slide widget shows that a tap moves only the flipper of the widget it was made
        // on.
        AdapterViewFlipper other = widgets.getViewFor(Host.place(SlideAppWidget.class)).findViewById(R.id.example_widget_view_flipper);
        // The widget host fills the flippers from the service; three cards are enough here.
        flipper.setAdapter(new ArrayAdapter<>(app, android.R.layout.simple_list_item_1, new String[]{"a", "b", "c"}));
        other.setAdapter(new ArrayAdapter<>(app, android.R.layout.simple_list_item_1, new String[]{"a", "b", "c"}));
        widget.findViewById(R.id.next).performClick();
        ShadowLooper.idleMainLooper();
        // One next moves from card 0 to card 1.
        assertEquals(1, flipper.getDisplayedChild());
        // The other widget's flipper is untouched.
        assertEquals(0, other.getDisplayedChild());
        // Next, previous, previous: 1 to 2, back to 1, then 0.
        widget.findViewById(R.id.next).performClick();
        widget.findViewById(R.id.previous).performClick();
        widget.findViewById(R.id.previous).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, flipper.getDisplayedChild());
    }

    @Test
    public void widgetActiveFollowsTheFirstAndTheLastWidget() throws Exception {
        for (Class<? extends AppWidgetProvider> kind : STACK_WIDGETS) {
            kind.newInstance().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
            // Enabling sets WIDGET_ACTIVE; the default of false makes the check fail if the key is
            // missing.
            assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("WIDGET_ACTIVE", false));
            kind.newInstance().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
            // Disabling clears it; the default of true makes the check fail if the key is missing.
            assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("WIDGET_ACTIVE", true));
        }
    }

    @Test
    public void unauthorizedReplyLeavesTheWidgetAsItWas() throws Exception {
        // Empties the stored user data, so the widget's request goes out without the token the
        // backend requires.
        Host.sql("DELETE FROM user");
        for (Class<? extends AppWidgetProvider> kind : STACK_WIDGETS) {
            int before = Host.backend.requests.get();
            View widget = widgets.getViewFor(Host.place(kind));
            // The request and Volley's one retry are both refused.
            Host.waitFor(() -> Host.backend.requests.get() == before + 2);
            // The sleep and looper idle let any late handling of the refused reply run on the main
            // thread before the checks.
            Thread.sleep(200);
            ShadowLooper.idleMainLooper();
            // No reply was accepted, so the shared list was never set.
            assertNull(Host.cache());
            assertVisible(widget, R.id.example_widget_stack_view, R.id.appwidget_title);
            assertHidden(widget, R.id.update_text, R.id.widget_empty_list, R.id.widget_no_cnx);
        }
    }

    @Test
    public void replyThatIsNotJsonLoadsAnEmptyList() throws Exception {
        // Port 0 lets the system pick a free loopback port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "<html>maintenance</html>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The widget's request is expected to reach this server through the backend.url property,
        // and it gets back an HTML body instead of JSON.
        System.setProperty("backend.url", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            View widget = widgets.getViewFor(Host.place(SyraRixWidget.class));
            Host.waitFor(() -> Host.cache() != null);
            // The unparsable reply still yields a list, but an empty one, and the stack view stays
            // visible.
            assertEquals(0, Host.cache().size());
            assertVisible(widget, R.id.example_widget_stack_view);
        } finally {
            server.stop(0);
        }
    }

    /**
     * Places a widget and blocks until its first fetch has filled the shared list.
     */
    private int placeAndLoad(Class<? extends AppWidgetProvider> kind) throws Exception {
        int id = Host.place(kind);
        Host.waitFor(() -> Host.cache() != null && !Host.cache().isEmpty());
        return id;
    }

    /** A broadcast to a new receiver, as Android makes one for each broadcast. */
    private void send(Class<? extends AppWidgetProvider> kind, String action, int id) throws Exception {
        // Both the id array and the single id extra are set, so a handler reading either finds the
        // widget.
        kind.newInstance().onReceive(app, new Intent(action).setComponent(new ComponentName(app, kind))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
    }

    /** The banner replaces the title beside the list and the refresh button, then the title comes back after 2 s. */
    private static void assertBannerForTwoSeconds(View widget, String text, int background) throws InterruptedException {
        // The banner appears after the asynchronous refresh, so this polls for it before reading
        // text and background.
        Host.waitFor(() -> widget.findViewById(R.id.update_text).getVisibility() == View.VISIBLE);
        assertEquals(text, Host.text(widget, R.id.update_text));
        // The background is matched by the drawable resource it was created from.
        assertEquals(background, shadowOf(widget.findViewById(R.id.update_text).getBackground()).getCreatedFromResId());
        assertHidden(widget, R.id.appwidget_title, R.id.progressBar2);
        assertVisible(widget, R.id.refresh_btn, R.id.example_widget_stack_view);
        // Advancing the main looper two seconds runs the delayed restore of the title.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertVisible(widget, R.id.appwidget_title);
        assertHidden(widget, R.id.update_text);
    }

    private static void assertVisible(View widget, int... ids) {
        for (int id : ids) {
            assertEquals(widget.getResources().getResourceEntryName(id), View.VISIBLE, widget.findViewById(id).getVisibility());
        }
    }

    private static void assertHidden(View widget, int... ids) {
        for (int id : ids) {
            // Hidden means INVISIBLE here; a view set to GONE fails this check.
            assertEquals(widget.getResources().getResourceEntryName(id), View.INVISIBLE, widget.findViewById(id).getVisibility());
        }
    }

    private static <T> T last(List<T> list) {
        // The list must not be empty, or this throws.
        return list.get(list.size() - 1);
    }
}
