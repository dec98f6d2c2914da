/* Stand-in for the consent SDK behind the Appodeal adapter (a consent service, not rebuilt): only
 * what the adapter calls. The consent status, whether a form is available, the answer the form
 * gets and the failures are kept here and set by the caller. */
package common;

import android.app.Activity;
import android.content.Context;

public class ConsentManager {

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm form);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError error);
    }

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }

    public static class FormError {
        private final String message;

        public FormError(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    /** The form: showing it records the user's choice in the consent status. */
    public static class ConsentForm {
        private final ConsentInfo info;

        ConsentForm(ConsentInfo info) {
            this.info = info;
        }

        public void show(Activity activity, OnConsentFormDismissedListener dismissed) {
            info.formsShown++;
            Integer answer = info.formAnswers.poll();
            if (answer != null) info.consentStatus = answer;
            dismissed.onConsentFormDismissed(null);
        }
    }

    private static ConsentInfo instance;

    public static synchronized ConsentInfo getInstance(Context context) {
        if (instance == null) instance = new ConsentInfo();
        return instance;
    }

    public static void loadConsentForm(Activity activity, OnConsentFormLoadSuccessListener success,
            OnConsentFormLoadFailureListener failure) {
        ConsentInfo info = getInstance(activity);
        if (info.formFailure != null) {
            failure.onConsentFormLoadFailure(new FormError(info.formFailure));
        } else {
            success.onConsentFormLoadSuccess(new ConsentForm(info));
        }
    }
}
