/*
 * Checks MySQLStorage directly against the table named by TASKQUEUETBL. Every test starts from an
 * empty table, adds rows through addTask or raw SQL, and compares the table read back by rows. The
 * tests cover single-row operations, filtered bulk delete and move, relative-priority rewriting,
 * deletion by study, loading failed and suspended tasks into the InfoCollector, and the null or
 * false results when the table is missing.
 */
package mellevex.taskd;

import static mellevex.taskd.Queue.DELAY;
import static mellevex.taskd.Queue.FAILED;
import static mellevex.taskd.Queue.FUTURE;
import static mellevex.taskd.Queue.SCHEDULED;
import static mellevex.taskd.Queue.SUSPENDED;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.erad.pacs.store.BasicDbConnector;
import com.erad.pacs.store.SmartPreparedStatement;

import mellevex.util.IMMessage;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * runs on the MariaDB table that scripts/with-mariadb.sh sets up
 */
public class MySQLStorageTest {
    /**
     * Taken from the environment and pasted into the test's raw SQL text.
     */
    static final String TABLE = System.getenv("TASKQUEUETBL");
    /**
     * The process-wide storage from Taskd, shared with DuplicateHandlerTest.
     */
    private MySQLStorage storage = (MySQLStorage) Taskd.getStorage();

    @BeforeEach
    void emptyTable() throws SQLException {
        // DuplicateHandlerTest also calls this to start from an empty table.
        update("DELETE FROM " + TABLE);
    }

    static void update(String sql) throws SQLException {
        // try-with-resources closes the statement even when the update fails.
        try (SmartPreparedStatement sps = BasicDbConnector.getNonCachedSps(sql)) {
            sps.executeUpdate();
        }
    }

