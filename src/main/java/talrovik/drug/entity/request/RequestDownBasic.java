/*
 * Request body naming a data type and a service name.
 */
package talrovik.drug.entity.request;

public class RequestDownBasic {
    public String DataType;
    public String ServiceName;
}
