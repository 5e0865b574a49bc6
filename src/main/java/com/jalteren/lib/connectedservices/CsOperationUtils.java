package com.jalteren.lib.connectedservices;

import android.os.AsyncTask;

public class CsOperationUtils {

    /**
     * Forcibly cancels the passed operation.
     * This call does not guarantee that the operation is canceled if it has already
     * started the execution.
     *
     * @return true if the call is successful, false otherwise
     */
    public static boolean forceCancelOperation(CsBaseOperation<?, ?> pOperation) {
        boolean result = false;
        if ((pOperation != null)
                && !pOperation.isCancelled()
                && (pOperation.getStatus() != AsyncTask.Status.FINISHED)) {
            result = pOperation.cancel(true);
        }

        return result;
    }

    /**
     * Requests the cancellation of the passed operation.
     * This call does not guarantee that the operation is canceled if it has already
     * started the execution.
     *
     * @return true if the call is successful, false otherwise
     */
    public static boolean requestCancelOperation(CsBaseOperation<?, ?> pOperation) {
        boolean result = false;
        if ((pOperation != null)
                && !pOperation.isCancelled()
                && (pOperation.getStatus() != AsyncTask.Status.FINISHED)) {
            result = pOperation.cancel(false);
        }

        return result;
    }

}
