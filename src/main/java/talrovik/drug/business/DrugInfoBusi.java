/*
 * Reads and writes the t_drug table through the shared SqliteDB instance. getDrugInfo looks up one
 * drug by the leading characters of an authorization number and maps the row to a DrugEntity.
 * insert and delete change the table inside a transaction while holding a lock shared by every
 * DrugInfoBusi object, and report success as 1 and failure as 0.
 */
package talrovik.drug.business;

import android.content.Context;
import android.database.Cursor;

import java.util.List;

import talrovik.drug.entity.DrugEntity;
import talrovik.drug.sqlite.SqliteDB;
import talrovik.drug.utility.SysLog;

public class DrugInfoBusi {
	private SqliteDB sqlite = null;
	/**
	 * Static, so writes from different DrugInfoBusi instances are serialized against each other.
	 */
	private static Object sSyncSaveObject = new Object();

	public DrugInfoBusi(Context context)
	{
		if (null == this.sqlite)
		{
			this.sqlite = SqliteDB.getInstance(context,true);
		}
	}

	public DrugEntity getDrugInfo(String authorizedNo)
	{
		Cursor cursor = null;
		String authorizedNo6 = "";
		String authorizedNo7 = "";
		String authorizedNo8 = "";
		
		DrugEntity entity = null;
		// A null authorizedNo throws here, outside the try, so the caller gets the exception
		// instead of null.
		int length = authorizedNo.length();
		// Only inputs of 8 or more characters are used. For example, "Z12345678" gives the
		// prefixes "Z12345", "Z123456" and "Z1234567". Shorter inputs leave all three parameters
		// at their initial values.
		if (length >= 8) {
			authorizedNo6 = authorizedNo.substring(0, 6);
			authorizedNo7 = authorizedNo.substring(0, 7);
			authorizedNo8 = authorizedNo.substring(0, 8);
		}
		
		String strSql = "SELECT ProductName,ProdType,Spec,PackageSpec,CustomerName,ProdModel " +
				"from t_drug where AuthorizedNo=? or AuthorizedNo=? or AuthorizedNo=?";
		try
		{
			cursor = sqlite.exeRawQuery(strSql,new String[] { authorizedNo6, authorizedNo7, authorizedNo8 });
			// Only the first matching row is read. The query has no ORDER BY, so when several
			// prefixes match, which row wins is not fixed.
			if (cursor.moveToNext())
			{
				entity = new DrugEntity();
				entity.ProductName = cursor.getString(cursor.getColumnIndex("ProductName"));
				entity.ProdType = cursor.getString(cursor.getColumnIndex("ProdType"));
				entity.Spec = cursor.getString(cursor.getColumnIndex("Spec"));
				entity.PackageSpec = cursor.getString(cursor.getColumnIndex("PackageSpec"));
				entity.CustomerName = cursor.getString(cursor.getColumnIndex("CustomerName"));
				entity.ProdModel = cursor.getString(cursor.getColumnIndex("ProdModel"));
			}
		}
		catch(Exception e)
		{
			// Query errors are swallowed, so the caller sees null, the same result as no match.
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return entity;
	}
	
	public int insert(List<DrugEntity> listEntity)
	{
		synchronized (sSyncSaveObject)
		{
			try
			{
				// All rows go in under one transaction. An empty list still begins and commits one
				// and returns 1.
				sqlite.beginTrans();
				
				for (DrugEntity entity : listEntity) {
					sqlite.exeSqlStr("Insert into t_drug(idno,ProductName,ProdType,Spec,PackageSpec,CustomerName,ProdModel,AuthorizedNo) values(null,?,?,?,?,?,?,?)", 
							new String[]{entity.ProductName, entity.ProdType, entity.Spec, entity.PackageSpec, entity.CustomerName, entity.ProdModel, entity.AuthorizedNo}
							,false);
				}
				sqlite.commitTrans();
		}
			catch (Exception e)
			{
				e.printStackTrace();
				SysLog.writeSysLog("insert t_drug", e.toString());
				// Returns before commitTrans, so this transaction is never committed.
				return 0;
			}
		}
		return 1;
	}
	
	public int delete()
	{
		synchronized (sSyncSaveObject)
		{
			try
			{
				sqlite.beginTrans();
				
				// Removes every row of t_drug, not a filtered subset.
				sqlite.exeSqlStr("delete from t_drug;",false);
				
				sqlite.commitTrans();
		}
			catch (Exception e)
			{
				e.printStackTrace();
				SysLog.writeSysLog("insert t_drug", e.toString());
				return 0;
			}
		}
		return 1;
	}
}
