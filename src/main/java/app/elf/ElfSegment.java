/*
 * Fields from one program header: its type, file offset, virtual address and size in memory.
 */
package app.elf;

public abstract class ElfSegment {
    public long type;
    public long offset;
    public long vaddr;
    public long memSize;
}
