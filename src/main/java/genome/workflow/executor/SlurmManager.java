/*
 * Runs workflow jobs on Slurm clusters by writing one batch script per job, submitting it with
 * sbatch and tracking each returned (cluster, job id) pair in submittedJobs. The constructor reads
 * cluster limits, the submit cap, the overview command and extra script lines from a config
 * element, and creates the SLURM scratch directory that holds the scripts and the queue overview
 * file. submit picks a cluster whose limits fit the resource request and registers the job as
 * pending. loadInfos must be called repeatedly to refresh that map from each cluster's queue
 * listing; getStatus and canSubmit read only the map, so their answers are only as fresh as the
 * last loadInfos.
 */
package genome.workflow.executor;

import genome.workflow.JobControl;
import genome.workflow.JobStatus;
import genome.workflow.WorkflowJobDefinition;

import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lmu.utils.ExceptionManager;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.RegexUtils;
import lmu.utils.RelativeFileProvider;
import lmu.utils.UPair;
import lmu.utils.XMLUtils;

import org.jdom2.Element;

public class SlurmManager {
	Logger log = LogConfig.getLogger();
	
	/**
	 * The required maxsubmitted attribute overwrites this default; the cap counts every entry in
	 * submittedJobs, which includes any job loadInfos finds in a queue.
	 */
	int max_submitted = 200;
	
	//state of a submitted slurm job as seen in the last queue overview
	static class JobInfo{
		String cluster;
		int jobid;
		String info;
		
		long start_time = 0;//stored in ms
		boolean is_running = false;//if not then its pending
		
		public JobInfo(String cluster, int jobid) {
			this.cluster = cluster;
			this.jobid = jobid;
			this.info = "just submitted";
		}
		
		/**
		 * A pending job only gets its flag set and keeps its old start_time; for a running job the
		 * elapsed runtime is subtracted from the current time to estimate when it started.
		 */
		public void update(boolean is_running, String runtime) {
			this.is_running = is_running;
			if(!is_running)
				return;
			//format can be e.g. days-hours:minutes:seconds like 2-10:30:00
			String[] daysplit = runtime.split("-");
			int timeidx = (daysplit).length-1;//the time part follows the optional day part
			String[] sp = daysplit[timeidx].split(":");
			
			long factor = 1000;
			start_time =  new Date().getTime();
			long total_t = 0;
			int j = 1;
			// Fields are read right to left with multipliers of 1, 60 and 3600 seconds, so
			// 10:30:00 gives 0 + 30*60 + 10*3600 = 37800 s and 5:03 gives 303 s; factor turns
			// seconds into ms.
			for(int i = sp.length-1;i>=0;i--) {
				long t = j*factor*Integer.parseInt(sp[i]);
				start_time-= t;
				total_t += t;
				j *= 60;
			}
			// For 2-10:30:00 the day part adds 2*86400000 ms to the 37800000 ms above, 210600000
			// ms in all, and start_time becomes now minus that.
			if(daysplit.length>1) {
				System.out.printf("got day info in : %s: %s\n",runtime,daysplit[0]);
				long ms = 24L * 60 * 60 * 1000 * Integer.parseInt(daysplit[0]);
				start_time-=ms;
				total_t+=ms;
			}
			System.out.printf("job: %s got runtime: %s parsed secs: %.2f set starttime to %d\n",jobid,runtime,total_t/1000.0,start_time);
		}
	}
	
	/**
	 * Keyed by (cluster name, Slurm job id), the same pair that submit returns and that getStatus,
	 * isReady and kill look up.
	 */
	HashMap<Pair<String,Integer>,JobInfo> submittedJobs = new HashMap<>();
	/**
	 * Text of each precfgcmd element, written verbatim into every script after the directives and
	 * before the job command.
	 */
	Vector<String> PRECONFIGURE_LINES = new Vector<>();
	
	RelativeFileProvider pm;
	/**
	 * Run once per cluster with the overview file path and the cluster name as arguments; it is
	 * expected to write that cluster's queue listing into job_overview.
	 */
	File overview_getter = null;
	static double VIRTUAL_MEMORY_FACTOR = 1.8;
	UPair<String> workingdir;
	
	
	UPair<String> slurm_tmp_root;
	
	static class ClusterInfo {
		String clustername;
		int maxmem;//mb
		int maxcpu;
		int maxtime;//min
		
