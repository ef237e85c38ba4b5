// Stand-in D-server: the indexed collection behind the API's collections.
package dserver;

import java.util.ArrayList;
import java.util.List;

import asam.d.MCDException;

public class Items<T>
{
	final List<T> list = new ArrayList<T>();

	public long getCount()
	{
		return list.size();
	}

	public T getItemByIndex(long index) throws MCDException
	{
		if (index < 0 || index >= list.size())
		{
			throw DError.raise("No item at index " + index);
		}
		return list.get((int) index);
	}
}
