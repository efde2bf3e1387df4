/*
 * WebView provider stand-in for FileChooserParams.parseResult, which the device's WebView
 * implementation answers and Robolectric does not: a RESULT_OK intent with data gives that one
 * URI, anything else null. Registered with shadows= in robolectric.properties.
 */
package cz.seltevik.portal.stubs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
  @Implementation
  protected static Uri[] parseResult(int resultCode, Intent data) {
    if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
      return null;
    }
    return new Uri[] {data.getData()};
  }
}
