/*
 * Sends HTTP requests through one shared, pooled commons-httpclient instance and returns the reply
 * as a string or a stream. The singleton is built eagerly and owns a multi-threaded connection
 * manager, so every caller of getInstance shares one pool and its limits. The string methods read
 * the whole body, decode it as UTF-8 and let the connection go. The stream methods hand back the
 * live body, which keeps the connection in use until the caller finishes with it. Errors raised
 * while a request runs are logged, not thrown, and show up in the return value: null for POST and
 * stream calls, the url itself for GET.
 */
package com.evvalio.bpms.dw.exec;

import java.io.InputStream;
import java.rmi.ServerException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * 专门用于发送http请求
 */
public class HttpTools {

    /**
     * Applied in milliseconds (30 s) as the pool's connection timeout in the constructor.
     */
    private static final int CONNECTION_TIME_OUT = 30000;//连接超时时间
    /**
     * 
     * 同一地址最大连接数
     */
    private static final int MAX_CONNECTIONS_PER_HOST = 10;

    /**
     * 
     * 最大总连接数
     */
    private static final int MAX_TOTAL_CONNECTIONS = 20;

    private static final Log logger = LogFactory.getLog(HttpTools.class);

    private static final String CONTENT_TYPE_NAME = "content-type";

    private static final String CONTENT_TYPE_VALUE_XML_UTF_8 = "text/xml; charset=UTF-8";

    private static final String TEXT_XML = "text/xml";

    private static final String UTF_8 = "UTF-8";
    /**
     * Created during class initialisation, after the constants and logger declared above it, so
     * the pool exists before the first getInstance call and there is no lazy path to race on.
     */
    private static HttpTools instance = new HttpTools();

    public static HttpTools getInstance() {
        return instance;
    }

    /**
     * 向指定路径发出不带内容的Http请求
     * 
     * @param url
     * @return String 通信接口返回内容
     */
    public String sengHttpRequest(String url) {
        // Sends an empty body through sendHttpRequest, so the request still carries the text/xml
        // UTF-8 header and has the same null-on-failure result.
        return sendHttpRequest(url, "");
    }

    /**
     * 向同步接口发出Http请求的基础服务
     * 
     * @param httpMethod 通信方式
     * @param xml 通信内容
     * @return InputStream 通信接口返回对象，出错时返回null
     */
    public InputStream sendBlockRequest(EntityEnclosingMethod httpMethod, String xml) throws ServerException {
        // The caller supplies the method already aimed at its URL; only the body and the
        // content-type header are set here.
        String[][] params = { {"xml", xml}};

        RequestEntity requestEntity = null;

        try {
            // 设置编码
            httpMethod.setRequestHeader(CONTENT_TYPE_NAME, CONTENT_TYPE_VALUE_XML_UTF_8);

            // 创建请求数据
            requestEntity = new StringRequestEntity(xml, TEXT_XML, UTF_8);
            httpMethod.setRequestEntity(requestEntity);

            // 请求
            int resultCode = httpClient.executeMethod(httpMethod);
            // Only 200 counts as success; any other status, even another 2xx such as 204, releases
            // the connection at once because the body will not be read.
            if (HttpStatus.SC_OK != resultCode) {
                String[][] params2 = { {"resuleCode", String.valueOf(resultCode)},
                        {"xml", xml}};
                logger.error("send http request error! resultCode: " + resultCode);
                httpMethod.releaseConnection();
                return null;
            }
            // On success the connection is not released here: the returned stream reads straight
            // from it, so the caller must close the stream or release the method to return the
            // connection to the pool.
            String[][] params1 = { {"response xml", xml}};

            // 返回结果
            return httpMethod.getResponseBodyAsStream();
        } catch (Exception ex) {
            logger.error("send http request error!", ex);
            return null;
        }
    }

    /**
     * Runs a GET the caller has built and returns the raw body stream; as with sendBlockRequest, a
     * 200 reply leaves the connection checked out until the caller finishes with it.
     */
    public InputStream sendLabelRequest(GetMethod getMethod) throws ServerException {
        logger.debug("Enter sendHttpRequest()!");
        try {
            int resultCode = httpClient.executeMethod(getMethod);
            if (HttpStatus.SC_OK != resultCode) {
                String[][] params2 = { {"resuleCode", String.valueOf(resultCode)}};
                logger.error("send http request error! resultCode: " + resultCode);
                getMethod.releaseConnection();
                return null;
            }

            // 返回结果
            return getMethod.getResponseBodyAsStream();
        } catch (Exception e) {
            logger.error("send http request error!", e);
            return null;
        }
    }

