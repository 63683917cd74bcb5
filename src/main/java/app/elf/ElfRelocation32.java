/*
 * Reads the index-th relocation entry, 8 bytes long, from a table that starts at the given file
 * offset.
 */
package app.elf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ElfRelocation32 extends ElfRelocation {
    public ElfRelocation32(ElfReader reader, ElfFile file, long offset, int index) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(file.bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        // Each entry is two 4-byte words, so index 3 in a table at 512 starts at 536, with info at
        // 540.
        long pos = offset + 8 * index;
        this.offset = reader.readInt(buffer, pos);
        info = reader.readInt(buffer, pos + 4);
    }
}
