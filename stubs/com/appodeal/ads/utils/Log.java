/* Stand-in for the Appodeal ads SDK (an ad service, not rebuilt): only what the app's adapter
 * calls. Ads "show" by calling the callbacks the adapter set. */
package com.appodeal.ads.utils;

public class Log {
    public enum LogLevel { none, debug, verbose }
}
