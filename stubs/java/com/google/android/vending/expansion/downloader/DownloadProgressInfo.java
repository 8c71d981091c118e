// Stand-in for the APK expansion downloader library's progress report. No download ever runs
// here (the licence check refuses), so none is sent.
package com.google.android.vending.expansion.downloader;

/**
 * Lacks the library's progress fields.
 */
public class DownloadProgressInfo {
}
