// Stand-in for the MCD-3D server's asam.d API: holds only what the jobs call.
package asam.d;

public interface MCDDbFlashDataBlock
{
	String getShortName() throws MCDException;

	long getAddressOffset() throws MCDException;

	MCDDbFlashSegments getDbFlashSegments() throws MCDException;
}
