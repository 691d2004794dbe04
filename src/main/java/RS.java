import javax.microedition.rms.RecordStore;

public class RS
{

	public static RecordStore j(String name) throws Exception
	{
		return RecordStore.openRecordStore(name, true);
	}

	public static int j(RecordStore rs) throws Exception
	{
		return rs.getNumRecords();
	}

	public static String j(RecordStore rs, int id) throws Exception
	{
		return new String(rs.getRecord(id));
	}

	public static void L(RecordStore rs) throws Exception
	{
		rs.closeRecordStore();
	}

	public static void L(RecordStore rs, String s, int id) throws Exception
	{
		byte[] b = s.getBytes();
		rs.setRecord(id, b, 0, b.length);
	}

	public static int L(RecordStore rs, String s) throws Exception
	{
		byte[] b = s.getBytes();
		return rs.addRecord(b, 0, b.length);
	}
}
