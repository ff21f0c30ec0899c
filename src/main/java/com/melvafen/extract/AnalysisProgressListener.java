package com.melvafen.extract;

/**
 * Progress reports of a GUIAnalysisRunner run. The exception passed to onError may be null.
 */
public interface AnalysisProgressListener {
    void onProgress(int percentage, String status);

    void onComplete(String resultsPath);

    void onError(String error, Exception e);

    void onCancelled();
}
