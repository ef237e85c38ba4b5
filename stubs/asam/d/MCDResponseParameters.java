// Stand-in for the MCD-3D server's asam.d API: holds only what the jobs call.
package asam.d;

public interface MCDResponseParameters
{
	long getCount() throws MCDException;

	MCDResponseParameter getItemByIndex(long index) throws MCDException;

	MCDResponseParameter getItemByName(String name) throws MCDException;

	MCDResponseParameter addElement() throws MCDException;
}
