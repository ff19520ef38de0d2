package com.lanlerel.px;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

///////////////////////////////////////////////////////////////////
/// class JobManager
///////////////////////////////////////////////////////////////////
/**
 * Runs each job on a thread of its own and ticks it while it runs (JniLib.getJobManager()).
 */
public class JobManager {
	private static final long TICK_INTERVAL_MS = 100;

	private final Map<Job, TimerTask> m_Jobs = new HashMap<Job, TimerTask>(); // running jobs and their ticks
	private final Timer m_Timer = new Timer("JobManager", true);

	public void AddJob(final Job job) {
		job.OnStart();
		final TimerTask tick = new TimerTask() {
			public void run() {
				job.Tick();
			}
		};
		job.m_Thread = new Thread(new Runnable() {
			public void run() {
				try {
					job.OnRun();
				} catch (Throwable t) {
					Log.e("JobManager", "job " + job.GetID() + " failed: " + t);
					if (job.m_ErrorCode == 0)
						job.m_ErrorCode = -1;
				}
				tick.cancel();
				synchronized (m_Jobs) {
					// A canceled job has been taken out of m_Jobs and is not reported.
					if (m_Jobs.remove(job) == null)
						return;
				}
				Finish(job);
			}
		}, "Job " + job.GetID());
		synchronized (m_Jobs) {
			m_Jobs.put(job, tick);
		}
		m_Timer.schedule(tick, TICK_INTERVAL_MS, TICK_INTERVAL_MS);
		job.m_Thread.start();
	}

	/**
	 * Interrupts every running job and lets it clean up in OnCanceled.
	 */
	public void CancelAll() {
		Map<Job, TimerTask> jobs;
		synchronized (m_Jobs) {
			jobs = new HashMap<Job, TimerTask>(m_Jobs);
			m_Jobs.clear();
		}
		for (Map.Entry<Job, TimerTask> entry : jobs.entrySet()) {
			Job job = entry.getKey();
			entry.getValue().cancel();
			job.m_Thread.interrupt();
			job.OnCanceled();
		}
	}

	private void Finish(Job job) {
		Object result = null;
		try {
			job.OnFinished();
			result = job.GetResult();
		} catch (RuntimeException e) {
			// A job that fails to finish or to build its result is reported with an error code.
			Log.e("JobManager", "job " + job.GetID() + " has no result: " + e);
			if (job.m_ErrorCode == 0)
				job.m_ErrorCode = -1;
		}
		JniLib.onJobFinished(job.GetID(), job.m_ErrorCode, result);
	}
}
