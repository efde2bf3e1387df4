/*
 * Tests the biometric login helper inside PortalActivity with an installed key store stub and
 * Robolectric's biometric shadows. The helper is read from the activity's biometricLogin field;
 * its refresh() evaluates a page check whose answer decides whether the button at index 2 of the
 * shell shows and whether it offers setup or unlock. Enrollment asks for e-mail and password in a
 * dialog, stores them under the "portal-biometric-login" key after a successful prompt and submits
 * them into the page; a long click offers removal of both the stored data and the key.
 */
package cz.seltevik.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import cz.seltevik.portal.stubs.AndroidKeyStoreStub;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PortalBiometricLoginTest {
  private PortalActivity activity;
  private WebView web;
  private ShadowWebView page;
  private ShadowBiometricManager biometrics;
  private Button button;
  private PortalBiometricLogin login;
  private SharedPreferences stored;

  @Before
  public void start() {
    // The stub must be installed before the activity is built so the helper uses it for its key.
    AndroidKeyStoreStub.install();
    activity = Robolectric.buildActivity(PortalActivity.class).setup().get();
    web = PortalActivityTest.webOf(activity);
    page = shadowOf(web);
    button = (Button) ((ViewGroup) web.getParent()).getChildAt(2);
    biometrics = Shadow.extract(activity.getSystemService(BiometricManager.class));
    biometrics.setCanAuthenticate(true);
    // Strong biometrics are made available so the button can appear; one test turns this off.
    biometrics.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
    login = ReflectionHelpers.getField(activity, "biometricLogin");
    // The preferences file where the encrypted login is kept under "data".
    stored = activity.getSharedPreferences("portal-biometric-login", 0);
  }

  @Test
  public void enrollsUnlocksAndForgetsTheLogin() throws Exception {
    showButton("Nastavit přihlášení otiskem");
    enroll("technik@example.cz", "he\"slo");
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    idle();
    String submit = page.getLastEvaluatedJavascript();
    // Credentials reach the page JSON-quoted, so the quote inside the password cannot end the
    // script string.
    assertTrue(submit.contains(JSONObject.quote("technik@example.cz")) && submit.contains(JSONObject.quote("he\"slo")));
    // Only a ciphertext is stored; no part of the password shows up in the saved value.
    assertFalse(stored.getString("data", "").contains("slo"));
    // The submit callback refreshes the button, which now unlocks.
    page.getLastEvaluatedJavascriptCallback().onReceiveValue(null);
    showButton("Přihlásit se otiskem");

    // The prompt's cancel button runs only its own listener; the next tap must prompt again.
    button.performClick();
    BiometricPrompt dismissed = ShadowBiometricPrompt.getCurrentPrompt();
    // The negative button's listener is read by reflection because the shadow offers no way to
    // press it.
    Object cancel = ReflectionHelpers.getField(dismissed, "mNegativeButtonInfo");
    ReflectionHelpers.<DialogInterface.OnClickListener>getField(cancel, "listener")
        .onClick(null, DialogInterface.BUTTON_NEGATIVE);
    button.performClick();
    assertNotSame(dismissed, ShadowBiometricPrompt.getCurrentPrompt());
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    idle();
    // Unlocking submits the same script as enrollment, which shows the stored login was recovered
    // intact.
    assertEquals(submit, page.getLastEvaluatedJavascript());

    // Long click is handled only while a login is stored; after removal it returns false.
    assertTrue(button.performLongClick());
    AlertDialog remove = ShadowAlertDialog.getLatestAlertDialog();
    remove.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertFalse(stored.contains("data"));
    // Removal deletes the key entry as well as the stored data.
    assertFalse(PortalBiometricLogin.keyStore().containsAlias("portal-biometric-login"));
    page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertEquals("Nastavit přihlášení otiskem", button.getText().toString());
    assertFalse(button.performLongClick());
  }

  @Test
  public void emptyFieldsStoreNothingAndALostKeyResetsEnrollment() throws Exception {
    showButton("Nastavit přihlášení otiskem");
    enroll("technik@example.cz", "");
    // An empty password is refused with a toast before any prompt, and nothing is stored.
    assertEquals("Zadejte e-mail a heslo.", ShadowToast.getTextOfLatestToast());
    assertFalse(stored.contains("data"));

    enroll("technik@example.cz", "heslo");
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    idle();
    // A removed key, as after a new fingerprint is enrolled, makes unlock start over.
    PortalBiometricLogin.keyStore().deleteEntry("portal-biometric-login");
    button.performClick();
    // When the key is missing, unlock clears the stored data and asks for setup again rather than
    // failing.
    assertEquals("Nastavte přihlášení otiskem znovu.", ShadowToast.getTextOfLatestToast());
    assertFalse(stored.contains("data"));
  }

  @Test
  public void buttonShowsOnlyOnTheCurrentPortalPageWithStrongBiometrics() {
    showButton("Nastavit přihlášení otiskem");
    login.refresh();
    // Captured before navigating away, so its late answer belongs to a page no longer shown.
    var stale = page.getLastEvaluatedJavascriptCallback();
    web.loadUrl("https://portal.example/revize");
    // The stale "false" leaves the button as it was, since the answer is not for the current page.
    stale.onReceiveValue("false");
    assertEquals(View.VISIBLE, button.getVisibility());
    web.loadUrl("https://example.com/");
    login.refresh();
    // On another host the button hides without waiting for a page answer.
    assertEquals(View.GONE, button.getVisibility());
    web.loadUrl("https://portal.example/");
    showButton("Nastavit přihlášení otiskem");
    biometrics.setCanAuthenticate(false);
    login.refresh();
    // Without usable biometrics the button hides even on the portal.
    assertEquals(View.GONE, button.getVisibility());
  }

  private void showButton(String label) {
    login.refresh();
    // Answers the page check with "true", the value under which the button shows.
    page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertEquals(View.VISIBLE, button.getVisibility());
    assertEquals(label, button.getText().toString());
  }

  private void enroll(String email, String password) {
    button.performClick();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // The dialog view holds the e-mail field first and the password field second.
    ViewGroup fields = (ViewGroup) shadowOf(dialog).getView();
    ((EditText) fields.getChildAt(0)).setText(email);
    ((EditText) fields.getChildAt(1)).setText(password);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }
}
