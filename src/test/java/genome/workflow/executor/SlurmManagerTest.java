/*
 * Checks SlurmManager against the scripts under stubs/slurm. Submitting a prepared strandness job
 * writes a batch script with time, cluster, memory and job name. Job status comes from a queue
 * overview script, and after a kill, reloading the queue shows the job gone. The configuration
 * allows at most 3 submitted jobs and names the overview script, two clusters with memory and time
 * limits, and a setup command placed before each job's command.
 */
package genome.workflow.executor;

import static org.junit.Assert.*;

import genome.workflow.JobControl;
import genome.workflow.JobControl.DIRTYPE;
import genome.workflow.JobStatus;
import genome.workflow.Workflow;
import genome.workflow.WorkflowJobDefinition;
import genome.workflow.rnaseq.PreparedJobs;

import java.io.File;
import java.nio.file.Files;

import lmu.utils.Pair;
import lmu.utils.RelativeFileProvider;
import lmu.utils.UPair;

import org.jdom2.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** runs the Slurm stand-in of stubs/slurm, which the pom puts on the PATH of the tests */
public class SlurmManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Maps every DIRTYPE to a directory of its own name under the temporary root; only the logs
	 * directory is created here.
	 */
	RelativeFileProvider pm() {
		RelativeFileProvider pm = new RelativeFileProvider();
		for (DIRTYPE t : DIRTYPE.values())
			pm.add(t.getName(), new File(tmp.getRoot(), t.getName()));
		pm.resolve(DIRTYPE.LOGS.getName(), "").mkdirs();
		return pm;
	}

	Element config(File overview) {
		return new Element("slurm").setAttribute("maxsubmitted", "3")
				.addContent(new Element("overview").setText(overview.getAbsolutePath()))
				.addContent(new Element("cluster").setAttribute("name", "small").setAttribute("maxmem", "1").setAttribute("maxtime", "1"))
				.addContent(new Element("cluster").setAttribute("name", "serial").setAttribute("maxmem", "64").setAttribute("maxtime", "48"))
				.addContent(new Element("precfgcmd").setText("echo setup"));
	}

	@Test
	public void submitWritesTheJobScriptAndKillEndsIt() throws Exception {
		RelativeFileProvider pm = pm();
		Workflow w = new Workflow(pm);
		WorkflowJobDefinition job = PreparedJobs.getStrandnessJob(w, "s1", "star",
				UPair.createU("output", "MAPPING/s1/star.bam"), "9606", pm);
		assertEquals("s1", job.getTagValue("sample"));
		assertEquals("strandness", job.getTagValue("command"));
		assertEquals(4000, job.getParameter("maxmem").getValue());
		assertEquals(UPair.createU("output", "MAPPING/s1/star.strandness"), job.getOutput("strandness").getPath());
		try {
			CommandRegistry.getCommand("nosuch");
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("mappingoverview"));
		}
		job.setCommand("sleep 20");
		SlurmManager sm = new SlurmManager(pm, "wf", config(new File("stubs/slurm/squeue-overview")));
		StringBuffer err = new StringBuffer();
		// The resources ask for 4000 MB and 150 minutes, and the script shows 150 minutes as
		// 02:30:00. The cluster small allows only 1, so serial is chosen.
		Pair<String, Integer> id = sm.submit(job, new ResourceInfo(4000, 4, 150), err);
		assertNotNull(err.toString(), id);
		assertEquals("serial", id.getFirst());
		String script = Files.readString(pm.resolve("working", "SLURM/slurm." + job.getJobId() + ".sh").toPath());
		for (String l : new String[] {"#SBATCH --time=02:30:00\n", "#SBATCH --cluster=serial\n", "#SBATCH --mem=4000M\n",
				"#SBATCH -J wf." + job.getJobId() + "\n", "echo setup\nsleep 20\n"})
			assertTrue(l + " in " + script, script.contains(l));
		// Right after submit, this manager reports PENDING. A fresh manager that loads the queue
		// sees the job RUNNING.
		assertEquals(JobStatus.PENDING, sm.getStatus(id));
		SlurmManager next = new SlurmManager(pm, "wf", config(new File("stubs/slurm/squeue-overview")));
		next.loadInfos();
		assertEquals(JobStatus.RUNNING, next.getStatus(id));
		assertTrue(next.kill(id, err));
		next.loadInfos(); // the ended job has left the queue
		assertEquals(JobStatus.READY, next.getStatus(id));
		// A second kill of the ended job fails, and the error buffer reports an exit code error.
		assertFalse(next.kill(id, err));
		assertTrue(err.toString().contains("exit code error"));
		try {
			// 100000 MB exceeds both clusters. The message gives serial's limit of 48 as 2880
			// minutes, i.e. 48 × 60.
			sm.submit(job, new ResourceInfo(100000, 1, 0), err);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("maxtime: 2880min"));
		}
	}

	@Test
	public void theQueueIsParsedByColumnName() throws Exception {
		File ov = tmp.newFile("ov.sh");
		// The script writes a queue listing into its first argument and the cluster name from its
		// second. The columns are found by their header names, and the short line has too few
		// fields to be a job.
		Files.writeString(ov.toPath(), "#!/bin/bash\ncat > $1 <<EOF\nCLUSTER: $2\n"
				+ "  JOBID PARTITION  NAME USER ST     TIME NODES NODELIST(REASON)\n"
				+ "   4711    serial  wf.3  bob  R  1-1:02:03     1 node17\n"
				+ "   4712    serial  wf.4  bob PD     0:00     1 (Priority)\n"
				+ "   short line\nEOF\n");
		ov.setExecutable(true);
		SlurmManager sm = new SlurmManager(pm(), "wf", config(ov));
		sm.loadInfos();
		assertEquals(JobStatus.RUNNING, sm.getStatus(Pair.create("serial", 4711)));
		assertEquals(JobStatus.PENDING, sm.getStatus(Pair.create("serial", 4712)));
		// A job id that is not in the queue is READY.
		assertEquals(JobStatus.READY, sm.getStatus(Pair.create("serial", 1)));
		// The same listing is written for both clusters, so small also holds job 4712; that makes
		// four queued jobs in all.
		assertEquals(JobStatus.PENDING, sm.getStatus(Pair.create("small", 4712)));
		long runtime = System.currentTimeMillis() - sm.isReady("serial", 4711, null, null).start_time;
		// The time 1-1:02:03 is one day plus 1 h 2 min 3 s, i.e. 86400 + 3723 seconds. The start
		// time is now minus that.
		assertEquals(24 * 3600 + 3723, runtime / 1000);
		assertFalse(sm.canSubmit()); // the 4 jobs of the queue fill the 3 places
	}
}
