package syrarix.technewsapp;

import static org.junit.Assert.assertEquals;

import android.appwidget.AppWidgetManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchesAndPlacesWidget() throws Exception {
        Host.writeDatabase("en", "tok", "1", "2");
        android.app.Application app = Host.start();
        Robolectric.buildActivity(BaseActivity.class).setup();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(SyraRixWidget.class, R.layout.geek_tech_widget);
        assertEquals("Tech news", ((TextView) widgets.getViewFor(id).findViewById(R.id.appwidget_title)).getText().toString());
    }
}
