/*
 * Declares five remote calls. Each takes a string or activation-code argument and returns a ksoap2
 * SoapObject, and each can throw IOException or XmlPullParserException, which callers must handle.
 */
package talrovik.drug.business;

import java.io.IOException;

import org.ksoap2.serialization.SoapObject;
import org.xmlpull.v1.XmlPullParserException;

public interface IBusinessService {
	SoapObject GetBasicInfo(String activationCode) throws IOException, XmlPullParserException;

	SoapObject UpLoadBillData(String jsonStr) throws IOException, XmlPullParserException;

	/**
	 * Besides the activation code, this call takes an updateTime as a long and an int state.
	 */
	SoapObject DownBasicData(String activationCode, long updateTime,
							 int state) throws IOException, XmlPullParserException;

	SoapObject HttpData(String jsonStr) throws IOException, XmlPullParserException;

	SoapObject UpLoadQXBillData(String jsonStr) throws IOException, XmlPullParserException;

}
