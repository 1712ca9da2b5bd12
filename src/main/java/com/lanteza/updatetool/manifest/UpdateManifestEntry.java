/*
 * Holds one manifest record: destination and source paths, a minimum version string, an action, a
 * required flag and a list of operating systems. Plain accessors read and write each field, and
 * the OS list can be grown one value at a time or replaced whole. equals gives value equality over
 * every field except the required flag, and toString builds a one-line summary whose parts depend
 * on the action and on which fields are set.
 */
package com.lanteza.updatetool.manifest;

import java.util.ArrayList;
import java.util.List;

public class UpdateManifestEntry
{	
	/**
	 * The operating systems the file is used by
	 */
	public static final String 	OS_DEPENDENCY_WINDOWS 	= "windows";
	public static final String 	OS_DEPENDENCY_OSX	 	= "mac";
	public static final String 	OS_DEPENDENCY_LINUX		= "linux";
	
	/**
	 * The action of this update entry
	 */
	public static final String	ACTION_INSTALL			= "install";
	public static final String 	ACTION_DELETE			= "delete";
	public static final String	ACTION_UPDATE			= "update";
	
	/**
	 * The destination path in the application root
	 */
	private String 		destination	= null;
	/**
	 * the source file to be copied to the destination
	 */
	private String 		sourceFile	= null;
	/**
	 * The minimum version of the <strong>source</strong> file
	 */
	private String 		minimumVersion	= null;
	/**
	 * The operating system dependency 
	 */
	private ArrayList<String> osDepenencys = null;
	
	/**
	 * The destination action
	 */
	private String action = null;

	/**
	 * If the update is required or not
	 */
	private Boolean required = true;
	
	public String getDestination()
	{
		return destination;
	}

	public void setDestination(String destination)
	{
		this.destination = destination;
	}
	
	public String getSourceFile()
	{
		return sourceFile;
	}
	
	public void setSourceFile(String sourceFile)
	{
		this.sourceFile = sourceFile;
	}
	
	public String getMinimumVersion()
	{
		return minimumVersion;
	}
	
	public void setMinimumVersion(String minimumVersion)
	{
		this.minimumVersion = minimumVersion;
	}
	
	
	/**
	 * Returns the stored list itself, so changes made by the caller also change this entry; the
	 * result is null until an OS is set.
	 */
	public List<String> getOsDepenencys()
	{
		return osDepenencys;
	}

	/**
	 * Appends instead of replacing; a null argument is ignored, and the list is created on the
	 * first non-null value, so calling with "windows" then "linux" leaves [windows, linux].
	 */
	public void setOsDepenency(String osDepenency)
	{
		if (osDepenency == null)
		{
			return;
		}
		
		if (this.osDepenencys == null)
		{
			this.osDepenencys = new ArrayList<>();
		}
		
		this.osDepenencys.add(osDepenency);
	}
	
	/**
	 * Replaces the whole list, and passing null clears it.
	 */
	public void setOsDepenencys(ArrayList<String> osDepenencys)
	{
		this.osDepenencys = osDepenencys;
	}

	public String getAction()
	{
		return action;
	}

	public void setAction(String action)
	{
		this.action = action;
	}

	public Boolean getRequired()
	{
		return required;
	}

	public void setRequired(Boolean required)
	{
		this.required = required;
	}

