// Stand-in for the MCD-3D server's asam.job API: the templates the server calls a job through.
package asam.job;

import asam.d.MCDException;
import asam.d.MCDJobApi;
import asam.d.MCDLogicalLink;
import asam.d.MCDRequestParameters;
import asam.d.MCDSingleEcuJob;

public interface SingleEcuJobTemplate
{
	void execute(MCDRequestParameters inputParameters, MCDJobApi jobHandler, MCDLogicalLink link, MCDSingleEcuJob job) throws MCDException;
}
