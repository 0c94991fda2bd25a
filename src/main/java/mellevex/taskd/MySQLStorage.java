/*
 * Stores task queue entries as rows of a database table whose name comes from the TASKQUEUETBL
 * environment value, where a row is addressed by its queue name plus its task name. Each method
 * builds its SQL as one string, runs it through a non-cached statement from BasicDbConnector, and
 * closes the statement and result set with try-with-resources. Errors are logged and never
 * rethrown; callers instead get false, null, an empty string or zero. The bulk methods move,
 * delete and changeRelPri take comma-separated id or queue lists, which toLiteralList rebuilds
 * into quoted literals.
 */
package mellevex.taskd;

import com.erad.pacs.modules.gwt.session.user.Group;
import com.erad.pacs.store.BasicDbConnector;
import com.erad.pacs.store.SmartPreparedStatement;

import mellevex.imsession.IMEnv;
import mellevex.util.Helper;
import mellevex.util.IMMessage;
import mellevex.util.LocalizedMessage;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.Format;
import java.util.ArrayList;
import java.util.List;

public class MySQLStorage implements Storage {
    /**
     * Read once in the constructor and used as the table name in every query.
     */
    private String tableName;

    public MySQLStorage() throws SQLException {
        tableName = IMEnv.getEnv("TASKQUEUETBL");
    }

    @Override
    public String[] getTaskNamesFromQueue(Queue queue) {
        // A limit of 0 means no limit clause, and false means no ordering.
        return getTaskNamesFromQueue(queue, 0, false);
    }

    /**
     * With orderByPriority the rows come back by ascending TQPRI, since ORDER BY without a
     * direction sorts ascending.
     */
    public String[] getTaskNamesFromQueue(Queue queue, int limit, boolean orderByPriority) {
        String query = "SELECT TQNAME FROM " + tableName + " WHERE TQQUEUE='" + queue.getName() + "'";
        if (orderByPriority) {
            query += " order by TQPRI ";
        }
        if (limit != 0) {
            query += " limit " + limit;
        }
        // Stays null when the query fails, so callers get null on error but an empty array when
        // the queue simply has no rows.
        String[] result = null;
        try (SmartPreparedStatement sps = BasicDbConnector.getNonCachedSps(query);
                ResultSet rs = sps.executeQuery();) {
            ArrayList<String> names = new ArrayList<>();
            while (rs.next()) {
                names.add(rs.getString("TQNAME"));
            }
            result = names.toArray(new String[names.size()]);
        } catch (Exception ex) {
            Helper.ERRORLOG("NewTaskd.MySQLStorage", Helper.toString(ex));
        }
        return result;
    }

    @Override
    public boolean isTaskExists(Queue queue, String name) {
        // SELECT 1 only tests for presence; rs.next() is true when at least one row matches.
        String query = "SELECT 1 FROM " + tableName + " WHERE TQQUEUE='" + queue.getName() + "' AND TQNAME='" + Helper.sqlEncode(name) + "'";
        Helper.DEBUG("taskexists query:" + query);
        try (SmartPreparedStatement sps = BasicDbConnector.getNonCachedSps(query);
                ResultSet rs = sps.executeQuery();) {
            boolean ret = rs.next();
            Helper.DEBUG("returns:" + ret);
            return ret;
        } catch (Exception ex) {
            Helper.ERRORLOG("NewTaskd.MySQLStorage", Helper.toString(ex));
        }
        // An error gives false, the same answer as a task that is absent.
        return false;
    }

    @Override
    public boolean moveTask(Queue fromQueue, String fromName, Queue toQueue, String toName) {
        // Changes the queue and the name in a single UPDATE, and reports success only when exactly
        // one row was updated.
        String query = "UPDATE " + tableName + " SET TQQUEUE='" + toQueue.getName() + "', TQNAME='" + Helper.sqlEncode(toName) + "' WHERE TQQUEUE='" + fromQueue.getName() + "' AND TQNAME='" + Helper.sqlEncode(fromName) + "'";
        Helper.DEBUG("query:" + query);
        try (SmartPreparedStatement sps = BasicDbConnector.getNonCachedSps(query);) {
            return sps.executeUpdate() == 1;
        } catch (Exception ex) {
            Helper.ERRORLOG("NewTaskd.MySQLStorage", Helper.toString(ex));
        }
        return false;
    }

