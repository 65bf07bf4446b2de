/*
 * Response record for one plan detail, with an id, a pdbh and the same string fields as
 * GoodsEntity. Every field is public and also has a getter and setter, so both paths reach the
 * same value. No field has a default, so all start null, while GoodsEntity starts its fields as
 * empty strings. Copying an unset field across therefore puts null where GoodsEntity would have
 * held an empty string.
 */
package talrovik.drug.entity.response;

public class ResponsePlanDetailEntity {
    /**
     * id and pdbh are the two fields GoodsEntity lacks. pdbh also appears on RequestPlanMain and
     * ResponsePlanMainEntity.
     */
    public String id;
    public String pdbh;
    public String gdzcmc;
    public String gdzcbh;

    public String cwbh;

    public String dj;

    /**
     * gdzcyjfl and gdzcejfl differ only in their middle letters, so check which one is meant when
     * copying between classes.
     */
    public String gdzcyjfl;
    public String gdzcejfl;
    public String gzrq;
    public String ggxh;
    public String pj;
    public String xz;
    public String sybm;
    public String syr;
    public String ghf;
    //生产厂家
    public String sccj;
    //验收人
    public String ysr;
    //验收编号
    public String ysbh;
    //出厂日期
    public String cjrq;
    //光刻编码
    public String gkbm;

    /**
     * Each accessor pair below reads or writes the public field of the same name directly, with no
     * validation or copying, so setId(null) stores null.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPdbh() {
        return pdbh;
    }

    public void setPdbh(String pdbh) {
        this.pdbh = pdbh;
    }

    /**
     * Accessor names capitalize only the first letter of the field, so bean-style tools see this
     * property as gdzcmc.
     */
    public String getGdzcmc() {
        return gdzcmc;
    }

    public void setGdzcmc(String gdzcmc) {
        this.gdzcmc = gdzcmc;
    }

    public String getGdzcbh() {
        return gdzcbh;
    }

    public void setGdzcbh(String gdzcbh) {
        this.gdzcbh = gdzcbh;
    }

    public String getCwbh() {
        return cwbh;
    }

    public void setCwbh(String cwbh) {
        this.cwbh = cwbh;
    }

    public String getDj() {
        return dj;
    }

    public void setDj(String dj) {
        this.dj = dj;
    }

    public String getGdzcyjfl() {
        return gdzcyjfl;
    }

    public void setGdzcyjfl(String gdzcyjfl) {
        this.gdzcyjfl = gdzcyjfl;
    }

    public String getGdzcejfl() {
        return gdzcejfl;
    }

    public void setGdzcejfl(String gdzcejfl) {
        this.gdzcejfl = gdzcejfl;
    }

    public String getGzrq() {
        return gzrq;
    }

    public void setGzrq(String gzrq) {
        this.gzrq = gzrq;
    }

    public String getGgxh() {
        return ggxh;
    }

    public void setGgxh(String ggxh) {
        this.ggxh = ggxh;
    }

    public String getPj() {
        return pj;
    }

    public void setPj(String pj) {
        this.pj = pj;
    }

    public String getXz() {
        return xz;
    }

    public void setXz(String xz) {
        this.xz = xz;
    }

    public String getSybm() {
        return sybm;
    }

    public void setSybm(String sybm) {
        this.sybm = sybm;
    }

    public String getSyr() {
        return syr;
    }

    public void setSyr(String syr) {
        this.syr = syr;
    }

    public String getGhf() {
        return ghf;
    }

    public void setGhf(String ghf) {
        this.ghf = ghf;
    }

    public String getSccj() {
        return sccj;
    }

    public void setSccj(String sccj) {
        this.sccj = sccj;
    }

    public String getYsr() {
        return ysr;
    }

    public void setYsr(String ysr) {
        this.ysr = ysr;
    }

    public String getYsbh() {
        return ysbh;
    }

    public void setYsbh(String ysbh) {
        this.ysbh = ysbh;
    }

    public String getCjrq() {
        return cjrq;
    }

    public void setCjrq(String cjrq) {
        this.cjrq = cjrq;
    }

    public String getGkbm() {
        return gkbm;
    }

    /**
     * This setter, like the others, accepts null and replaces any earlier value.
     */
    public void setGkbm(String gkbm) {
        this.gkbm = gkbm;
    }
}
