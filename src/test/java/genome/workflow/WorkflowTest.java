/*
 * Builds workflows whose OUTPUT directory is the temporary folder. It checks how job status
 * follows the output files on disk, which ready jobs still lack a successor of a given command,
 * and how a command template is filled from parameters. The job helper tags each job with a sample
 * and a command, gives it one output file, and adds it to the workflow.
 */
package genome.workflow;

import static org.junit.Assert.*;

import genome.workflow.JobControl.DIRTYPE;

import java.io.File;
import java.util.Vector;

import lmu.utils.RelativeFileProvider;
import lmu.utils.UPair;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WorkflowTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Workflow workflow() {
		return new Workflow(new RelativeFileProvider().add(DIRTYPE.OUTPUT.getName(), tmp.getRoot()));
	}

	/**
	 * The output path is relative to the OUTPUT directory, so it resolves to a file in the
	 * temporary folder.
	 */
	WorkflowJobDefinition job(Workflow w, String cmd, String sample, String out) {
		WorkflowJobDefinition j = w.createEmptyJob();
		JobControl.setAttrib(j, JobControl.ATTRIBS.SAMPLE, sample);
		JobControl.setAttrib(j, JobControl.ATTRIBS.COMMAND, cmd);
		j.addOutput("out", ParameterType.FILE).setValue(JobControl.getPath(DIRTYPE.OUTPUT, out));
		w.addJob(j);
		return j;
	}

	@Test
	public void statusFollowsTheOutputsOnDisk() throws Exception {
		Workflow w = workflow();
		WorkflowJobDefinition j = job(w, "a", "s1", "s1.out");
		// The optional output rw has no value, and only the missing s1.out is reported below.
		j.addOutput("rw", ParameterType.FILE).setOptional(true);
		assertFalse(j.readyFromDisk());
		StringBuffer err = new StringBuffer();
		// With s1.out missing, revalidation fails, sets the status to ERROR and names the file in
		// the message.
		assertFalse(j.revalidateOutputs(err));
		assertEquals(JobStatus.ERROR, j.getStatus());
		assertTrue(err.toString(), err.toString().contains("s1.out"));
		new File(tmp.getRoot(), "s1.out").createNewFile();
		assertTrue(j.revalidateOutputs(new StringBuffer()));
		assertEquals(JobStatus.READY, j.getStatus());
		// a new job whose outputs are already there is READY, but not when an input is newer or when it replaces a job
		assertTrue(job(workflow(), "a", "s1", "s1.out").readyFromDisk());
		WorkflowJobDefinition newer = job(workflow(), "a", "s1", "s1.out");
		newer.addInput("in", ParameterType.FILE).setValue(UPair.createU("output", "s1.in"));
		new File(tmp.getRoot(), "s1.in").createNewFile();
		// The input is made two seconds newer than the output, so the job counts as not ready.
		new File(tmp.getRoot(), "s1.in").setLastModified(new File(tmp.getRoot(), "s1.out").lastModified() + 2000);
		assertFalse(newer.readyFromDisk());
		// A job with the same command, sample and output replaces the earlier one. The workflow
		// keeps j and again, old is gone, and again is not ready because it replaced a job.
		WorkflowJobDefinition old = job(w, "a", "s2", "s1.out");
		WorkflowJobDefinition again = job(w, "a", "s2", "s1.out");
		assertEquals(2, w.getJobs().size());
		assertFalse(w.getJobs().contains(old));
		assertFalse(again.readyFromDisk());
	}

	@Test
	public void readyJobsWithoutSuccessors() throws Exception {
		Workflow w = workflow();
		// Both jobs of command a have their output file on disk and become ready.
		for (String s : new String[] {"s1", "s2"}) {
			new File(tmp.getRoot(), s).createNewFile();
			job(w, "a", s, s).readyFromDisk();
		}
		job(w, "b", "s1", "b1").addTag("mappertype", "x");
		// Only the s1 job has a b successor with mappertype x, so the s2 job is the single ready
		// job without one.
		Vector<WorkflowJobDefinition> todo = w.getReadyJobsWithoutSuccessors("a", "b", j -> j.gotTagWithValue("mappertype", "x"));
		assertEquals(1, todo.size());
		assertEquals("s2", todo.get(0).getTagValue("sample"));
		// No successor has mappertype y, so both a jobs are returned.
		assertEquals(2, w.getReadyJobsWithoutSuccessors("a", "b", j -> j.gotTagWithValue("mappertype", "y")).size());
		// with tags, a successor must carry the same values of all of them
		w.getJobsByCommandType("a").get(0).addTag("mappertype", "y");
		// The s1 a job now carries mappertype y while its b job carries x, so it counts as
		// successorless again, alongside s2.
		assertEquals(2, w.getReadyJobsWithoutSuccessors("a", "b", null, "sample", "mappertype").size());
	}

	@Test
	public void execFillsTheTemplate() {
		Workflow w = workflow();
		WorkflowJobDefinition j = job(w, "a", "s1", "o.txt");
		j.addInput("n", ParameterType.INTEGER).setValue(5);
		j.addInput("rw", ParameterType.FILE);
		// The bracketed part is dropped while rw has no value; ${out.out} refers to the output
		// named out.
		j.setCommand("run -n ${n}[ -rw ${rw}] -o ${out.out}");
		assertEquals("run -n 5 -o " + new File(tmp.getRoot(), "o.txt").getAbsolutePath(), j.getExec());
		j.getParameter("rw").setValue(UPair.createU("output", "r.fq"));
		assertTrue(j.getExec().contains(" -rw " + new File(tmp.getRoot(), "r.fq").getAbsolutePath() + " -o"));
	}
}
