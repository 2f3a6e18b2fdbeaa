package com.talretor.securebrowser;

import android.os.Handler;

import com.talretor.securebrowser.model.SearchResult;

/**
 * What the URL bar and the search results screen ask of the browser tab that shows the page.
 */
public interface DisplayWebView {

    /** Loads or searches what the user entered in the URL bar. */
    void omnibarResults(String receivedUrl);

    void hideSoftKeyBoard();

    void showScanningView();

    void popCurrentView();

    void failedToGetReport();

    /** Lets the user cancel the safety requests posted on the given handler. */
    void allowCancel(Handler handler);

    void showToast(String message);

    void setBookMark(boolean success);

    /** A search result row at this index has been shown (used for paging). */
    void searchResultDisplayed(int index);

    SearchResult resultAtIndex(int index);

    void loadSearchResult(int index);

    void showReportAtSearchIndex(int index);

    /** Requests a safety rating for the search result at this index. */
    void checkSafety(int index);
}
