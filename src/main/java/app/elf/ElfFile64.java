/*
 * Parses the 64-bit ELF header when constructed and stores it in the inherited offset and size
 * fields. The section, segment and relocation factories pass this object on, so each entry reader
 * can compute its position from them.
 */
package app.elf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ElfFile64 extends ElfFile {
    public final ElfReader reader;

    public ElfFile64(boolean bigEndian, ElfReader reader) throws IOException {
        this.bigEndian = bigEndian;
        this.reader = reader;
        // Eight bytes holds the 8-byte table offsets read with readLong, and the 2-byte fields use
        // the same buffer.
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        // file type, read but not checked
        reader.readShort(buffer, 16);
        // In the 64-bit layout the two table offsets are 8 bytes each, at 32 and 40, which moves
        // the 2-byte size and count fields to 54 through 62.
        programHeaderOffset = reader.readLong(buffer, 32);
        sectionHeaderOffset = reader.readLong(buffer, 40);
        programHeaderEntrySize = reader.readShort(buffer, 54);
        programHeaderCount = reader.readShort(buffer, 56);
        sectionHeaderEntrySize = reader.readShort(buffer, 58);
        int sectionHeaderCount = reader.readShort(buffer, 60);
        int sectionHeaderStringTableIndex = reader.readShort(buffer, 62);
    }

    @Override
    public ElfSection getSection(int sectionIndex) throws IOException {
        return new ElfSection64(reader, this, sectionIndex);
    }

    @Override
    public ElfSegment getSegment(long offset) throws IOException {
        return new ElfSegment64(reader, this, offset);
    }

    @Override
    public ElfRelocation getRelocation(long offset, int index) throws IOException {
        return new ElfRelocation64(reader, this, offset, index);
    }
}
