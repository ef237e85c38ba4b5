// Stand-in D-server: a flash session of the database, its data blocks and their segments. The
// runner builds it from its arguments.
package dserver;

import java.util.Arrays;

import asam.d.MCDDbFlashDataBlock;
import asam.d.MCDDbFlashDataBlocks;
import asam.d.MCDDbFlashSegment;
import asam.d.MCDDbFlashSegments;
import asam.d.MCDDbFlashSession;
import asam.d.MCDFlashSegmentIterator;

public class FlashSession implements MCDDbFlashSession
{
	private final String name;
	final Blocks blocks = new Blocks();

	FlashSession(String name)
	{
		this.name = name;
	}

	public String getShortName()
	{
		return name;
	}

	public Blocks getDbDataBlocks()
	{
		return blocks;
	}

	static class Blocks extends Items<MCDDbFlashDataBlock> implements MCDDbFlashDataBlocks
	{
	}

	static class Segments extends Items<MCDDbFlashSegment> implements MCDDbFlashSegments
	{
	}

	static class Block implements MCDDbFlashDataBlock
	{
		private final String name;
		private final long addressOffset;
		final Segments segments = new Segments();

		Block(String name, long addressOffset)
		{
			this.name = name;
			this.addressOffset = addressOffset;
		}

		public String getShortName()
		{
			return name;
		}

		public long getAddressOffset()
		{
			return addressOffset;
		}

		public Segments getDbFlashSegments()
		{
			return segments;
		}
	}

	static class Segment implements MCDDbFlashSegment
	{
		private final String name;
		private final long startAddress;
		private final byte[] data;

		Segment(String name, long startAddress, byte[] data)
		{
			this.name = name;
			this.startAddress = startAddress;
			this.data = data;
		}

		public String getShortName()
		{
			return name;
		}

		public long getSourceStartAddress()
		{
			return startAddress;
		}

		public long getUncompressedSize()
		{
			return data.length;
		}

		public byte[] getBinaryData()
		{
			return data.clone();
		}

		/** The data in chunks of chunkSize bytes, in order; the last one may be shorter. */
		public MCDFlashSegmentIterator createFlashSegmentIterator(final long chunkSize)
		{
			return new MCDFlashSegmentIterator()
			{
				private int position;

				public byte[] getFirstBinaryDataChunk()
				{
					position = 0;
					return getNextBinaryDataChunk();
				}

				public boolean hasNextBinaryDataChunk()
				{
					return position < data.length;
				}

				public byte[] getNextBinaryDataChunk()
				{
					int start = position;
					position = (int) Math.min(data.length, start + chunkSize);
					return Arrays.copyOfRange(data, start, position);
				}
			};
		}
	}
}
