package core;

/**
 * Something to do with the ads provider, run only when ads may be shown.
 */
public interface AdsAction<T> {
    void accept(T target) throws Exception;
}
