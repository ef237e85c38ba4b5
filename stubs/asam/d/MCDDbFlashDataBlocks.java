// Stand-in for the MCD-3D server's asam.d API: holds only what the jobs call.
package asam.d;

public interface MCDDbFlashDataBlocks
{
	long getCount() throws MCDException;

	MCDDbFlashDataBlock getItemByIndex(long index) throws MCDException;
}
