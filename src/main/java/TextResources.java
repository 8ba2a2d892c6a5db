import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * This class handles all the MIDlet resource loading operations and locales.<br>
 */
public final class TextResources
{

	private static TextResources instance;
	private static int[] offsets;
	private static int[] stringOffsets;
	private static int resourcePosition = -2;
	private static DataInputStream resourceStream;
	private static String resourceName;
	private static int nextString = -2;
	private static DataInputStream localeStream;
	private static String[] localeNames;
	private static String[] localeCodes;
	private static int currentLocale = 0;

	private TextResources()
	{
	}

	/**
	 * Initializes the class.
	 */
	public static final void init()
	{

		if (instance == null)
		{
			instance = new TextResources();
		}
		try
		{
			resourceName = "r0";
			resourceStream = new DataInputStream(instance.getClass().getResourceAsStream(resourceName));

			offsets = new int[46];
			
			for (int i = 0; i < offsets.length; i++)
			{
				offsets[i] = resourceStream.readInt();
			}
			resourcePosition = offsets.length * 4;

			nextString = -2;
			stringOffsets = new int[130];

			loadLocale(SaveData.getIntValue(2));
		} catch (Exception e)
		{
		}

	}

	/**
	 * Method that returns the resource requested as a byte array.
	 *
	 * @param id Resource ID to load.
	 * @return Returns the requested resource as a byte array.
	 */
	public static final byte[] getBytes(int id)
	{
		byte[] buffer = null;
		
		if (id != -1)
		{
			try
			{
				DataInputStream stream;
				String resource = "r" + ((id & 0x7FFFFFFF) >> 16);

				if (resourcePosition != -2 && offsets[id & 0x7FFF] >= resourcePosition && resourceName.equals(resource)
						&& (id & 0x80000000) == 0)
				{
					resourceStream.skipBytes(offsets[id & 0x7FFF] - resourcePosition);
					stream = resourceStream;
				} else
				{
					if (resourceStream != null)
					{
						resourceStream.close();
						resourceStream = null;
					}
					resourceName = resource;
					stream = openStream(id);
				}
				buffer = new byte[getSize(id)];
				stream.readFully(buffer);

				if ((id & 0x80000000) == 0)
				{
					resourcePosition = offsets[id & 0x7FFF] + buffer.length;
					resourceStream = stream;
				} else
				{
					resourcePosition = -2;
					stream.close();
				}
			} catch (Exception e)
			{
			}
		}
		return buffer;
	}
	
	/**
	 * Method that returns the requested resource as a DataInputStream.
	 *
	 * @param id Resource ID to load.
	 * @return Returns the requested resource as a DataInputStream.
	 */
	public static final DataInputStream openStream(int id)
	{
		DataInputStream buffer = null;
		
		if (id != -1)
		{
			try
			{
				String resource = null;
				if ((id & 0x80000000) != 0)
				{
					resource = "" + (id & 0x7FFF);
				} else
				{
					resource = "r" + ((id & 0x7FFFFFFF) >> 16);
				}
				buffer = new DataInputStream(instance.getClass().getResourceAsStream(resource));
				
				if ((id & 0x80000000) == 0)
				{
					buffer.skipBytes(offsets[id & 0x7FFF]);
				}
			} catch (Exception e)
			{
			}
		}
		resourcePosition = -2;
		return buffer;
	}
	
	/**
	 * Method that returns the requested resource as a Image.
	 *
	 * @param id Resource ID to load.
	 * @return Returns the requested resource as a Image.
	 */
	public static final Image getImage(int id)
	{
		Image buffer = null;
		
		if (id != -1)
		{
			byte[] imgData = getBytes(id);
			try
			{
				buffer = Image.createImage(imgData, 0, imgData.length);
			} catch (Exception e)
			{
			}
		}
		return buffer;
	}
	/**
	 * Method that returns the size of the requested resource.
	 *
	 * @param id Resource ID to load.
	 * @return Returns the integer size of the requested resource.
	 */
	public static final int getSize(int id)
	{
		if (id != -1)
		{
			int item = id & 0x7FFF;

			if ((id & 0x80000000) == 0)
			{
				int i = item + 1;
				while (offsets[i] < 0)
				{
					i++;
				}
				if (i < 45 && offsets[i] > offsets[item])
				{
					return offsets[i] - offsets[item];
				} else
				{
					return offsets[45 + ((id & 0x7FFFFFFF) >> 16)] - offsets[item];
				}
			} else
			{
				return -offsets[item];
			}
		}
		return 0;
	}
	
	/**
	 * Method that closes the streams opened from the file resoure.
	 * Used for closing the MIDlet and also after using a stream from the openStream method.
	 */
	public static final void close()
	{
		try
		{
			if (resourceStream != null)
			{
				resourcePosition = -2;
				resourceStream.close();
				resourceStream = null;
			}

			if (localeStream != null)
			{
				nextString = -2;
				localeStream.close();
				localeStream = null;
			}
		} catch (Exception e)
		{
		}
	}

