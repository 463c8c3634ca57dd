package syrarix.technewsapp;

import android.app.Application;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

/**
 * The application: holds the one Volley queue that the widgets and their services send through.
 * When the system property backend.url is set, each request goes to that base URL with its own
 * path; otherwise URLs go out as written.
 */
public class AppController extends Application {
    private static AppController mInstance;
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setTag(tag);
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext(), new HurlStack(new HurlStack.UrlRewriter() {
                @Override
                public String rewriteUrl(String originalUrl) {
                    String backendUrl = System.getProperty("backend.url");
                    return backendUrl == null ? originalUrl : backendUrl + Uri.parse(originalUrl).getEncodedPath();
                }
            }));
        }
        mRequestQueue.add(req);
    }
}
