/*
 * Stores check bills in the local SQLite database as one checkMain header per OrderId plus one
 * checkDetail row per scanned drugCode. insertBill creates the header the first time an OrderId is
 * seen, then deletes and re-inserts the detail row, so a code scanned twice on one order is stored
 * once. The list queries number rows 1, 2, 3 in cursor order and, where they fill drug details,
 * take them from DrugInfoBusi, using an "未知" placeholder for codes it cannot find. Query errors
 * are caught silently and return whatever was read before the failure, often an empty list.
 */
package talrovik.drug.business;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import talrovik.drug.entity.CheckDetailEntity;
import talrovik.drug.entity.CheckMainEntity;
import talrovik.drug.entity.DrugEntity;
import talrovik.drug.entity.ScanDetailEntity;
import talrovik.drug.entity.response.ResponseUpResult;
import talrovik.drug.sqlite.SqliteDB;

/// <summary>本地数据库XDB - 报溢信息</summary>
public class CheckBusi {
	private SqliteDB sqlite = null;
	private static Object sSyncSaveObject = new Object();
	private Context context;

	public CheckBusi(Context context) {
		// The static lock only serializes construction across instances; later calls on sqlite run
		// outside it.
		synchronized (sSyncSaveObject) {
			this.context = context;
			sqlite = SqliteDB.getInstance(context, true);
		}
	}
	
	/// <summary>插入报溢信息</summary>
	/// @param mainItem - 主表信息
	/// @param detailItem - 明细表信息
	/// <returns>ResponseUpResult</returns>
	public ResponseUpResult insertBill(CheckMainEntity mainItem,
								  CheckDetailEntity detailItem){
		// The header is looked up first so it is inserted only once per OrderId, whatever the
		// number of scans.
		String sql_sel = "select OrderId,BillState from checkMain where OrderId=?";
		String[] sel_args = new String[]{mainItem.OrderId};

		ResponseUpResult ret = new ResponseUpResult();
		String sql;
		Cursor nlist = null;
		try{
			nlist = sqlite.exeRawQuery(sql_sel, sel_args);
			String BillState;
			// An empty cursor means no header exists yet for this OrderId.
			if(!nlist.moveToFirst())
			{
				sql = "insert into checkMain (" +
					   "idno,billNo,OrderId,OrderType,FunType,UserName,InOutDate,CustomerId,CustomerName," +
					   "ReturnType,ReturnCase,DestroyMan,DestroyNum,SuperviseMan,SuperviseNum," +
					   "PaperworkType,PaperworkId,BillState,upperCorpOrderID) " +
					   "values (null,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
				// The 18 values must follow the column order above, one per placeholder; idno is
				// passed as null in the SQL itself.
				sqlite.exeSqlStr(sql, new String[]{
						mainItem.billNo, mainItem.OrderId, mainItem.OrderType, mainItem.FunType, mainItem.UserName,
						mainItem.InOutDate, mainItem.CustomerId, mainItem.CustomerName, mainItem.ReturnType,
						mainItem.ReturnCase, mainItem.DestroyMan, mainItem.DestroyNum, mainItem.SuperviseMan, mainItem.SuperviseNum,
						mainItem.PaperworkType, mainItem.PaperworkId, mainItem.BillState, mainItem.upperCorpOrderID}, false);
			}
			else
			{
				BillState = nlist.getString(nlist.getColumnIndex("BillState"));
			}
			// Deleting before inserting keeps one detail row per (OrderId, drugCode); scanning
			// code A twice on order X leaves a single row for A.
			sql = "delete from checkDetail where OrderId=? and drugCode=?";
			sqlite.exeSqlStr(sql, new String[]{detailItem.OrderId, detailItem.drugCode}, false);
			sql = "insert into checkDetail (idno,OrderId,drugCode) values " +
					"(null,?,?)";
			sqlite.exeSqlStr(sql, new String[]{detailItem.OrderId, detailItem.drugCode}, false);
			// "1" marks success; on any exception the state is "0" and the message carries the
			// exception text.
			ret.setState("1");
		}catch(Exception ex){
			ret.setState("0");
			ret.setMessage(ex.getMessage());
			// The early return still runs the finally block, so the cursor is closed on both
			// paths.
			return ret;
		}finally{
			if(nlist != null)
				nlist.close();
		}
		return ret;
	}

	/**
	 * Removes one scanned code from an order; nothing changes if no row matches.
	 */
	public void delBillDetail(String OrderId, String drugCode){
		String sql = "delete from checkDetail where OrderId=? and drugCode=?";
		sqlite.exeSqlStr(sql, new String[]{OrderId, drugCode}, false);
	}

	/**
	 * After this call, getMainList with BillState "1" includes the order.
	 */
	public void updateBillState(String OrderId){
		String sql = "update checkMain set BillState='1' where OrderId=?";
		sqlite.exeSqlStr(sql, new String[]{OrderId}, false);
	}

