// Stand-in for the MCD-3D server's asam.d API: holds only what the jobs call.
package asam.d;

public class MCDException extends Exception
{
	private final MCDError error;

	public MCDException(MCDError error)
	{
		super(error.getCodeDescription());
		this.error = error;
	}

	public MCDError getError()
	{
		return error;
	}
}
