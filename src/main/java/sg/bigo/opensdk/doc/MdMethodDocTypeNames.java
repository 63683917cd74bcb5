/*
 * A list of type names, pre-filled with "String" and "BGCallBack".
 */
package sg.bigo.opensdk.doc;

import java.util.ArrayList;

public final class MdMethodDocTypeNames extends ArrayList<String> {
    public MdMethodDocTypeNames() {
        add("String");
        add("BGCallBack");
    }
}
