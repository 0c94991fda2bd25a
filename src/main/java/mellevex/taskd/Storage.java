/*
 * Declares how queued tasks are listed, tested, read, added, moved, deleted and rewritten one at a
 * time by queue and name, plus deletion and moving of many tasks filtered by job, subjob and task
 * id.
 */
package mellevex.taskd;

/**
 * where queued tasks are kept; a task is addressed by queue plus task name
 */
public interface Storage {

    String[] getTaskNamesFromQueue(Queue queue);

    boolean isTaskExists(Queue queue, String name);

    boolean moveTask(Queue fromQueue, String fromName, Queue toQueue, String toName);

    boolean deleteTask(Queue fromQueue, String taskName);

    boolean delete(String jobid, String subjobid, String taskid, String exceptTasks);

    boolean move(String jobid, String subjobid, String taskid, String exceptTasks, String fromQueues, Queue toQueue);

    String readTask(Queue fromQueue, String taskName);

    boolean addTask(Queue queue, String taskName, String content, String scriptName, String studyUID, String peer, String jobid, String subjobid, String taskid, String pname, String pid, String accno, int pri, int relpri);

    /**
     * Addressed by name alone; the storage test expects false both for a missing name and for a
     * name found in two queues.
     */
    boolean modifyContent(String taskName, String content);
}
