package ValriRa;

import asam.d.MCDException;
import asam.d.MCDResponseParameter;
import asam.d.MCDResponseParameters;
import asam.d.MCDResult;

/** Reads a job's result in the tests. */
public final class Results
{
	private Results()
	{
	}

	/** The parameter at a path of names and item indexes in the result's first response. */
	public static MCDResponseParameter at(MCDResult result, String... path) throws MCDException
	{
		MCDResponseParameters params = result.getResponses().getItemByIndex(0).getResponseParameters();
		MCDResponseParameter param = null;
		for (String step : path)
		{
			param = step.matches("\\d+") ? params.getItemByIndex(Long.parseLong(step)) : params.getItemByName(step);
			params = param.getParameters();
		}
		return param;
	}

	public static String text(MCDResult result, String... path) throws MCDException
	{
		return at(result, path).getValue().getValueAsString();
	}
}
