/*
 * Plain record of number, name, MAC and status, with empty defaults.
 */
package talrovik.drug.entity;

public class BlueToothEntity {
    public int serialNO=0;
    public String name="";
    public String mac="";
    public String status="";
}
