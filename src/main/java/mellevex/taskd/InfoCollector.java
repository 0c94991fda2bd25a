/*
 * Gathers TaskObjects per queue in a concurrent map of copy-on-write lists: addTask creates a
 * queue's list on first use, and getTasks returns an empty immutable list for a queue never added
 * to.
 */
package mellevex.taskd;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * keeps tasks by queue for the admin's view of failed and suspended tasks
 */
public class InfoCollector {
    private Map<Queue, List<TaskObject>> tasks = new ConcurrentHashMap<>();

    public void addTask(TaskObject task, Queue queue) {
        tasks.computeIfAbsent(queue, q -> new CopyOnWriteArrayList<>()).add(task);
    }

    public List<TaskObject> getTasks(Queue queue) {
        return tasks.getOrDefault(queue, List.of());
    }
}
