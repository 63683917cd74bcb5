package standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.ralbevan.mobile.mediasdk.YYMediaJniProxy;

/**
 * Stand-in for the native media engine's statistics (a host: the native library is not rebuilt).
 * The report timer hands back an empty report, so that the statistics that the Java side sends on
 * leave can go on; every other native call keeps the sandbox's default.
 */
@Implements(YYMediaJniProxy.class)
public class ShadowYYMediaJniProxy {
    @Implementation
    protected byte[] yymedia_on_report_timer(int reportindex, long nPeerId) {
        return new byte[0];
    }
}
