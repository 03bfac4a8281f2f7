/*
 * Stands in for WebView's find-in-page. setFindListener keeps the listener, and findAllAsync
 * fetches the last loaded URL again and reports the match count to that listener straight away.
 * The listener must be set and a page loaded before findAllAsync runs.
 */
package com.naver.glink.android.sdk.ui.article;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Test shadow: finds text in the page that the WebView last loaded, fetched from the server with
 * the same headers, as a rendered page would show it.
 */
@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {
    private WebView.FindListener findListener;

    @Implementation
    protected void setFindListener(WebView.FindListener listener) {
        findListener = listener;
    }

    @Implementation
    protected void findAllAsync(String find) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(getLastLoadedUrl()).openConnection();
        for (Map.Entry<String, String> header : getLastAdditionalHttpHeaders().entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        // Status 400 and above is read from the error stream, so error pages are searched as well.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream()
                : connection.getErrorStream()) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Splitting on the quoted text with limit -1 keeps trailing empty pieces, so the
            // number of pieces minus one equals the number of matches. For example, "a,b," split
            // on "," gives 3 pieces and 2 matches.
            findListener.onFindResultReceived(0, page.split(java.util.regex.Pattern.quote(find), -1).length - 1, true);
        }
    }
}
