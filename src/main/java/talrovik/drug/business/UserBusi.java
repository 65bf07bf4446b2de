/*
 * Queries and edits the users table, keyed by userNO. Reads map rows to UsersEntity objects.
 * Writes are single statements, serialized by a lock shared across all UserBusi instances, and
 * return 1 on success or 0 after logging a failure.
 */
package talrovik.drug.business;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import talrovik.drug.entity.UsersEntity;
import talrovik.drug.sqlite.SqliteDB;
import talrovik.drug.utility.SysLog;

public class UserBusi {
	private SqliteDB sqlite = null;
	private static Object sSyncSaveObject = new Object();
	
	public UserBusi(Context context)
	{
		if (null == this.sqlite)
		{
			this.sqlite = SqliteDB.getInstance(context,true);
		}
	}
	
	/**
	 * 是否存在特定工号的用户
	 */
	public boolean existSpeUser(String userNO)
	{
		Cursor cursor = null;
		try
		{
			cursor = this.sqlite.exeRawQuery("SELECT userNO FROM users where userNO=?;"
					,new String[] {userNO });
			if (cursor.moveToFirst())
			{
				// Returning from inside try still runs the finally block, so the cursor is closed.
				return true;
			}
		}
		catch (Exception e)
		{
			// A query error is treated the same as "no such user" and yields false.
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return false;
	}

	/**
	 * 获取特定工号的用户信息
	 */
	public UsersEntity getSpeUserInfo(String userNO)
	{
		Cursor cursor = null;
		UsersEntity entity = null;
		try
		{
			cursor = this.sqlite.exeRawQuery("SELECT userNO,userName FROM users where userNO=?;"
					,new String[] {userNO });
			if (cursor.moveToFirst())
			{
				entity = new UsersEntity(); 
				entity.userNO = cursor.getString(cursor.getColumnIndex("userNO"));
				entity.userName = cursor.getString(cursor.getColumnIndex("userName"));				
			}
		}
		catch (Exception e)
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
		// Null means either no matching userNO or a failed query.
		return entity;
	}
		
	/**
	 * 加载用户信息
	 */
	public List<UsersEntity> getUserInfo()
	{
		// Never returns null. If the query fails partway, the rows read so far are returned.
		List<UsersEntity> list = new ArrayList<>();
		Cursor cursor = null;
		try
		{
			cursor = this.sqlite.exeRawQuery("SELECT userNO,userName FROM users order by userNO asc;"
					,new String[] { });
			while (cursor.moveToNext())
			{
				UsersEntity entity = new UsersEntity(); 
				entity.userNO = cursor.getString(cursor.getColumnIndex("userNO"));
				entity.userName = cursor.getString(cursor.getColumnIndex("userName"));				
				list.add(entity);
			}
		}
		catch (Exception e)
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
		return list;
	}
	
	/**
	 * 添加用户信息
	 */
	public int addUserInfo(UsersEntity entity)
	{
		synchronized (sSyncSaveObject)
		{
			try
			{							 
				// Runs without a transaction, so each call commits on its own.
				sqlite.exeSqlStr("Insert into users(userNO,userName) values(?,?)", 
						new String[]{entity.userNO, entity.userName}
						,false);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				SysLog.writeSysLog("Add_user", e.toString());
				return 0;
			}
		}
		return 1;
	}
	
	public int delSpeUser(String userNO)
	{
		synchronized (sSyncSaveObject)
		{
			try
			{							 
				// Returns 1 even when no row has this userNO, because nothing checks the
				// affected-row count.
				sqlite.exeSqlStr("delete from users where userNO=?;", 
						new String[]{ userNO }
						,false);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				SysLog.writeSysLog("delSpeUser", e.toString());
				return 0;
			}
		}
		return 1;
	}
}
