/*
 * Wraps one app-private SharedPreferences file, named by a constant, with typed get and set
 * overloads keyed by item name.
 */
package talrovik.drug.utility;

import android.content.Context;
import android.content.SharedPreferences;

import talrovik.drug.constants.SysConstants;

/**
 * 系统配置文件
 */
public class SysSharedPreference {
	private SharedPreferences preference;
	
	public SysSharedPreference(Context context) {
		preference = context.getSharedPreferences(SysConstants.sysSharedPreferenceName, Context.MODE_PRIVATE);
	}
	
	public String getItemValue(String itemName, String defValue) {
		// Returns defValue when the key is absent; a key stored under a different type throws
		// ClassCastException.
		return preference.getString(itemName, defValue);
	}
	
	public int getItemValue(String itemName, int defValue) {
		return preference.getInt(itemName, defValue);
	}
	
	public boolean getItemValue(String itemName, boolean defValue) {
		return preference.getBoolean(itemName, defValue);
	}
	
	public void setItemValue(String itemName, String itemValue) {
		// commit writes synchronously and blocks until saved; each setter opens its own editor, so
		// every call is one write.
		preference.edit().putString(itemName, itemValue).commit();
	}
	
	public void setItemValue(String itemName, int itemValue) {
		preference.edit().putInt(itemName, itemValue).commit();
	}
	
	public void setItemValue(String itemName, boolean itemValue) {
		preference.edit().putBoolean(itemName, itemValue).commit();
	}
}
