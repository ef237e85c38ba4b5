// Stand-in for the MCD-3D server's asam.d API: holds only what the jobs call.
package asam.d;

public interface MCDResponseParameter
{
	MCDValue getValue() throws MCDException;

	void setValue(MCDValue value) throws MCDException;

	MCDResponseParameters getParameters() throws MCDException;

	boolean hasError() throws MCDException;

	MCDError getError() throws MCDException;

	void setError(MCDError error) throws MCDException;

	String getShortName() throws MCDException;

	String getLongName() throws MCDException;

	String getUnit() throws MCDException;

	int getDataType() throws MCDException;

	int getRadix() throws MCDException;

	int getDecimalPlaces() throws MCDException;
}
