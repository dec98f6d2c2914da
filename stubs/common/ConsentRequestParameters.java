/* Stand-in for the consent SDK behind the Appodeal adapter (a consent service, not rebuilt): only
 * what the adapter calls. The consent status, whether a form is available, the answer the form
 * gets and the failures are kept here and set by the caller. */
package common;

public class ConsentRequestParameters {

    public final boolean tagForUnderAgeOfConsent;

    private ConsentRequestParameters(boolean tagForUnderAgeOfConsent) {
        this.tagForUnderAgeOfConsent = tagForUnderAgeOfConsent;
    }

    public static class Builder {
        private boolean tagForUnderAgeOfConsent;

        public Builder setTagForUnderAgeOfConsent(boolean tag) {
            tagForUnderAgeOfConsent = tag;
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters(tagForUnderAgeOfConsent);
        }
    }
}
