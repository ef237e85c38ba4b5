// Stand-in D-server: a flash session of the database, its data blocks and their segments. The
// runner builds it from its arguments.
package dserver;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import asam.d.MCDDbFlashDataBlock;
import asam.d.MCDDbFlashDataBlocks;
import asam.d.MCDDbFlashSegment;
import asam.d.MCDDbFlashSegments;
import asam.d.MCDDbFlashSession;
import asam.d.MCDException;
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
		private final Path file;

		Segment(String name, long startAddress, Path file)
		{
			this.name = name;
			this.startAddress = startAddress;
			this.file = file;
		}

		public String getShortName()
		{
			return name;
		}

		public long getSourceStartAddress()
		{
			return startAddress;
		}

		/** The size of its file, 0 where there is none. */
		public long getUncompressedSize()
		{
			// Unlike a real D-server, which takes a segment's size from the flash database, this
			// stub gives the length of the file on disk; a missing file gives 0 here, while
			// getBinaryData then throws.
			return file.toFile().length();
		}

		/** The bytes of its file, read when asked for. */
		public byte[] getBinaryData() throws MCDException
		{
			try
			{
				return Files.readAllBytes(file);
			}
			catch (IOException e)
			{
				throw DError.raise("Cannot read the data of segment " + name + " from " + file);
			}
		}

		/** The data in chunks of chunkSize bytes, in order; the last one may be shorter. */
		public MCDFlashSegmentIterator createFlashSegmentIterator(final long chunkSize) throws MCDException
		{
			final byte[] data = getBinaryData();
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
