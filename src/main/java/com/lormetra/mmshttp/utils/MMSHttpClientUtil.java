/*
 * Builds XML requests for the four MMSCommand types and posts them with Commons HttpClient. bind,
 * getMms and getReport send only a head with cmdId, escaped account and encoded password, while
 * sendMms adds a body carrying the Base64 file content. All four pass the text to doPost, which
 * calls sendPostHandler once and repeats the call while the server answers 503. Settings load from
 * the mmsHttpConf bundle into static fields shared by every call, and the setters overwrite them.
 * Each result is a RespInfo: 200 with the body, another status with the status line, or 999 for
 * local failures.
 */
package com.lormetra.mmshttp.utils;

import com.chinatricom.util.Encrypt;
import com.lormetra.mmshttp.MMSCommand;
import com.lormetra.mmshttp.RespInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ResourceBundle;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.params.HttpMethodParams;

import java.util.Base64;

/**
 *
 * http请求工具类，以post方式请求
 * 
 */
public class MMSHttpClientUtil {
	
	  /** 配置文件名称 */
    private static final String CONFIG_NAME = "mmsHttpConf";
    /** 彩信接口请求地址 */
    private static final String KEY_SERVERURL = "serverUrl";
    /**
     * Read from the serverUrl key at class load. bind, getMms, getReport and sendMms all post to
     * this address, and setServerUrl replaces it for later calls.
     */
    private static String serverUrl = null;
    
    /** 网络异常重试次数*/
    private static final String KEY_RETRYCOUNT = "retryCount";
    /**
     * Attempt limit given to the library retry handler in sendPostHandler; it acts on I/O failures
     * only, never on HTTP status codes.
     */
    private static int retryCount = 3;
    
    /** 服务不可用时的重发次数*/
    private static final String KEY_RESEND = "reSend";
    /**
     * Number of extra POSTs doPost may make while the server keeps answering 503, so one request
     * can cost up to reSend + 1 calls.
     */
    private static int reSend = 3;
    
    /** 连接超时时间 */
    private static final String KEY_CONNECTION_TIMEOUT = "connectionTimeOut";
    private static int connectionTimeOut = 60000;
    
    /**  读取数据超时时间 */
    private static final String KEY_SO_TIMEOUT = "soTimeOut";
    private static int soTimeOut = 60000;
    
    static {
    	// ResourceBundle throws MissingResourceException when the bundle or any of the five keys
    	// is absent, so every key must exist or the class fails to initialize; an empty value
    	// leaves the field at its default.
    	ResourceBundle _rb = ResourceBundle.getBundle(CONFIG_NAME);
    	serverUrl = _rb.getString(KEY_SERVERURL);
    	String _retryCountStr = _rb.getString(KEY_RETRYCOUNT);
    	if (_retryCountStr != null && !"".equals(_retryCountStr)) {
    		// Integer.parseInt throws NumberFormatException on non-numeric text, which also aborts
    		// class initialization. A negative count becomes 5, while 0 is kept and turns off
    		// library retries.
    		retryCount = Integer.parseInt(_retryCountStr);
    		if (retryCount < 0) {
    			retryCount = 5;
    		}
    	}
    	String _reSendCountStr = _rb.getString(KEY_RESEND);
    	if (_reSendCountStr != null && !"".equals(_reSendCountStr)) {
    		reSend = Integer.parseInt(_reSendCountStr);
    		if (reSend < 0) {
    			reSend = 3;
    		}
    	}
    	String _connectionTimeOutStr = _rb.getString(KEY_CONNECTION_TIMEOUT);
    	if (_connectionTimeOutStr != null && !"".equals(_connectionTimeOutStr)) {
    		connectionTimeOut = Integer.parseInt(_connectionTimeOutStr);
    		if (connectionTimeOut <= 0) {
    			connectionTimeOut = 60000;
    		}
    	}
    	String _soTimeOutStr = _rb.getString(KEY_SO_TIMEOUT);
    	if (_soTimeOutStr != null && !"".equals(_soTimeOutStr)) {
    		soTimeOut = Integer.parseInt(_soTimeOutStr);
    		if (soTimeOut <= 0) {
    			soTimeOut = 60000;
    		}
    	}
    }
    
    private MMSHttpClientUtil() {
    	
    }
    