    /** the rows of the columns, each as "value|value...", sorted */
    static List<String> rows(String columns) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (SmartPreparedStatement sps = BasicDbConnector.getNonCachedSps("SELECT " + columns + " FROM " + TABLE);
                ResultSet rs = sps.executeQuery()) {
            while (rs.next()) {
                List<String> row = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    // String.join would print a null column as "null", so the empty fields
                    // expected elsewhere show that nulls were stored as empty strings.
                    row.add(rs.getString(i));
                }
                rows.add(String.join("|", row));
            }
        }
        // Sorting makes the comparisons independent of the order in which the database returns
        // rows.
        Collections.sort(rows);
        return rows;
    }

    private void add(Queue queue, String name, String jobid, String subjobid, String taskid, int pri) {
        // Every row gets study "study", which the deletion-by-study test depends on.
        assertTrue(storage.addTask(queue, name, "taskid=" + taskid, null, "study", null, jobid, subjobid, taskid, "pname", "pid", "accno", pri, 0));
    }

    @Test
    void addTaskStoresTheRow() throws SQLException {
        assertTrue(storage.addTask(SCHEDULED, "t1", "c", null, null, null, "j", "s", "t", "pn", "pi", "acc", 5, 2));
        // The expected row gives the column order: queue, name, content, script, study, peer, job,
        // subjob, task id, pname, pid, accno, pri and relpri, with the queue in lower case.
        assertEquals(List.of("scheduled|t1|c||||j|s|t|pn|pi|acc|5|2"), rows("*"));
    }

    @Test
    void getTaskNamesFromQueueHonoursLimitAndPriority() throws SQLException {
        add(SCHEDULED, "a", "j", "s", "a", 3);
        add(SCHEDULED, "b", "j", "s", "b", 1);
        add(SCHEDULED, "c", "j", "s", "c", 2);
        add(DELAY, "d", "j", "s", "d", 0);
        // The one-argument form returns every name of the queue, in an order not fixed here.
        assertEquals(Set.of("a", "b", "c"), Set.of(storage.getTaskNamesFromQueue(SCHEDULED)));
        // With limit 2 and true, the lowest priorities come first: b with 1, then c with 2.
        assertArrayEquals(new String[]{"b", "c"}, storage.getTaskNamesFromQueue(SCHEDULED, 2, true));
        // An empty queue gives an empty array; null is reserved for a failed query.
        assertArrayEquals(new String[0], storage.getTaskNamesFromQueue(FAILED));
    }

    @Test
    void isTaskExistsLooksInTheGivenQueue() {
        add(SCHEDULED, "a", "j", "s", "a", 0);
        assertTrue(storage.isTaskExists(SCHEDULED, "a"));
        assertFalse(storage.isTaskExists(DELAY, "a"));
    }

    @Test
    void readTaskRoundTripsQuotesAndBackslashes() {
        String name = "it's a\\b";
        assertTrue(storage.addTask(SCHEDULED, name, "x'\\y\\'", null, null, null, "j", "s", "t", "", "", "", 0, 0));
        assertEquals("x'\\y\\'", storage.readTask(SCHEDULED, name));
        // The same name in another queue reads as an empty string, not null.
        assertEquals("", storage.readTask(DELAY, name));
    }

    @Test
    void modifyContentChangesExactlyOneRow() {
        add(SCHEDULED, "one", "j", "s", "1", 0);
        add(SCHEDULED, "two", "j", "s", "2", 0);
        add(DELAY, "two", "j", "s", "2", 0);
        assertTrue(storage.modifyContent("one", "new"));
        assertEquals("new", storage.readTask(SCHEDULED, "one"));
        assertFalse(storage.modifyContent("missing", "x"));
        // "two" exists in two queues, so this is expected to be refused.
        assertFalse(storage.modifyContent("two", "x"));
    }

    @Test
    void moveTaskMovesAndRenamesExactlyOneRow() throws SQLException {
        add(SCHEDULED, "one", "j", "s", "1", 0);
        add(DELAY, "two", "j", "s", "2", 0);
        add(DELAY, "two", "j", "s", "3", 0);
        assertTrue(storage.moveTask(SCHEDULED, "one", FAILED, "uno"));
        assertFalse(storage.moveTask(SCHEDULED, "one", FAILED, "x"));
        // Two delay rows named "two" make the call return false, yet the expected table lists both
        // of them as failed|dos.
        assertFalse(storage.moveTask(DELAY, "two", FAILED, "dos"));
        assertEquals(List.of("failed|dos", "failed|dos", "failed|uno"), rows("TQQUEUE, TQNAME"));
    }

    @Test
    void renameTaskRenamesExactlyOneRow() throws SQLException {
        add(SCHEDULED, "one", "j", "s", "1", 0);
        add(SCHEDULED, "two", "j", "s", "2", 0);
        add(DELAY, "two", "j", "s", "2", 0);
        assertTrue(storage.renameTask("one", "uno"));
        assertFalse(storage.renameTask("missing", "x"));
        // "two" exists in two queues, so false is expected, while the expected rows show both
        // renamed to dos.
        assertFalse(storage.renameTask("two", "dos"));
        assertEquals(List.of("delay|dos", "scheduled|dos", "scheduled|uno"), rows("TQQUEUE, TQNAME"));
    }

    @Test
    void deleteTaskRemovesTheRowAndReportsAMissingTask() {
        add(SCHEDULED, "a", "j", "s", "a", 0);
        assertTrue(storage.deleteTask(SCHEDULED, "a"));
        assertFalse(storage.isTaskExists(SCHEDULED, "a"));
        // Deleting a task that is already gone reports false.
        assertFalse(storage.deleteTask(SCHEDULED, "a"));
    }

    @Test
    void deleteFiltersByJobSubjobAndTasks() throws SQLException {
        add(SCHEDULED, "1", "j", "s1", "t1", 0);
        add(SCHEDULED, "2", "j", "s1", "t2", 0);
        add(SCHEDULED, "3", "j", "s2", "t3", 0);
        add(SCHEDULED, "4", "j", "s2", "t'4", 0);
        add(SCHEDULED, "5", "k", "s1", "t5", 0);
        // the taskid wins over exceptTasks
        assertTrue(storage.delete("j", "s1", "t1", "t1"));
        assertEquals(List.of("j|s1|t2", "j|s2|t'4", "j|s2|t3", "k|s1|t5"), rows("TQJOBID, TQSUBJOBID, TQTASKID"));
        // a null subjobid is no condition; exceptTasks takes plain and quoted values
        assertTrue(storage.delete("j", null, null, "'t\\'4' , t3"));
        assertEquals(List.of("j|s2|t'4", "j|s2|t3", "k|s1|t5"), rows("TQJOBID, TQSUBJOBID, TQTASKID"));
    }

    @Test
    void moveLeavesOutNullFilters() throws SQLException {
        add(SCHEDULED, "1", "j", "s1", "t1", 0);
        add(DELAY, "2", "j", "s1", "t2", 0);
        add(FUTURE, "3", "j", "s2", "t3", 0);
        add(DELAY, "4", "k", "s1", "t4", 0);
        // Moves job j rows from the three listed queues, named plain, double-quoted and
        // single-quoted, except t2: rows 1 and 3 go to failed, and row 4 of job k stays.
        assertTrue(storage.move("j", null, null, "t2", "scheduled, \"delay\",'future'", FAILED));
        assertEquals(List.of("delay|2", "delay|4", "failed|1", "failed|3"), rows("TQQUEUE, TQNAME"));
        // Null job, queues and exceptions add no condition, so only subjob s1 with task t4 moves.
        assertTrue(storage.move(null, "s1", "t4", null, null, SUSPENDED));
        assertEquals(List.of("delay|2", "failed|1", "failed|3", "suspended|4"), rows("TQQUEUE, TQNAME"));
    }

    @Test
    void changeRelPriRewritesPrioritiesAndTheSixthNameField() throws SQLException {
        add(SCHEDULED, "a.b.c.d.e.R0005.f", "j", "s", "t1", 10);
        add(DELAY, "a.b.c.d.e.R0005.g", "j", "s", "t2", 10);
        // Only the scheduled row changes: priority 10 plus relpri 7 gives 17, and the sixth
        // dot-separated name field becomes R0007.
        assertTrue(storage.changeRelPri(7, "j", null, null, "scheduled"));
        assertEquals(List.of("a.b.c.d.e.R0005.g|10|0", "a.b.c.d.e.R0007.f|17|7"), rows("TQNAME, TQPRI, TQRELPRI"));
        // a new relpri takes the place of the old one in TQPRI
        assertTrue(storage.changeRelPri(3, "j", null, null, "scheduled"));
        // The old relpri is replaced, not added to: 17 minus 7 plus 3 gives 13, and the name field
        // becomes R0003.
        assertEquals(List.of("a.b.c.d.e.R0003.f|13|3", "a.b.c.d.e.R0005.g|10|0"), rows("TQNAME, TQPRI, TQRELPRI"));
    }

    @Test
    void deleteByStudyCountsTheDeletedRows() throws SQLException {
        add(SCHEDULED, "1", "j", "s", "t1", 0);
        add(SCHEDULED, "2", "j", "s", "t2", 0);
        add(SCHEDULED, "3", "j", "s", "t3", 0);
        assertTrue(storage.addTask(SCHEDULED, "4", "", null, "other", null, "j", "s", "t4", "", "", "", 0, 0));
        // Rows 1 and 3 of study "study" are deleted, row 2 is spared as the excepted task id, and
        // row 4 of another study stays.
        assertEquals(2, storage.deleteByStudy("study", "t2"));
        assertEquals(List.of("2", "4"), rows("TQNAME"));
    }

    private static List<String> collected(Queue queue) {
        return Taskd.getInfoCollector().getTasks(queue).stream().map(t -> t.getActFileName() + "=" + t.getTaskID()).collect(Collectors.toList());
    }

    @Test
    void fillInfoObjectsLoadsSuspendedTasksOnlyWithinTheLimit() throws SQLException {
        add(FAILED, "f", "j", "s", "f-id", 0);
        add(SUSPENDED, "s1", "j", "s", "s1-id", 0);
        add(SUSPENDED, "s2", "j", "s", "s2-id", 0);
        // a stored queue name that is no queue, and a null content, are skipped
        update("INSERT INTO " + TABLE + " (TQQUEUE, TQNAME, TQCONTENT) VALUES ('failed ', 'odd', 'taskid=odd'), ('failed', 'empty', NULL)");
        // With limit 1 and two suspended tasks, a message goes to the admin group, no suspended
        // task is loaded and the failed task still is.
        assertTrue(storage.fillInfoObjects(1));
        IMMessage message = IMMessage.get("taskd-suspended-gui");
        assertEquals(List.of("Too many suspended tasks: 2. Suspended tasks are not listed."), message.lines);
        assertArrayEquals(new String[]{"admin"}, message.groups);
        assertEquals(List.of("f=f-id"), collected(FAILED));
        assertEquals(List.of(), collected(SUSPENDED));

        // A limit that covers both suspended tasks removes the message and loads them.
        assertTrue(storage.fillInfoObjects(2));
        assertNull(IMMessage.get("taskd-suspended-gui"));
        assertEquals(Set.of("s1=s1-id", "s2=s2-id"), Set.copyOf(collected(SUSPENDED)));
    }

    @Test
    void failedQueriesGiveNullAndFalse() throws SQLException {
        // Renaming the table away makes every query fail; the finally block restores it for later
        // tests.
        update("RENAME TABLE " + TABLE + " TO away");
        try {
            assertNull(storage.getTaskNamesFromQueue(SCHEDULED));
            assertFalse(storage.fillInfoObjects(10));
        } finally {
            update("RENAME TABLE away TO " + TABLE);
        }
    }
}
