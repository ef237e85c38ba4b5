// Stand-in D-server: the job object the server hands a job, making results laid out as the job's
// output in the database.
package dserver;

import asam.d.MCDFlashJob;
import asam.d.MCDSingleEcuJob;

public class Job implements MCDSingleEcuJob, MCDFlashJob
{
	private final Param output;

	Job(Param output)
	{
		this.output = output;
	}

	public Result createResult(int type, int code, String text, int vendorCode, String vendorText, int severity)
	{
		return new Result(output);
	}

	public Result.Results createResultCollection()
	{
		return new Result.Results();
	}
}
