/*
 * Builds text from a pattern in a ResourceBundle with MessageFormat, optionally replacing the
 * format used for each argument index.
 */
package mellevex.util;

import java.text.Format;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * messages of the bundle mellevex.util.messages
 */
public class LocalizedMessage {

    /**
     * formats the message of the key with the arguments; a null format means the default one.
     * the last parameter is passed by callers and not interpreted here.
     */
    public static String getCompoundMessage(String key, Format[] formats, Object[] args, boolean flag) {
        // getString throws MissingResourceException for an unknown key.
        MessageFormat mf = new MessageFormat(ResourceBundle.getBundle("mellevex.util.messages").getString(key));
        // formats must be non-null; entry i sets the format of argument {i}, so {null,
        // someNumberFormat} keeps the default for {0} and changes only {1}.
        for (int i = 0; i < formats.length; i++) {
            if (formats[i] != null) {
                mf.setFormatByArgumentIndex(i, formats[i]);
            }
        }
        return mf.format(args);
    }
}
