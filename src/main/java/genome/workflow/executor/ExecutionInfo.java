package genome.workflow.executor;

/**
 * Details an executor may report about a finished job; SlurmManager.isReady takes one but reads
 * nothing from it yet.
 */
public class ExecutionInfo {
}
