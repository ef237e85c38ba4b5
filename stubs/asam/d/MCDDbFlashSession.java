// Stand-in for the MCD-3D server's asam.d API: holds only what the jobs call.
package asam.d;

public interface MCDDbFlashSession
{
	String getShortName() throws MCDException;

	MCDDbFlashDataBlocks getDbDataBlocks() throws MCDException;
}
