package internal;

import me.xapk.installer.R;

/**
 * String ids that the shared preferences read.
 */
public class StringResources {

    public static final int version = R.string.version;
}
