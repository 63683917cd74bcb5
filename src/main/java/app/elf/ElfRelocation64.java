/*
 * Reads the index-th relocation entry, 16 bytes made of two 8-byte words, from a table at the
 * given file offset.
 */
package app.elf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ElfRelocation64 extends ElfRelocation {
    public ElfRelocation64(ElfReader reader, ElfFile file, long offset, int index) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.order(file.bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        // For example, index 2 in a table at 1000 starts at 1032, and its info word is at 1040.
        long pos = offset + 16 * index;
        this.offset = reader.readLong(buffer, pos);
        info = reader.readLong(buffer, pos + 8);
    }
}
