/*
 * Pins down DuplicateHandler's behaviour against real storage. Each test builds tasks sharing
 * duplicate key "key" with MergeScript, queues some through queued, which also checks each one in
 * as the first of its id, and then checks newcomers of higher, equal or lower priority. The
 * assertions cover the returned code, the merged arguments, whether the replaced task left memory
 * and its queue row, and whether cleanup files were deleted. emptyQueues clears the table and
 * every in-memory queue first, because Taskd's state is static and shared by all tests.
 */
package mellevex.taskd;

import static mellevex.taskd.DuplicateHandler.DUPL_ADD;
import static mellevex.taskd.DuplicateHandler.DUPL_ADDNEWCONTENT;
import static mellevex.taskd.DuplicateHandler.DUPL_DONTADD;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * runs on the MariaDB table that scripts/with-mariadb.sh sets up
 */
public class DuplicateHandlerTest {
    /**
     * These class names serve both as the script property and as the script column of stored rows.
     */
    static final String MERGE = MergeScript.class.getName();
    static final String PLAIN = PlainScript.class.getName();
    /**
     * JUnit gives each test a new directory; each task's cleanup file is named after the task, so
     * a file's existence shows whether cleanup ran for that task.
     */
    @TempDir
    Path dir;
    private DuplicateHandler handler = new DuplicateHandler();

    /** appends the dying arguments, declines to merge when the first remaining one is "nomerge", keeps files for "keep", waits up to a second for m_release when the first dying one is "slow" */
    public static class MergeScript implements IMScript, Collapsible {
        /**
         * Set only by the concurrency test; any other test that passed "slow" as a dying argument
         * would hit null latches.
         */
        static CountDownLatch m_entered, m_release;

