package genome.workflow;

/**
 * State of a workflow job: WAITING until it is handed to an executor, PENDING and RUNNING while
 * the executor has it, then READY when all its outputs are there, or ERROR.
 */
public enum JobStatus {
	WAITING, PENDING, RUNNING, READY, ERROR
}
