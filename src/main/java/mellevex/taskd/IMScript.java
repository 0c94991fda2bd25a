package mellevex.taskd;

/**
 * the type of a task's java class script
 */
public interface IMScript {
}
