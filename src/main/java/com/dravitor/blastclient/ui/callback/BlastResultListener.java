/*
 * Callback contract for a BLAST job's lifecycle: submission, progress and status updates,
 * completion, failure with cause, and cancellation, keyed by request ID.
 */
package com.dravitor.blastclient.ui.callback;

import com.dravitor.blastclient.model.BlastResponse;

public interface BlastResultListener {
    
    void onBlastSubmitted(String requestId);
    
    void onBlastCompleted(BlastResponse response);
    
    void onBlastFailed(String requestId, String status, Exception error);
    
    void onBlastStatusUpdate(String requestId, String status, int progress);
    
    void onBlastCancelled(String requestId);
}