    /**
     * 发送账户校验请求并返回结果
     * @param account
     * @param password
     * @return 账户校验请求响应结果
     */
    public static RespInfo bind(String account, String password) {
    	// The document has only a head. For account a&b the head holds
    	// <cmdId>001</cmdId><account>a&amp;b</account> followed by the encoded password.
    	StringBuffer _param = new StringBuffer();
    	RespInfo _respInfo = null;
    	
    	_param.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    	_param.append("<root>");
        _param.append("<head>");
        _param.append("<cmdId>").append(MMSCommand.BIND.getCommandId()).append("</cmdId>");
        _param.append("<account>").append(escapeXml(account)).append("</account>");
    	_param.append("<password>").append(Encrypt.MD5Encode(password)).append("</password>");
    	_param.append("</head>");
    	_param.append("</root>");
    	
    	_respInfo = doPost(serverUrl, _param.toString());
    	
    	return _respInfo;
    }
    
    /**
     * 发送获取彩信上行请求并返回结果
     * @param account
     * @param password
     * @return 获取彩信上行请求响应结果
     */
    public static RespInfo getMms(String account, String password) {
    	StringBuffer _param = new StringBuffer();
    	RespInfo _respInfo = null;
    	
    	_param.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    	_param.append("<root>");
        _param.append("<head>");
        _param.append("<cmdId>").append(MMSCommand.MMS_DELIVER.getCommandId()).append("</cmdId>");
        _param.append("<account>").append(escapeXml(account)).append("</account>");
    	_param.append("<password>").append(Encrypt.MD5Encode(password)).append("</password>");
    	_param.append("</head>");
    	_param.append("</root>");
    	
    	_respInfo = doPost(serverUrl, _param.toString());
    	
    	return _respInfo;
    }
    
    /**
     * 发送获取彩信状态请求
     * @param account
     * @param password
     * @return 获取彩信状态请求响应结果
     */
    public static RespInfo getReport(String account, String password) {
    	StringBuffer _param = new StringBuffer();
    	RespInfo _respInfo = null;
    	
    	_param.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    	_param.append("<root>");
        _param.append("<head>");
        _param.append("<cmdId>").append(MMSCommand.MMS_REPORT.getCommandId()).append("</cmdId>");
        _param.append("<account>").append(escapeXml(account)).append("</account>");
    	_param.append("<password>").append(Encrypt.MD5Encode(password)).append("</password>");
    	_param.append("</head>");
    	_param.append("</root>");
    	
    	_respInfo = doPost(serverUrl, _param.toString());
    	
    	return _respInfo;
    }
    
    /**
     * 发送彩信
     * @param account
     * @param password
     * @param msgid
     * @param phones
     * @param title
     * @param path
     * @param subCode
     * @return 下发彩信请求响应结果
     */
    public static RespInfo sendMms(String account, String password, String msgid, String phones, String title, String path,String subCode) {
    	StringBuffer _param = new StringBuffer();
    	RespInfo _respInfo = null;
    	// If the file cannot be read, nothing is submitted and status 999 is returned.
    	String _mmsContent = getMmsContent(path);
    	if (_mmsContent == null) {
    		return new RespInfo(999, "彩信内容读取失败");
    	}
    	
    	_param.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    	_param.append("<root>");
        _param.append("<head>");
        _param.append("<cmdId>").append(MMSCommand.MMS_SUBMIT.getCommandId()).append("</cmdId>");
        _param.append("<account>").append(escapeXml(account)).append("</account>");
    	_param.append("<password>").append(Encrypt.MD5Encode(password)).append("</password>");
    	_param.append("</head>");
    	_param.append("<body>");
    	_param.append("<submitMsg>");
    	_param.append("<phone>").append(escapeXml(phones)).append("</phone>");
    	_param.append("<title>").append(escapeXml(title)).append("</title>");
    	// The Base64 text of the file is inserted unescaped, because Base64 output contains no XML
    	// special characters.
    	_param.append("<content>").append(_mmsContent).append("</content>");
    	_param.append("<msgid>").append(escapeXml(msgid)).append("</msgid>");
    	_param.append("<subCode>").append(escapeXml(subCode)).append("</subCode>");
    	_param.append("</submitMsg>");
    	_param.append("</body>");
    	_param.append("</root>");
    	
    	_respInfo = doPost(serverUrl, _param.toString());
    	
    	return _respInfo;
    }
    
