package com.naver.glink.android.sdk.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.naver.glink.android.sdk.R;

import java.net.URISyntaxException;

/**
 * Opens a link outside the SDK: an intent:// link as the intent it describes, any other in the
 * app that views it.
 */
public class LinkOpener {

    public static void open(Context context, String url) {
        try {
            Intent intent = url.startsWith("intent://") ? Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
        } catch (URISyntaxException | ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_app_for_link, Toast.LENGTH_SHORT).show();
        }
    }
}
