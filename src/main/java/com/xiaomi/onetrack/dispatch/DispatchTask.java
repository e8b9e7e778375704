/*
 * Runnable that unpacks a BatchRequest and passes each SendingRequest it holds back to the owning
 * Dispatcher, one at a time in list order, on whichever thread runs the task.
 */
package com.xiaomi.onetrack.dispatch;

import com.xiaomi.onetrack.dispatch.batch.BatchRequest;
import com.xiaomi.onetrack.dispatch.batch.SendingRequest;
import com.xiaomi.onetrack.request.Request;

import java.util.List;

/**
 * 任务分发流程对象
 */
class DispatchTask implements Runnable {

    final Dispatcher owner;
    final Request request;

    DispatchTask(Dispatcher owner, Request request) {
        this.owner = owner;
        this.request = request;
    }

    @Override
    public void run() {
        // Requests that are not BatchRequest instances do nothing, and neither do batches whose
        // list is null or empty.
        if (request instanceof BatchRequest) {
            List<SendingRequest> sendingRequests = ((BatchRequest) request).getRequests();
            if (sendingRequests != null && sendingRequests.size() > 0) {
                for (SendingRequest sendingRequest : sendingRequests) {
                    owner.dispatch(sendingRequest);
                }
            }
        }
    }
}
