// Stand-in for the MCD-3D server's asam.d API: holds only what the jobs call.
package asam.d;

public interface MCDResponse
{
	MCDResponseParameters getResponseParameters() throws MCDException;

	int getState() throws MCDException;

	MCDValue getResponseMessage() throws MCDException;
}
