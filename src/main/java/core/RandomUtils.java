package core;

import java.util.concurrent.ThreadLocalRandom;

public class RandomUtils {

    /** A random int from min, inclusive, to max, exclusive. */
    public static int randomInt(int min, int max) {
        return ThreadLocalRandom.current().nextInt(min, max);
    }
}
