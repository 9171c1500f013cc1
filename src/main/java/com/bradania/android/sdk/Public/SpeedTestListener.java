/*
 * Every method is abstract, so a listener must implement all of them, with empty bodies for the
 * stages it ignores, as the example does.
 */
package com.bradania.android.sdk.Public;

/** The stages of a speed test, reported on the main thread to the SDK's caller. */
public interface SpeedTestListener {

    void onFindingBestServerStarted();

    void onTestStarted();

    void onPingStarted();

    void onPingFinished(int ping, int jitter);

    void onDownloadTestStarted();

    void onDownloadTestProgress(int percent, double speedMbps, double transferredMb);

    void onDownloadTestFinished(double speedMbps);

    void onUploadTestStarted();

    void onUploadTestProgress(int percent, double speedMbps, double transferredMb);

    void onUploadTestFinished(double speedMbps);

    /**
     * Carries the whole result; the example ends its wait on this call.
     */
    void onTestFinished(SpeedTestResult result);

    /** 12: no server list, 16: the list is for another ISP's network, 17: the list is empty. */
    void onFetchServerFailed(int code);

    void onTestInterrupted(String reason);

    void onTestWarning(String warning);

    void onTestFatalError(String error);

    /**
     * Has a single abstract method, so a lambda can implement it; it is handed the chosen Server.
     */
    interface GetBestServer {
        void getBestServerCallback(Server server);
    }
}
