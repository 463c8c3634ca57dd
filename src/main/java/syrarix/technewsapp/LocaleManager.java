package syrarix.technewsapp;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Switches a context's resources to the language flag stored by the app, so the getString calls
 * that follow return that language.
 */
public class LocaleManager {

    public static void setNewLocale(Context context, String language) {
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(new Locale(language));
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
