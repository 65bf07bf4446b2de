/*
 * Stores and reads a login time in the expireTime table. insert appends a row under a class-wide
 * lock. getTime returns the loginTime of the first row the query yields, or an empty string when
 * there is no row or the query fails.
 */
package talrovik.drug.business;

import android.content.Context;
import android.database.Cursor;

import talrovik.drug.sqlite.SqliteDB;
import talrovik.drug.utility.SysLog;

public class ExpireTimeBusi {
	private SqliteDB sqlite = null;
	private static Object sSyncSaveObject = new Object();

	public ExpireTimeBusi(Context context)
	{
		if (null == this.sqlite)
		{
			this.sqlite = SqliteDB.getInstance(context,true);
		}
	}
	
	public String getTime()
	{
		String strTime = "";
		
		Cursor cursor = null;
		try
		{
			cursor = sqlite.exeRawQuery("SELECT loginTime from expireTime",null);
			// There is no ORDER BY and insert never removes old rows, so with several rows the
			// value returned is not fixed by the query.
			if (cursor.moveToFirst())
			{
				strTime = cursor.getString(cursor.getColumnIndex("loginTime"));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return strTime;
	}
		
	public int insert(String logTime)
	{
		synchronized (sSyncSaveObject)
		{
			try
			{							 
				// A single statement, run without beginTrans/commitTrans.
				sqlite.exeSqlStr("Insert into expireTime(idno,loginTime) values(null,?)", 
						new String[]{logTime}
						,false);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				SysLog.writeSysLog("insert t_customer", e.toString());
				return 0;
			}
		}
		return 1;
	}	
}
