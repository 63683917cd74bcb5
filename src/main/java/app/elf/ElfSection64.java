/*
 * Reads only the info field of one 64-bit section header, found from the file's section table
 * offset and entry size.
 */
package app.elf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ElfSection64 extends ElfSection {
    public ElfSection64(ElfReader reader, ElfFile file, int sectionIndex) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.order(file.bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        // The field lies 44 bytes into a 64-bit entry, so a table at 8000 with 64-byte entries and
        // index 2 gives 8172.
        info = reader.readInt(buffer, file.sectionHeaderOffset + sectionIndex * file.sectionHeaderEntrySize + 44);
    }
}
