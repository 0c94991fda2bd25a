/*
 * Keeps named messages in a static concurrent map: createMessage stores a new message under its
 * name and replaces any earlier one, get reads it back and delete removes it. The storage test
 * checks "taskd-suspended-gui" here to see whether too many suspended tasks were reported.
 */
package mellevex.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * named messages shown to user groups, kept in memory
 */
public class IMMessage {
    /**
     * ConcurrentHashMap rejects null keys, so a null name makes createMessage, get and delete
     * throw NullPointerException.
     */
    private static final Map<String, IMMessage> m_messages = new ConcurrentHashMap<>();
    public final List<String> lines;
    public final String[] groups;
    // stored as given, not interpreted here
    public final Object extra;
    public final long value1;
    public final long value2;
    public final boolean flag;

    /**
     * The list and the array are kept by reference, so later changes by the caller show through
     * the final fields.
     */
    private IMMessage(List<String> lines, Object extra, String[] groups, long value1, long value2, boolean flag) {
        this.lines = lines;
        this.extra = extra;
        this.groups = groups;
        this.value1 = value1;
        this.value2 = value2;
        this.flag = flag;
    }

    /**
     * creates or replaces the named message for the groups
     */
    public static void createMessage(String name, List<String> lines, Object extra, String[] groups, long value1, long value2, boolean flag) {
        m_messages.put(name, new IMMessage(lines, extra, groups, value1, value2, flag));
    }

    /**
     * An unknown name leaves the map unchanged.
     */
    public static void delete(String name) {
        m_messages.remove(name);
    }

    /**
     * the named message, or null
     */
    public static IMMessage get(String name) {
        return m_messages.get(name);
    }
}
