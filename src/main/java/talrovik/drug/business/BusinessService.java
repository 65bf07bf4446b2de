/*
 * Calls the remote service over SOAP 1.1. Each public method builds a SoapObject named after one
 * service operation in the tempuri namespace, adds its arguments as named properties, and passes
 * it to accessWcf. accessWcf wraps the body in a .NET-style envelope, posts it to the address in
 * ConfigParams.webUrl with the given timeout, and returns the response body. Network failures
 * surface as IOException and malformed replies as XmlPullParserException, both passed straight to
 * the caller.
 */
package talrovik.drug.business;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

import talrovik.drug.constants.ConfigParams;

/**
 * 业务后台WCF服务接口
 * 
 */
public class BusinessService implements IBusinessService {
	private static final String NAMESPACE = "http://tempuri.org/";
	/**
	 * accessWcf appends the operation name to this prefix to form the SOAPAction header, so
	 * GetBasicInfo is sent as the namespace followed by IPDAService/GetBasicInfo.
	 */
	private static final String SOAPACTION = NAMESPACE + "IPDAService/";
	private int count = 0; // 计数
	// 文件数据超时
	private int fileTimeOut = 5 * 60 * 1000;
	// 单据数据超时
	private int billTimeOut = 10 * 1000;

    /// <summary>调用HttpData</summary>
    /// <returns></returns>
    @Override
    public SoapObject HttpData(String requestData) throws IOException, XmlPullParserException{
        // Every operation here, including the file download, uses billTimeOut (10 * 1000 = 10 000
        // ms).
        SoapObject requestBody = new SoapObject(NAMESPACE, "HttpData");
        // 入参
        requestBody.addProperty("requestData", requestData);
        // 调用WCF服务
        return accessWcf(requestBody, "HttpData", billTimeOut);
    }

	/// <summary>初始化基础数据信息</summary>
    /// <param name="dataType">数据类型</param>
    /// <returns></returns>
    @Override
    public SoapObject GetBasicInfo(String dataType) throws IOException, XmlPullParserException{
        SoapObject requestBody = new SoapObject(NAMESPACE, "GetBasicInfo");
        // 入参
        requestBody.addProperty("dataType", dataType);
        // 调用WCF服务
        return accessWcf(requestBody, "GetBasicInfo", billTimeOut);
    }

    /// <summary>下载基础资料</summary>
    /// <param name="filePath">下载路径</param>
    /// <param name="position">位置</param>
    /// <param name="bufferLen">缓存长度</param>
    /// <returns></returns>
    @Override
    public SoapObject DownBasicData(String filePath, long position, int bufferLen) throws IOException, XmlPullParserException{
        // The server matches parameters by name, so the keys must stay exactly as written,
        // including the lower-case "bufferlen"; position is sent as a long so large file offsets
        // are kept.
        SoapObject requestBody = new SoapObject(NAMESPACE, "DownBasicData");
        // 入参1
        requestBody.addProperty("filePath", filePath);
        // 入参2
        requestBody.addProperty("position", position);
        // 入参3
        requestBody.addProperty("bufferlen", bufferLen);
        // 调用WCF服务
        return accessWcf(requestBody, "DownBasicData", billTimeOut);
    }

    /// <summary>移动数据上传</summary>
    /// <param name="billData">单据数据</param>
    /// <returns></returns>
    @Override
    public SoapObject UpLoadBillData(String billData) throws IOException, XmlPullParserException{
        SoapObject requestBody = new SoapObject(NAMESPACE, "UpLoadBillData");
        // 入参
        requestBody.addProperty("billData", billData);
        // 调用WCF服务
        return accessWcf(requestBody, "UpLoadBillData", billTimeOut);
    }

    /// <summary>移动数据上传</summary>
    /// <param name="billData">单据数据</param>
    /// <returns></returns>
    @Override
    public SoapObject UpLoadQXBillData(String billData) throws IOException, XmlPullParserException{
        SoapObject requestBody = new SoapObject(NAMESPACE, "UpLoadQXBillData");
        // 入参
        requestBody.addProperty("billData", billData);
        // 调用WCF服务
        return accessWcf(requestBody, "UpLoadQXBillData", billTimeOut);
    }

    
    /// <summary>访问WCf服务</summary>
    /// <param name="requestBody">内容</param>
    /// <param name="methodName">方法名</param>
    /// <param name="timeOut">超时时间</param>
    /// <returns></returns>
    private SoapObject accessWcf(SoapObject requestBody, String methodName,
			int timeOut) throws IOException, XmlPullParserException
	{
        // SOAP 1.1 envelope; the service expects this version together with the action header
        // built below.
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(requestBody);
        envelope.bodyOut = requestBody;


        // In ksoap2, dotNet makes parameters serialize the way .NET services read them; without
        // it, the server may see the arguments as missing.
        envelope.dotNet = true; // 设置是否调用的是.Net开发的WebService
        
        // 调用WebService,得到结果
        HttpTransportSE httpSE = new HttpTransportSE(ConfigParams.webUrl, timeOut);
        
        // In ksoap2, debug keeps the raw request and response text on the transport object, which
        // helps when checking what was actually sent.
        httpSE.debug = true;

        //actionName: 命名空间 + 接口名称 + 接口方法
        String actionName = SOAPACTION + methodName;

        // Blocks the calling thread until the reply arrives or timeOut milliseconds pass, so it
        // must not run on the UI thread.
        httpSE.call(actionName, envelope);//调用Web服务并获取返回的数据

        // The whole response body is returned; reading the result property out of it is left to
        // the caller.
        return (SoapObject) envelope.bodyIn; //获取返回的数据
	}
}
