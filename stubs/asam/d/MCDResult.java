// Stand-in for the MCD-3D server's asam.d API: holds only what the jobs call.
package asam.d;

public interface MCDResult
{
	MCDResponses getResponses() throws MCDException;

	boolean hasError() throws MCDException;

	MCDError getError() throws MCDException;

	void setError(MCDError error) throws MCDException;

	MCDResultState getResultState() throws MCDException;
}
