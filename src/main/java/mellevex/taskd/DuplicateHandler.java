package mellevex.taskd;

import com.erad.pacs.modules.gwt.descriptors.taskd.TaskType;

import mellevex.util.Helper;

import java.util.Hashtable;

/**
 * Tracks one task per duplicate id, so a newly received task can be collapsed with a task that is
 * already queued under the same id.
 */
public class DuplicateHandler {

    public static final int DUPL_DONTADD = 0;
    public static final int DUPL_ADD = 1;
    public static final int DUPL_ADDNEWCONTENT = 2;
    private Hashtable<String, TaskObject> tasks = new Hashtable<>();
    public static final String m_duplicatemap = "duplicatemap";

    /**
     * Returns "" when the id cannot be built (any Throwable, including a task with no duplicate),
     * and callers read "" as "skip the duplicate check". The id is created and read under the same
     * lock that guards the map.
     */
    private String getDuplicateId(TaskObject task) {
        try {
            // This is an interned string literal, so every instance, and any code that locks on
            // the same literal, shares this single lock.
            synchronized (m_duplicatemap) {
                task.createDuplicateID();
                return task.getDuplicate().getDuplicateID();
            }
        } catch (Throwable ex) {
            return "";
        }
    }

    /**
     *checks a newly received TaskObject whether they are duplicate or not
     *removes the old task when the new one has higher priority or is postcollapse
     *appends new arguments to the remaining task when necessary (set collapsedargs method)
     *returns DUPL_DONTADD, DUPL_ADD or DUPL_ADDNEWCONTENT
     *one check at a time, so tasks of one id are collapsed one after the other
     */
    public synchronized int checkTaskObject(TaskObject task) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        Helper.DEBUG("checkTaskObject runs");
        String duplicateId = getDuplicateId(task);
        // Tasks without a duplicate id are never registered and are always added.
        if (duplicateId.equals("")) {
            return DUPL_ADD;
        }

