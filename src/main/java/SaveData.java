/*
 * Holds shared static settings and runs a one-record save through MIDP RMS. Readers get record 1
 * of an existing store. Writers collect bytes in memory, and closeStreams stores them as record 1
 * and closes both streams. A save therefore runs openWriter, then the writes, then closeStreams.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class SaveData
{

  private static int currentPage = 0;
  private static int activeScreen    = 5;
  public static int selectedItem = 0;
  public static int[] data;
  public static boolean backdropReady;
  private static String storeName = null;
  private static ByteArrayOutputStream recordBuffer = null;
  private static DataOutputStream recordWriter = null;
  private static DataInputStream recordReader = null;
  /**
   * Fixed sizes: an index out of range makes these getters and setters throw
   * ArrayIndexOutOfBoundsException.
   */
  private static int[] intValues = new int[13];
  private static int[] counters  = new int[11];
  private static String[] stringValues = new String[1];

  public static final void setIntValue( int index, int value )
  {
    intValues[index] = value;
  }

  public static final int getIntValue( int index )
  {
    return intValues[index];
  }

  public static final void setCounter( int index, int value )
  {
    counters[index] = value;
  }

  public static final int getCounter( int index )
  {
    return counters[index];
  }

  public static final void setStringValue( int index, String value )
  {
    stringValues[index] = value;
  }

  public static final String getStringValue( int index )
  {
    return stringValues[index];
  }

  public static final void setCurrentPage( int page )
  {
    currentPage = page;
  }

  public static final int getCurrentPage()
  {
    return currentPage;
  }

  public static final void setActiveScreen( int activeScreen )
  {
    SaveData.activeScreen = activeScreen;
  }

  public static final int getActiveScreen()
  {
    return activeScreen;
  }

  /**
   * Returns null when the store is absent or has no record 1, since the store is opened without
   * create. The reader works from the copied record bytes after the store closes.
   */
  public static final DataInputStream openReader( String recordName )
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore( recordName, false );
      recordReader = new DataInputStream( new ByteArrayInputStream( store.getRecord(1) ) );
      store.closeRecordStore();
    }
    catch (Exception e)
    {
      recordReader = null;
    }

    return recordReader;
  }

  /**
   * Nothing reaches RMS until closeStreams; storeName is remembered here for saveRecord.
   */
  public static final DataOutputStream openWriter( String recordName )
  {
    try
    {
      storeName = recordName;
      recordBuffer = new ByteArrayOutputStream();
      recordWriter = new DataOutputStream( recordBuffer );
    }
    catch (Exception e) {}

    return recordWriter;
  }

  public static final void closeStreams()
  {
    try
    {
      // saveRecord runs before the writer closes. DataOutputStream has no buffer of its own, so
      // the byte buffer already holds every write.
      if ( recordBuffer != null )
      {
        saveRecord();
      }

      if ( recordWriter != null )
      {
        recordWriter.close();
        recordWriter = null;
      }

      if ( recordReader != null )
      {
        recordReader.close();
        recordReader = null;
      }
    }
    catch (Exception e) {}
  }

  private static void saveRecord()
  {
    try
    {
      byte[] bytes = recordBuffer.toByteArray();
      recordBuffer.close();
      recordBuffer = null;

      RecordStore store;
      // Overwrites record 1 when the store has any records, otherwise adds one; the first record
      // in a new store gets ID 1.
      if ( ( store = RecordStore.openRecordStore( storeName , true ) ).getNumRecords() > 0 )
      {
        store.setRecord( 1 , bytes , 0 , bytes.length );
      }
      else
      {
        store.addRecord( bytes , 0 , bytes.length );
      }

      store.closeRecordStore();
    }
    catch (Exception e) {}
  }
}
