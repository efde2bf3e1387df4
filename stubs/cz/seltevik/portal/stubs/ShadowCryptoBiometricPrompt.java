/*
 * Device stand-in for the biometric prompt's CryptoObject hand-back: Robolectric's
 * ShadowBiometricPrompt reports success with a null CryptoObject, while a phone returns the cipher
 * that the check unlocked. This shadow passes the prompt's CryptoObject on in the result.
 * Registered with shadows= in robolectric.properties.
 */
package cz.seltevik.portal.stubs;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(BiometricPrompt.class)
public class ShadowCryptoBiometricPrompt extends ShadowBiometricPrompt {
  @Implementation
  @Override
  protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel,
      Executor executor, BiometricPrompt.AuthenticationCallback callback) {
    super.authenticate(crypto, cancel, executor, new BiometricPrompt.AuthenticationCallback() {
      @Override
      public void onAuthenticationError(int code, CharSequence text) {
        callback.onAuthenticationError(code, text);
      }

      @Override
      public void onAuthenticationFailed() {
        callback.onAuthenticationFailed();
      }

      @Override
      public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        callback.onAuthenticationSucceeded(ReflectionHelpers.callConstructor(
            BiometricPrompt.AuthenticationResult.class,
            ClassParameter.from(BiometricPrompt.CryptoObject.class, crypto),
            ClassParameter.from(int.class, result.getAuthenticationType())));
      }
    });
  }
}
