// Stand-in for the MCD-3D server's asam.d API: holds only what the jobs call.
package asam.d;

public interface MCDRequestParameter
{
	MCDValue getValue() throws MCDException;

	void setValue(MCDValue value) throws MCDException;

	MCDValue createValue() throws MCDException;

	MCDRequestParameters getParameters() throws MCDException;
}
