/*
 * Parses the 32-bit ELF header when constructed and stores the table offsets and entry sizes in
 * the inherited fields. The section, segment and relocation factories pass this object on, so each
 * entry reader can find its position from those values.
 */
package app.elf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ElfFile32 extends ElfFile {
    public final ElfReader reader;

    public ElfFile32(boolean bigEndian, ElfReader reader) throws IOException {
        this.bigEndian = bigEndian;
        this.reader = reader;
        // Four bytes is the widest value read here, because the 32-bit header stores its table
        // offsets as 4-byte words.
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        // file type, read but not checked
        reader.readShort(buffer, 16);
        // Offsets follow the 32-bit ELF header layout: the program header table offset is at 28,
        // the section header table offset at 32, and the 2-byte entry sizes and counts start at
        // 42.
        programHeaderOffset = reader.readInt(buffer, 28);
        sectionHeaderOffset = reader.readInt(buffer, 32);
        programHeaderEntrySize = reader.readShort(buffer, 42);
        programHeaderCount = reader.readShort(buffer, 44);
        sectionHeaderEntrySize = reader.readShort(buffer, 46);
        int sectionHeaderCount = reader.readShort(buffer, 48);
        int sectionHeaderStringTableIndex = reader.readShort(buffer, 50);
    }

    @Override
    public ElfSection getSection(int sectionIndex) throws IOException {
        return new ElfSection32(reader, this, sectionIndex);
    }

    @Override
    public ElfSegment getSegment(long offset) throws IOException {
        return new ElfSegment32(reader, this, offset);
    }

    @Override
    public ElfRelocation getRelocation(long offset, int index) throws IOException {
        return new ElfRelocation32(reader, this, offset, index);
    }
}
