// Stand-in for the MCD-3D server's asam.d API: holds only what the jobs call.
package asam.d;

public interface MCDLogicalLink
{
	MCDDiagComPrimitive createDiagComPrimitiveByName(String name) throws MCDException;

	void removeDiagComPrimitive(MCDDiagComPrimitive primitive) throws MCDException;

	MCDDbLogicalLink getDbObject() throws MCDException;
}
