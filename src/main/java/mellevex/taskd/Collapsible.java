/*
 * Lets a task's script decide, when duplicates collapse, the merged arguments of the surviving
 * task and whether the dying task's cleanup files are deleted.
 */
package mellevex.taskd;

/**
 * implemented by a script that takes part in the collapse of duplicate tasks
 */
public interface Collapsible {

    /**
     * the merged arguments of the remaining task, or null for no change
     */
    String[] getCollapsedArguments(String[] remainingArgs, String[] dyingArgs);

    boolean shouldCleanupOnCollapse(String[] args);
}
