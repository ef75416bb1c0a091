/*
 * Stand-in for a part of the Android host that Robolectric lacks: the WebView provider's
 * WebChromeClient.FileChooserParams.parseResult, which turns the system picker's answer into the
 * Uris handed back to the page. A Robolectric shadow, for the tests only.
 */
package stubs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Gives the picked Uri as a one-item array, or null for a cancel or an empty answer.
 */
@Implements(WebChromeClient.FileChooserParams.class)
public class SeletorDeArquivos {
    @Implementation
    protected static Uri[] parseResult(int resultado, Intent dados) {
        if (resultado != Activity.RESULT_OK || dados == null || dados.getData() == null) return null;
        return new Uri[]{dados.getData()};
    }
}