	/// <summary>获取报溢单据</summary>
	/// @param OrderType 单据类型
	/// @param BillState 单据状态
	/// @param FunType 操作类别
	/// <returns>List<CheckMainEntity></returns>
	public List<CheckMainEntity> getMainList(String OrderType,
											 String BillState,
											 String FunType)
	{
		String sql;
		String[] args;
		// OrderType must be non-null, because equals is called on it before any query; "all" drops
		// the OrderType filter.
		if(OrderType.equals("all")) {
			// Qty counts the detail rows whose OrderId equals the header's billNo and is read back
			// as text.
			sql = "select billNo, OrderId,OrderType,FunType,UserName,InOutDate,CustomerId," +
				"CustomerName, ReturnType,ReturnCase,DestroyMan,DestroyNum,SuperviseMan," +
				"SuperviseNum,PaperworkType,PaperworkId,BillState," +
				"upperCorpOrderID," +
				"(select count(OrderId) from checkDetail where OrderId=checkMain.billNo) Qty " +
				"from checkMain where  BillState=? and FunType=?";
			args = new String[]{BillState, FunType};
		}
		else {
			sql = "select billNo,OrderId,OrderType,FunType,UserName,InOutDate,CustomerId," +
			"CustomerName, ReturnType,ReturnCase,DestroyMan,DestroyNum,SuperviseMan," +
			"SuperviseNum,PaperworkType,PaperworkId,BillState," +
			"upperCorpOrderID," +
			"(select count(OrderId) from checkDetail where OrderId=checkMain.billNo) Qty " +
			"from checkMain where OrderType=? and BillState=? and FunType=?";
			args = new String[]{OrderType, BillState, FunType};
		}
		List<CheckMainEntity> list = new ArrayList<>();
		Cursor nlist = null;
		try {
			nlist= sqlite.exeRawQuery(sql, args);
			// The cursor starts before the first row, so moveToNext visits every row and stops at
			// the end.
			while (nlist.moveToNext()){
				CheckMainEntity item = new CheckMainEntity();

				item.billNo = nlist.getString(nlist.getColumnIndex("billNo"));
				item.OrderId = nlist.getString(nlist.getColumnIndex("OrderId"));
				item.OrderType = nlist.getString(nlist.getColumnIndex("OrderType"));
				item.FunType = nlist.getString(nlist.getColumnIndex("FunType"));
				item.UserName = nlist.getString(nlist.getColumnIndex("UserName"));
				item.InOutDate = nlist.getString(nlist.getColumnIndex("InOutDate"));
				item.CustomerId = nlist.getString(nlist.getColumnIndex("CustomerId"));
				item.CustomerName = nlist.getString(nlist.getColumnIndex("CustomerName"));
				item.ReturnType = nlist.getString(nlist.getColumnIndex("ReturnType"));
				item.ReturnCase = nlist.getString(nlist.getColumnIndex("ReturnCase"));
				item.DestroyMan = nlist.getString(nlist.getColumnIndex("DestroyMan"));
				item.DestroyNum = nlist.getString(nlist.getColumnIndex("DestroyNum"));
				item.SuperviseMan = nlist.getString(nlist.getColumnIndex("SuperviseMan"));
				item.SuperviseNum = nlist.getString(nlist.getColumnIndex("SuperviseNum"));
				item.PaperworkType = nlist.getString(nlist.getColumnIndex("PaperworkType"));
				item.PaperworkId = nlist.getString(nlist.getColumnIndex("PaperworkId"));
				item.BillState = nlist.getString(nlist.getColumnIndex("BillState"));
				item.upperCorpOrderID = nlist.getString(nlist.getColumnIndex("upperCorpOrderID"));
				item.Qty = nlist.getString(nlist.getColumnIndex("Qty"));
				list.add(item);
			}
		}catch(Exception ex){
		}finally{
			if(nlist != null)
				nlist.close();
		}
		return list;
	}

	/// <summary>删除单据</summary>
	/// @param OrderId - 单号
	/// <returns></returns>
	public void deleteCheckMain(String OrderId){
		// Removes the header and then all of the order's detail rows, so no orphan details remain
		// for that OrderId.
		String sql = "delete from checkMain where OrderId=?";
		sqlite.exeSqlStr(sql, new String[]{OrderId}, false);
		sql = "delete from checkDetail where OrderId=?";
		sqlite.exeSqlStr(sql, new String[]{OrderId}, false);
	}

	/// <summary>删除明细</summary>
	/// @param OrderId - 单据单号
	/// @param drugCode - 条码
	/// <returns></returns>
	public void deleteCheckDetail(String OrderId, String drugCode)
	{
		String sql = "delete from checkDetail where OrderId=? and drugCode=?";
		sqlite.exeSqlStr(sql, new String[]{OrderId, drugCode}, false);
	}

