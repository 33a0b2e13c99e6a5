package genome.workflow.executor;

/**
 * What a job asks of an executor: memory in MB, cpus and time in minutes (0 or less: no limit).
 */
public class ResourceInfo {
	public int memory_mb;
	public int num_cpu;
	public int needed_time;

	public ResourceInfo(int memory_mb, int num_cpu, int needed_time) {
		this.memory_mb = memory_mb;
		this.num_cpu = num_cpu;
		this.needed_time = needed_time;
	}

	@Override
	public String toString() {
		return String.format("mem: %dMb cpu: %d time: %dmin", memory_mb, num_cpu, needed_time);
	}
}
