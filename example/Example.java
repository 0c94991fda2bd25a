/*
 * Walks the duplicate-collapse path against the configured database: three tasks with duplicate
 * key "send" and priorities 1, 5 and 0 are built from content text and checked in turn by one
 * DuplicateHandler, and every queue row is printed after each step. The first task is stored and
 * queued before its check, so the priority-5 task's check can find it, replace it and merge
 * arguments through SendScript. That task is stored only afterwards, so its content carries the
 * merged arguments, while the priority-0 task is checked but never stored. The survivor then moves
 * to the failed queue, and fillInfoObjects loads it into the InfoCollector, whose failed list is
 * printed.
 */
import mellevex.taskd.Collapsible;
import mellevex.taskd.DuplicateHandler;
import mellevex.taskd.IMScript;
import mellevex.taskd.MySQLStorage;
import mellevex.taskd.Queue;
import mellevex.taskd.TaskObject;
import mellevex.taskd.Taskd;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * the daemon's part in short: three tasks with one duplicate key are collapsed, then the survivor
 * fails and is loaded into the info collector. runs on the database named by DBURL and TASKQUEUETBL.
 */
public class Example {

    /** the example's script: merges the arguments of collapsed tasks, without repeats */
    public static class SendScript implements IMScript, Collapsible {
        @Override
        public String[] getCollapsedArguments(String[] remainingArgs, String[] dyingArgs) {
            // LinkedHashSet keeps first-seen order and drops repeats: remaining ["study2"] with
            // dying ["study1"] gives ["study2", "study1"], and a dying argument already present
            // adds nothing.
            Set<String> args = new LinkedHashSet<>(Arrays.asList(remainingArgs));
            args.addAll(Arrays.asList(dyingArgs));
            return args.toArray(new String[0]);
        }

        @Override
        public boolean shouldCleanupOnCollapse(String[] args) {
            // Always true, so each collapse through this script asks for the dying task's cleanup
            // files to be deleted; main prints whether the first task's file still exists.
            return true;
        }
    }

    public static void main(String[] args) throws Exception {
        File dir = Files.createTempDirectory("example").toFile();
        // The cast reaches fillInfoObjects, which Storage does not declare; getStorage only ever
        // builds a MySQLStorage.
        MySQLStorage storage = (MySQLStorage) Taskd.getStorage();
        DuplicateHandler handler = new DuplicateHandler();
        TaskObject first = task("send.study1", 1, "study1", new File(dir, "send.study1.tmp"));
        TaskObject second = task("send.study2", 5, "study2", new File(dir, "send.study2.tmp"));
        TaskObject third = task("send.study3", 0, "study3", new File(dir, "send.study3.tmp"));

        // Storing before checking puts the first task in the table, the scheduled queue and the
        // job table, where the next check can find it.
        store(storage, first);
        System.out.println("first task checked: " + handler.checkTaskObject(first) + " (DUPL_ADD=" + DuplicateHandler.DUPL_ADD + ")");
        print(storage);
        System.out.println("higher-priority task checked: " + handler.checkTaskObject(second) + " (DUPL_ADDNEWCONTENT=" + DuplicateHandler.DUPL_ADDNEWCONTENT + ")");
        System.out.println("  its arguments now: " + Arrays.toString(second.getScriptArguments()) + ", first task's file exists: " + new File(dir, "send.study1.tmp").exists());
        store(storage, second);
        print(storage);
        System.out.println("lower-priority task checked: " + handler.checkTaskObject(third) + " (DUPL_DONTADD=" + DuplicateHandler.DUPL_DONTADD + ")");
        print(storage);
        // Source and target names are the same, so only the row's queue changes.
        System.out.println("survivor moved to failed: " + storage.moveTask(Queue.SCHEDULED, second.getActFileName(), Queue.FAILED, second.getActFileName()));
        print(storage);
        System.out.println("fillInfoObjects: " + storage.fillInfoObjects(10));
        for (TaskObject task : Taskd.getInfoCollector().getTasks(Queue.FAILED)) {
            System.out.println("  info collector, failed: " + task.getActFileName() + " " + Arrays.toString(task.getScriptArguments()));
        }
    }

    /** a task of the example's script, read from its content text */
    private static TaskObject task(String name, int pri, String arg, File cleanup) throws Exception {
        // The file exists beforehand, so its absence afterwards shows that a collapse ran the
        // cleanup.
        cleanup.createNewFile();
        TaskObject task = Taskd.createTaskObjectFromName(name);
        task.loadFromTaskContent("taskid=" + name + "\ntasktype=JavaClass\nscript=" + SendScript.class.getName() + "\narg0=" + arg
                + "\nduplicate=send\nduplicatepri=" + pri + "\ncleanup0=" + cleanup.getPath() + "\n");
        task.generateTaskSpecificData();
        return task;
    }

    /** stores the task and queues it as the daemon does */
    private static void store(MySQLStorage storage, TaskObject task) {
        // The duplicate priority becomes the row priority with relative priority 0, and null study
        // and peer are passed.
        storage.addTask(Queue.SCHEDULED, task.getActFileName(), task.generateContent(), task.getTaskScriptClassName(), null, null, "job1", "sub1", task.getTaskID(), "", "", "", task.getDuplicate().getPriority(), 0);
        Taskd.m_scheduled.add(task);
        Taskd.m_jobTable.put(task.getActFileName(), task);
    }

    /** the table's rows, each with the arguments that its stored content holds */
    private static void print(MySQLStorage storage) throws Exception {
        for (Queue queue : Queue.values()) {
            for (String name : storage.getTaskNamesFromQueue(queue)) {
                TaskObject task = Taskd.createTaskObjectFromName(name);
                // Reading the stored content back shows what was persisted rather than the
                // in-memory objects.
                task.loadFromTaskContent(storage.readTask(queue, name));
                task.generateTaskSpecificData();
                System.out.println("  row: " + queue + " " + name + " " + Arrays.toString(task.getScriptArguments()));
            }
        }
    }
}
