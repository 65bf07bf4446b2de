/*
 * Request body holding a command, an active code and a nested DeviceInfo.
 */
package talrovik.drug.entity.request;

public class RegisterRequest {

    public String command;
    public DeviceInfo device;
    public String deviceActiveCode;

    /**
     * DeviceInfo is a non-static inner class, so each instance needs an enclosing RegisterRequest,
     * as in request.new DeviceInfo().
     */
    public class DeviceInfo{
        public String packageName;
        public String packageVersion;
        public String brand;
        public String imei;
        public String manufacturer;
        public String model;
        public String remarks;
        public String sn;
    }
}
