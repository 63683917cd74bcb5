/*
 * Pairs a typed request with its expected response, and reports whether an exchange has finished.
 */
package app.protocol;

import app.config.protocol.ProtocolMessage;

public interface Exchange<Req extends ProtocolMessage, Res extends ProtocolMessage> {

    boolean matches(Object in);

    Req getRequest();

    Res getResponse();

    boolean checkResponse(Res res);

    boolean isFinished();

    String getKey();

}
