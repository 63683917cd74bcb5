/*
 * Loads native libraries and sets shared settings once, when the class is first initialized. It
 * then serves as the abstract client through which requests are sent and link state is read.
 * create builds an LbsImpl from a context, a host provider and a stat reporter. Callers set a
 * client callback and a request handler, send exchanges, and wrap connection stat sessions between
 * markSessionStart and markSessionEnd.
 */
package app.protocol;

import android.content.Context;

import app.config2.LibraryConfig;
import app.net.lbs.link.LbsImpl;
import app.net.lbs.link.LbsLinkListener;
import app.net.lbs.link.LinkConfig;
import app.net.lbs.link.LinkCallback;
import session.stat.StatReporter;

import sg.bigo.opensdk.rtm.rtmexchangekey.TcpNativeExchangeKeyImpl;

import app.config.protocol.ProtocolMessage;

public abstract class NetworkClient {

    static {
        // The loader loads each named native library in turn through System.loadLibrary, and an
        // empty array loads nothing.
        LibraryConfig.libraryLoader = new LibraryConfig.LibraryLoader() {
            public void loadLibraries(String[] libraries) {
                if (libraries.length > 0) {
                    for (String name : libraries) {
                        System.loadLibrary(name);
                    }
                }
            }
        };
        // These assignments run once per class loader, before the first create call returns, and
        // they overwrite whatever values LibraryConfig held.
        LibraryConfig.defaultIndex = -1;
        LibraryConfig.counter = 0;
        LibraryConfig.defaultMode = 1;

        TcpNativeExchangeKeyImpl.x();
    }

    public static NetworkClient create(Context context,
                                       HostProvider hostProvider,
                                       StatReporter statReporter) {
        return new LbsImpl(context, hostProvider, statReporter);
    }

    public abstract void setClientCallback(LbsLinkListener callback);

    public abstract void setRequestHandler(LinkCallback handler);

    public abstract int getStatus();

    public abstract <Req extends ProtocolMessage, Res extends ProtocolMessage> boolean send(Exchange<Req, Res> exchange);

    /**
     * Whether a link is ready.
     */
    public abstract boolean isLinkReady();

    /**
     * The link manager, whose monitor callers take to read isReady().
     */
    public abstract LinkConfig getSyncFlag();

    /**
     * Starts a connection stat session of the given type; returns its key, or "" when none was
     * started.
     */
    public abstract String markSessionStart(byte sessionType);

    public abstract void markSessionEnd(String key, int errCode);

    public abstract void markForeground(boolean foreground);
}
