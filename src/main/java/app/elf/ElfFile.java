/*
 * Common view of an ELF file. Subclass constructors fill in the header fields, and the three
 * factories use them to read one section header, program header or relocation entry when asked.
 */
package app.elf;

import java.io.IOException;

public abstract class ElfFile {
    public boolean bigEndian;
    public int programHeaderEntrySize;
    public int programHeaderCount;
    public long programHeaderOffset;
    public int sectionHeaderEntrySize;
    public long sectionHeaderOffset;

    public abstract ElfSection getSection(int sectionIndex) throws IOException;

    public abstract ElfSegment getSegment(long offset) throws IOException;

    public abstract ElfRelocation getRelocation(long offset, int index) throws IOException;
}
