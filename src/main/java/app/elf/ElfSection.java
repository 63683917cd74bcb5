package app.elf;

/**
 * One section header; only sh_info is kept. Widened to long so that either ELF class fits.
 */
public abstract class ElfSection {
    /**
     * For section 0 this holds the real program header count when e_phnum is 0xFFFF.
     */
    public long info;
}