        @Override
        public String[] getCollapsedArguments(String[] remainingArgs, String[] dyingArgs) {
            // The "slow" case signals entry and then holds the merge open so that another thread
            // can act meanwhile; the one-second bound keeps the test from hanging.
            if (dyingArgs[0].equals("slow")) {
                m_entered.countDown();
                try {
                    m_release.await(1, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            // Unlike the example's script this keeps repeats: remaining ["b"] with dying ["a"]
            // gives ["b", "a"], while "nomerge" returns null for no change.
            return remainingArgs[0].equals("nomerge") ? null : Stream.concat(Arrays.stream(remainingArgs), Arrays.stream(dyingArgs)).toArray(String[]::new);
        }

        @Override
        public boolean shouldCleanupOnCollapse(String[] args) {
            return !args[0].equals("keep");
        }
    }

    public static class PlainScript implements IMScript {
    }

    @BeforeEach
    void emptyQueues() throws Exception {
        // Reuses the storage test's table clearing, which is an instance method.
        new MySQLStorageTest().emptyTable();
        Taskd.m_scheduled.clear();
        Taskd.m_jobTable.clear();
        Stream.of(Taskd.m_delayTree, Taskd.m_futureTree, Taskd.m_retryTree).forEach(tree -> tree.clear());
    }

    /** a JavaClass task of the script (none when null) with duplicate key "key" and one cleanup file */
    private TaskObject task(String name, String script, int pri, boolean post, String arg) throws Exception {
        File file = dir.resolve(name).toFile();
        file.createNewFile();
        TaskObject task = Taskd.createTaskObjectFromName(name);
        // A null script leaves out tasktype and script, giving a task without a usable script;
        // post sets postcollapse.
        task.loadFromTaskContent("taskid=" + name + "\narg0=" + arg + "\nduplicate=key\nduplicatepri=" + pri + "\npostcollapse=" + post
                + "\ncleanup0=" + file + (script == null ? "" : "\ntasktype=JavaClass\nscript=" + script));
        task.generateTaskSpecificData();
        return task;
    }

    /** stores the task in the queue, puts it in the queue's in-memory form and the job table, and checks it in as the first of its id */
    private TaskObject queued(String name, Queue queue, int pri, String arg) throws Exception {
        TaskObject task = task(name, MERGE, pri, false, arg);
        // The row's priority equals the duplicate priority, and the task id is the name.
        assertTrue(Taskd.getStorage().addTask(queue, name, task.generateContent(), MERGE, null, null, "j", "s", name, "", "", "", pri, 0));
        // Places the task where the daemon keeps that queue's tasks; suspended and failed tasks
        // exist only in storage.
        switch (queue) {
            case SCHEDULED -> Taskd.m_scheduled.add(task);
            case DELAY -> Taskd.m_delayTree.put(name, task);
            case FUTURE -> Taskd.m_futureTree.put(name, task);
            case RETRY -> Taskd.m_retryTree.put(name, task);
            default -> {
            }
        }
        Taskd.m_jobTable.put(name, task);
        // A task that is first for its id is expected to be added, and the check registers it with
        // the handler.
        assertEquals(DUPL_ADD, handler.checkTaskObject(task));
        return task;
    }

    private static boolean inMemory(TaskObject task) {
        // TaskObject does not override equals, so these lookups test for the very object.
        return Taskd.m_scheduled.contains(task) || Taskd.m_jobTable.containsValue(task)
                || Stream.of(Taskd.m_delayTree, Taskd.m_futureTree, Taskd.m_retryTree).anyMatch(tree -> tree.containsValue(task));
    }

    /**
     * Reads the persisted content so that assertions see what was written to storage, not the
     * in-memory object.
     */
    private static String[] storedArguments(Queue queue, String name) throws Exception {
        TaskObject task = Taskd.createTaskObjectFromName(name);
        task.loadFromTaskContent(Taskd.getStorage().readTask(queue, name));
        task.generateTaskSpecificData();
        return task.getScriptArguments();
    }

    @Test
    void taskWithoutDuplicateIsAlwaysAdded() throws Exception {
        // Without a duplicate property the task is added every time, so the first check registered
        // nothing that would block the second.
        TaskObject task = Taskd.createTaskObjectFromName("single");
        task.loadFromTaskContent("taskid=single");
        task.generateTaskSpecificData();
        assertEquals(DUPL_ADD, handler.checkTaskObject(task));
        assertEquals(DUPL_ADD, handler.checkTaskObject(task));
    }

    @Test
    void higherPriorityTaskReplacesTheQueuedOneInEachQueue() throws Exception {
        for (Queue queue : List.of(Queue.SCHEDULED, Queue.DELAY, Queue.FUTURE, Queue.RETRY)) {
            // A fresh handler per queue keeps the id registered in an earlier iteration from
            // carrying over.
            handler = new DuplicateHandler();
            TaskObject old = queued("old-" + queue, queue, 1, "a");
            // a row of the same name in another queue is not the queued task
            assertTrue(Taskd.getStorage().addTask(Queue.FAILED, old.getActFileName(), "", null, null, null, "j", "s", "x", "", "", "", 0, 0));
            TaskObject task = task("new-" + queue, MERGE, 2, false, "b");
            assertEquals(DUPL_ADDNEWCONTENT, handler.checkTaskObject(task));
            // The newcomer remains and its arguments come first, so ["b"] with the old ["a"] gives
            // ["b", "a"].
            assertArrayEquals(new String[]{"b", "a"}, task.getScriptArguments());
            assertFalse(inMemory(old));
            // The old row is gone from its own queue while the failed row of the same name
            // survives, and the old cleanup file is deleted because "a" is not "keep".
            assertFalse(Taskd.getStorage().isTaskExists(queue, old.getActFileName()));
            assertTrue(Taskd.getStorage().isTaskExists(Queue.FAILED, old.getActFileName()));
            assertFalse(dir.resolve(old.getActFileName()).toFile().exists());
        }
    }

    @Test
    void postCollapseTaskReplacesAHigherPriorityOneAndIsAddedWhenNothingMerged() throws Exception {
        TaskObject old = queued("old", Queue.SCHEDULED, 5, "keep");
        TaskObject task = task("new", MERGE, 1, true, "nomerge");
        // The post-collapse newcomer replaces the higher-priority task, yet because "nomerge"
        // yields no merged arguments the code is DUPL_ADD rather than DUPL_ADDNEWCONTENT.
        assertEquals(DUPL_ADD, handler.checkTaskObject(task));
        assertArrayEquals(new String[]{"nomerge"}, task.getScriptArguments());
        assertFalse(inMemory(old));
        assertFalse(Taskd.getStorage().isTaskExists(Queue.SCHEDULED, "old"));
        // its script keeps the files of a task whose first argument is "keep"
        assertTrue(dir.resolve("old").toFile().exists());
    }

    @Test
    void oldTaskInNoQueueStaysWhileTheIdMovesToTheNewTask() throws Exception {
        // This task is checked in but never stored or queued.
        TaskObject old = task("old", MERGE, 1, false, "a");
        assertEquals(DUPL_ADD, handler.checkTaskObject(old));
        TaskObject task = task("new", MERGE, 2, false, "b");
        // With the old task in no queue the newcomer takes over the id unmerged, and the old
        // cleanup file stays.
        assertEquals(DUPL_ADD, handler.checkTaskObject(task));
        assertArrayEquals(new String[]{"b"}, task.getScriptArguments());
        assertTrue(dir.resolve("old").toFile().exists());
        // A lower-priority latecomer is dropped and its arguments go to the id's current holder,
        // giving ["b", "c"], while the old task keeps ["a"].
        assertEquals(DUPL_DONTADD, handler.checkTaskObject(task("late", MERGE, 0, false, "c")));
        assertArrayEquals(new String[]{"b", "c"}, task.getScriptArguments());
        assertArrayEquals(new String[]{"a"}, old.getScriptArguments());
    }

    @Test
    void taskDroppedWhileAnotherReplacesTheQueuedOneStillHasItsArgumentsMerged() throws Exception {
        queued("old", Queue.SCHEDULED, 2, "a");
        MergeScript.m_entered = new CountDownLatch(1);
        MergeScript.m_release = new CountDownLatch(1);
        // In another thread the priority-1 task with dying argument "slow" starts merging into the
        // old task and blocks there.
        Future<Integer> dropped = Executors.newSingleThreadExecutor().submit(() -> handler.checkTaskObject(task("low", MERGE, 1, false, "slow")));
        // Waiting for entry ensures the higher task is checked while the other check is still
        // inside the merge.
        MergeScript.m_entered.await();
        TaskObject task = task("high", MERGE, 3, false, "b");
        assertEquals(DUPL_ADDNEWCONTENT, handler.checkTaskObject(task));
        MergeScript.m_release.countDown();
        assertEquals(DUPL_DONTADD, dropped.get());
        // The dropped task's arguments still reach the replacing task after its own merge: ["b"],
        // then "a", then "slow".
        assertArrayEquals(new String[]{"b", "a", "slow"}, task.getScriptArguments());
    }

    @Test
    void equalPriorityTaskIsDroppedAndTheQueuedContentRewritten() throws Exception {
        TaskObject old = queued("old", Queue.SCHEDULED, 2, "a");
        // On equal priority the newcomer is dropped, the old task stays in memory and the
        // newcomer's cleanup file is kept.
        assertEquals(DUPL_DONTADD, handler.checkTaskObject(task("new", MERGE, 2, false, "b")));
        assertTrue(inMemory(old));
        assertTrue(dir.resolve("new").toFile().exists());
        // The queued task's stored content is rewritten with the merged arguments.
        assertArrayEquals(new String[]{"a", "b"}, storedArguments(Queue.SCHEDULED, "old"));
    }

    @Test
    void putTaskObjectRegistersTheTask() throws Exception {
        TaskObject old = task("old", MERGE, 2, false, "a");
        // Registers the task without storing or queuing it; the lower-priority newcomer then
        // merges into it in memory.
        handler.putTaskObject(old);
        assertEquals(DUPL_DONTADD, handler.checkTaskObject(task("new", MERGE, 1, false, "b")));
        assertArrayEquals(new String[]{"a", "b"}, old.getScriptArguments());
    }

    @Test
    void removeTaskObjectForgetsTheTaskOfTheId() throws Exception {
        queued("old", Queue.SCHEDULED, 2, "a");
        // A different task with the same id is enough to clear the registration, after which the
        // next check is added without merging.
        handler.removeTaskObject(task("other", MERGE, 9, false, "x"));
        assertEquals(DUPL_ADD, handler.checkTaskObject(task("new", MERGE, 1, false, "b")));
    }

    @Test
    void setCollapsedArgumentsMergesOnlyThroughACollapsibleJavaClassScript() throws Exception {
        TaskObject dies = task("dies", MERGE, 0, false, "b");
        TaskObject merging = task("merging", MERGE, 0, false, "a");
        // A Collapsible JavaClass script that merges returns true and leaves the remaining task's
        // arguments first.
        assertTrue(handler.setCollapsedArguments(merging, dies));
        assertArrayEquals(new String[]{"a", "b"}, merging.getScriptArguments());
        // False without change for a script that is not Collapsible, for a task with no script,
        // and for a script that returns null.
        for (TaskObject remains : List.of(task("plain", PLAIN, 0, false, "a"), task("notype", null, 0, false, "a"), task("declines", MERGE, 0, false, "nomerge"))) {
            assertFalse(handler.setCollapsedArguments(remains, dies));
            assertEquals(1, remains.getScriptArguments().length);
        }
    }

    @Test
    void cleanupIfNeededAsksTheCollapsibleScript() throws Exception {
        handler.cleanupIfNeeded(task("keep", MERGE, 0, false, "keep"));
        assertTrue(dir.resolve("keep").toFile().exists());
        handler.cleanupIfNeeded(task("clean", MERGE, 0, false, "clean"));
        assertFalse(dir.resolve("clean").toFile().exists());
        // A script class that cannot be loaded still leads to deletion, as the next assertion
        // shows.
        handler.cleanupIfNeeded(task("unloadable", "no.such.Script", 0, false, "keep"));
        assertFalse(dir.resolve("unloadable").toFile().exists());
    }
}
