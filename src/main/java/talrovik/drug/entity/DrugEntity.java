package talrovik.drug.entity;

/**
 * Only idno has a default. Every String starts null.
 */
public class DrugEntity {
    //药品名称
    public String ProductName;
    //包装规格
    public String PackageSpec;
    //剂型
    public String ProdType;

    public String Spec;
    //批准文号
    public String AuthorizedNo;

    //型号
    public String ProdModel;
    //供应商名称
    public String CustomerName;

    //编号
    public int idno=0;
}
