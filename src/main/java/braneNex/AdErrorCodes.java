/*
 * Maps two numeric ad error codes to prebuilt ADError objects. The shared static map is filled
 * once when the class loads.
 */
package braneNex;

import com.tencent.ep.shanhuad.adpublic.ADError;

import java.util.HashMap;
import java.util.Map;

public class AdErrorCodes {
    public final static int NO_AD_DATA = 100;
    public final static int GDT_ERROR = 101;
    public static Map<Integer, ADError> errors = new HashMap<>();
    static {
        errors.put(NO_AD_DATA, new ADError(NO_AD_DATA, "no AD data back"));
        errors.put(GDT_ERROR, new ADError(GDT_ERROR, "gdt error : "));
    }
}
