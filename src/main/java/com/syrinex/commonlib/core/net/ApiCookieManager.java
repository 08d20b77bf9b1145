/*
 * Holds one process-wide, in-memory cookie list that OkHttp fills through saveFromResponse and
 * reads through loadForRequest. Both methods synchronize on the single instance, so calls from
 * several dispatcher threads never see the list half-changed. A stored cookie replaces any earlier
 * one with the same name, domain and path. On load, only unexpired cookies that match the request
 * URL are returned.
 */
package com.syrinex.commonlib.core.net;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * Keeps in memory the cookies that answers set, and gives each request those that match it.
 */
public class ApiCookieManager implements CookieJar {

    private static final ApiCookieManager sInstance = new ApiCookieManager();

    public static ApiCookieManager get() {
        return sInstance;
    }

    private final List<Cookie> cookies = new ArrayList<>();

    private ApiCookieManager() { }

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> newCookies) {
        for (Cookie cookie : newCookies) {
            Iterator<Cookie> iterator = cookies.iterator();
            while (iterator.hasNext()) {
                Cookie old = iterator.next();
                if (old.name().equals(cookie.name()) && old.domain().equals(cookie.domain()) && old.path().equals(cookie.path()))
                    iterator.remove();
            }
            cookies.add(cookie);
        }
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        long now = System.currentTimeMillis();
        List<Cookie> matches = new ArrayList<>();
        for (Cookie cookie : cookies) {
            // Expired cookies are skipped here but stay in the list; nothing ever removes them,
            // except being replaced by a newer cookie of the same name, domain and path.
            if (cookie.expiresAt() > now && cookie.matches(url))
                matches.add(cookie);
        }
        return matches;
    }
}
