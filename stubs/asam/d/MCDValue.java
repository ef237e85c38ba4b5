// Stand-in for the MCD-3D server's asam.d API: holds only what the jobs call.
package asam.d;

public interface MCDValue
{
	long getUint32() throws MCDException;

	void setUint32(long value) throws MCDException;

	float getFloat32() throws MCDException;

	double getFloat64() throws MCDException;

	String getValueAsString() throws MCDException;

	void setValueAsString(String value) throws MCDException;

	byte[] getBytefield() throws MCDException;

	void setBytefield(byte[] value) throws MCDException;

	void clear() throws MCDException;
}
