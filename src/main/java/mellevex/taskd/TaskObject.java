/*
 * Holds one task as a Properties map loaded from content text. generateTaskSpecificData then
 * derives the typed fields, so it must run after loadFromTaskContent and before any getter.
 * generateContent writes the map back with the current arguments, which is how arguments changed
 * by setScriptArguments reach storage. createDuplicateID, deleteFile and runCleanup act on the
 * derived duplicate, the storage row and the cleanup files respectively.
 */
package mellevex.taskd;

import com.erad.pacs.modules.gwt.descriptors.taskd.TaskType;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * a task, kept as the properties text stored in TQCONTENT: taskid, tasktype, script, arg0..,
 * duplicate and duplicatepri, postcollapse, cleanup0..
 */
public class TaskObject {
    private String actFileName;
    /**
     * Properties.load adds and overrides keys without clearing, so a second load merges into what
     * the first one left.
     */
    private Properties content = new Properties();
    private String taskID;
    private TaskType taskType;
    private String scriptClassName;
    private String[] scriptArguments;
    private Duplicate duplicate;
    private boolean postCollapse;
    private String[] cleanupFiles;

    TaskObject(String actFileName) {
        this.actFileName = actFileName;
    }

    public void loadFromTaskContent(String text) throws IOException {
        content.load(new StringReader(text));
    }

    /**
     * derives the task's fields from the loaded content
     */
    public void generateTaskSpecificData() {
        taskID = content.getProperty("taskid");
        String type = content.getProperty("tasktype");
        // A missing tasktype leaves taskType null.
        taskType = type == null ? null : TaskType.valueOf(type);
        scriptClassName = content.getProperty("script");
        scriptArguments = getList("arg");
        String key = content.getProperty("duplicate");
        // A missing duplicatepri counts as 0, and a non-numeric one makes parseInt throw
        // NumberFormatException.
        duplicate = key == null ? null : new Duplicate(key, Integer.parseInt(content.getProperty("duplicatepri", "0")));
        // parseBoolean gives false for a missing value and for anything but "true" in any case.
        postCollapse = Boolean.parseBoolean(content.getProperty("postcollapse"));
        cleanupFiles = getList("cleanup");
    }

    private String[] getList(String prefix) {
        List<String> values = new ArrayList<>();
        // Reads prefix0, prefix1 and so on up to the first missing index, so arg0 and arg2 without
        // arg1 give a one-element array, and a missing prefix0 gives an empty one.
        for (int i = 0; content.getProperty(prefix + i) != null; i++) {
            values.add(content.getProperty(prefix + i));
        }
        return values.toArray(new String[values.size()]);
    }

    /**
     * the content text with the current script arguments
     */
    public String generateContent() {
        // Removes the stored arg0.. run before writing, so three stored arguments replaced by two
        // leave no stale arg2; scriptArguments must already be set.
        for (int i = 0; content.remove("arg" + i) != null; i++) {
        }
        for (int i = 0; i < scriptArguments.length; i++) {
            content.setProperty("arg" + i, scriptArguments[i]);
        }
        StringWriter sw = new StringWriter();
        try {
            // Properties.store also writes a date comment line, which load skips when the text is
            // read back.
            content.store(sw, null);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return sw.toString();
    }

    /**
     * tasks of one script with one duplicate key share the id
     */
    public void createDuplicateID() {
        // Needs a duplicate key in the content; for example, script Example$SendScript with key
        // send gives "Example$SendScript/send".
        duplicate.duplicateID = scriptClassName + "/" + duplicate.key;
    }

    public boolean deleteFile(Queue queue) {
        // Only the storage row under this queue and name is deleted; the in-memory queues and job
        // table are left alone.
        return Taskd.getStorage().deleteTask(queue, actFileName);
    }

    /**
     * deletes the files named for cleanup
     */
    public void runCleanup() {
        for (String name : cleanupFiles) {
            // The result of delete is ignored, so a missing or undeletable file is passed over
            // without error.
            new File(name).delete();
        }
    }

    public String getActFileName() {
        return actFileName;
    }

    public String getTaskID() {
        return taskID;
    }

    public TaskType getTaskType() {
        return taskType;
    }

    public String getTaskScriptClassName() {
        return scriptClassName;
    }

    /**
     * The array itself is returned, so changing its elements changes the task.
     */
    public String[] getScriptArguments() {
        return scriptArguments;
    }

    public void setScriptArguments(String[] scriptArguments) {
        this.scriptArguments = scriptArguments;
    }

    public boolean isPostCollapse() {
        return postCollapse;
    }

    public Duplicate getDuplicate() {
        return duplicate;
    }

    /**
     * the duplicate key of a task and its priority
     */
    public static class Duplicate {
        private String key;
        private int priority;
        /**
         * Stays null until createDuplicateID runs.
         */
        private String duplicateID;

        Duplicate(String key, int priority) {
            this.key = key;
            this.priority = priority;
        }

        public String getDuplicateID() {
            return duplicateID;
        }

        public int getPriority() {
            return priority;
        }
    }
}
