/*
 * Reads a packed expansion file whose text header lists entry paths and byte lengths, and serves
 * each entry's bytes as an in-memory stream. The constructor opens the file and parses the header
 * into a path-to-entry map; on any failure it closes the file and leaves obbFile null, which
 * exists() then reports as false. isValid() checks that the header size plus all entry lengths
 * equals the file length. getInputStream() seeks to globalOffset plus the entry offset and reads
 * the whole entry.
 */
package com.telbelor;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

public class NotObbReader
{
	private RandomAccessFile obbFile = null;
	private Map<String, EntryInfo> entries = new HashMap<String, EntryInfo>();
	/**
	 * Byte position just past the header; every entry offset is relative to it.
	 */
	private long globalOffset = 0;
	
	private class EntryInfo 
	{
		public long offset;
		public long length;
	}
	
	public NotObbReader(String obbFilePath)
	{
		try
		{
			Log.d("NE", "NotObbReader - obbFilePath: "+obbFilePath );
			obbFile = new RandomAccessFile(obbFilePath, "r");
			readEntries();
		}
		catch(Exception e)
		{
			if( this.obbFile != null )
			{
				try { this.obbFile.close(); } catch(IOException ce) {}
			}
			this.obbFile = null;
			Log.e("NE", e.getMessage());
		}	
	}
	public boolean exists()
	{
		if( this.obbFile != null )
			return true;
		return false;
	}
	public boolean isValid()
	{
		try
		{
			if( this.obbFile != null )
			{
				long endPosition = this.globalOffset;
				for (Map.Entry<String, EntryInfo> pair : entries.entrySet())
			    {
					EntryInfo ei = pair.getValue();
					endPosition += ei.length;
			    }
				Log.d("NotObbReader", "NotObbReader - obbFilePath: "+ obbFile.length() +"  :: "+endPosition );
				if( obbFile.length() == (endPosition) )
					return true;
			}
		}
		catch( Exception e )
		{
			return false;
		}

		return false;
	}

	public InputStream getInputStream(String entryFilePath)
	{
		InputStream result = null;
		try
		{
			EntryInfo entryInfo = entries.get(entryFilePath);
			if( entryInfo != null )
			{
				// Each stream gets its own bytes, read whole, so a later stream leaves an unread one alone.
				byte[] dataBuffer = new byte[(int)entryInfo.length];
				obbFile.seek(globalOffset + entryInfo.offset);
				obbFile.readFully(dataBuffer);

				ByteArrayInputStream bais = new ByteArrayInputStream(dataBuffer);
				result = bais;
			}
		}
		catch(Exception e)
		{
			Log.e("NE", e.getMessage());
		}
		
		return result;
	}

	// Header: pairs of lines (path, length) ended by an empty line; entry data follows in the same order.
	private void readEntries() throws Exception, IOException
	{
		this.obbFile.seek(0);
		long current = 0;
		while( true )
		{
			String filePath = obbFile.readLine();
			// If the file ends before an empty line, readLine returns null and this throws, which
			// the constructor's catch turns into a reader whose exists() is false.
			if( filePath.isEmpty() )
				break;
			EntryInfo entryInfo = new EntryInfo();
			entryInfo.length = Long.parseLong(obbFile.readLine(), 10);
			// Offsets accumulate: lengths 10 and 5 give offsets 0 and 10, so the second entry
			// starts at globalOffset + 10.
			entryInfo.offset = current;
			
			current += entryInfo.length;
			entries.put(filePath, entryInfo);
		}
		this.globalOffset = this.obbFile.getFilePointer();
	}
}
