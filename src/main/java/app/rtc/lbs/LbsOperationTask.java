/*
 * Adapts one request and its BaseLbsOperation to the Exchange contract used by the protocol layer,
 * identified by key. Fetching the request starts the operation's timer. Both a received reply and
 * the finish path then deliver a result to the operation.
 */
package app.rtc.lbs;

import sg.lorlelia.common.annotation.NonNull;
import app.log2.Logger;
import app.protocol.Exchange;
import app.config.protocol.CommonRes;
import app.config.protocol.ProtocolMessage;

public class LbsOperationTask<Req extends ProtocolMessage, Res extends CommonRes> implements Exchange {
    @NonNull
    public final BaseLbsOperation<Res> operation;
    @NonNull
    public final Req request;

    @NonNull
    public final String key;


    public LbsOperationTask(@NonNull String key, @NonNull Req request, @NonNull BaseLbsOperation<Res> operation) {
        this.request = request;
        this.operation = operation;
        this.key = key;
    }

    @Override
    public boolean matches(Object o) {
        // Always false, so this exchange never claims an incoming message through matching.
        return false;
    }

    @Override
    public Req getRequest() {
        operation.markStart();
        Logger.logInfo("BaseLbsOperationEx", "makeRequest " + request);
        return request;
    }

    @Override
    public boolean isFinished() {
        // Finishing without a reply delivers a fresh response marked with resCode -1, so the
        // operation still receives a result through onRes.
        Res res = operation.getNewInstance();
        res.resCode = -1;
        operation.onResponse(res);
        return true;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public boolean checkResponse(ProtocolMessage message) {
        operation.onResponse((Res) message);
        return true;
    }

    @Override
    public ProtocolMessage getResponse() {
        return operation.getNewInstance();
    }
}