    @Override
    public boolean deleteTask(Queue fromQueue, String taskName) {
        // The existence check runs first, so a missing task returns false without any DELETE being
        // sent.
        if (isTaskExists(fromQueue, taskName)) {
            String query = "DELETE FROM " + tableName + " WHERE TQQUEUE='" + fromQueue.getName() + "' AND TQNAME='" + Helper.sqlEncode(taskName) + "'";
            Helper.DEBUG("deletetask query:" + query);
            try (SmartPreparedStatement sps = BasicDbConnector.getNonCachedSps(query)) {
                // The update count is not checked; true means only that the statement ran.
                sps.executeUpdate();
                Helper.DEBUG("deletetask query returns true");
                return true;
            } catch (Exception ex) {
                Helper.ERRORLOG("NewTaskd.MySQLStorage", Helper.toString(ex));
            }
        }
        Helper.DEBUG("deletetask query returns false");
        return false;
    }

    @Override
    /**
     * when subjobid==null, any subjobid condition is ignored !!!!
     * when taskid==null, exceptTask is processed
     */
    public boolean delete(String jobid, String subjobid, String taskid, String exceptTasks) {
        // The job id is always part of the condition, so this never deletes across jobs.
        String query = "DELETE FROM " + tableName + " WHERE TQJOBID='" + Helper.sqlEncode(jobid) + "'";
        if (subjobid != null) {
            query += " AND TQSUBJOBID='" + Helper.sqlEncode(subjobid) + "'";
        }

        // A task id takes precedence, and exceptTasks is only applied when taskid is null.
        if (taskid != null) {
            query += " AND TQTASKID='" + Helper.sqlEncode(taskid) + "'";
        } else if (exceptTasks != null) {
            query += " AND TQTASKID NOT IN( " + toLiteralList(exceptTasks) + " )";
        }
        Helper.DEBUG("storage delete query:" + query);

        try (SmartPreparedStatement sps = BasicDbConnector.getNonCachedSps(query)) {
            // Returns true even when no row matched.
            sps.executeUpdate();
            return true;
        } catch (Exception ex) {
            Helper.ERRORLOG("NewTaskd.MySQLStorage", Helper.toString(ex));
        }
        return false;
    }

    @Override
    /**
     * "subjobid==null" ignores subjobid
     * "taskid==null" process exceptTask
     * "fromQueues==null" ignores the source queue
     */
    public boolean move(String jobid, String subjobid, String taskid, String exceptTasks, String fromQueues, Queue toQueue) {
        // Every filter is optional, and each non-null one adds an AND condition.
        String query = "UPDATE " + tableName + " SET TQQUEUE='" + toQueue.getName() + "'";

        // Each condition starts with " AND ", and substring(4) later strips the leading " AND".
        // For example, " AND TQJOBID='j'" becomes " TQJOBID='j'" after WHERE.
        String where = "";
        if (jobid != null) {
            where += " AND TQJOBID='" + Helper.sqlEncode(jobid) + "'";
        }
        if (subjobid != null) {
            where += " AND TQSUBJOBID='" + Helper.sqlEncode(subjobid) + "'";
        }
        if (taskid != null) {
            where += " AND TQTASKID='" + Helper.sqlEncode(taskid) + "'";
        } else if (exceptTasks != null) {
            where += " AND TQTASKID NOT IN( " + toLiteralList(exceptTasks) + " )";
        }
        if (fromQueues != null) {
            where += " AND TQQUEUE IN( " + toLiteralList(fromQueues) + " )";
        }
        // When all four filters are null there is no WHERE clause, and every row in the table is
        // set to toQueue.
        if (where.length() > 0) {
            query += " WHERE " + where.substring(4);
        }
        Helper.DEBUG("dbase move query:" + query);

        try (SmartPreparedStatement sps = BasicDbConnector.getNonCachedSps(query)) {
            sps.executeUpdate();
            return true;
        } catch (Exception ex) {
            // Failures here go to Helper.defaultCatch instead of the ERRORLOG used by most other
            // methods.
            Helper.defaultCatch(ex);
        }
        return false;
    }

