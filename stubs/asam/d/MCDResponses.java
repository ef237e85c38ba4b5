// Stand-in for the MCD-3D server's asam.d API: holds only what the jobs call.
package asam.d;

public interface MCDResponses
{
	long getCount() throws MCDException;

	MCDResponse getItemByIndex(long index) throws MCDException;

	MCDResponse add(MCDDbLocation location, boolean isNew) throws MCDException;
}
