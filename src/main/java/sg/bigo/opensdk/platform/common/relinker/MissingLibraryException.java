/*
 * Unchecked error whose message names the library, the ABIs looked for and the ABIs actually
 * found, with each array printed by Arrays.toString.
 */
package sg.bigo.opensdk.platform.common.relinker;

import java.util.Arrays;

public class MissingLibraryException extends RuntimeException {
    public MissingLibraryException(String library, String[] oldAbis, String[] newAbis) {
        super("Could not find '" + library + "'. Looked for: " + Arrays.toString(oldAbis) + ", but only found: " + Arrays.toString(newAbis) + ".");
    }
}
