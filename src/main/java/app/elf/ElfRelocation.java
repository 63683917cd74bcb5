/*
 * One relocation entry's offset and info words, stored as long so that 32-bit and 64-bit entries
 * share one type.
 */
package app.elf;

public abstract class ElfRelocation {
    public long offset;
    public long info;
}
