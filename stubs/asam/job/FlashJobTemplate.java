// Stand-in for the MCD-3D server's asam.job API: the templates the server calls a job through.
package asam.job;

import asam.d.MCDDbFlashSession;
import asam.d.MCDException;
import asam.d.MCDFlashJob;
import asam.d.MCDJobApi;
import asam.d.MCDLogicalLink;
import asam.d.MCDRequestParameters;

public interface FlashJobTemplate
{
	void execute(MCDRequestParameters inputParameters, MCDJobApi jobHandler, MCDLogicalLink link, MCDFlashJob job,
			MCDDbFlashSession session) throws MCDException;
}
