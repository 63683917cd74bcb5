/*
 * A plain holder of one hardware codec's names, MIME type, colour format and flags, which start at
 * null, -1, 0 or false.
 */
package media.decoder;

/**
 * <p>Hardware encoder/decoder entry.</P>
 * 
 */
public class CodecEntry {
    public String encoderName = null;
    public int colorFormat = -1;
    public String mimeType = null;
    public String decoderName = null;
    public int typeId = -1;
    public int typeFlag = 0;
    public boolean lowLatency = false;
}