		public ClusterInfo(Element cfg) {
			clustername= XMLUtils.getAttrib(cfg, "name", null,true);
			// For example maxmem="64" and maxtime="24" give 65536 MB and 1440 minutes, the units
			// canServe compares against memory_mb and needed_time.
			maxmem = 1024*XMLUtils.getIntAttrib(cfg, "maxmem", null,true); //mem is set in gig per node
			maxtime = 60*XMLUtils.getIntAttrib(cfg, "maxtime", null,true); //set in hours hence per minute
			maxcpu = XMLUtils.getIntAttrib(cfg, "maxcpu",200,false);
		}
		
		public boolean canServe(ResourceInfo ri) {
			// All three checks are strict, so a request exactly equal to a limit, such as 65536 MB
			// on a 65536 MB cluster, is refused.
			return maxmem > ri.memory_mb && maxcpu > ri.num_cpu && ri.needed_time < maxtime;
		}

		@Override
		public String toString() {
			return String.format("%s(mem: %dMb cpu: %d maxtime: %dmin)",clustername,maxmem,maxcpu,maxtime);
			
		}
	}
	
	Vector<ClusterInfo> clusters = new Vector<>();
	String job_prefix;
	/**
	 * One file shared by all clusters; each overview run overwrites it, so loadInfos reads it
	 * right after that cluster's command finishes.
	 */
	File job_overview;
	static final String SBATCH = "#SBATCH";
	public SlurmManager(RelativeFileProvider pm, String job_prefix, Element e) {
		this.pm = pm;
		this.job_prefix = job_prefix;
		workingdir = JobControl.getPath(JobControl.DIRTYPE.LOGS, ".");
		
		max_submitted = XMLUtils.getIntAttrib(e, "maxsubmitted", null, true);
		overview_getter = XMLUtils.readPath(e.getChild("overview"));				
		clusters = ObjectGetter.map(XMLUtils.getChildren(e, "cluster"),_e -> new ClusterInfo(_e));
		
		for(Element cmd : XMLUtils.getChildren(e,"precfgcmd"))
			PRECONFIGURE_LINES.add(cmd.getText());

		slurm_tmp_root = JobControl.getPath(pm, JobControl.DIRTYPE.WORKING, "SLURM");
		// The directory must exist before submit writes scripts into it and before the overview
		// command writes its listing.
		pm.resolve(slurm_tmp_root).mkdirs();
		
		job_overview =  pm.resolve(slurm_tmp_root.getFirst(), slurm_tmp_root.getSecond()+File.separator+"slurm.joboverview");
	}

	public boolean canSubmit() {
		return submittedJobs.size() < max_submitted;
	}
	
	UPair<String> getJobFile(WorkflowJobDefinition job) {
		return UPair.createU(slurm_tmp_root.getFirst(), slurm_tmp_root.getSecond()+File.separator+"slurm."+job.getJobId()+".sh");
	}
	
	//e.g. Submitted batch job 6551150 on cluster smp
	Pattern SUBMITRESPONSE = Pattern.compile("job (\\d+) on cluster");
	
