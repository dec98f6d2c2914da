package internal;

import net.melvovia.sdk.IMonetizationBinder;

/**
 * Finds the SDK's binder implementation; without one, activities get the Dummy binder.
 */
public class MonetizationBinderProvider {

    public static final String IMPLEMENTATION = "internal.DefaultMonetizationBinder";

    public static IMonetizationBinder get() {
        try {
            return (IMonetizationBinder) Class.forName(IMPLEMENTATION).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            return new IMonetizationBinder.DummyMonetizationBinder(e);
        }
    }
}
