/*
 * Keeps the daemon's process-wide state in statics: a lazily created MySQLStorage, one
 * InfoCollector, the scheduled queue, three trees keyed by task name, and the job table of queued
 * tasks. The removal helpers take a task out of these structures only when that exact object is
 * held, so another task filed under the same name stays. getScript loads a script by class name,
 * and createTaskObjectFromName makes an empty task that must still be loaded.
 */
package mellevex.taskd;

import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * the task daemon's shared state: its storage, in-memory queues, job table and info collector
 */
public class Taskd {
    private static Storage m_storage;
    private static final InfoCollector m_infoCollector = new InfoCollector();
    /** tasks ready to run */
    public static final ConcurrentLinkedQueue<TaskObject> m_scheduled = new ConcurrentLinkedQueue<>();
    /** tasks waiting for a later run, by task name */
    public static final TreeMap<String, TaskObject> m_delayTree = new TreeMap<>();
    public static final TreeMap<String, TaskObject> m_futureTree = new TreeMap<>();
    public static final TreeMap<String, TaskObject> m_retryTree = new TreeMap<>();
    /** queued tasks, by task name */
    public static final Map<String, TaskObject> m_jobTable = new ConcurrentHashMap<>();

    public static synchronized Storage getStorage() {
        if (m_storage == null) {
            // The checked SQLException is rethrown unchecked, and a failed attempt leaves
            // m_storage null, so the next call tries again.
            try {
                m_storage = new MySQLStorage();
            } catch (SQLException ex) {
                throw new IllegalStateException(ex);
            }
        }
        return m_storage;
    }

    /**
     * removes the task from the tree under its lock; true when it was there
     */
    public static boolean removeFromTreeSynched(TreeMap<String, TaskObject> tree, TaskObject task) {
        // TreeMap is not thread-safe, so callers share the tree's own monitor; the two-argument
        // remove drops the entry only when it maps to this task.
        synchronized (tree) {
            return tree.remove(task.getActFileName(), task);
        }
    }

    public static boolean deleteFromScheduled(TaskObject task) {
        // TaskObject does not override equals, so only this very object is removed.
        return m_scheduled.remove(task);
    }

    public static void deleteFromJobTable(TaskObject task) {
        m_jobTable.remove(task.getActFileName(), task);
    }

    public static IMScript getScript(String className) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        // Needs a public no-argument constructor, and a class that is no IMScript fails the cast
        // with ClassCastException.
        return (IMScript) Class.forName(className).newInstance();
    }

    public static TaskObject createTaskObjectFromName(String name) {
        return new TaskObject(name);
    }

    public static InfoCollector getInfoCollector() {
        return m_infoCollector;
    }
}