	public Pair<String,Integer> submit(WorkflowJobDefinition job,ResourceInfo ri,StringBuffer err) {
		
		// When no cluster can serve the request this throws, unlike the sbatch failures below,
		// which return null.
		ClusterInfo ci = ObjectGetter.filterOne(clusters, _c->_c.canServe(ri));
		if(ci == null)
			throw new FRuntimeException("cannot submit job: %s:%s with resource request: %s no slurm cluster for that. got: %s",job.getJobId(),job.getTagsMap(),ri,clusters);
		
		File script = pm.resolve(getJobFile(job));
		PrintWriter pw = FileUtils.getWriter(script);

		// Every #SBATCH directive is written before the first command line, because sbatch stops
		// reading directives at the first non-comment line.
		pw.printf("#!/bin/bash\n");
		pw.printf("%s -o %s\n",SBATCH,job.getOut().getAbsolutePath());
		pw.printf("%s -e %s\n",SBATCH,job.getErr().getAbsolutePath());
		pw.printf("%s -D %s\n",SBATCH,pm.resolve(workingdir).getAbsolutePath());
		pw.printf("%s -J %s.%s\n",SBATCH,job_prefix,job.getJobId());
		pw.printf("%s --cluster=%s\n",SBATCH,ci.clustername);		
		pw.printf("%s --nodes=1\n",SBATCH);
		pw.printf("%s --ntasks=1\n",SBATCH);
		pw.printf("%s --ntasks-per-node=1\n",SBATCH);
		pw.printf("%s --cpus-per-task=%d\n",SBATCH,ri.num_cpu);
		pw.printf("%s --get-user-env\n",SBATCH);
		pw.printf("%s --mem=%dM\n",SBATCH,ri.memory_mb);		
		pw.printf("%s --mail-type=NONE\n",SBATCH);
		pw.printf("%s --export=NONE\n",SBATCH);
		
		// For example needed_time 150 gives 02:30:00 and 1500 gives 25:00:00; zero or a negative
		// value leaves out --time.
		if(ri.needed_time > 0 ) {
			//convert to hours:
			int hours = (int)(ri.needed_time/60.0);
			int minutes = ri.needed_time%60;			
			pw.printf("%s --time=%02d:%02d:00\n",SBATCH,hours,minutes);
		}
			
		for(String pl : PRECONFIGURE_LINES)			
			pw.println(pl);

		pw.printf("%s\n",job.getExec());
		pw.close();
		
		log.trace("submit next job to %s with resource: %s\n%s\n",ci.clustername,ri,job.getExec());
		try {
			// A nonzero exit, a response without a job id, or any exception appends to err and
			// returns null without adding the job to submittedJobs.
			Process p = Runtime.getRuntime().exec("sbatch "+script.getAbsolutePath());
			int code = -1;
			if(0!=(code=p.waitFor())) {
				err.append(String.format("exit code error: %d at submitting local job: %s:%s scriptfile: %s",code,job.getJobId(),job.getTagsMap(),script.getAbsolutePath()));
				return null;
			}
			StringBuffer sb = FileUtils.getContentBuffer(new InputStreamReader(p.getInputStream()));

			log.trace("got output from submit: %s",sb.toString());
			Matcher m = SUBMITRESPONSE.matcher(sb.toString());
			if(!m.find()) {
				err.append(String.format("could not parse job id from slurm response: %s scriptfile was: %s",sb.toString(),script.getAbsolutePath()));
				return null;
			}
			int jobid = RegexUtils.getInt(m, 1);
			Pair<String, Integer> rv = Pair.create(ci.clustername, jobid);
			// The new entry is not running, so getStatus reports PENDING until loadInfos sees the
			// job in state R.
			submittedJobs.put(rv, new JobInfo(ci.clustername, jobid));
			return rv;
		}catch(Exception e) {
			err.append(String.format("error: %s at running sbatch script: %s",e.getMessage(),script.getAbsolutePath()));
			return null;
		}
	}

	/**
	 * The entry stays in submittedJobs after scancel; it goes only when a later loadInfos no
	 * longer lists the job.
	 */
	public boolean kill(Pair<String,Integer> job,StringBuffer err) {
		try {
			Process p = Runtime.getRuntime().exec("scancel -M "+job.getFirst()+" "+job.getSecond());
			
			int code = -1;
			if(0!=(code=p.waitFor())) {
				err.append(String.format("exit code error: %d at killing slurm job: %s",code,job));
				return false;
			}
			StringBuffer sb = FileUtils.getContentBuffer(new InputStreamReader(p.getInputStream()));

			log.trace("got output from kill: %s",sb.toString());

			return true;
		}catch(Exception e) {
			err.append(String.format("error: %s at running scancel on %s",e.getMessage(),job));
			return false;
		}
	}

	/**
	 * sb and einfo are not used; the result is the tracked JobInfo, or null if the pair is not in
	 * the map.
	 */
	public JobInfo isReady(String cluster, int pid,StringBuffer sb,ExecutionInfo einfo) {
		return submittedJobs.get(Pair.create(cluster,pid));		 
	}
	
	
	
	/**
	 * Columns a data row is read by; a missing one is only warned about at the header, but
	 * getValue throws once a row asks for it.
	 */
	static Vector<String> CHECKHEADERS = ObjectGetter.toVector("JOBID","NAME","ST","TIME","NODES");

	
	static String getValue(String[] infos, HashMap<String, Integer> idxmap, String h) {
		Integer idx = idxmap.get(h);
		if(idx == null)
			throw new FRuntimeException("missing header: %s from %s",h,idxmap);
		return infos[idx];
	}
	