    /**
     * 转义XML文本中的特殊字符
     * @param iValue 原始文本
     * @return 转义后的文本
     */
    private static String escapeXml(String iValue) {
    	// A null value is passed through unchanged, and StringBuffer.append then writes the four
    	// characters null into the element.
    	if (iValue == null) {
    		return iValue;
    	}
    	// The builder starts at the input length. It grows when entities are added, for example
    	// "a&b" of length 3 becomes "a&amp;b" of length 7.
    	StringBuilder _sb = new StringBuilder(iValue.length());
    	for (int i = 0; i < iValue.length(); i++) {
    		char _c = iValue.charAt(i);
    		// Only these five characters are replaced; any other character, control characters
    		// included, is copied unchanged.
    		switch (_c) {
    		case '&': _sb.append("&amp;"); break;
    		case '<': _sb.append("&lt;"); break;
    		case '>': _sb.append("&gt;"); break;
    		case '"': _sb.append("&quot;"); break;
    		case '\'': _sb.append("&apos;"); break;
    		default: _sb.append(_c); break;
    		}
    	}
    	return _sb.toString();
    }
    
    /**
     * 将彩信内容转化为BASE64编码
     * @param iPath	彩信内容路径
     * @return	编码后的彩信内容
     */
    private static String getMmsContent(String iPath) {
    	// Returns null on any exception, for example a missing file, a directory path, or a null
    	// path, which new File rejects with NullPointerException.
    	String _mmsContent = null;
    	FileInputStream _fis = null;
    	byte[] _bytes = null;
    	
    	try {
    		_fis = new FileInputStream(new File(iPath));
    		// 将 file 转换成 byte 数组
    		_bytes = new byte[_fis.available()];
    		_fis.read(_bytes);
    		// The MIME encoder inserts line breaks every 76 output characters. These end up inside the
    		// content element.
    		_mmsContent = Base64.getMimeEncoder().encodeToString(_bytes);
    		
    	} catch (Exception e) {
    		e.printStackTrace();
    	} finally {
    		if (_fis != null) {
    			try {
    				_fis.close();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}
    	}
    	
    	return _mmsContent;
    }
    
    /**
     * 发送请求，并判断是否需要重发
     * @param iUrl
     * @param iMessage
     * @return 响应结果
     */
    private static RespInfo doPost(String iUrl, String iMessage) {
    	// The first attempt is returned at once on 200; any other status, including 999, goes to
    	// the resend loop below.
    	RespInfo _oRespInfo = sendPostHandler(iUrl, iMessage);
    	if (whetherSuccess(_oRespInfo)) {
    		return _oRespInfo;
    	}
    	
    	// Only 503 triggers a resend. With reSend 3 and replies 503, 503, 200 the loop stops after
    	// the third POST and returns the 200; with four 503 replies it stops when _count reaches 3
    	// and returns the last 503.
    	int _count = 0;
    	while (whetherReSend(_oRespInfo) && _count < reSend) {
    		_count++;
    		_oRespInfo = sendPostHandler(iUrl, iMessage);
    	}
    	return _oRespInfo;
    }
    
    /**
     * 判断获取响应结果是否成功
     * @param iRespInfo
     * @return true - 成功
     *         false - 失败
     */
    public static boolean whetherSuccess(RespInfo iRespInfo) {
        // Only status 200 counts as success. A null response and the 999 local failure marker
        // both count as failure.
        if (iRespInfo != null && iRespInfo.getHttpStatus() == HttpStatus.SC_OK) {
            return true;
        }
        return false;
    }
    
    /**
     * 根据返回的http状态码判断是否需要重发
     * @param iRespInfo
     * @return true 需要重发
     *         false 不需要重发 
     */
    private static boolean whetherReSend(RespInfo iRespInfo) {
    	// A null response yields false, so it is never resent; every status other than 503, such
    	// as 500 or 999, also yields false.
    	boolean _oVal = false;
    	
    	if (iRespInfo != null) {
    		switch (iRespInfo.getHttpStatus()) {
    		case HttpStatus.SC_SERVICE_UNAVAILABLE:
    			_oVal = true;
    			break;
    		default:
    			break;
    		}
    	}
    	
    	return _oVal;
    }
    
    /**
     * 以post方式发送HTTP请求
     * @param iUrl      连接地址
     * @param iMessage  XML格式请求体
     * @return          HTTP响应内容（连接异常时状态码为999）
     */
    private static RespInfo sendPostHandler(String iUrl, String iMessage) {
        // Performs one logical POST and never returns null, since the finally block substitutes
        // status 999 when no status line was obtained.
        HttpClient _httpClient = null;
        HttpConnectionManagerParams _managerParams = null;
        PostMethod _postMethod = null;
        RespInfo _oRespInfo = null;
        String _oResponseVal = null;
        
        try {
        	// 创建 POST 方法
            _postMethod = new PostMethod(iUrl);
            // These method parameters declare UTF-8 as the content charset and install a retry
            // handler that repeats the request up to retryCount times on I/O errors; its false
            // argument stops retries once the request has been fully sent.
            _postMethod.getParams().setParameter(
                    HttpMethodParams.HTTP_CONTENT_CHARSET, "UTF-8");
            // 设置重发机制以及重发的次数（只有网络异常才会触发该机制）
            _postMethod.getParams().setParameter(
                    HttpMethodParams.RETRY_HANDLER,
                    new DefaultHttpMethodRetryHandler(retryCount, false));
            // 创建 HttpClient 的实例
            _httpClient = new HttpClient();
            // 连接超时
            _managerParams = _httpClient.getHttpConnectionManager().getParams();
            // A fresh HttpClient is built on every call, so the timeouts are read from the static
            // fields each time and setter changes take effect on the next request.
            _managerParams.setConnectionTimeout(connectionTimeOut);

            // 请求超时
            _managerParams.setSoTimeout(soTimeOut); 

            // Every literal &#xd; sequence is removed from the whole message before sending; the
            // pattern holds no regex metacharacters, so replaceAll matches it as plain text.
            iMessage = iMessage.replaceAll("&#xd;", "");
            
            RequestEntity _requestEntity = 
                    new StringRequestEntity(iMessage, "text/xml", "utf-8");
            // 设置请求体，即XML文本
            _postMethod.setRequestEntity(_requestEntity); 
            // 发送 http 请求
            _httpClient.executeMethod(_postMethod); 

            if (_postMethod.getStatusCode() == HttpStatus.SC_OK) {
                _oResponseVal = _postMethod.getResponseBodyAsString();
                _oRespInfo = new RespInfo(HttpStatus.SC_OK, _oResponseVal);
            } else {
                // For a non-200 reply the status line text becomes the message, for example 503
                // with HTTP/1.1 503 Service Unavailable, which doPost then resends.
                if (_postMethod.getStatusLine() != null) {
                    _oResponseVal = _postMethod.getStatusLine().toString();
                    _oRespInfo = new RespInfo(_postMethod.getStatusCode(),
                            _oResponseVal);
                }
            }
        } catch (Throwable e) {
            // Catching Throwable covers errors as well as exceptions. If the status line had
            // already been received its code is kept; otherwise the finally block reports 999.
            e.printStackTrace();

            if (_postMethod != null && _postMethod.getStatusLine() != null) {
                _oResponseVal = _postMethod.getStatusLine().toString();
                _oRespInfo = new RespInfo(_postMethod.getStatusCode(),
                        _oResponseVal);
            }
        } finally {
            if (_postMethod != null) {
                _postMethod.releaseConnection();
            }
            if (_oRespInfo == null) {
                _oRespInfo = new RespInfo(999, "连接异常");
            }
        }
        return _oRespInfo;
    }

	/**
	 * setServerUrl, setRetryCount, setReSend and setSoTimeOut overwrite the shared static fields
	 * without the range checks of the static block, and the next request reads the new value.
	 */
	public static void setServerUrl(String serverUrl) {
		MMSHttpClientUtil.serverUrl = serverUrl;
	}

	public static void setRetryCount(int retryCount) {
		MMSHttpClientUtil.retryCount = retryCount;
	}

	public static void setReSend(int reSend) {
		MMSHttpClientUtil.reSend = reSend;
	}

	/**
	 * Zero is not replaced by 60000 here, and a socket timeout of zero means reads wait without
	 * limit.
	 */
	public static void setSoTimeOut(int soTimeOut) {
		MMSHttpClientUtil.soTimeOut = soTimeOut;
	}
}
