package sg.bigo.opensdk.api.callback;

import java.nio.ByteBuffer;

/**
 * Media side(such as SEI) callback
 */

public interface BigoMediaSideCallback {

   /**
    * Delivers media side data such as SEI received from the user with this uid; length gives how
    * many bytes of data apply.
    */
   void onRecvMediaSideInfo(long uid, ByteBuffer data, int length);
}
