/*
 * Reads only the info word of one 32-bit section header, found through the table offset and entry
 * size stored on the file.
 */
package app.elf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ElfSection32 extends ElfSection {
    public ElfSection32(ElfReader reader, ElfFile file, int sectionIndex) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(file.bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        // That word sits 28 bytes into a 32-bit entry, so a table at 4000 with 40-byte entries and
        // index 3 gives 4148.
        info = reader.readInt(buffer, file.sectionHeaderOffset + sectionIndex * file.sectionHeaderEntrySize + 28);
    }
}
