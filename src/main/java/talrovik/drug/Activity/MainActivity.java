/*
 * Builds the five-cell function grid and sends each tap to a screen. The first two cells pick
 * their in and out activities from ConfigParams.companyType, so one grid serves all three company
 * types. While building the view it also loads the saved web address, scan type and antenna power
 * from SysSharedPreference into the static ConfigParams fields. Each current value is the fallback
 * when nothing is stored, so later screens read the saved configuration.
 */
package talrovik.drug.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import talrovik.drug.R;
import talrovik.drug.adapter.MenuAdapter;
import talrovik.drug.constants.ConfigConstants;
import talrovik.drug.constants.ConfigParams;
import talrovik.drug.syscontrol.BaseActivity;
import talrovik.drug.utility.SysSharedPreference;

/**
 * Main menu after login. The in/out menus and the bill management FunType follow
 * ConfigParams.companyType: 0 drugs ("1"), 1 medical devices ("2"), 2 retail ("3").
 */
public class MainActivity extends BaseActivity {

	private SysSharedPreference configSys;

	private GridView mGridView;

	/**
	 * Rows are indexed by companyType and columns by grid position: 0 for the in screen and 1 for
	 * the out screen. companyType must therefore be 0, 1 or 2, or the lookup in onItemClick goes
	 * out of bounds.
	 */
	private static final Class<?>[][] MENUS = {
			{InMainActivity.class, OutMainActivity.class},
			{MInMainActivity.class, MOutMainActivity.class},
			{LInMainActivity.class, LOutMainActivity.class}};

	@Override
	protected void initView(Bundle savedInstanceState) {
		setContentView(R.layout.layout_activity_main_menu);
		initTitleBar(getResources().getString(R.string.app_name));
		super.setRightSettingBtnVisibility(View.GONE);

		// The icon and title arrays line up by index with the positions handled in
		// GridViewItemOnClick, so reordering one means reordering the other two.
		int[] icon = new int[]{R.mipmap.inbill, R.mipmap.outbill, R.mipmap.ic_launcher, R.mipmap.inbill, R.mipmap.ic_launcher};
		int[] title = new int[]{R.string.menu_in, R.string.menu_out, R.string.menu_billmanage, R.string.menu_download, R.string.menu_config};
		mGridView = (GridView) findViewById(R.id.gvFunctions);
		mGridView.setAdapter(new MenuAdapter(this, icon, title));
		mGridView.setOnItemClickListener(new GridViewItemOnClick());

		// 从配置文件读入配置值
		this.configSys = new SysSharedPreference(getApplicationContext());
		ConfigParams.webUrl = configSys.getItemValue(ConfigConstants.WEB_URL, ConfigParams.webUrl);
		ConfigParams.scanType = configSys.getItemValue(ConfigConstants.SCAN_TYPE, ConfigParams.scanType);
		ConfigParams.powerAnt = configSys.getItemValue(ConfigConstants.POWER_ANT, ConfigParams.powerAnt);
	}

	public class GridViewItemOnClick implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			Intent intent = new Intent();
			if (position < 2) {
				intent.setClass(MainActivity.this, MENUS[ConfigParams.companyType][position]);
			} else if (position == 2) {
				// FunType is companyType plus one, as a string; for example companyType 1 gives
				// "2".
				intent.putExtra("FunType", String.valueOf(ConfigParams.companyType + 1));
				intent.setClass(MainActivity.this, BillManageActivity.class);
			} else if (position == 3) {
				intent.setClass(MainActivity.this, DownMainActivity.class);
			} else {
				intent.setClass(MainActivity.this, SysConfigActivity.class);
			}
			startActivity(intent);
		}
	}
}
