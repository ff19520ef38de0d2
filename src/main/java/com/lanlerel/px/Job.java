package com.lanlerel.px;

///////////////////////////////////////////////////////////////////
/// class Job
///////////////////////////////////////////////////////////////////
/**
 * Work the engine starts through JobManager.AddJob. OnStart runs on the caller's thread, OnRun on
 * the job's own thread m_Thread, Tick at intervals while OnRun goes on, then OnFinished, and the
 * result reaches the engine through JniLib.onJobFinished. A job sets m_ErrorCode when it fails.
 */
public abstract class Job {
	public static class JobRunResult {
		public int m_JobID;
		public int m_ErrorCode;
	}

	protected int m_ID;
	protected int m_ErrorCode = 0;
	protected Thread m_Thread = null;

	public Job(int id) {
		m_ID = id;
	}
	public int GetID() {
		return m_ID;
	}

	public void OnStart() {}
	public abstract void OnRun();
	public void Tick() {}
	protected void OnFinished() {}
	/**
	 * Called instead of OnFinished when the job is canceled while it runs.
	 */
	public void OnCanceled() {}

	public JobRunResult GetResult() {
		JobRunResult result = new JobRunResult();
		result.m_JobID = m_ID;
		result.m_ErrorCode = m_ErrorCode;
		return result;
	}
}