    @Override
    public String readTask(Queue fromQueue, String taskName) {
        String query = "SELECT TQCONTENT FROM " + tableName + " WHERE TQQUEUE='" + fromQueue.getName() + "' AND TQNAME='" + Helper.sqlEncode(taskName) + "'";
        try (SmartPreparedStatement sps = BasicDbConnector.getNonCachedSps(query);
                ResultSet rs = sps.executeQuery()) {
            // Only the first matching row is read.
            if (rs.next()) {
                return rs.getString("TQCONTENT");
            }
        } catch (Exception ex) {
            Helper.ERRORLOG("NewTaskd.MySQLStorage", Helper.toString(ex));
        }
        // Reached both when no row matches and after an error, so callers cannot tell a missing
        // task from one with empty content.
        Helper.ERRORLOG("Content is empty for task (orig):" + taskName + " Q:" + fromQueue);
        return "";
    }

    @Override
    public boolean addTask(Queue queue, String taskName, String content, String scriptName, String studyUID, String peer, String jobid, String subjobid, String taskid, String pname, String pid, String accno, int pri, int relpri) {
        // Only scriptName, studyUID and peer are defaulted to empty strings; the other text
        // arguments are passed to Helper.sqlEncode as given.
        if (scriptName == null) {
            scriptName = "";
        }
        if (studyUID == null) {
            studyUID = "";
        }
        if (peer == null) {
            peer = "";
        }
        // The study UID goes into the STYIUID column, and pri and relpri are written unquoted as
        // numbers.
        String query = "INSERT INTO " + tableName + " (TQQUEUE, TQNAME, TQCONTENT, TQSCRIPTNAME, STYIUID, TQPEER, TQJOBID, TQSUBJOBID, TQTASKID, TQPATIENTNAME, TQPATIENTID, TQACCNO, TQPRI, TQRELPRI) VALUES ('" + queue.getName() + "', '" + Helper.sqlEncode(taskName) + "', '" + Helper.sqlEncode(content) + "', "
                + "'" + Helper.sqlEncode(scriptName) + "', '" + Helper.sqlEncode(studyUID) + "', '" + Helper.sqlEncode(peer) + "', "
                + "'" + Helper.sqlEncode(jobid) + "', '" + Helper.sqlEncode(subjobid) + "', '" + Helper.sqlEncode(taskid) + "', '" + Helper.sqlEncode(pname) + "', '" + Helper.sqlEncode(pid) + "', '" + Helper.sqlEncode(accno) + "', " + pri + ", " + relpri + " )";
        Helper.DEBUG("addTask insert query:" + query);
        try (SmartPreparedStatement sps = BasicDbConnector.getNonCachedSps(query)) {
            sps.executeUpdate();
            return true;
        } catch (Exception ex) {
            Helper.ERRORLOG("NewTaskd.MySQLStorage", Helper.toString(ex));
        }
        return false;
    }

    @Override
    public boolean modifyContent(String taskName, String content) {
        // Matches on TQNAME alone, across all queues, and returns true only when exactly one row
        // changed.
        String query = "UPDATE " + tableName + " SET TQCONTENT='" + Helper.sqlEncode(content) + "' WHERE TQNAME='" + Helper.sqlEncode(taskName) + "'";
        Helper.DEBUG("query:" + query);
        try (SmartPreparedStatement sps = BasicDbConnector.getNonCachedSps(query);) {
            return sps.executeUpdate() == 1;
        } catch (Exception ex) {
            Helper.ERRORLOG("NewTaskd.MySQLStorage(modifyContent-new)", Helper.toString(ex));
        }
        return false;
    }

