// Stand-in D-server: a request or response parameter of the diagnostic database, in one of three
// kinds: a leaf with its typed value, a structure of members, or a field of items made from one
// element template (end of PDU).
package dserver;

import asam.d.MCDException;
import asam.d.MCDRequestParameter;
import asam.d.MCDResponseParameter;
import asam.d.MCDValue;

public class Param extends ErrorHolder implements MCDRequestParameter, MCDResponseParameter
{
	final String name;
	final int type;
	final Params children;
	private String longName = "", unit = "";
	private Integer radix, decimalPlaces;
	private Value value;

	/** A leaf of the given data type, a STRUCTURE of the members, or a FIELD of items like element. */
	Param(String name, int type, Param element, Param... members)
	{
		this.name = name;
		this.type = type;
		this.value = new Value(type);
		this.children = new Params(element);
		for (Param member : members)
		{
			children.list.add(member);
		}
	}

	Param longName(String text)
	{
		longName = text;
		return this;
	}

	Param unit(String text)
	{
		unit = text;
		return this;
	}

	Param radix(int number)
	{
		radix = number;
		return this;
	}

	Param decimalPlaces(int number)
	{
		decimalPlaces = number;
		return this;
	}

	/** A new parameter as the database defines it: the same layout, values and items, no error. */
	Param copy()
	{
		Param copy = new Param(name, type, children.element);
		for (Param child : children.list)
		{
			copy.children.list.add(child.copy());
		}
		copy.longName = longName;
		copy.unit = unit;
		copy.radix = radix;
		copy.decimalPlaces = decimalPlaces;
		copy.value = value.copy();
		return copy;
	}

	/** The value as the runner shows it: uint32 in hex where the radix is 16. */
	String display() throws MCDException
	{
		MCDValue shown = getValue();
		if (type == Value.UINT32 && radix != null && radix == 16)
		{
			return "0x" + Long.toHexString(shown.getUint32()).toUpperCase();
		}
		return shown.getValueAsString();
	}

	/** A field's value is its item count. */
	public MCDValue getValue()
	{
		return type == Value.FIELD ? new Value(Value.UINT32, (long) children.list.size()) : value;
	}

	public void setValue(MCDValue newValue)
	{
		value = ((Value) newValue).copy();
	}

	public MCDValue createValue()
	{
		return new Value(type);
	}

	public Params getParameters()
	{
		return children;
	}

	public String getShortName()
	{
		return name;
	}

	public String getLongName()
	{
		return longName;
	}

	public String getUnit()
	{
		return unit;
	}

	public int getDataType()
	{
		return type;
	}

	public int getRadix() throws MCDException
	{
		if (radix == null)
		{
			throw DError.raise(name + " has no radix");
		}
		return radix;
	}

	public int getDecimalPlaces() throws MCDException
	{
		if (decimalPlaces == null)
		{
			throw DError.raise(name + " has no decimal places");
		}
		return decimalPlaces;
	}
}
