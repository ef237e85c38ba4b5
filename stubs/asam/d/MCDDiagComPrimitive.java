// Stand-in for the MCD-3D server's asam.d API: holds only what the jobs call.
package asam.d;

public interface MCDDiagComPrimitive
{
	MCDRequest getRequest() throws MCDException;

	MCDResult executeSync() throws MCDException;
}
