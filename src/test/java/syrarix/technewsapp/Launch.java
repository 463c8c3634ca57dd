package syrarix.technewsapp;

import android.appwidget.AppWidgetProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The start: does the host's part (the Dart side's file, the backend replacement, the launcher and
 * the widget host) and prints what each widget shows. Run with mvn -q test -Dtest=Launch, with
 * -Dlang, -Dcategories and -Dtoken to choose what the Dart side stored.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        String categories = System.getProperty("categories", "1,2");
        Host.writeDatabase(System.getProperty("lang", "en"), System.getProperty("token", "demo-token"),
                categories.isEmpty() ? new String[0] : categories.split(","));
        Host.start();
        Robolectric.buildActivity(BaseActivity.class).setup();
        System.out.println("BaseActivity started, categories " + BaseActivity.categoryList);

        ShadowAppWidgetManager widgets = Host.widgets();
        Class<?>[][] kinds = {
                {SyraRixWidget.class, SyraRixWidgetService.class},
                {BlackListWidget.class, BlackListWidgetService.class},
                {SlideAppWidget.class, SlideWidgetService.class}};
        int[] ids = new int[3];
        RemoteViewsService.RemoteViewsFactory[] factories = new RemoteViewsService.RemoteViewsFactory[3];
        for (int i = 0; i < 3; i++) {
            // Placing a widget sends it APPWIDGET_UPDATE with its id, then the host binds its service.
            ids[i] = Host.place(kinds[i][0].asSubclass(AppWidgetProvider.class));
            factories[i] = Host.bind(kinds[i][1].asSubclass(RemoteViewsService.class), ids[i]);
        }
        Host.settle();
        // The new-article banners stand for 2 s of the main looper's clock.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        for (int i = 0; i < 3; i++) {
            System.out.println();
            System.out.println(kinds[i][0].getSimpleName() + " #" + ids[i] + " shows:");
            print(widgets.getViewFor(ids[i]), "  ");
            System.out.println("  list of " + factories[i].getCount() + " items:");
            for (int position = 0; position < factories[i].getCount(); position++) {
                View item = Host.item(factories[i], position);
                System.out.println("   " + (position + 1) + ". " + Host.text(item, R.id.title) + " | " + Host.text(item, R.id.title_site));
            }
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() != View.NO_ID) {
            String name = view.getResources().getResourceEntryName(view.getId());
            System.out.println(indent + name + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : ""));
        }
        if (view instanceof ViewGroup && !(view instanceof android.widget.AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
