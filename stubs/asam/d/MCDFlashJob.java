// Stand-in for the MCD-3D server's asam.d API: holds only what the jobs call.
package asam.d;

public interface MCDFlashJob
{
	MCDResult createResult(int type, int code, String text, int vendorCode, String vendorText, int severity) throws MCDException;

	MCDResults createResultCollection() throws MCDException;
}
