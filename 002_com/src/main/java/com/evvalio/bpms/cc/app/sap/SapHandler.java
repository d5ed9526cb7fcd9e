/*
 * Opens authenticated HTTP connections for the rfcName stored in a CCModel, and probes that
 * endpoint from a properties string. getConnection is shared by fromInner and test: it builds the
 * URL and Basic credentials, sets timeouts and headers, and connects. test then posts a
 * one-element getmeta body and reports whether the status was 200.
 */
package com.evvalio.bpms.cc.app.sap;

import com.evvalio.bpms.cc.app.Base64;
import com.evvalio.bpms.cc.connector.HandlerAbst;
import com.evvalio.bpms.cc.model.CCModel;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class SapHandler extends HandlerAbst
{
    /**
     * The eagerly built sole instance; the private constructor blocks any other, and getInstance
     * returns this one.
     */
    private static SapHandler handler = new SapHandler();

    public static final String CHARSET = "UTF-8";

    private SapHandler()
    {

    }

    public static SapHandler getInstance()
    {
        return SapHandler.handler;
    }

    @Override
    protected Object fromInner(final CCModel model) throws MalformedURLException, IOException
    {
        // Returns the connected URLConnection without writing to it.
        return getConnection(model);
    }
    
    /**
     * 生成SAP指定rfc对应URLConnection
     * 
     * @param ccModel
     * @throws IOException
     * @throws MalformedURLException
     */
    public URLConnection getConnection(final CCModel ccModel) throws MalformedURLException, IOException
    {
        final String url = ccModel.optString(SapProfile.PROFILE_HTTPURL);
        final String username = ccModel.optString("user");
        final String password = ccModel.optString("password");
        final String rfcName = ccModel.optString(SapProfile.PROFILE_RFCNAME);

        // Milliseconds: 60 seconds to connect, 10 minutes to read.
        final int connectTimeout = 60000;
        final int readTimeout = 600000;

        // The UTF-8 bytes of user:password are Base64-encoded for the Basic Authorization header.
        final String userAndPass = Base64.encodeBytes((username + ":" + password).getBytes(CHARSET));

        // rfcName is URL-encoded into the path, so "Z FN" gives /getmeta/Z+FN.
        URLConnection conn = (new URL(url + "/getmeta/" + URLEncoder.encode(rfcName, CHARSET))).openConnection();
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        conn.setUseCaches(false);
        // doOutput and the request headers must be set before connect(); once connected,
        // URLConnection rejects these changes.
        conn.setDoOutput(true);
        conn.setDoInput(true);

        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
        conn.setRequestProperty("Authorization", "Basic " + userAndPass);

        conn.connect();
        return conn;
    }

    @Override
    public boolean test(final String id, final String properties) throws Exception
    {
        final CCModel ccModel = new CCModel();
        ccModel.setProperties(properties);

        final String rfcName = ccModel.optString(SapProfile.PROFILE_RFCNAME);

        URLConnection conn = getConnection(ccModel);

        OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), CHARSET);
        // The rfcName becomes the element name, so "Z_FN" gives <Z_FN type="getmeta"/>.
        String strRequest = "<" + rfcName + " type=\"getmeta\"/>";
        writer.write(strRequest);
        writer.flush();
        // Closing the writer completes the body before the response code is read.
        writer.close();
        writer = null;

        // 200 returns true, and any other status returns false. A connection that is not HTTP also
        // returns false. Connection and read errors are thrown.
        if (conn instanceof HttpURLConnection)
        {
            HttpURLConnection hc = (HttpURLConnection) conn;
            int rc = hc.getResponseCode();
            hc.disconnect();

            if (rc == HttpURLConnection.HTTP_OK)
            {
                return true;
            }
            else
            {
                return false;
            }
        }

        return false;

    }

}
