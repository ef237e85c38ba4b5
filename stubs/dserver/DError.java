// Stand-in D-server: an MCD error, made by the job API or raised by the stand-in server.
package dserver;

import asam.d.MCDError;
import asam.d.MCDException;

public class DError implements MCDError
{
	/** Code of the errors the stand-in server raises itself (an unknown name, index or value). */
	static final long INVALID = 0x0100L;

	private final long code;
	private final String text;
	private final String vendorText;
	private final int severity;

	DError(long code, String text, String vendorText, int severity)
	{
		this.code = code;
		this.text = text;
		this.vendorText = vendorText;
		this.severity = severity;
	}

	static MCDException raise(String text)
	{
		return new MCDException(new DError(INVALID, text, "", 0));
	}

	public long getCode()
	{
		return code;
	}

	public String getCodeDescription()
	{
		return text;
	}

	public String getVendorCodeDescription()
	{
		return vendorText;
	}

	public int getSeverity()
	{
		return severity;
	}

	@Override
	public String toString()
	{
		return "0x" + Long.toHexString(code).toUpperCase() + " " + text;
	}
}