	/// <summary>获取明细</summary>
	/// @param OrderId - 单据单号
	/// <returns></returns>
	public List<CheckDetailEntity> getDetailList(String OrderId)
	{
		String sql = "select OrderId, drugCode from checkDetail where OrderId=?";
		// The counter gives each returned row a 1-based position as its idno, not its database id.
		int i = 0;
		List<CheckDetailEntity> list = new ArrayList<>();
		// Drug details are looked up once per detail row through a DrugInfoBusi created for this
		// call.
		DrugInfoBusi drugInfoBusi = new DrugInfoBusi(context);
		Cursor nlist = null;
		try {
			nlist= sqlite.exeRawQuery(sql, new String[]{OrderId});
			while (nlist.moveToNext()){
				CheckDetailEntity item = new CheckDetailEntity();
				item.drugCode = nlist.getString(nlist.getColumnIndex("drugCode"));
				item.OrderId = nlist.getString(nlist.getColumnIndex("OrderId"));
				item.idno = ++i;
				DrugEntity entity = drugInfoBusi.getDrugInfo(item.drugCode);
				// An unknown code still yields a row; the placeholder keeps display fields
				// non-null, with "未知" as the product name.
				if(entity == null)
				{
					entity = new DrugEntity();
					entity.ProductName = "未知";
					entity.ProdModel = "";
					entity.CustomerName = "";
					entity.PackageSpec = "";
					entity.Spec = "";
					entity.ProdType = "";
				}
				item.drugEntity = entity;
				list.add(item);
			}
		}catch(Exception ex){
		}finally{
			if(nlist != null)
				nlist.close();
		}
		return list;
	}
	public List<CheckDetailEntity> getDetailList1(String billNo)
	{
		// Although the join is a LEFT JOIN, the WHERE test on M.billNo drops details with no
		// matching header. drugEntity is not filled here.
		String sql = "select D.OrderId,D.drugCode,M.OrderType,M.FunType,M.CustomerId,M.CustomerName from checkDetail D " +
				"left join checkMain M on D.OrderId=M.billNo " +
				"where M.billNo=?";
				// Row positions start at 1, as in getDetailList.
				int i = 0;
		List<CheckDetailEntity> list = new ArrayList<>();
		DrugInfoBusi drugInfoBusi = new DrugInfoBusi(context);
		Cursor nlist = null;
		try {
			nlist= sqlite.exeRawQuery(sql, new String[]{billNo});
			while (nlist.moveToNext()){
				CheckDetailEntity item = new CheckDetailEntity();
				item.drugCode = nlist.getString(nlist.getColumnIndex("drugCode"));
				item.OrderId = nlist.getString(nlist.getColumnIndex("OrderId"));
				item.OrderType = nlist.getString(nlist.getColumnIndex("OrderType"));
				item.FunType = nlist.getString(nlist.getColumnIndex("FunType"));
				item.CustomerId = nlist.getString(nlist.getColumnIndex("CustomerId"));
				item.CustomerName = nlist.getString(nlist.getColumnIndex("CustomerName"));
				item.idno = ++i;
				list.add(item);
			}
		}catch(Exception ex){
		}finally{
			if(nlist != null)
				nlist.close();
		}
		return list;
	}

	/**
	 * Same query and placeholder logic as getDetailList, but it builds ScanDetailEntity items.
	 */
	public List<ScanDetailEntity> getScanDetailList(String OrderId)
	{
		String sql = "select OrderId, drugCode from checkDetail where OrderId=?";
		int i = 0;
		List<ScanDetailEntity> list = new ArrayList<>();
		DrugInfoBusi drugInfoBusi = new DrugInfoBusi(context);
		Cursor nlist = null;
		try {
			nlist= sqlite.exeRawQuery(sql, new String[]{OrderId});
			while (nlist.moveToNext()){
				ScanDetailEntity item = new ScanDetailEntity();
				item.drugCode = nlist.getString(nlist.getColumnIndex("drugCode"));
				item.OrderId = nlist.getString(nlist.getColumnIndex("OrderId"));
				item.idno = ++i;
				DrugEntity entity = drugInfoBusi.getDrugInfo(item.drugCode);
				if(entity == null)
				{
					entity = new DrugEntity();
					entity.ProductName = "未知";
					entity.ProdModel = "";
					entity.CustomerName = "";
					entity.PackageSpec = "";
					entity.Spec = "";
					entity.ProdType = "";
				}
				item.drugEntity = entity;
				list.add(item);
			}
		}catch(Exception ex){
		}finally{
			if(nlist != null)
				nlist.close();
		}
		return list;
	}

	public boolean checkExists(String drugCode, String OrderType){
		// Detail rows are joined to headers through billNo, so the match is scoped to orders of
		// the given OrderType.
		String sql = "select drugCode from checkMain M left join checkDetail D on D.[OrderId]=M.[billNo] " +
				"where D.drugCode=? and M.[OrderType]=?";
		Cursor nlist = null;
		String drugCode1 = "";
		try {
			nlist= sqlite.exeRawQuery(sql, new String[]{drugCode, OrderType});
			// Every returned row already has drugCode equal to the argument, so any match makes
			// the test below true; with no rows, drugCode1 keeps its initial value.
			while (nlist.moveToNext()){
				drugCode1 = nlist.getString(nlist.getColumnIndex("drugCode"));
			}
			if(drugCode1.equals(drugCode))
				return true;
		}catch(Exception ex){
		}finally{
			if(nlist != null)
				nlist.close();
		}
		return false;
	}
}