        TaskObject existingTask = null;
        synchronized (m_duplicatemap) {
            existingTask = tasks.get(duplicateId);
        }
        if (existingTask != null) {
            // task found with same duplicateid
            Helper.DEBUG("Collapse: existing task found with same duplicate id, task id is:" + existingTask.getTaskID()
                    + " , task name is:" + existingTask.getActFileName());
            // A post-collapse task or one with strictly higher priority replaces the existing
            // task. On equal priority the old task stays.
            if (task.isPostCollapse() || task.getDuplicate().getPriority() > existingTask.getDuplicate().getPriority()) {
                //PostCollapse: always the new task remains
                Helper.DEBUG("collapse: priority " + task.getDuplicate().getPriority() + "higher than " + existingTask.getDuplicate().getPriority() + " OR new task is postcollapse");
                Queue queue = Queue.SCHEDULED;
                // The old task is taken from the first queue that holds it. That queue tells
                // deleteFile which file to remove.
                if (Taskd.deleteFromScheduled(existingTask)) {
                    queue = Queue.SCHEDULED;
                } else if (Taskd.removeFromTreeSynched(Taskd.m_delayTree, existingTask)) {
                    queue = Queue.DELAY;
                } else if (Taskd.removeFromTreeSynched(Taskd.m_futureTree, existingTask)) {
                    queue = Queue.FUTURE;
                } else if (Taskd.removeFromTreeSynched(Taskd.m_retryTree, existingTask)) {
                    queue = Queue.RETRY;
                } else {
                    // The old task is in no queue, so it is left alone and nothing is merged, but
                    // the map now points at the new task.
                    Helper.DEBUG("collapse: existing task could not be removed from any Q, so it remains: " + existingTask.getActFileName());
                    synchronized (m_duplicatemap) {
                        tasks.put(duplicateId, task);
                    }
                    return DUPL_ADD;
                }
                synchronized (m_duplicatemap) {
                    tasks.put(duplicateId, task);
                }
                //task deletion
                Helper.DEBUG("collapse: existing task removed:" + existingTask.getActFileName() + " from queue: " + queue);
                // Removed from the job table, its file and its cleanup (unless its script declines
                // it), in that order, only after the map has been switched to the new task.
                Taskd.deleteFromJobTable(existingTask);
                existingTask.deleteFile(queue);
                cleanupIfNeeded(existingTask);
                // The new task survives and gets the old task's arguments merged into it.
                if (setCollapsedArguments(task, existingTask)) {
                    return DUPL_ADDNEWCONTENT;
                }
                return DUPL_ADD;
            } else {//PreCollapse, old task remains
                // The old task stays. If its arguments changed, its stored content is rewritten,
                // because it is already queued.
                if (setCollapsedArguments(existingTask, task)) {
                    //modify existing task arguments
                    Taskd.getStorage().modifyContent(existingTask.getActFileName(), existingTask.generateContent());
                }
                // The caller must not queue the new task.
                return DUPL_DONTADD;
            }
        } else {
            synchronized (m_duplicatemap) {
                tasks.put(duplicateId, task);
            }
            return DUPL_ADD;
        }
    }

    /**
     *removes the task from the duplicate map
     */
    public void removeTaskObject(TaskObject task) {
        // Removes whatever task is mapped to this id, even a different task that shares the id.
        String duplicateId = getDuplicateId(task);
        if (!duplicateId.equals("")) {
            synchronized (m_duplicatemap) {
                if (null != tasks.get(duplicateId)) {
                    tasks.remove(duplicateId);
                }
            }
        }
    }

    /**
     * puts the task in the duplicate map
     */
    public void putTaskObject(TaskObject task) {
        String duplicateId = getDuplicateId(task);
        if (duplicateId != null && !duplicateId.equals("")) {
            synchronized (m_duplicatemap) {
                tasks.put(duplicateId, task);
            }
        }
    }

    /**
     * this method sets new set of arguments to taskRemains in the case of duplicate
     * 
     * get args from taskDies
     * call taskRemains script getCollapsedArguments
     * set new arguments to taskRemains with setScriptArguments
     *
     * note: only java class scripts support collapse mechanism
     * 
     * @param taskRemains this task remains, its arguments may be replaced by the collapsed ones
     * @param taskDies this task dies, its arguments are passed to the collapse method
     * @return true if new arguments were set on taskRemains
     */
    public boolean setCollapsedArguments(TaskObject taskRemains, TaskObject taskDies) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        // Only JavaClass tasks whose script implements Collapsible can merge. A null result from
        // getCollapsedArguments leaves the arguments unchanged and returns false.
        if (TaskType.JavaClass.equals(taskRemains.getTaskType())) {
            IMScript script = Taskd.getScript(taskRemains.getTaskScriptClassName());
            if (script instanceof Collapsible) {
                String[] newArgs = ((Collapsible) script).getCollapsedArguments(taskRemains.getScriptArguments(), taskDies.getScriptArguments());
                if (newArgs != null) {
                    taskRemains.setScriptArguments(newArgs);
                    Helper.DEBUG("collapse arguments were written to task: " + taskRemains.getActFileName() + " new arguments: " + Helper.toString(newArgs));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Cleanup runs unless a Collapsible JavaClass script declines it. If the script cannot be
     * loaded, the failure is logged and cleanup still runs.
     */
    public void cleanupIfNeeded(TaskObject taskObj) {
        boolean clean = true;
        if (TaskType.JavaClass.equals(taskObj.getTaskType())) {
            try {
                IMScript script = Taskd.getScript(taskObj.getTaskScriptClassName());
                if (script instanceof Collapsible) {
                    clean = ((Collapsible) script).shouldCleanupOnCollapse(taskObj.getScriptArguments());
                    Helper.DEBUG("shouldCleanup returned " + clean + " for " + taskObj.getTaskScriptClassName() + " , args:" + Helper.toString(taskObj.getScriptArguments()));
                }
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
                Helper.defaultCatch(e);
            }
        }
        if (clean) {
            taskObj.runCleanup();
        }
    }
}
