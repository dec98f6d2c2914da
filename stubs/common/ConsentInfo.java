/* Stand-in for the consent SDK behind the Appodeal adapter (a consent service, not rebuilt): only
 * what the adapter calls. The consent status, whether a form is available, the answer the form
 * gets and the failures are kept here and set by the caller. */
package common;

import android.app.Activity;

import java.util.ArrayDeque;
import java.util.Deque;

public class ConsentInfo {

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(ConsentManager.FormError error);
    }

    /** 0 unknown, 1 not required, 2 required, 3 obtained. */
    public int consentStatus;
    public boolean consentFormAvailable;
    /** The statuses the user's choices give, one for each time the form is shown. */
    public final Deque<Integer> formAnswers = new ArrayDeque<>();
    /** When set, the info update fails with this message. */
    public String updateFailure;
    /** When set, the form fails to load with this message. */
    public String formFailure;
    public int formsShown;

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
        if (updateFailure != null) {
            failure.onConsentInfoUpdateFailure(new ConsentManager.FormError(updateFailure));
        } else {
            success.onConsentInfoUpdateSuccess();
        }
    }

    public boolean isConsentFormAvailable() {
        return consentFormAvailable;
    }

    public int getConsentStatus() {
        return consentStatus;
    }
}