	public JobStatus getStatus(Pair<String,Integer> job) {
		JobInfo ji = submittedJobs.get(job);
		// An untracked pair was either never submitted here or was dropped by loadInfos after
		// leaving its cluster's queue.
		if(ji == null)
			return JobStatus.READY;
		return ji.is_running ? JobStatus.RUNNING : JobStatus.PENDING;
		
	}
	public void loadInfos() {
		for(ClusterInfo ci : clusters) {
			log.info("will get status from cluster: %s",ci.clustername);
			try {
				String cmd = overview_getter.getAbsolutePath()+" "+job_overview.getAbsolutePath()+" "+ci.clustername;
				Process p = Runtime.getRuntime().exec(cmd);
				int code = -1;
				// continue skips the removal step, so this cluster's entries keep their earlier
				// state.
				if(0 != (code = p.waitFor())) {
					log.warn("error code: %d at getting cluster info for %s cmd was: %s",code,ci.clustername,cmd);
					continue;
				}
				HashMap<String,Integer> headers = new HashMap<>();
				HashSet<Pair<String,Integer>> listed = new HashSet<>();
				
				log.info("cluster: %s got job overview file: %s size: %d",ci.clustername,job_overview.getAbsolutePath(),job_overview.length());
				for(String l : FileUtils.getLines(job_overview)) {
					log.trace("next line from overview: %s",l);
					String [] infos = l.trim().split("\\s+");
					// Lines starting with CLUSTER carry no job and are skipped before the field
					// count check.
					if(infos.length > 0 && infos[0].startsWith("CLUSTER"))
						continue;
					
					if(infos.length < 8) {
						log.warn("unexpected line from queue status, wanted 8 fields got %d: %s",infos.length,ObjectGetter.toVector(infos));
						continue;
					}
					
					// The header row maps each column name to its position, for example JOBID to
					// 0, so data rows are read by name rather than by fixed position.
					if(infos[0].startsWith("JOB")) {
						headers.clear();
						headers.putAll(ObjectGetter.buildIndexMap(ObjectGetter.toVector(infos)));
						int missing = ObjectGetter.filteredSize(CHECKHEADERS,_h -> null == headers.get(_h));
						
						log.info("got header infos: %s missing: %d",headers,missing);

						if(missing > 0)
							log.warn("got missing slurm headers for cluster: %s will not be able to parse!",ci.clustername);
							
						continue;
					}
					
					// Rows seen before any header find an empty map and getValue throws; that
					// reaches the outer catch, which drops the rest of this cluster's listing and
					// skips the removal.
					Function<String,String> h2v = _h -> getValue(infos, headers, _h);
					int jobid = -1;
					try {
						jobid = Integer.parseInt(h2v.apply("JOBID"));
					}catch(NumberFormatException nfe) {
						log.warn("could not parse job id from %s (line: %s) while parsing slurm status from cluster %s",infos[0],ObjectGetter.toVector(infos),ci.clustername);
					}
					 
					String state = h2v.apply("ST");
					String time = h2v.apply("TIME");
					String jname = h2v.apply("NAME");
					log.trace("got job: %d status: %s time: %s name: %s nodes: %s",jobid,state,time,jname,h2v.apply("NODES"));
					
					JobInfo ji = new JobInfo(ci.clustername, jobid);
					try {
						// Only state R counts as running; any other code, such as PD, is stored as
						// pending with start_time 0.
						ji.update(state.equals("R"), time);
					}catch(NumberFormatException nfe) {
						log.warn("could not parse job time from %s (line: %s) while parsing slurm status from cluster %s",time,ObjectGetter.toVector(infos),ci.clustername);
					}
					// Every parsed row is stored, including jobs that submit never started, and
					// replaces any earlier JobInfo for that pair.
					submittedJobs.put(Pair.create(ci.clustername, jobid),ji);
					listed.add(Pair.create(ci.clustername, jobid));
				}
				// Jobs of this cluster no longer in its overview have ended, so getStatus gives READY.
				submittedJobs.keySet().removeIf(_k -> _k.getFirst().equals(ci.clustername) && !listed.contains(_k));
				
			}catch(Exception e) {
				log.warn("got exception: %s at getting cluster info for %s STACKTRACE:\n%s",e.getMessage(),ci.clustername,ExceptionManager.getStackTrace(e));
			}
		}
		
	}


}
