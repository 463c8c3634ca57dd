/*
 * Holds app-wide state in one instance created when the class loads: a category text, a token, and
 * the map of widget article lists that the widget code shares under the key widgetarticlelist. The
 * getters and setters only store and return references.
 */
package syrarix.technewsapp;

import java.util.List;
import java.util.Map;

public class MySingleton {

    private static MySingleton ourInstance = new MySingleton();
    private String categorieList;
    private String token;
    private Map<String, List<Article>> widgetAricleList;

    /**
     * Afterwards both static getters return null, and nothing in this class creates a new
     * instance.
     */
    public void clearInstance() {
        ourInstance = null;
    }

    private MySingleton() {
    }

    public static MySingleton getInstance() {
        return ourInstance;
    }

    public static MySingleton getOurInstance() {
        return ourInstance;
    }

    public Map<String, List<Article>> getWidgetAricleList() {
        return widgetAricleList;
    }

    public void setWidgetAricleList(Map<String, List<Article>> widgetAricleList) {
        this.widgetAricleList = widgetAricleList;
    }

    public String getCategorieList() {
        return categorieList;
    }

    public void setCategorieList(String categorieList) {
        this.categorieList = categorieList;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
