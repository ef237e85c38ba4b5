// Stand-in D-server: the error a result or a parameter may hold.
package dserver;

import asam.d.MCDError;

public class ErrorHolder
{
	private MCDError error;

	public boolean hasError()
	{
		return error != null;
	}

	public MCDError getError()
	{
		return error;
	}

	public void setError(MCDError newError)
	{
		error = newError;
	}
}