    /**
     * loads failed tasks, and suspended tasks when their number is within suspendedLimit,
     * into the info collector; otherwise an admin message is created.
     * returns false only when an error occurred.
     */
    public boolean fillInfoObjects(int suspendedLimit) {
        try {
            // The admin message id; the message is created when too many tasks are suspended and
            // deleted otherwise.
            String mesName = "taskd-suspended-gui";
            IMEnv.getDB();
            String query;
            int actSuspended = 0;
            String countQuery = "SELECT count(*) FROM " + tableName + " WHERE TQQUEUE='" + Queue.SUSPENDED + "' ";
            Helper.DEBUG("countQuery:" + countQuery);
            try (SmartPreparedStatement sps = BasicDbConnector.getNonCachedSps(countQuery);
                    ResultSet rs = sps.executeQuery();) {
                // count(*) yields one row; actSuspended stays 0 if none comes back.
                while (rs.next()) {
                    actSuspended = rs.getInt(1);
                }
            }
            Helper.DEBUG("actsuspended: " + actSuspended);
            query = "SELECT * FROM " + tableName + " WHERE TQQUEUE='" + Queue.FAILED + "' ";
            // The limit is inclusive. With suspendedLimit 100, 100 suspended tasks are loaded
            // along with the failed ones and the message is removed, while 101 loads only failed
            // tasks and posts the admin message with the count.
            if (actSuspended <= suspendedLimit) {
                query += " OR TQQUEUE='" + Queue.SUSPENDED + "'";
                IMMessage.delete(mesName);
            } else {
                List<String> mes = new ArrayList<>();
                mes.add(LocalizedMessage.getCompoundMessage("TASKD_TOO_MUCH_SUSPENDED", new Format[]{null}, new Object[]{actSuspended}, false));
                IMMessage.createMessage(mesName, mes, null, new String[]{Group.ADMIN_GROUP_ID},
                        10000000L, 0L, false);
            }
            Helper.DEBUG("query:" + query);
            try (SmartPreparedStatement sps = BasicDbConnector.getNonCachedSps(query);
                    ResultSet rs = sps.executeQuery();) {
                while (rs.next()) {
                    String taskName = rs.getString("TQNAME");
                    String content = rs.getString("TQCONTENT");
                    String queue = rs.getString("TQQUEUE");

                    // A row with any null among name, content or queue is skipped and logged.
                    if (taskName != null && content != null && queue != null) {
                        TaskObject taskObj = Taskd.createTaskObjectFromName(taskName);
                        // A content load failure is logged, but the task object is still added to
                        // the collector below as far as it was built.
                        try {
                            taskObj.loadFromTaskContent(content);
                            taskObj.generateTaskSpecificData();
                        } catch (Throwable ex) {
                            Helper.defaultCatch(ex);
                        }
                        try {
                            // The stored queue name is upper-cased to match a Queue constant. An
                            // unknown name makes valueOf throw, which is caught below, so one bad
                            // row does not stop the loop.
                            Taskd.getInfoCollector().addTask(taskObj, Queue.valueOf(queue.toUpperCase()));
                        } catch (Throwable th) {
                            Helper.ERRORLOG("Couldn't add to infocollector this task:" + taskObj.getActFileName() + " error was:" + Helper.throwable2String(th));
                        }
                    } else {
                        Helper.ERRORLOG("something is null! taskName: " + taskName + " content: " + content + " queue: " + queue);
                    }
                }
            }
            // True even when individual rows failed to load; false only when a query or setup step
            // threw.
            return true;
        } catch (Throwable ex) {
            Helper.defaultCatch(ex);
        }
        return false;
    }

    /**
     * Replaces a task's relative priority inside its total priority: TQPRI-TQRELPRI+relpri keeps
     * the base part and swaps the relative part. For TQPRI 15, TQRELPRI 5 and relpri 10, TQPRI
     * becomes 20 and TQRELPRI becomes 10. MySQL evaluates single-table UPDATE assignments left to
     * right, so TQPRI uses the old TQRELPRI before that column is overwritten.
     */
    public boolean changeRelPri(int relpri, String jobid, String subjobid, String taskid, String queues) {
        //example query:
        //update taskqueue set tqname=(replace( TQNAME, substring_index( substring_index(TQNAME, '.', 6), '.', -1), 'R10')) where tqname like '%.R-1.%';
        String query = "UPDATE " + tableName + " SET TQPRI=TQPRI-TQRELPRI+" + relpri + ",TQRELPRI=" + relpri + ", ";
        // The sixth dot-separated field of the name is replaced by "R" plus relpri padded to four
        // digits. For a.b.c.d.e.R0005.x, the inner substring_index gives a.b.c.d.e.R0005, the
        // outer one gives R0005, and that becomes R0010. REPLACE changes every occurrence of that
        // text in the name, and a negative relpri such as -1 formats as "-001".
        query += "TQNAME=replace( TQNAME, substring_index( substring_index(TQNAME, '.', 6), '.', -1), 'R" + String.format("%04d", relpri) + "') ";
        String where = "";
        if (jobid != null) {
            where += " AND TQJOBID='" + Helper.sqlEncode(jobid) + "'";
        }
        if (subjobid != null) {
            where += " AND TQSUBJOBID='" + Helper.sqlEncode(subjobid) + "'";
        }
        if (taskid != null) {
            where += " AND TQTASKID='" + Helper.sqlEncode(taskid) + "'";
        }
        // Unlike move, there is no exceptTasks filter here.
        if (queues != null) {
            where += " AND TQQUEUE IN( " + toLiteralList(queues) + " )";
        }
        // Same " AND" stripping as in move; with every filter null, all rows in the table are
        // updated.
        if (where.length() > 0) {
            query += " WHERE " + where.substring(4);
        }
        Helper.DEBUG("changerelpri query:" + query);

        try (SmartPreparedStatement sps = BasicDbConnector.getNonCachedSps(query)) {
            sps.executeUpdate();
            return true;
        } catch (Exception ex) {
            Helper.defaultCatch(ex);
        }
        return false;
    }

