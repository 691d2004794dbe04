/*
 * Thin wrappers over the MIDP record store that move strings as platform-default bytes; open
 * creates the store when absent, and add returns the new record's id for later get and set.
 */
import javax.microedition.rms.RecordStore;

public class RS
{

	public static RecordStore open(String name) throws Exception
	{
		return RecordStore.openRecordStore(name, true);
	}

	public static int count(RecordStore rs) throws Exception
	{
		return rs.getNumRecords();
	}

	public static String get(RecordStore rs, int id) throws Exception
	{
		return new String(rs.getRecord(id));
	}

	public static void close(RecordStore rs) throws Exception
	{
		rs.closeRecordStore();
	}

	public static void set(RecordStore rs, String s, int id) throws Exception
	{
		byte[] b = s.getBytes();
		rs.setRecord(id, b, 0, b.length);
	}

	public static int add(RecordStore rs, String s) throws Exception
	{
		byte[] b = s.getBytes();
		return rs.addRecord(b, 0, b.length);
	}
}
