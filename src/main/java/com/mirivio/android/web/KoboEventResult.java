/*
 * Holds the outcome of handling a web event: an optional follow-up URL plus flags for finishing,
 * opening the URL externally, going home or going back.
 */
package com.mirivio.android.web;

public class KoboEventResult {
    /**
     * Built through the private constructor, so its URL is null and every flag is false except
     * genericEvent.
     */
    static final KoboEventResult GENERIC;
    static final KoboEventResult IGNORE;

    static {
        GENERIC = new KoboEventResult();
        GENERIC.genericEvent = true;

        // Null URL and every flag false, genericEvent included.
        IGNORE = new KoboEventResult(null, false, false, false, false);
    }

    private String resultEventURL;
    private boolean finished;
    private boolean launchExternalURL;
    private boolean genericEvent;
    private boolean goHome;
    private boolean goBack;

    private KoboEventResult () {

    }

    /**
     * genericEvent stays false for objects built here; only GENERIC sets it.
     */
    KoboEventResult(String eventURL,
                    boolean finished,
                    boolean launchExternalURL,
                    boolean goHome,
                    boolean goBack) {
        resultEventURL = eventURL;
        this.finished = finished;
        this.launchExternalURL = launchExternalURL;
        this.goHome = goHome;
        this.goBack = goBack;
    }


    public boolean getFinished() {
        return finished;
    }

    public String getResultEventURL() {
        return resultEventURL;
    }

    public boolean isGenericEvent() {
        return genericEvent;
    }

    public boolean isLaunchExternalURL() {
        return launchExternalURL;
    }

    public boolean isGoHome() {
        return goHome;
    }

    public boolean isGoBack() {
        return goBack;
    }
}
