package app.pcs.proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sg.bigo.opensdk.proto.InvalidProtocolData;

@RunWith(RobolectricTestRunner.class)
public class CheckTokenResTest {

    @Test
    public void tokenTimeLeftSurvivesTheWireAndAShortAnswerIsRefused() throws Exception {
        CheckTokenRes res = new CheckTokenRes();
        res.setSeq(7);
        res.resCode = 10;
        res.tokenRemainTime = 3600;
        ByteBuffer buf = ByteBuffer.allocate(res.size()).order(ByteOrder.LITTLE_ENDIAN);
        res.marshall(buf);
        assertEquals(0, buf.remaining());

        buf.flip();
        CheckTokenRes back = new CheckTokenRes();
        back.unmarshall(buf);
        assertEquals(7, back.seq());
        assertEquals(10, back.resCode);
        assertEquals(3600, back.tokenRemainTime);

        ByteBuffer shortBuf = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        assertThrows(InvalidProtocolData.class, () -> new CheckTokenRes().unmarshall(shortBuf));
    }
}
