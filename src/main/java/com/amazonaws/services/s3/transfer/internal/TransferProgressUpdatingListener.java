/*
 * Passes each progress event's transferred byte count to the one TransferProgressImpl given at
 * construction, so that object's progress is updated as events arrive.
 */
package com.amazonaws.services.s3.transfer.internal;

import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;

public class TransferProgressUpdatingListener implements ProgressListener {

    private final TransferProgressImpl transferProgress;

    public TransferProgressUpdatingListener(TransferProgressImpl transferProgress) {
        this.transferProgress = transferProgress;
    }

    @Override
    public void progressChanged(ProgressEvent event) {
        // Every event is forwarded whatever its type, and the count is not checked here.
        transferProgress.updateProgress(event.getBytesTransferred());
    }
}
