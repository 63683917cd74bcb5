/*
 * Ties one LbsOperation request to the EnsureSender's answer or timeout, building response
 * instances through the wrapped exchange's getResponse. An answer resets the LbsImpl's connect
 * attempts, raises maxRetries by one up to 3, reports the request as ended and answered, and
 * passes the message to checkResponse. A timeout reports the request as ended unanswered and then
 * runs onRequestDone(true).
 */
package app.net.lbs.link;

import app.config.protocol.ProtocolMessage;
import app.protocol.RequestCallback;

public class RetryCallback extends RequestCallback {
    public final LbsOperation operation;
    public final int seqId;

    public RetryCallback(LbsOperation operation, int seq) {
        this.operation = operation;
        this.seqId = seq;
    }

    @Override
    public ProtocolMessage createNewInstance() {
        return this.operation.sender.getResponse();
    }

    @Override
    public void onResponse(ProtocolMessage protocolMessage) {
        this.operation.config.connectAttempts = 0;
        LbsImpl lbs = this.operation.config;
        if (lbs.maxRetries < 3) {
            lbs.maxRetries++;
        }
        this.operation.onRequestEnded(this.seqId, true);
        this.operation.sender.checkResponse(protocolMessage);
    }

    @Override
    public void onTimeout() {
        this.operation.onRequestEnded(this.seqId, false);
        this.operation.onRequestDone(true);
    }
}
