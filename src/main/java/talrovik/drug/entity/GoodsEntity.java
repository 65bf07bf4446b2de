/*
 * Mutable record of one item to count. Its string fields share names with
 * ResponsePlanDetailEntity, except that id and pdbh are absent.
 */
package talrovik.drug.entity;

public class GoodsEntity {
    //盘点点检实体类
    public int idno=0;
    public String gdzcmc="";
    public String gdzcbh="";

    public String cwbh="";

    public String dj="";

    public String gdzcyjfl="";
    public String gdzcejfl="";
    public String gzrq="";
    public String ggxh="";
    public String pj="";
    public String xz="";
    public String sybm="";
    public String syr="";
    public String ghf="";
    //生产厂家
    public String sccj="";
    //验收人
    public String ysr="";
    //验收编号
    public String ysbh="";
    //出厂日期
    public String cjrq="";
    //光刻编码
    public String gkbm="";
    /**
     * Unlike the other fields, sl starts at 1 rather than empty or zero.
     */
    public int sl=1;
}
