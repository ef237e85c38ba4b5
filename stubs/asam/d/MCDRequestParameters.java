// Stand-in for the MCD-3D server's asam.d API: holds only what the jobs call.
package asam.d;

public interface MCDRequestParameters
{
	long getCount() throws MCDException;

	MCDRequestParameter getItemByIndex(long index) throws MCDException;

	MCDRequestParameter getItemByName(String name) throws MCDException;
}
