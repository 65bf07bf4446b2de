/*
 * Response body with status strings, a file reference and a DataArry list.
 */
package talrovik.drug.entity.response;

import java.util.List;

public class ResponseDownBasic {

    public String msg;

    public String result;

    public String filepath;

    public String filelength;

    public List<DataArry> DataList;

    /**
     * DataArry is a static nested class, so it can be created without a ResponseDownBasic
     * instance.
     */
    public static class DataArry {
        public String CompId;

        public String CompCode;

        public String CompName;
    }
}
