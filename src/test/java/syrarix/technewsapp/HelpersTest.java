/*
 * Tests NetworkVerif against the connectivity states that Host sets up, and tests Article's Gson
 * mapping, its Parcel round trip and its ordering. Host.start leaves Wi-Fi active, so the first
 * checks see a Wi-Fi connection before the test switches to none and then to mobile.
 */
package syrarix.technewsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcel;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        Host.writeDatabase("en", "tok", "1", "2");
        app = Host.start();
    }

    @Test
    public void networkVerifTellsConnectionAndItsKind() {
        assertTrue(NetworkVerif.haveNetworkConnection(app));
        assertEquals("Wifi enabled", NetworkVerif.getConnectivityStatusString(app));

        // Wi-Fi becomes disconnected and there is no active network.
        Host.online(false);
        assertFalse(NetworkVerif.haveNetworkConnection(app));
        assertEquals("Not connected to Internet", NetworkVerif.getConnectivityStatusString(app));

        NetworkInfo mobile = Host.network(ConnectivityManager.TYPE_MOBILE, "MOBILE", true);
        // A connected mobile network is made the active one, so the reported kind changes to
        // mobile data.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(mobile);
        assertTrue(NetworkVerif.haveNetworkConnection(app));
        assertEquals("Mobile data enabled", NetworkVerif.getConnectivityStatusString(app));
    }

    @Test
    public void articleReadsTheBackendJsonGoesThroughAParcelAndSortsByParsed() {
        // Takes the second article of the backend's data file. Its liked value comes out as the
        // string true.
        Article article = new Gson().fromJson(Host.backend.articles.get(1), Article.class);
        assertEquals("102", article.getId());
        assertEquals("Budget handset gets a major update", article.getTitle());
        assertEquals("2026-12-11 06:13:00", article.getParsed());
        assertEquals("1", article.getIdCat());
        assertEquals("12", article.getSourceId());
        assertEquals("Handset Daily", article.getSourceName());
        assertEquals(6, article.getCountLike());
        assertEquals("true", article.getLiked());

        Parcel parcel = Parcel.obtain();
        article.writeToParcel(parcel, 0);
        // The parcel must be rewound to position 0 before reading, or createFromParcel would start
        // after the written data.
        parcel.setDataPosition(0);
        Article copy = Article.CREATOR.createFromParcel(parcel);
        // Comparing the Gson JSON of both objects checks that every serialized field survives the
        // parcel.
        assertEquals(new Gson().toJson(article), new Gson().toJson(copy));

        List<Article> articles = new ArrayList<>();
        for (String parsed : Arrays.asList("2026-12-11 06:13:00", "2026-12-01 10:00:00", "2026-12-04 01:00:00")) {
            Article dated = new Article();
            dated.setParsed(parsed);
            articles.add(dated);
        }
        // Sorting is expected to be ascending by parsed: the earliest date comes first and the
        // latest last.
        Collections.sort(articles);
        assertEquals("2026-12-01 10:00:00", articles.get(0).getParsed());
        assertEquals("2026-12-11 06:13:00", articles.get(2).getParsed());
    }
}
