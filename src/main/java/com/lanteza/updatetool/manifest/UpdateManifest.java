package com.lanteza.updatetool.manifest;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class UpdateManifest implements Iterable<UpdateManifestEntry>, Cloneable
{
	public LinkedList<UpdateManifestEntry> entries = null;
	
	/**
	 * Holds the filters; a filter left null is not applied. Each iterator() call builds a fresh
	 * list from the current entries, so the iterator is a snapshot and its remove() does not
	 * change the manifest.
	 */
	private class UpdateManifestIterator implements Iterable<UpdateManifestEntry>
	{
		private LinkedList<UpdateManifestEntry> filteredEntries = null;
		private String 							osFilter		= null;
		private ArrayList<String>				actionFilters	= null;
		
		public void setOSFilter(String osFilter)
		{
			this.osFilter = osFilter;
		}
		
		public void addActionFilter(String actionFilter)
		{
			if (actionFilter != null)
			{
				if (actionFilters == null)
				{
					actionFilters = new ArrayList<String>();
				}
				
				actionFilters.add(actionFilter);
			}
		}
		
		public void addActionFilters(List<String> actionFilters)
		{
			// An empty list leaves the action filter null, so every action passes rather than
			// none.
			if (actionFilters != null && actionFilters.size() > 0)
			{
				if (this.actionFilters == null)
				{
					this.actionFilters = new ArrayList<String>();
				}
				
				this.actionFilters.addAll(actionFilters);
			}
		}
		
		@Override
		public Iterator<UpdateManifestEntry> iterator()
		{
			filteredEntries	= new LinkedList<>();
			
			if (entries == null)
			{
				return filteredEntries.iterator();
			}
			
			for (UpdateManifestEntry entry : entries)
			{	
				boolean add = true;
				
				// Matching uses String.equals, so case matters.
				if (actionFilters != null)
				{
					if (!actionFilters.contains(entry.getAction()))
					{
						add = false;
					}
				}
				
				if (osFilter != null)
				{
					List<String> osDeps = entry.getOsDepenencys();
			
					// Entries with no OS dependency (null or empty) pass every OS filter.
					if (osDeps != null && osDeps.size() > 0 )
					{
						if (!osDeps.contains(osFilter))
						{
							add = false;
						}
					}
				}
				
				if (add)
				{
					filteredEntries.add(entry);
				}
			}
			
			
			return filteredEntries.iterator();
		}
	}
	
	/**
	 * Static method to read an UpdateManifest with Jackson from an InputStream
	 * 
	 * @param inStream
	 * @return
	 * @throws IOException 
	 * @throws JsonMappingException 
	 * @throws JsonParseException 
	 */
    public static UpdateManifest readManifest(InputStream inStream) throws JsonParseException, JsonMappingException, IOException
	{
		ObjectMapper mapper = new ObjectMapper();
		
		mapper.configure(SerializationFeature.INDENT_OUTPUT, true);
		
		return mapper.readValue(inStream, UpdateManifest.class);
	}

    /**
     * Add a new ManifestUpdateEntry to the UpdateManifest
     * 
     * @param entry
     */
    public void addManifestEntry(UpdateManifestEntry entry)
	{
    	if (entries == null)
    	{
    		entries = new LinkedList<UpdateManifestEntry>();
    	}
    	
    	entries.add(entry);
	}
    
    /**
     * Removes a ManifestEntry from the Manifest
     * @param entry
     */
    public void removeEntry(UpdateManifestEntry entry)
    {
    	// Requires entries to be non-null, as after addManifestEntry or setEntries. Removes only
    	// the first entry that is equal by UpdateManifestEntry.equals.
    	entries.remove(entry);
    }
    
    /**
     * Method to serialize UpdateManifest to a File
     * 
     * @param file
     */
    public void writeManifest(File file)
    {
    	ObjectMapper mapper = new ObjectMapper();
    	
    	mapper.configure(SerializationFeature.INDENT_OUTPUT, true);
    	
    	// Failures are only printed and the method returns normally, so callers cannot tell
    	// whether the file was written.
    	try
		{
			mapper.writeValue(file, this);
		}
		catch (JsonGenerationException e)
		{
			e.printStackTrace();
		}
		catch (JsonMappingException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
    }

    /**
	 *  Return a new iterator over all entries
	 *	 
	 * @return an Iterator for the ManifestUpdateEntries
	 */
    @Override
	public Iterator<UpdateManifestEntry> iterator()
	{
    	
		// No filters are set, so every entry is returned.
		return new UpdateManifestIterator().iterator();
	}
    
    /**
	 *  Return a new iterator that filters only on the specified OS
	 *	 
	 * @return an Iterator for the ManifestUpdateEntries
	 */
	public Iterator<UpdateManifestEntry> iteratorByOS(String osDependency)
	{
		UpdateManifestIterator itr = new UpdateManifestIterator();
		
		itr.setOSFilter(osDependency);
		
		return itr.iterator();
	}
	
	/**
	 * Returns an iterator filtered by the Action
	 * 
	 * @param action
	 * @return
	 */
	public Iterator<UpdateManifestEntry> iteratorByAction(String action)
	{
		UpdateManifestIterator itr = new UpdateManifestIterator();
		
		itr.addActionFilter(action);
		
		return itr.iterator();
	}
	
	/**
	 * Return an iterator filtered by the OS and Action
	 * 
	 * @param osFilter
	 * @param actionFilter
	 * @return
	 */
	public Iterator<UpdateManifestEntry> iteratorByActionAndOS(String osFilter,String actionFilter)
	{
		UpdateManifestIterator itr = new UpdateManifestIterator();
		
		itr.setOSFilter(osFilter);
		// A null action adds no filter, so this matches on OS alone.
		itr.addActionFilter(actionFilter);
		
		return itr.iterator();
	}
	
	/**
	 * Return an iterator filtered by the OS and a list of Actions
	 * 
	 * @param osFilter
	 * @param actionFilters
	 * @return
	 */
	public Iterator<UpdateManifestEntry> iteratorByActionAndOS(String osFilter,List<String> actionFilters)
	{
		UpdateManifestIterator itr = new UpdateManifestIterator();
		
		itr.setOSFilter(osFilter);
		itr.addActionFilters(actionFilters);
		
		return itr.iterator();
	}
	
	/**
	 * public accessor to determine if the manifest contains a particular
	 * UpdateManifestEntry
	 * 
	 * @param 	entry	The entry to search for
	 * @return 			true if the entry was found, false otherwise
	 */
	public boolean contains(UpdateManifestEntry entry)
	{
		// Matches by the field comparison in UpdateManifestEntry.equals, not by identity.
		return entries != null && entries.contains(entry);
	}

	@Override
	public String toString()
  	{
		StringBuilder sb = new StringBuilder("UpdateManifest:\n");
		
		if (this.entries == null)
		{
			sb.append("Empty.");
		}
		else
		{
			try
			{
				for (UpdateManifestEntry entry : this.entries)
				{
					sb.append("\t" + entry.toString() + "\n");
				}
			}
			catch (Exception e)
			{
				System.out.println(e);
			}
		}
		
		return sb.toString();
  	}

	public LinkedList<UpdateManifestEntry> getEntries()
	{
		return entries;
	}

	public void setEntries(LinkedList<UpdateManifestEntry> entries)
	{
		this.entries = entries;
	}

	@Override
	public Object clone()
	{
		// Shallow copy: a new list holding the same entry objects. The clone always has a non-null
		// list, even when this manifest has none.
		UpdateManifest clone = new UpdateManifest();
		
		clone.entries = new LinkedList<UpdateManifestEntry>();
		if (this.entries != null)
		{
			clone.entries.addAll(this.entries);
		}
		
		return clone;
	}
}