	/**
	 * Equal only when obj is an UpdateManifestEntry and the destination, source, minimum version,
	 * action and OS list all match, with null equal only to null; the required flag is never
	 * compared.
	 */
	@Override
	public boolean equals(Object obj)
	{
		boolean retVal = true;
		
		if (obj instanceof UpdateManifestEntry)
		{
			if (destination != null)
			{
				if (((UpdateManifestEntry) obj).destination != null)
				{
					if (!this.destination.equals(((UpdateManifestEntry) obj).destination))
					{
						retVal = false;
					}
				}
				else
				{
					retVal = false;
				}
			}
			else
			{
				if (((UpdateManifestEntry) obj).destination != null)
				{
					retVal = false;
				}
			}
			
			
			
			if (sourceFile != null)
			{
				if (((UpdateManifestEntry) obj).sourceFile != null)
				{
					if (!this.sourceFile.equals(((UpdateManifestEntry) obj).sourceFile))
					{
						retVal = false;
					}
				}
				else
				{
					retVal = false;
				}
			}
			else
			{
				if (((UpdateManifestEntry) obj).sourceFile != null)
				{
					retVal = false;
				}
			}
			
			if (minimumVersion != null)
			{
				if (((UpdateManifestEntry) obj).minimumVersion != null)
				{
					if (!this.minimumVersion.equals(((UpdateManifestEntry) obj).minimumVersion))
					{
						retVal = false;
					}
				}
				else
				{
					retVal = false;
				}
			}
			else
			{
				if (((UpdateManifestEntry) obj).minimumVersion != null)
				{
					retVal = false;
				}
			}
			
			
			if (action != null)
			{
				if (((UpdateManifestEntry) obj).action != null)
				{
					if (!this.action.equals(((UpdateManifestEntry) obj).action))
					{
						retVal = false;
					}
				}
				else
				{
					retVal = false;
				}
			}
			else
			{
				if (((UpdateManifestEntry) obj).action != null)
				{
					retVal = false;
				}
			}
			
			
			if (osDepenencys != null)
			{
				if (((UpdateManifestEntry) obj).osDepenencys != null)
				{
					// The OS lists are compared as multisets, ignoring order: each value of this
					// list removes one copy from both working lists, and the loop walks a third
					// copy because removing from the list being iterated would throw
					// ConcurrentModificationException.
					ArrayList<String> thisOSDeps = (ArrayList<String>) this.osDepenencys.clone();
					ArrayList<String> thatOSDeps = (ArrayList<String>) ((UpdateManifestEntry) obj).osDepenencys.clone();
						
					for (String osDep : (ArrayList<String>) this.osDepenencys.clone())
					{
						// For [mac, mac] against [mac], the first mac empties the other copy, so
						// the second mac is not found and the result is false.
						if (!thatOSDeps.contains(osDep))
						{
							retVal = false;
							break;
						}
						else
						{
							thatOSDeps.remove(osDep);
							thisOSDeps.remove(osDep);
						}
					}
					
					// Catches extra values on the other side: [mac] against [mac, linux] leaves
					// [linux] behind and fails, while [mac, linux] against [linux, mac] empties
					// both copies and passes.
					if (!(thisOSDeps.size() == 0 && thatOSDeps.size() == 0))
					{
						retVal = false;
					}
				}
				else
				{
					retVal = false;
				}
			}
			else
			{
				if (((UpdateManifestEntry) obj).osDepenencys != null)
				{
					retVal = false;
				}
			}
		}
		else
		{
			retVal = false;
		}
		
		return retVal;
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("ManifestUpdateEntry - ");
		
		if (this.osDepenencys != null)
		{
			sb.append("OS:");
			
			for (String os : this.osDepenencys)
			{
				sb.append(" " + os);
			}
		}
		
		// The action and required flag are always printed, as "null" when unset, while destination
		// and source appear only when set.
		sb.append(" Action: " + action);
		
		// The minimum version is shown only for update entries, with "N/A" when none is set.
		if (UpdateManifestEntry.ACTION_UPDATE.equals(action))
		{
			if (minimumVersion != null)
			{
				sb.append(" MinVer: " + minimumVersion);
			}
			else
			{
				sb.append(" MinVer: " + "N/A");
			}
		}
		
		sb.append(" Required: " + required);
		
		if (destination != null)
		{
			sb.append(" Dest: " + destination);
		}
		
		if (sourceFile != null)
		{
			sb.append(" Src: " + sourceFile);
		}
		
		return sb.toString();
	}
}
