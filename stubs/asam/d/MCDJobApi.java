// Stand-in for the MCD-3D server's asam.d API: holds only what the jobs call.
package asam.d;

public interface MCDJobApi
{
	MCDValue createValue(int dataType) throws MCDException;

	MCDError createError(int code, String text, int vendorCode, String vendorText, int severity) throws MCDException;

	void sendFinalResult(MCDResult result) throws MCDException;

	void sendIntermediateResults(MCDResults results) throws MCDException;

	void setProgress(MCDLogicalLink link, MCDFlashJob job, short progress) throws MCDException;
}
