package sg.bigo.opensdk.doc;

import java.util.ArrayList;

/**
 * Fixed list of type names, "String" then "BGCallBack", in that order.
 */
public final class MdMethodDoc$1 extends ArrayList<String> {
    public MdMethodDoc$1() {
        add("String");
        add("BGCallBack");
    }
}
