/*
 * Turns a scanned asset code into a GoodsEntity by storing the code unchanged in its gdzcbh field,
 * through one lazily created shared instance; no parsing is done.
 */
package talrovik.drug.business;

import talrovik.drug.entity.GoodsEntity;

//条码规则解析类
public class BarcodeRule {
	private static BarcodeRule _instance;
	private BarcodeRule(){}
	private int[] ARR_LENGTH = {0};

	   /**
     * 实例化本类
     */
    public static BarcodeRule getInstance() {
    	if(_instance == null)
    		_instance = new BarcodeRule();
    	return _instance;
    }
    
    /**
     * 解析出药品对象
     */
    public GoodsEntity getProcInitBar(String gdzcbh) {
		GoodsEntity ge = new GoodsEntity();
		ge.gdzcbh = gdzcbh;
		return ge;
	}
}
