/*
 * Maintains the local t_customer table. Reads return all customers, or those with one customerId,
 * as ResponseDownBasic.DataArry items, mapping customerCode, customerName and customerId to
 * CompCode, CompName and CompId. insert replaces the whole table with a downloaded list. Read
 * errors are printed and return the rows read so far; insert reports 1 or 0 and logs failures
 * through SysLog.
 */
package talrovik.drug.business;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import talrovik.drug.entity.response.ResponseDownBasic;
import talrovik.drug.sqlite.SqliteDB;
import talrovik.drug.utility.SysLog;

public class CustomerBusi {
    private SqliteDB sqlite = null;

    private static Object sSyncSaveObject = new Object();
    public CustomerBusi(Context context) {
        // Only construction is serialized by this static lock; queries and inserts run outside it.
        synchronized (sSyncSaveObject) {
            sqlite = SqliteDB.getInstance(context, true);
        }
    }
    public List<ResponseDownBasic.DataArry> getCustomerInfo(){
        List<ResponseDownBasic.DataArry> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            String sql = "SELECT customerId,customerCode,customerName from t_customer";
            // Passing null means the query has no bound parameters.
            cursor = sqlite.exeRawQuery(sql, null);
            while (cursor.moveToNext()){
                ResponseDownBasic.DataArry item = new ResponseDownBasic.DataArry();
                item.CompCode = cursor.getString(cursor.getColumnIndex("customerCode"));
                item.CompName = cursor.getString(cursor.getColumnIndex("customerName"));
                item.CompId = cursor.getString(cursor.getColumnIndex("customerId"));
                list.add(item);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        finally {
            if(cursor != null)
                cursor.close();
        }
        return list;
    }
    public List<ResponseDownBasic.DataArry> getCustomerInfoByCode(String customerId){
        List<ResponseDownBasic.DataArry> list = new ArrayList<>();
        Cursor cursor = null;
        try {

            String sql = "SELECT customerId,customerCode,customerName from t_customer where customerId=?";
            // The filter matches the customerId column, not customerCode; zero, one or several
            // rows can come back.
            cursor = sqlite.exeRawQuery(sql, new String[]{customerId});
            while (cursor.moveToNext()){
                ResponseDownBasic.DataArry item = new ResponseDownBasic.DataArry();
                item.CompCode = cursor.getString(cursor.getColumnIndex("customerCode"));
                item.CompName = cursor.getString(cursor.getColumnIndex("customerName"));
                item.CompId = cursor.getString(cursor.getColumnIndex("customerId"));
                list.add(item);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        finally {
            if(cursor != null)
                cursor.close();
        }
        return list;
    }
    /// <summary>插入客户信息（先清空）</summary>
    /// <param name="list"></param>
    /// <returns></returns>
    public int insert(List<ResponseDownBasic.DataArry> list){
        int ret;
        String sql;
        try{
            // The clearing delete and all inserts run between beginTrans and commitTrans, so they
            // are committed together.
            sqlite.beginTrans();
            sql = "delete from t_customer;";
            sqlite.exeSqlStr(sql, false);
            // An empty list leaves the table empty after commit; a null list throws here, and the
            // method returns 0.
            for(ResponseDownBasic.DataArry customer: list)
            {
                sql = "Insert into t_customer(idno,customerId,customerCode,customerName) values"
                     + "(null,?,?,?)";
                sqlite.exeSqlStr(sql, new String[]{
                        customer.CompId,
                        customer.CompCode,
                        customer.CompName}, false);
            }
            sqlite.commitTrans();
            // 1 is returned only after commitTrans completes without an exception.
            ret = 1;
        }
        catch (Exception ex)
        {
            ret = 0;
            ex.printStackTrace();
            SysLog.writeSysLog("insert t_customer",ex.toString());
        }
        return ret;
    }
}
