/*
 * Names the task queues; getName and toString both give the lower-case constant name, so FAILED
 * becomes "failed".
 */
package mellevex.taskd;

/**
 * the task queues; getName() is the text stored in TQQUEUE
 */
public enum Queue {
    SCHEDULED, DELAY, FUTURE, RETRY, SUSPENDED, FAILED;

    public String getName() {
        return name().toLowerCase();
    }

    @Override
    public String toString() {
        return getName();
    }
}