    public boolean renameTask(String fromName, String toName) {
        // Renames by name alone in any queue, and is true only when exactly one row changed.
        String query = "UPDATE " + tableName + " SET TQNAME='" + Helper.sqlEncode(toName) + "' WHERE TQNAME='" + Helper.sqlEncode(fromName) + "'";
        Helper.DEBUG("renameTask query:" + query);

        try (SmartPreparedStatement sps = BasicDbConnector.getNonCachedSps(query)) {
            return sps.executeUpdate() == 1;
        } catch (Exception ex) {
            Helper.ERRORLOG("NewTaskd.MySQLStorage", Helper.toString(ex));
        }
        return false;
    }

    /**
     * deletes all tasks by studyuid
     * @param studyUID
     * @param exceptTasks task ids to keep, or null
     * @return number of deletedTasks
     */
    public int deleteByStudy(String studyUID, String exceptTasks) throws SQLException {
        // Matches on the study UID alone, across all jobs and queues.
        String query = "DELETE FROM " + tableName + " WHERE STYIUID='" + Helper.sqlEncode(studyUID) + "'";
        if (exceptTasks != null) {
            query += " AND TQTASKID NOT IN( " + toLiteralList(exceptTasks) + " )";
        }
        Helper.DEBUG("storage delete by study query:" + query);

        int deleted = 0;
        try (SmartPreparedStatement sps = BasicDbConnector.getNonCachedSps(query)) {
            // executeUpdate returns the affected row count; deleted stays 0 on error, the same as
            // when nothing matched.
            deleted = sps.executeUpdate();
            Helper.DEBUG("Number of deleted tasks:" + deleted);
        } catch (Exception ex) {
            Helper.ERRORLOG("NewTaskd.MySQLStorage", Helper.toString(ex));
        }
        return deleted;
    }

    /**
     * rebuilds a comma separated list of (optionally quoted) values as encoded string literals
     */
    private static String toLiteralList(String list) {
        // Scans the list left to right and emits each value as a single-quoted,
        // Helper.sqlEncode-encoded literal, joined by ", ". An empty or all-whitespace list yields
        // an empty string, and an empty field between two commas yields ''.
        StringBuilder sb = new StringBuilder();
        int n = list.length();
        int i = 0;
        while (i < n) {
            while (i < n && Character.isWhitespace(list.charAt(i))) {
                i++;
            }
            if (i >= n) {
                break;
            }
            StringBuilder value = new StringBuilder();
            char first = list.charAt(i);
            // A quoted value starts with ' or ". For example, a, 'b''c', "d\"e" x gives the values
            // a, b'c and d"e before encoding.
            if (first == '\'' || first == '"') {
                i++;
                while (i < n) {
                    char c = list.charAt(i);
                    // A backslash takes the next character literally. A backslash in the last
                    // position fails this test and is appended as an ordinary character.
                    if (c == '\\' && i + 1 < n) {
                        value.append(list.charAt(i + 1));
                        i += 2;
                    } else if (c == first && i + 1 < n && list.charAt(i + 1) == first) {
                        value.append(first);
                        i += 2;
                    } else if (c == first) {
                        i++;
                        break;
                    } else {
                        value.append(c);
                        i++;
                    }
                }
                // Text after the closing quote up to the next comma is dropped, like the " x" in
                // the example above. An unterminated quote simply reads to the end of the list.
                while (i < n && list.charAt(i) != ',') {
                    i++;
                }
            } else {
                // An unquoted value runs to the next comma or the end of the list and is trimmed.
                int comma = list.indexOf(',', i);
                int end = comma < 0 ? n : comma;
                value.append(list.substring(i, end).trim());
                i = end;
            }
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append('\'').append(Helper.sqlEncode(value.toString())).append('\'');
            // Steps over the comma that ended the value, or past the end of the list.
            i++;
        }
        return sb.toString();
    }

}
