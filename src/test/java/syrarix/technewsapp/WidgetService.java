package syrarix.technewsapp;

import android.appwidget.AppWidgetManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The part of Android's widget service that Robolectric leaves out. A partial update is merged into
 * the views the service keeps for the widget, which a redrawing host applies again, and is applied
 * to the widget's view. A data change notice makes the factory that Host.bind bound to the widget
 * reload, as the widget host does.
 */
@Implements(AppWidgetManager.class)
public class WidgetService extends ShadowAppWidgetManager {
    static final Map<Integer, RemoteViewsService.RemoteViewsFactory> bound = new HashMap<>();

    @Implementation
    protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
        for (int appWidgetId : appWidgetIds) {
            partiallyUpdateAppWidget(appWidgetId, views);
        }
    }

    @Implementation
    protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
        Object widget = ReflectionHelpers.<Map<Integer, Object>>getField(this, "widgetInfos").get(appWidgetId);
        ReflectionHelpers.<RemoteViews>getField(widget, "lastRemoteViews").mergeRemoteViews(views);
        views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
    }

    @Implementation
    protected void notifyAppWidgetViewDataChanged(int[] appWidgetIds, int viewId) {
        for (int appWidgetId : appWidgetIds) {
            RemoteViewsService.RemoteViewsFactory factory = bound.get(appWidgetId);
            if (factory != null) {
                new Handler(Looper.getMainLooper()).post(factory::onDataSetChanged);
            }
        }
    }
}
