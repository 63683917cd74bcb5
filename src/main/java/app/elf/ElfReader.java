package app.elf;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an ELF shared library: the header readers use its unsigned reads, and
 * {@link #parseNeededDependencies} lists the libraries that it needs (its DT_NEEDED entries).
 */
public class ElfReader implements Closeable {
    // "\177ELF" read as a little-endian int
    private static final int MAGIC = 0x464C457F;
    private static final long PT_LOAD = 1;
    private static final long PT_DYNAMIC = 2;
    private static final long DT_NULL = 0;
    private static final long DT_NEEDED = 1;
    private static final long DT_STRTAB = 5;

    private final FileInputStream input;
    private final FileChannel channel;

    public ElfReader(File file) throws IOException {
        input = new FileInputStream(file);
        channel = input.getChannel();
    }

    /**
     * The names of the libraries that this one needs, in the order the file lists them.
     */
    public List<String> parseNeededDependencies() throws IOException {
        channel.position(0);
        // Eight bytes covers the widest read, readLong. The order is little-endian first because
        // MAGIC is the magic read that way; it is switched once EI_DATA is known.
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // readInt returns an unsigned long. MAGIC is positive, so the mask only widens it, and the
        // two compare equal for a valid header.
        if (readInt(buffer, 0) != (MAGIC & 0xFFFFFFFFL)) {
            throw new IllegalArgumentException("Invalid ELF magic");
        }
        // e_ident[EI_CLASS]: 1 for 32-bit, 2 for 64-bit; e_ident[EI_DATA]: 2 for big-endian
        int elfClass = readByte(buffer, 4);
        boolean bigEndian = readByte(buffer, 5) == 2;
        // Any class other than 1 is read as 64-bit.
        ElfFile file = elfClass == 1 ? new ElfFile32(bigEndian, this) : new ElfFile64(bigEndian, this);
        buffer.order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);

        // A program header count of 0xFFFF means the real count is in sh_info of section 0.
        long segmentCount = file.programHeaderCount;
        if (segmentCount == 0xFFFF) {
            segmentCount = file.getSection(0).info;
        }

        long dynamicOffset = -1;
        // Only the first PT_DYNAMIC segment is used.
        for (long i = 0; i < segmentCount; i++) {
            ElfSegment segment = file.getSegment(i);
            if (segment.type == PT_DYNAMIC) {
                dynamicOffset = segment.offset;
                break;
            }
        }
        if (dynamicOffset == -1) {
            // a library without a dynamic segment needs nothing
            return new ArrayList<>();
        }

        // The dynamic entries are (tag, value) pairs, read here as relocation-shaped entries.
        List<Long> neededOffsets = new ArrayList<>();
        long stringTableAddress = 0;
        // There is no upper bound. The walk ends at DT_NULL, or with an EOFException when the file
        // ends first.
        for (int i = 0; ; i++) {
            ElfRelocation entry = file.getRelocation(dynamicOffset, i);
            // In this shape, offset holds the tag and info holds the value. A DT_NEEDED value is
            // an offset into the string table.
            if (entry.offset == DT_NULL) {
                break;
            }
            if (entry.offset == DT_NEEDED) {
                neededOffsets.add(entry.info);
            } else if (entry.offset == DT_STRTAB) {
                stringTableAddress = entry.info;
            }
        }
        // An address of 0 is taken as absent.
        if (stringTableAddress == 0) {
            throw new IllegalStateException("String table address not found");
        }

        // DT_STRTAB is a virtual address: the loadable segment that holds it gives the file offset.
        long stringTableOffset = -1;
        for (long i = 0; i < segmentCount; i++) {
            ElfSegment segment = file.getSegment(i);
            // The upper bound is inclusive, so an address equal to vaddr + memSize still matches.
            if (segment.type == PT_LOAD
                    && segment.vaddr <= stringTableAddress
                    && stringTableAddress <= segment.vaddr + segment.memSize) {
                // For example, vaddr 0x1000, offset 0x800 and address 0x1234 give file offset
                // 0x1234 - 0x1000 + 0x800 = 0xA34.
                stringTableOffset = stringTableAddress - segment.vaddr + segment.offset;
                break;
            }
        }
        if (stringTableOffset == -1) {
            throw new IllegalStateException("String table offset not found");
        }

        List<String> dependencies = new ArrayList<>();
        for (long nameOffset : neededOffsets) {
            dependencies.add(readString(buffer, stringTableOffset + nameOffset));
        }
        return dependencies;
    }

    public int readShort(ByteBuffer buffer, long offset) throws IOException {
        read(buffer, offset, 2);
        // The mask gives 0 to 65535 whatever the byte order.
        return buffer.getShort() & 0xFFFF;
    }

    public long readInt(ByteBuffer buffer, long offset) throws IOException {
        read(buffer, offset, 4);
        return buffer.getInt() & 0xFFFFFFFFL;
    }

    public long readLong(ByteBuffer buffer, long offset) throws IOException {
        read(buffer, offset, 8);
        // Not masked: a value above Long.MAX_VALUE comes back negative.
        return buffer.getLong();
    }

    private int readByte(ByteBuffer buffer, long offset) throws IOException {
        read(buffer, offset, 1);
        return buffer.get() & 0xFF;
    }

    private String readString(ByteBuffer buffer, long offset) throws IOException {
        StringBuilder builder = new StringBuilder();
        int c;
        while ((c = readByte(buffer, offset++)) != 0) {
            // Each byte becomes one char from 0 to 255, so bytes above 127 are not decoded as
            // UTF-8.
            builder.append((char) c);
        }
        return builder.toString();
    }

    /**
     * Reads exactly length bytes at offset, looping over short reads. Positional reads leave the
     * channel's own position alone. On return the buffer is at position 0 with limit length, ready
     * for one get.
     */
    private void read(ByteBuffer buffer, long offset, int length) throws IOException {
        buffer.position(0);
        // length must not exceed the buffer's capacity; otherwise limit throws.
        buffer.limit(length);
        long position = offset;
        while (buffer.remaining() > 0) {
            int count = channel.read(buffer, position);
            if (count == -1) {
                throw new EOFException();
            }
            position += count;
        }
        buffer.position(0);
    }

    @Override
    public void close() throws IOException {
        // Closing the stream also closes the channel taken from it.
        input.close();
    }
}