	/**
	 * Return the current locales filenames (without path) from the vector holding them.
	 *
	 * @return Returns an array holding the Strings of the locale filenames.
	 */
	public static final String[] getLocaleNames()
	{

		if (localeNames == null)
		{
			Vector names = new Vector();
			Vector codes = new Vector();
			InputStream is = null;
			try
			{
				if (localeStream != null)
				{
					localeStream.close();
				}
				for (int i = 0; (is = instance.getClass().getResourceAsStream("l" + i)) != null; i++)
				{
					localeStream = new DataInputStream(is);
					codes.addElement(localeStream.readUTF());
					names.addElement(localeStream.readUTF());
					localeStream.close();
					localeStream = null;
				}
			} catch (IOException e)
			{
			}
			localeNames = new String[names.size()];
			for (int i = 0; i < localeNames.length; i++)
			{
				localeNames[i] = (String) names.elementAt(i);
			}
			localeCodes = new String[codes.size()];
			for (int i = 0; i < localeCodes.length; i++)
			{
				localeCodes[i] = ((String) codes.elementAt(i)).substring(0, 2);
			}
			nextString = -2;
		}
		return localeNames;
	}
	/**
	 * Autoselects the current default system locale and returns its index.
	 * If it is not found, -1 is returned.
	 *
	 * @return Returns the current system's locale index.
	 */
	public static final int findLocaleIndex()
	{
		int locale = -1;
		try
		{
			int i = 0;
			String value;
			if ((value = System.getProperty("microedition.locale")) != null)
			{
				if (localeStream != null)
				{
					localeStream.close();
				}
				InputStream is;
				for (; (is = instance.getClass().getResourceAsStream("l" + i)) != null; i++)
				{
					localeStream = new DataInputStream(is);
					String l = localeStream.readUTF();
					localeStream.close();
					localeStream = null;
					if (l.substring(0, 2).equals(value.substring(0, 2)))
					{
						locale = i;
						break;
					}
				}
			}
			nextString = -2;
		} catch (Exception e)
		{
		}
		return locale;
	}
	
	/**
	 * Loads the indicated located and select it.
	 *
	 * @param locale Index of the vector corresponding to the locale to load and select.
	 */
	public static final void loadLocale(int locale)
	{
		try
		{
			InputStream is;
			if ((is = instance.getClass().getResourceAsStream("l" + locale)) == null)
			{
				return;
			}
			if (localeStream != null)
			{
				localeStream.close();
			}
			localeStream = new DataInputStream(is);
			localeStream.skipBytes(7);
			localeStream.readUTF();
			for (int i = 0; i < stringOffsets.length; i++)
			{
				stringOffsets[i] = localeStream.readInt();
			}
			nextString = -2;
			currentLocale = locale;
		} catch (Exception e)
		{
		}
	}
	/**
	 * Method that replaces the first occurrence of a marker in a text.
	 *
	 * @param base Original text.
	 * @param regex Plain text marker to look for.
	 * @param replacement Text that substitutes the marker.
	 * @return Returns with a replaced text String.
	 */
	private static String replace(String base, String regex, String replacement)
	{
		int i = base.indexOf(regex);
		if (i >= 0)
		{
			return base.substring(0, i) + replacement + base.substring(i + regex.length());
		}
		return base;
	}
	
	/**
	 * Method that returns the requested String.
	 *
	 * @param id ID of the String to load.
	 * @return Returns with a String containing the texto to return.
	 */
	public static final synchronized String getString(int id)
	{
		return getFormattedString(id, null);
	}
	
	/**
	 * Method that returns the requested String, performing parsing if necessary.
	 *
	 * @param id ID of the String to load.
	 * @param parameters Strings to parse within the text (if any).
	 * @return Returns with a parsed String containing the texto to return.
	 */
	public static final synchronized String getFormattedString(int id, String[] parameters)
	{
		String buffer = null;
		if (id != -1)
		{
			try
			{
				if (nextString != -2 && id >= nextString)
				{
					localeStream.skipBytes(stringOffsets[id] - stringOffsets[nextString]);
				} else
				{
					if (localeStream != null)
					{
						localeStream.close();
						localeStream = null;
					}
					InputStream is = instance.getClass().getResourceAsStream("l" + currentLocale);
					localeStream = new DataInputStream(is);
					localeStream.skipBytes(stringOffsets[id]);
				}
				buffer = localeStream.readUTF();
				if (id < 129)
				{
					nextString = id + 1;
				} else
				{
					nextString = -2;
				}

				if (parameters != null)
				{
					if (parameters.length != 1)
					{
						for (int j = 0; j < parameters.length; j++)
						{
							buffer = replace(buffer, "%" + j + "U", parameters[j]);
						}
						return buffer;
					}
					buffer = replace(buffer, "%U", parameters[0]);
				}
			} catch (Exception e)
			{
			}
		}
		return buffer;
	}
}
