package common;

/**
 * A screen that MainActivity can show: its title names its back stack entry.
 */
public interface TitledFragment {
    String getTitle();
}
