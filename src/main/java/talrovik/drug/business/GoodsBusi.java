/*
 * Keeps the gdInfo table, whose rows are keyed by gdzcbh. getGdInfo maps one row to a GoodsEntity.
 * insert replaces the whole table with a new list in one transaction, under a lock shared by all
 * GoodsBusi instances.
 */
package talrovik.drug.business;

import android.content.Context;
import android.database.Cursor;

import java.util.List;

import talrovik.drug.entity.GoodsEntity;
import talrovik.drug.sqlite.SqliteDB;
import talrovik.drug.utility.SysLog;

public class GoodsBusi {
	
	private SqliteDB sqlite = null;
	private static Object sSyncSaveObject = new Object();
	
	public GoodsBusi(Context context)
	{
		if (null == this.sqlite)
		{
			this.sqlite = SqliteDB.getInstance(context,true);
		}
	}
	
	/**
	 * Returns the first row whose gdzcbh matches, copying 18 columns; sl is not read back. Returns
	 * null when there is no match or the query throws.
	 */
	public GoodsEntity getGdInfo(String gdzcbh)
	{
		Cursor cursor = null;
		GoodsEntity entity = null;
		try
		{
			cursor = this.sqlite.exeRawQuery("SELECT gdzcmc,gdzcbh,cwbh,dj,gdzcyjfl,gdzcejfl,gzrq,ggxh,pj,xz,sybm" +
					",syr,ghf,sccj,ysr,ysbh,cjrq,gkbm" +
					" FROM gdInfo where gdzcbh=?;",new String[] { gdzcbh });
			if (cursor.moveToFirst())
			{
				entity = new GoodsEntity(); 
				entity.gdzcmc = cursor.getString(cursor.getColumnIndex("gdzcmc"));
				entity.gdzcbh = cursor.getString(cursor.getColumnIndex("gdzcbh"));
				
				entity.cwbh = cursor.getString(cursor.getColumnIndex("cwbh"));
				entity.dj = cursor.getString(cursor.getColumnIndex("dj"));
				entity.gdzcyjfl = cursor.getString(cursor.getColumnIndex("gdzcyjfl"));
				
				entity.gdzcejfl = cursor.getString(cursor.getColumnIndex("gdzcejfl"));
				entity.gzrq = cursor.getString(cursor.getColumnIndex("gzrq"));
				entity.ggxh = cursor.getString(cursor.getColumnIndex("ggxh"));
				entity.pj = cursor.getString(cursor.getColumnIndex("pj"));
				
				entity.xz = cursor.getString(cursor.getColumnIndex("xz"));
				entity.sybm = cursor.getString(cursor.getColumnIndex("sybm"));
				entity.syr = cursor.getString(cursor.getColumnIndex("syr"));
				entity.ghf = cursor.getString(cursor.getColumnIndex("ghf"));
				
				entity.sccj = cursor.getString(cursor.getColumnIndex("sccj"));
				entity.ysr = cursor.getString(cursor.getColumnIndex("ysr"));
				entity.ysbh = cursor.getString(cursor.getColumnIndex("ysbh"));
				entity.cjrq = cursor.getString(cursor.getColumnIndex("cjrq"));
				
				entity.gkbm = cursor.getString(cursor.getColumnIndex("gkbm"));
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
		return entity;
	}
	
	public int insert(List<GoodsEntity> listGoods)
	{
		// An empty list returns 0 before anything is deleted, so the existing table is kept.
		if (listGoods.size() < 1)
		{
			return 0;
			}
		synchronized (sSyncSaveObject) {
			try {
				sqlite.beginTrans();

				// The delete and the inserts share one transaction, so the table is replaced as a
				// whole on commit.
				sqlite.exeSqlStr("delete from gdInfo;",false);

				for (GoodsEntity goodsEntity : listGoods) {
					// Nineteen columns match nineteen placeholders, in the same order as the
					// array. Keep the two in step when adding a field.
					sqlite.exeSqlStr("Insert into gdInfo(gdzcmc,gdzcbh,cwbh,dj,gdzcyjfl,gdzcejfl,gzrq,ggxh,pj,xz,sybm,syr,ghf,sccj,ysr,ysbh,cjrq,gkbm,sl)" +
									" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
							new String[] { goodsEntity.gdzcmc, goodsEntity.gdzcbh, goodsEntity.cwbh, goodsEntity.dj, goodsEntity.gdzcyjfl,
									goodsEntity.gdzcejfl, goodsEntity.gzrq, goodsEntity.ggxh, goodsEntity.pj, goodsEntity.xz,
											goodsEntity.sybm, goodsEntity.syr, goodsEntity.ghf,goodsEntity.sccj,
											goodsEntity.ysr, goodsEntity.ysbh, goodsEntity.cjrq,goodsEntity.gkbm,
											goodsEntity.sl + "" }, false);
				}

				sqlite.commitTrans();
			} catch (Exception e) {
				e.printStackTrace();
				SysLog.writeSysLog("insert Goods", e.toString());
				// On failure commitTrans is skipped and 0 is returned.
				return 0;
			}
		}
		return 1;
	}
}
