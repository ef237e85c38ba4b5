// Stand-in D-server: a typed MCD value.
package dserver;

import asam.d.MCDException;
import asam.d.MCDValue;

public class Value implements MCDValue
{
	/** The data types; the jobs use 4, 5, 11 and 14 by number. */
	public static final int BYTEFIELD = 1, FLOAT32 = 4, FLOAT64 = 5, UINT32 = 11, TEXT = 14, STRUCTURE = 20, FIELD = 21;

	final int type;
	private Object content;

	Value(int type)
	{
		this.type = type;
		clear();
	}

	Value(int type, Object content)
	{
		this.type = type;
		this.content = content;
	}

	Value copy()
	{
		return new Value(type, content instanceof byte[] ? ((byte[]) content).clone() : content);
	}

	/** A number in decimal or, with 0x, in hex. */
	public static long parse(String text)
	{
		text = text.trim();
		return text.startsWith("0x") || text.startsWith("0X") ? Long.parseLong(text.substring(2), 16) : Long.parseLong(text);
	}

	public void clear()
	{
		switch (type)
		{
			case BYTEFIELD: content = new byte[0]; break;
			case FLOAT32: content = 0f; break;
			case FLOAT64: content = 0d; break;
			case UINT32: content = 0L; break;
			case TEXT: content = ""; break;
			default: content = null;
		}
	}

	private Object get(int expected) throws MCDException
	{
		if (type != expected)
		{
			throw DError.raise("Value of data type " + type + " read as data type " + expected);
		}
		return content;
	}

	private void set(int expected, Object value) throws MCDException
	{
		get(expected);
		content = value;
	}

	public long getUint32() throws MCDException
	{
		return (Long) get(UINT32);
	}

	public void setUint32(long value) throws MCDException
	{
		set(UINT32, value & 0xFFFFFFFFL);
	}

	public float getFloat32() throws MCDException
	{
		return (Float) get(FLOAT32);
	}

	public double getFloat64() throws MCDException
	{
		return (Double) get(FLOAT64);
	}

	public byte[] getBytefield() throws MCDException
	{
		return ((byte[]) get(BYTEFIELD)).clone();
	}

	public void setBytefield(byte[] value) throws MCDException
	{
		set(BYTEFIELD, value.clone());
	}

	public String getValueAsString()
	{
		if (content instanceof byte[])
		{
			StringBuilder hex = new StringBuilder();
			for (byte b : (byte[]) content)
			{
				hex.append(String.format("%02X", b & 0xFF));
			}
			return hex.toString();
		}
		return content == null ? "" : content.toString();
	}

	public void setValueAsString(String value) throws MCDException
	{
		switch (type)
		{
			case UINT32: setUint32(parse(value)); break;
			case FLOAT32: content = Float.parseFloat(value); break;
			case FLOAT64: content = Double.parseDouble(value); break;
			case TEXT: content = value; break;
			default: throw DError.raise("No text form for data type " + type);
		}
	}
}
