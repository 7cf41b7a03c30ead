/*
 * Wraps SOAP 1.1 calls to one web service through ksoap2. Each public method names an operation,
 * fills a request with named parameters, posts it to the endpoint, and turns the reply into a
 * string. Every method follows the same path: set OPERATION_NAME and SOAP_ACTION, build request,
 * wrap it in envelope, send it through a new httpTransport, then read response. These fields are
 * rewritten on every call, so one instance runs one call at a time; the thread classes each create
 * their own instance. Failures come back as strings rather than exceptions: I/O errors as
 * "timeout", and others mostly as the exception's text.
 */
package com.qualezo.tool;

import java.io.IOException;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class xWcf {
	/**
	 * Namespace shared by every operation. SOAP_ACTION is this string with the operation name
	 * appended, so operation "UploadFile" gets this namespace followed by "UploadFile".
	 */
	public String WSDL_TARGET_NAMESPACE;
	public String SOAP_ADDRESS;
	public String OPERATION_NAME;
	public String SOAP_ACTION;
	/**
	 * request, response, envelope and httpTransport are replaced on each call and keep the latest
	 * call's objects afterwards. response is reset to null before each read, so a result string
	 * never comes from an earlier call's reply.
	 */
	public SoapObject request;
	public Object response;
	public SoapSerializationEnvelope envelope;
	public HttpTransportSE httpTransport;

	public xWcf() {
		WSDL_TARGET_NAMESPACE = "http://x.Android.Service/";
		// The qualezo.soap.address system property overrides the built-in default endpoint. It is
		// read once per instance, so a change affects only instances built afterwards.
		SOAP_ADDRESS = System.getProperty("qualezo.soap.address",
				"http://www.service.example/crm/androidservice.asmx");
	}

	/**
	 * Calls an operation with at most one string parameter; an empty parameter name sends the
	 * operation with no arguments. Returns the reply's text, or "" when the service returns
	 * nothing. Any IOException gives "timeout", and any other failure gives the exception's
	 * toString(), so callers tell errors from data only by content.
	 */
	public String callWebService(String str_funcName, String str_paraName,
			String str_paraValue) {
		OPERATION_NAME = str_funcName;
		SOAP_ACTION = WSDL_TARGET_NAMESPACE + str_funcName;
		String str_ret = "";
		try {
			request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);
			if (!"".equals(str_paraName)) {
				PropertyInfo pro1 = new PropertyInfo();
				pro1.setName(str_paraName);
				pro1.setValue(str_paraValue);
				pro1.setType(String.class);
				request.addProperty(pro1);
			}
			// The dotNet flag switches ksoap2 to its .NET-style encoding of the request.
			envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			// 20000 is the timeout in milliseconds; the upload, download and delete methods allow
			// 30000.
			httpTransport = new HttpTransportSE(SOAP_ADDRESS, 20000);
			httpTransport.call(SOAP_ACTION, envelope);
			response = null;
			response = envelope.getResponse();
		} catch (IOException e) {
			str_ret = "timeout";
			return str_ret;
		} catch (Exception e) {
			str_ret = e.toString();
			return str_ret;
		}
		str_ret = response == null ? "" : response.toString();
		return str_ret;
	}

	/**
	 * Works like the single-parameter form, but sends names[i] with values[i] for each index and
	 * skips empty names. For names {"a", ""} and values {"1", "2"}, only a=1 is sent. A values
	 * array shorter than the names array throws ArrayIndexOutOfBoundsException inside the try, and
	 * that comes back as its toString() text instead of a reply.
	 */
	public String callWebService(String str_funcName, String[] l_str_paraName,
			String[] l_str_paraValue) {
		OPERATION_NAME = str_funcName;
		SOAP_ACTION = WSDL_TARGET_NAMESPACE + str_funcName;
		String str_ret = "";
		try {
			request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);
			for (int i = 0; i < l_str_paraName.length; i++) {
				if (!"".equals(l_str_paraName[i])) {
					PropertyInfo pro1 = new PropertyInfo();
					pro1.setName(l_str_paraName[i]);
					pro1.setValue(l_str_paraValue[i]);
					pro1.setType(String.class);
					request.addProperty(pro1);
				}
			}
			envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			httpTransport = new HttpTransportSE(SOAP_ADDRESS, 20000);
			httpTransport.call(SOAP_ACTION, envelope);
			response = null;
			response = envelope.getResponse();
		} catch (IOException e) {
			str_ret = "timeout";
			return str_ret;
		} catch (Exception e) {
			str_ret = e.toString();
			return str_ret;
		}
		str_ret = response == null ? "" : response.toString();
		return str_ret;
	}

	/**
	 * 上传图片
	 * @param str_funcName 函数名
	 * @param fileStream   文件流
	 * @param fileName     文件名
	 * @param fileType     文件类型
	 * @return 上传结果
	 * 
	 * */
	public String UploadPhoto(String str_funcName, byte[] fileStream,
			String fileName, String fileType, String Corp_ID) {
		// Sends the whole file in one request as four parameters: fileBytesArry, fileName,
		// fileType and Corp_ID. The request is built outside the try, so anything thrown while
		// building it reaches the caller as an exception rather than as a result string.
		OPERATION_NAME = str_funcName;
		String str_ret = "";
		SOAP_ACTION = WSDL_TARGET_NAMESPACE + str_funcName;
		request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);
		PropertyInfo pro1 = new PropertyInfo();
		pro1.setName("fileBytesArry");
		// The bytes travel as Base64 text, which takes 4 characters per 3 bytes, so a 300 KB file
		// becomes about 400 KB of text in the request.
		String str = Base64.encode(fileStream);
		pro1.setValue(str);
		pro1.setType(byte[].class);
		request.addProperty(pro1);
		PropertyInfo pro2 = new PropertyInfo();
		pro2.setName("fileName");
		pro2.setValue(fileName);
		pro2.setType(String.class);
		request.addProperty(pro2);

		PropertyInfo pro3 = new PropertyInfo();
		pro3.setName("fileType");
		pro3.setValue(fileType);
		pro3.setType(String.class);
		request.addProperty(pro3);

		PropertyInfo pro4 = new PropertyInfo();
		pro4.setName("Corp_ID");
		pro4.setValue(Corp_ID);
		pro4.setType(String.class);
		request.addProperty(pro4);

		envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		httpTransport = new HttpTransportSE(SOAP_ADDRESS, 30000);

		response = null;
		try {
			httpTransport.call(SOAP_ACTION, envelope);
			response = envelope.getResponse();
		} catch (IOException e) {
			str_ret = "timeout";
			return str_ret;
		} catch (Exception e) {
			// Failures other than I/O are stored in response as text and then returned like a
			// normal reply, so the caller receives the exception's toString().
			response = e.toString();
		}
		str_ret = response.toString();
		return str_ret;
	}

	/**
	 * 上传大体积图片(已分块)
	 * 功能:按块上传
	 * @param str_funcName 函数名
	 * @param fileStream   文件流
	 * @param fileName     文件名
	 * @param fileType     文件类型
	 * @return 上传结果
	 * 
	 * */
	public String UploadBigPhoto(String str_funcName, byte[] fileStream,
			String fileName, int totalBlock, String fileType, String Corp_ID) {
		// Uploads one block of a file the caller has already split. fileName is sent as
		// fileBlockName and totalBlock as an Integer, in the order data, fileBlockName,
		// totalBlock, fileType, Corp_ID. Results and errors are reported as in UploadPhoto.
		OPERATION_NAME = str_funcName;
		String str_ret = "";
		SOAP_ACTION = WSDL_TARGET_NAMESPACE + str_funcName;
		request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);
		PropertyInfo pro1 = new PropertyInfo();
		pro1.setName("fileBytesArry");
		String str = Base64.encode(fileStream);
		pro1.setValue(str);
		pro1.setType(byte[].class);
		request.addProperty(pro1);
		PropertyInfo pro2 = new PropertyInfo();
		pro2.setName("fileBlockName");
		pro2.setValue(fileName);
		pro2.setType(String.class);
		request.addProperty(pro2);
		// ----------------分块数量------------------
		PropertyInfo pro5 = new PropertyInfo();
		pro5.setName("totalBlock");
		pro5.setValue(totalBlock);
		pro5.setType(Integer.class);
		request.addProperty(pro5);
		PropertyInfo pro3 = new PropertyInfo();
		pro3.setName("fileType");
		pro3.setValue(fileType);
		pro3.setType(String.class);
		request.addProperty(pro3);

		PropertyInfo pro4 = new PropertyInfo();
		pro4.setName("Corp_ID");
		pro4.setValue(Corp_ID);
		pro4.setType(String.class);
		request.addProperty(pro4);

		envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		httpTransport = new HttpTransportSE(SOAP_ADDRESS, 30000);

		response = null;
		try {
			httpTransport.call(SOAP_ACTION, envelope);
			response = envelope.getResponse();
		} catch (IOException e) {
			str_ret = "timeout";
			return str_ret;
		} catch (Exception e) {
			response = e.toString();
		}
		str_ret = response.toString();
		return str_ret;
	}

	/**
	 * 下载附件
	 * @param str_funcName 函数名
	 * @param fileName     文件名
	 * @param fileType     文件类型
	 * @return 下载结果
	 * 
	 * */
	public String downLoadFile(String str_funcName, String fileName,
			String fileType, String Corp_ID) {
		// Requests a whole file by name, type and Corp_ID with no byte payload. The reply's text
		// is returned as is, so the content reaches the caller in whatever form the service sends
		// it.
		OPERATION_NAME = str_funcName;
		String str_ret = "";
		SOAP_ACTION = WSDL_TARGET_NAMESPACE + str_funcName;
		request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);
		PropertyInfo pro2 = new PropertyInfo();
		pro2.setName("fileName");
		pro2.setValue(fileName);
		pro2.setType(String.class);
		request.addProperty(pro2);

		PropertyInfo pro3 = new PropertyInfo();
		pro3.setName("fileType");
		pro3.setValue(fileType);
		pro3.setType(String.class);
		request.addProperty(pro3);

		PropertyInfo pro4 = new PropertyInfo();
		pro4.setName("Corp_ID");
		pro4.setValue(Corp_ID);
		pro4.setType(String.class);
		request.addProperty(pro4);

		envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		httpTransport = new HttpTransportSE(SOAP_ADDRESS, 30000);

		response = null;
		try {
			httpTransport.call(SOAP_ACTION, envelope);
			response = envelope.getResponse();
		} catch (IOException e) {
			str_ret = "timeout";
			return str_ret;
		} catch (Exception e) {
			response = e.toString();
		}
		str_ret = response.toString();
		return str_ret;
	}

	/**
	 * 下载文件
	 * @param fileName 文件名
	 * @param fileType 文件类型
	 * @param Corp_ID 账套号
	 * @param BlockNum 块号
	 * @param BlockSize 块大小
	 * */
	public String downLoadFileByBlock(String str_funcName, String fileName,
			String fileType, String Corp_ID, int BlockNum, int BlockSize) {
		// Asks for one block, identified by BlockNum and BlockSize, which are sent as integers.
		// Unlike the other methods, it logs the I/O exception before returning "timeout".
		OPERATION_NAME = str_funcName;
		SOAP_ACTION = WSDL_TARGET_NAMESPACE + str_funcName;
		request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);

		PropertyInfo pro2 = new PropertyInfo();
		pro2.setName("fileName");
		pro2.setValue(fileName);
		pro2.setType(String.class);
		request.addProperty(pro2);

		PropertyInfo pro3 = new PropertyInfo();
		pro3.setName("fileType");
		pro3.setValue(fileType);
		pro3.setType(String.class);
		request.addProperty(pro3);

		PropertyInfo pro4 = new PropertyInfo();
		pro4.setName("Corp_ID");
		pro4.setValue(Corp_ID);
		pro4.setType(String.class);
		request.addProperty(pro4);

		PropertyInfo pro5 = new PropertyInfo();
		pro5.setName("BlockNum");
		pro5.setValue(BlockNum);
		pro5.setType(Integer.class);
		request.addProperty(pro5);

		PropertyInfo pro6 = new PropertyInfo();
		pro6.setName("BlockSize");
		pro6.setValue(BlockSize);
		pro6.setType(Integer.class);
		request.addProperty(pro6);

		envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		httpTransport = new HttpTransportSE(SOAP_ADDRESS, 30000);

		response = null;
		try {
			httpTransport.call(SOAP_ACTION, envelope);
			response = envelope.getResponse();
		} catch (IOException e) {
			LogUtil.e("下载附件异常", e.toString() + "?" + response);
			return "timeout";
		} catch (Exception e) {
			response = e.toString();
		}

		return response.toString();
	}

	/**
	 * 删除服务器文件
	 * @param str_funcName
	 * @param serverFileNames
	 * @param Corp_ID
	 * @return
	 * */
	public String deleteFiles(String str_funcName, String serverFileNames,
			String Corp_ID) {
		// serverFileNames is passed through as a single string parameter without being split.
		// Results and errors are reported as in UploadPhoto.
		OPERATION_NAME = str_funcName;
		String str_ret = "";
		SOAP_ACTION = WSDL_TARGET_NAMESPACE + str_funcName;
		request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);
		PropertyInfo pro1 = new PropertyInfo();

		pro1 = new PropertyInfo();
		pro1.setName("serverFileNames");
		pro1.setValue(serverFileNames);
		pro1.setType(String.class);
		request.addProperty(pro1);

		pro1 = new PropertyInfo();
		pro1.setName("Corp_ID");
		pro1.setValue(Corp_ID);
		pro1.setType(String.class);
		request.addProperty(pro1);
		envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		httpTransport = new HttpTransportSE(SOAP_ADDRESS, 30000);

		response = null;
		try {
			httpTransport.call(SOAP_ACTION, envelope);
			response = envelope.getResponse();
		} catch (IOException e) {
			str_ret = "timeout";
			return str_ret;
		} catch (Exception e) {
			response = e.toString();
		}
		str_ret = response.toString();
		return str_ret;
	}
}
