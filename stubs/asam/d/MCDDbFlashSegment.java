// Stand-in for the MCD-3D server's asam.d API: holds only what the jobs call.
package asam.d;

public interface MCDDbFlashSegment
{
	String getShortName() throws MCDException;

	long getSourceStartAddress() throws MCDException;

	long getUncompressedSize() throws MCDException;

	byte[] getBinaryData() throws MCDException;

	MCDFlashSegmentIterator createFlashSegmentIterator(long chunkSize) throws MCDException;
}
