/*
 * Reads one 64-bit program header. The argument is scaled by the entry size, so index 2 with a
 * table at 64 and 56-byte entries reads from 176.
 */
package app.elf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ElfSegment64 extends ElfSegment {
    public ElfSegment64(ElfReader reader, ElfFile file, long programTableOffset) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.order(file.bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        long offset = file.programHeaderOffset + programTableOffset * file.programHeaderEntrySize;
        type = reader.readInt(buffer, offset);
        // The 4-byte flags word at 4 pushes the file offset to 8 in this layout, and the memory
        // size lands at 40 after the skipped physical address and file size.
        this.offset = reader.readLong(buffer, offset + 8);
        vaddr = reader.readLong(buffer, offset + 16);
        memSize = reader.readLong(buffer, offset + 40);
    }
}
