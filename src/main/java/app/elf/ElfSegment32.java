/*
 * Reads one 32-bit program header. The constructor argument is multiplied by the entry size, so it
 * acts as an entry index, not a byte offset.
 */
package app.elf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ElfSegment32 extends ElfSegment {
    public ElfSegment32(ElfReader reader, ElfFile file, long programTableOffset) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(file.bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        long offset = file.programHeaderOffset + programTableOffset * file.programHeaderEntrySize;
        type = reader.readInt(buffer, offset);
        this.offset = reader.readInt(buffer, offset + 4);
        vaddr = reader.readInt(buffer, offset + 8);
        // The memory size is at 20; the physical address and file size that come before it are
        // skipped.
        memSize = reader.readInt(buffer, offset + 20);
    }
}
