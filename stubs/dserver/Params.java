// Stand-in D-server: the parameters of a request, a response or a parameter.
package dserver;

import asam.d.MCDException;
import asam.d.MCDRequestParameters;
import asam.d.MCDResponseParameters;

public class Params extends Items<Param> implements MCDRequestParameters, MCDResponseParameters
{
	/** The item template of a field; null for other parameters. */
	final Param element;

	Params(Param element)
	{
		this.element = element;
	}

	public Param getItemByName(String name) throws MCDException
	{
		for (Param param : list)
		{
			if (param.name.equals(name))
			{
				return param;
			}
		}
		throw DError.raise("No parameter " + name);
	}

	public Param addElement() throws MCDException
	{
		if (element == null)
		{
			throw DError.raise("Not a field: no element can be added");
		}
		Param item = element.copy();
		list.add(item);
		return item;
	}
}
