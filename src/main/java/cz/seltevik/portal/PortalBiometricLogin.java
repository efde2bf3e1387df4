/*
 * Saves the portal login e-mail and password encrypted under an Android Keystore AES-GCM key that
 * needs a strong biometric check for every use, and later types them into the WebView's login
 * form. A tap either enrolls (credential dialog, key generation, biometric prompt, encrypt and
 * store) or unlocks (biometric prompt, decrypt, fill and submit the form), depending on whether
 * "data" is stored. A long press offers removal. refresh decides from the current page whether the
 * button shows. The authentication field keeps prompts to one at a time, and close cancels a
 * prompt that is still open.
 */
package cz.seltevik.portal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class PortalBiometricLogin {
    /**
     * Names both the keystore entry and the preferences file, so forget clears both under one
     * name.
     */
    private static final String ALIAS = "portal-biometric-login";
    /**
     * JavaScript expression placed into the injected scripts; it evaluates to the form holding
     * #email, or undefined when there is none.
     */
    private static final String LOGIN_FORM = "document.querySelector('#email')?.form";

    /**
     * Receives the cipher released by a successful prompt; an exception it throws becomes a toast
     * in authorize.
     */
    private interface Authorized {
        void run(Cipher cipher) throws Exception;
    }

    private final Activity activity;
    private final WebView web;
    private final Button button;
    private final SharedPreferences preferences;
    /**
     * Non-null while a biometric prompt is showing; authorize refuses a second prompt until a
     * callback or the cancel button clears it.
     */
    private CancellationSignal authentication;

    PortalBiometricLogin(Activity activity, WebView web, Button button) {
        this.activity = activity;
        this.web = web;
        this.button = button;
        preferences = activity.getSharedPreferences(ALIAS, Activity.MODE_PRIVATE);

        button.setOnClickListener(view -> {
            // A stored "data" entry is the only sign that enrollment finished.
            if (preferences.contains("data")) unlock();
            else enroll();
        });
        button.setOnLongClickListener(view -> {
            // Returning false leaves the long press unhandled when there is nothing to remove.
            if (!preferences.contains("data")) return false;
            new AlertDialog.Builder(activity)
                .setTitle("Odebrat přihlášení biometrikou?")
                .setPositiveButton("Odebrat", (dialog, option) -> forget())
                .setNegativeButton("Zrušit", null)
                .show();
            return true;
        });
    }

    void refresh() {
        var current = web.getUrl();
        var manager = activity.getSystemService(BiometricManager.class);
        // The button is offered only on a portal page on a device where a strong biometric can
        // authenticate; before API 30 the no-argument check is used.
        var available = current != null && PortalActivity.isPortal(Uri.parse(current)) && manager != null && (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS
                : manager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS);
        if (!available) {
            button.setVisibility(View.GONE);
            return;
        }

        // Show the button only while the password step of the login form is visible.
        web.evaluateJavascript(
            "(()=>{const form=" + LOGIN_FORM + ";const code=form?.querySelector('[data-login-code]');return !!form?.querySelector('#password')&&(!code||code.hidden)})()",
            value -> {
                // The script result arrives asynchronously; if the page changed meanwhile, the
                // result belongs to an old page and is dropped.
                if (!current.equals(web.getUrl())) return;
                button.setText(preferences.contains("data") ? "Přihlásit se otiskem" : "Nastavit přihlášení otiskem");
                // evaluateJavascript delivers the result JSON-encoded, so a true boolean arrives
                // as the string "true".
                button.setVisibility("true".equals(value) ? View.VISIBLE : View.GONE);
            });
    }

    static KeyStore keyStore() throws Exception {
        var store = KeyStore.getInstance("AndroidKeyStore");
        // Loading with null initializes the AndroidKeyStore provider, which needs no stream or
        // password.
        store.load(null);
        return store;
    }

    private void forget() {
        // Clearing "data" first means the app reads as not enrolled even if deleting the key
        // fails.
        preferences.edit().clear().apply();
        try {
            keyStore().deleteEntry(ALIAS);
        } catch (Exception ignored) {
        }
        // Switches the button label back to the setup text.
        refresh();
    }

    private void enroll() {
        var column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(48, 0, 48, 0);
        var email = new EditText(activity);
        email.setHint("E-mail");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        var password = new EditText(activity);
        password.setHint("Heslo");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        column.addView(email);
        column.addView(password);

        new AlertDialog.Builder(activity)
            .setTitle("Přihlášení otiskem")
            .setMessage("Zadejte přihlašovací údaje k portálu. Telefon je uloží zašifrované a zpřístupní po biometrickém ověření.")
            .setView(column)
            .setNegativeButton("Zrušit", null)
            .setPositiveButton("Pokračovat", (dialog, option) -> {
                var username = email.getText().toString().trim();
                var pass = password.getText().toString();
                // Empties the visible password field once its text is read.
                password.getText().clear();
                // With either field empty, no key is generated and nothing is stored.
                if (username.isEmpty() || pass.isEmpty()) {
                    message("Zadejte e-mail a heslo.");
                    return;
                }

                try {
                    // Key usable only after a strong biometric check for each operation.
                    var generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                    // Reuses ALIAS, so the new key takes the place of any earlier one. Enrolling a
                    // new biometric invalidates the key, and unlock's init then throws, which
                    // resets enrollment.
                    var spec = new KeyGenParameterSpec.Builder(
                        ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setKeySize(256)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setUserAuthenticationRequired(true)
                        .setInvalidatedByBiometricEnrollment(true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // On API 30+ a timeout of 0 with strong biometrics requires a fresh check
                        // for each cipher operation; on older APIs -1 sets the same per-operation
                        // rule.
                        spec.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
                    } else {
                        spec.setUserAuthenticationValidityDurationSeconds(-1);
                    }
                    generator.init(spec.build());
                    var encryption = Cipher.getInstance("AES/GCM/NoPadding");
                    // The cipher is initialized before the prompt so it can be wrapped in a
                    // CryptoObject; the keystore picks the GCM IV, which is read back with getIV.
                    encryption.init(Cipher.ENCRYPT_MODE, generator.generateKey());
                    authorize(encryption, ready -> {
                        var encrypted = ready.doFinal(new JSONArray().put(username).put(pass).toString()
                            .getBytes(StandardCharsets.UTF_8));
                        preferences.edit()
                            .putString("data", Base64.encodeToString(encrypted, Base64.NO_WRAP))
                            .putString("iv", Base64.encodeToString(ready.getIV(), Base64.NO_WRAP))
                            .apply();
                        // Logs in at once with the values just entered.
                        submit(username, pass);
                    });
                } catch (Exception error) {
                    message("Biometrické přihlášení se nepodařilo nastavit.");
                }
            })
            .show();
    }

    private void unlock() {
        try {
            var decryption = Cipher.getInstance("AES/GCM/NoPadding");
            // After forget or after the key is invalidated, this throws or yields an unusable key,
            // and the catch below handles it.
            var key = keyStore().getKey(ALIAS, null);
            var iv = Base64.decode(preferences.getString("iv", ""), Base64.DEFAULT);
            var encrypted = Base64.decode(preferences.getString("data", ""), Base64.DEFAULT);
            // Decrypts with the stored IV and a 128-bit authentication tag, so altered stored data
            // fails in doFinal.
            decryption.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
            authorize(decryption, ready -> {
                var credentials = new JSONArray(new String(ready.doFinal(encrypted), StandardCharsets.UTF_8));
                submit(credentials.getString(0), credentials.getString(1));
            });
        } catch (Exception error) {
            // Any failure here wipes the enrollment and asks the user to set it up again.
            forget();
            message("Nastavte přihlášení otiskem znovu.");
        }
    }

    private void authorize(Cipher cipher, Authorized action) {
        // A second tap while a prompt is open does nothing.
        if (authentication != null) return;
        authentication = new CancellationSignal();
        var builder = new BiometricPrompt.Builder(activity)
            .setTitle("Přihlášení do portálu")
            // The cancel button runs only this listener, not the error callback, so it frees the
            // slot itself.
            .setNegativeButton("Zrušit", activity.getMainExecutor(), (dialog, option) -> authentication = null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        }
        builder.build().authenticate(new BiometricPrompt.CryptoObject(cipher), authentication, activity.getMainExecutor(),
            new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int code, CharSequence text) {
                    // Any error, including a cancellation from close, frees the slot for a new
                    // prompt.
                    authentication = null;
                }

                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    authentication = null;
                    // The callback can run after the activity has closed; the action is skipped
                    // then.
                    if (activity.isDestroyed() || activity.isFinishing()) return;
                    try {
                        // Uses the cipher that the successful authentication unlocked.
                        action.run(result.getCryptoObject().getCipher());
                    } catch (Exception error) {
                        message("Biometrické přihlášení se nepodařilo dokončit.");
                    }
                }
            });
    }

    private void submit(String email, String password) {
        var current = web.getUrl();
        // Credentials are injected only while the WebView shows a portal page; the script also
        // checks the page origin itself.
        if (current == null || !PortalActivity.isPortal(Uri.parse(current))) return;
        // JSONObject.quote turns the values into JavaScript string literals, so quotes in a
        // password cannot break the script. The script applies the same password-step test as
        // refresh, and requestSubmit submits the form as a user submission would. The callback
        // then re-runs refresh.
        web.evaluateJavascript(
            "(()=>{if(location.origin!=='https://portal.example')return;const f=document.querySelector('#email')?.form,p=f?.querySelector('#password');"
                + "const code=f?.querySelector('[data-login-code]');if(!p||(code&&!code.hidden))return;f.querySelector('#email').value="
                + JSONObject.quote(email) + ";p.value=" + JSONObject.quote(password) + ";f.requestSubmit()})()",
            ignored -> refresh());
    }

    void close() {
        // Cancelling makes the prompt report an error, and the error callback clears the field.
        if (authentication != null) authentication.cancel();
    }

    private void message(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }
}
