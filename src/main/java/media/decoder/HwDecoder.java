package media.decoder;

import java.nio.ByteBuffer;

/**
 * <p>This class is the whole hardware decoder base class. It can be video media decoder or other decoder.</p>
 * 
 */
public abstract class HwDecoder {

    /**
     * <p>To get the hwdecoder config information.</P>
     */
    abstract public int getHWDecoderCfg();

    /**
     * <p>To decode the frame data in {@code buffer}.
     * 
     * @param buffer audio/video data buffer.
     */
    abstract public int codec_hardware_decoder_put_frame(ByteBuffer buffer);

    /**
     * <p>To convert the YUV data to YUV420P format with the data size.</P>
     * 
     * @param collection YUV type: YV12, yuv422, yuv420SP ...
     * @param byteBuffer byteBuffer
     * @param off start offset
     * @param ch channel
     * @param tempWidth crop width
     * @param tempHeight crop height
     * @param width width
     * @param height height
     * @param align The byte to align.
     */
    abstract public int codec_convert2Yuv420p(int collection, ByteBuffer byteBuffer, int off, int ch,
            int tempWidth, int tempHeight, int width, int height, int align);
}