    /**
     * 以GET方式向指定路径发出Http请求
     * 出错时返回url
     * 
     * @param url
     * @return String 通信接口返回内容
     */
    public String sendHttpRequestByGet(String url) throws ServerException {

        String[][] params = { {"url", url}};

        // Built outside the try, so anything its constructor throws for a bad url is not caught
        // here.
        GetMethod getMethod = new GetMethod(url);
        try {
            // 请求
            int resultCode = httpClient.executeMethod(getMethod);
            if (HttpStatus.SC_OK != resultCode) {
                String[][] params2 = { {"resuleCode", String.valueOf(resultCode)},
                        {"url", url}};
                logger.error("send http request by get error! resultCode: " + resultCode + ", url: " + url);
                return url;
            }

            // 获取返回值
            String responseXml = null;
            // getResponseBody buffers the whole reply, which lets the finally block release the
            // connection before the string is returned. A non-empty body is decoded as UTF-8
            // whatever the response charset; only an empty or missing body falls back to
            // getResponseBodyAsString.
            byte[] resBody = getMethod.getResponseBody();
            if (null != resBody && 0 != resBody.length) {
                responseXml = new String(resBody, UTF_8);
            }
            else {
                responseXml = getMethod.getResponseBodyAsString();
            }
            String[][] params1 = { {"url", url}, {"response xml", responseXml}};

            // 返回结果
            return responseXml;
        } catch (Exception e) {
            
            logger.error("send http request by get error!", e);
            return url;
        } finally {
            // Runs on every exit after the method is created, including the non-200 return.
            if (null != getMethod) {
                getMethod.releaseConnection();
            }
        }
    }

    /**
     * 以POST方式向指定路径发出Http请求
     * 出错时返回null
     * 
     * @param url
     * @param xml 通信内容
     * @return String 通信接口返回内容
     */
    public String sendHttpRequest(String url, String xml){
        String[][] params = { {"url", url}, {"\n xml", xml}};
        // 创建上传
        EntityEnclosingMethod httpMethod = new PostMethod(url);

        // 创建请求数据
        RequestEntity requestEntity = null;
        try {
            // 设置编码
            httpMethod.setRequestHeader(CONTENT_TYPE_NAME, CONTENT_TYPE_VALUE_XML_UTF_8);
  
            requestEntity = new StringRequestEntity(xml, TEXT_XML, UTF_8);
            httpMethod.setRequestEntity(requestEntity);

            // 请求
            int resultCode = httpClient.executeMethod(httpMethod);
            if (HttpStatus.SC_OK != resultCode) {
                String[][] params2 = { {"resuleCode", String.valueOf(resultCode)},
                        {"url", url}, {"xml", xml}};
                logger.error("send http request error! resultCode: " + resultCode + ", url: " + url);
                httpMethod.releaseConnection();
                return null;
            }

            // 获取返回值
            String responseXml = httpMethod.getResponseBodyAsString();
            responseXml = null;
            // A non-empty body is decoded from these bytes as UTF-8; a null or empty array falls
            // back to getResponseBodyAsString.
            byte[] resBody = httpMethod.getResponseBody();
            if (null != resBody && 0 != resBody.length) {
                responseXml = new String(resBody, UTF_8);
            }
            else {
                responseXml = httpMethod.getResponseBodyAsString();
            }
            String[][] params1 = { {"url", url}, {"response xml", responseXml}};

            // 返回结果
            return responseXml;
        } catch (Exception e) {
            logger.error("send http request error!", e);
            // On error null is returned, never the request body, so no failure reads as a reply.
            return null;
        }
    }

    private HttpClient httpClient = null;

    private HttpTools() {
        // With 10 connections per host and 20 in total, an eleventh concurrent request to one host
        // waits until a pooled connection is released.
        MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
        HttpConnectionManagerParams managerParams = connectionManager.getParams();
        managerParams.setConnectionTimeout(CONNECTION_TIME_OUT);
        managerParams.setDefaultMaxConnectionsPerHost(MAX_CONNECTIONS_PER_HOST);
        managerParams.setMaxTotalConnections(MAX_TOTAL_CONNECTIONS);
        httpClient = new HttpClient(connectionManager);
    }
}
