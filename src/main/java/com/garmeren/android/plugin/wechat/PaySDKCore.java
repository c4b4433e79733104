/*
 * Implements the PayCore contract for WeChat Pay. pay() starts a background thread that builds a
 * signed parameter set in key order, posts it as XML to the unified-order endpoint and parses the
 * XML reply into a map. If both return_code and result_code are SUCCESS, it builds a second signed
 * PayReq from the reply and sends it through the shared IWXAPI on the UI thread. Otherwise it
 * delivers the failure. The final result arrives later through the static callback installed on
 * BaseWXPayEntryActivity. The fields set in pay() are read by the thread, the callbacks and
 * deliver(), so a second pay() call overwrites them.
 */
package com.garmeren.android.plugin.wechat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.common.pay.PayCallback;
import com.garmeren.android.common.pay.PayCore;
import com.garmeren.android.common.pay.PayEntry;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.CodeUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * implement WeChat Pay Interface
 */
public class PaySDKCore implements PayCore {
    private final static String TAG = "WechatPaySDKCore";

    /**
     * Activity from the latest pay() call, used for meta-data lookup, runOnUiThread and the
     * package name used in signing.
     */
    private Activity mActivity;
    private String outTradeId;

    private PayCallback payCallback;
    /**
     * Stays null until a prepay succeeds, so failure bundles carry a null prepay_id.
     */
    private String prepayId;
    private IWXAPI wxapi;

    @Override
    public boolean beInstalled(Activity activity) {
        String appid = SystemUtil.getApplicationMetaData(activity, "WECHAT_APP_ID");
        IWXAPI wxapi;
        // Reuses the IWXAPI cached in the static BaseWXEntryActivity.wxapi, and creates and
        // registers one only when none is cached, so every caller shares one instance.
        if (BaseWXEntryActivity.wxapi != null) {
            wxapi = BaseWXEntryActivity.wxapi;
        } else {
            wxapi = WXAPIFactory.createWXAPI(activity, appid, true);
            wxapi.registerApp(appid);
            BaseWXEntryActivity.wxapi = wxapi;
        }

        return wxapi.isWXAppInstalled();
    }

    @Override
    public void pay(final Activity act, final PayEntry entry, final PayCallback callback) {
        this.mActivity = act;
        this.payCallback = callback;
        this.outTradeId = entry.orderID;

        // The prepay request uses OkHttp's blocking execute(), so it must run off the main thread.
        new Thread() {

            @Override
            public void run() {
                //prepay
                final Map<String, String> prepayOrderMap = getPrepayOrder(entry.amount, entry.description, entry.orderID);

                // Null means the request, the read or the XML parse failed, because getPrepayOrder
                // catches every exception and returns null.
                if (prepayOrderMap != null) {
                    if (BaseWXEntryActivity.wxapi != null) {
                        wxapi = BaseWXEntryActivity.wxapi;
                    } else {
                        String appid = SystemUtil.getApplicationMetaData(mActivity, "WECHAT_APP_ID");
                        wxapi = WXAPIFactory.createWXAPI(mActivity, appid, true);
                        wxapi.registerApp(appid);
                        BaseWXEntryActivity.wxapi = wxapi;
                    }

                    // A missing return_code or result_code key fails this test just as a
                    // non-SUCCESS value does.
                    if (prepayOrderMap != null &&
                            prepayOrderMap.containsKey("return_code") && "SUCCESS".equals(prepayOrderMap.get("return_code")) &&
                            prepayOrderMap.containsKey("result_code") && "SUCCESS".equals(prepayOrderMap.get("result_code"))) {
                        prepayId = prepayOrderMap.get("prepay_id");
                        final PayReq req = new PayReq();
                        req.appId = prepayOrderMap.get("appid");
                        req.partnerId = prepayOrderMap.get("mch_id");
                        req.prepayId = prepayOrderMap.get("prepay_id");
                        req.nonceStr = prepayOrderMap.get("nonce_str");
                        // Seconds since the epoch as a string, so 1700000000123 ms becomes
                        // "1700000000".
                        req.timeStamp = System.currentTimeMillis() / 1000 + "";
                        req.packageValue = "Sign=WXPay";

                        // The TreeMap keeps keys in ascending order (appid, noncestr, package,
                        // partnerid, prepayid, timestamp), which getSignString needs for a stable
                        // signature string; the values must match the PayReq fields set above.
                        SortedMap<String, Object> paramMap = new TreeMap<>();
                        paramMap.put("noncestr", prepayOrderMap.get("nonce_str"));
                        paramMap.put("prepayid", prepayOrderMap.get("prepay_id"));
                        paramMap.put("appid", prepayOrderMap.get("appid"));
                        paramMap.put("package", "Sign=WXPay");
                        paramMap.put("partnerid", prepayOrderMap.get("mch_id"));
                        paramMap.put("timestamp", req.timeStamp);

                        String signString = getSignString("UTF-8", paramMap);
                        req.sign = signString;

                        // sendReq is posted to the UI thread of the stored activity.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                wxapi.sendReq(req);
                            }
                        });
                    } else {
                        // err_code may be absent from the reply, in which case the callback
                        // receives a null code.
                        notifyPrepayFailure(prepayOrderMap.get("err_code"));
                    }
                } else {
                    notifyPrepayFailure(null);
                }
            }
        }.start();

        // Static and overwritten on every pay(), so only the latest order's instance receives the
        // result, which it forwards unchanged to deliver().
        BaseWXPayEntryActivity.callback = new BaseWXPayEntryActivity.WechatPayCallback() {
            @Override
            public void callback(int ret, String code) {
                deliver(ret, code);
            }
        };
    }

    /**
     * Always reports ret 0 and posts to the UI thread, matching the thread on which results from
     * the entry activity arrive.
     */
    private void notifyPrepayFailure(final String code) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                deliver(0, code);
            }
        });
    }

    /** Hands the result to the caller with the order's prepay and trade ids. */
    private void deliver(int ret, String code) {
        // With no callback the result is dropped silently.
        if (payCallback != null) {
            Bundle extra = new Bundle();
            extra.putString("prepay_id", prepayId);
            extra.putString("out_trade_id", outTradeId);
            payCallback.payCallback(ret, code, extra);
        }
    }

    private Map<String, String> getPrepayOrder(float amount, String description, String orderId) {
        // The amount is scaled by 100 before formatting with the pattern "0", so 12.5 is passed in
        // as 1250.0.
        String totalFee = Util.parseDouble(100 * amount, "0");

        SortedMap<String, Object> paramMap = new TreeMap<>();
        paramMap.put("appid", SystemUtil.getApplicationMetaData(mActivity, "WECHAT_APP_ID"));
        paramMap.put("mch_id", AppConfiguration.get().wxMchId);
        paramMap.put("nonce_str", Util.getUnique());
        paramMap.put("body", description);
        paramMap.put("out_trade_no", orderId);
        paramMap.put("input_charset", "UTF-8");
        paramMap.put("total_fee", "" + totalFee);
        paramMap.put("spbill_create_ip", AppConfiguration.get().st_ip);
        paramMap.put("trade_type", "APP");
        paramMap.put("notify_url", AppConfiguration.get().wxMchNotifyUrl);

        // The signature covers every non-empty parameter and is added only afterward, and
        // getSignString skips a "sign" key in any case.
        String signString = getSignString("UTF-8", paramMap);
        paramMap.put("sign", signString);

        // The XML comes from the same sorted map and now includes sign.
        String paramXml = getParamXml(paramMap);

        // A new client is built per request, with a 3-second limit each for connect, read and
        // write.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(3000, TimeUnit.MILLISECONDS)
                .readTimeout(3000, TimeUnit.MILLISECONDS)
                .writeTimeout(3000, TimeUnit.MILLISECONDS).build();

        RequestBody rbody = RequestBody.create(MediaType.parse("text/xml;charset=UTF-8"), paramXml);
        Request preRequest = new Request.Builder().url("https://api.mch.weixin.qq.com/pay/unifiedorder")
                .post(rbody).build();
        ResponseBody body = null;
        Map<String, String> map = null;
        // Any failure is printed and leaves map null, which pay() treats as a prepay failure.
        try {
            Response preResponse = client.newCall(preRequest).execute();

            body = preResponse.body();
            String preResult = body.string();
            CLog.i(TAG, "Result : \n" + preResult);

            map = convertXML2Map(preResult);

        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing the body in finally releases the connection even when reading or parsing
            // throws.
            if (body != null) {
                body.close();
            }
        }
        return map;
    }

    private Map<String, String> convertXML2Map(String xml) throws Exception {
        // Removes CDATA wrappers so values become plain text. "<![CDATA[SUCCESS]]>" loses "<!",
        // then "[", then "CDATA", then "]]>", leaving "SUCCESS".
        xml = xml.replaceAll("<!", "").replaceAll("\\[", "").replaceAll("CDATA", "").replaceAll("]]>", "");

        Map<String, String> orderMap = new HashMap<>();

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        // getBytes() uses the platform default charset.
        Document document = builder.parse(new ByteArrayInputStream(xml.getBytes()));
        Element root = document.getDocumentElement();

        // Only direct children of the root are read. Nested elements contribute their combined
        // text, and a repeated tag keeps its last value.
        NodeList nodeList = root.getChildNodes();

        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element) node;

                orderMap.put(element.getNodeName(), element.getTextContent());
                CLog.i(TAG, element.getTagName() + " = " + element.getTextContent());
            }
        }

        return orderMap;
    }

    /**
     * Joins "k=v&" for each entry in ascending key order, skipping null or empty values and the
     * keys sign and key, then appends the merchant key, hashes the result with MD5 and uppercases
     * it. For example, {appid=a, body=""} yields "appid=a&key=…" before hashing.
     */
    private String getSignString(String characterEncoding, SortedMap<String, Object> parameters) {
        StringBuffer sb = new StringBuffer();
        Set<Map.Entry<String, Object>> es = parameters.entrySet();
        Iterator<Map.Entry<String, Object>> it = es.iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> entry = it.next();
            String k = (String) entry.getKey();
            Object v = entry.getValue();
            if (null != v && !"".equals(v)
                    && !"sign".equals(k) && !"key".equals(k)) {
                sb.append(k + "=" + v + "&");
            }
        }
        // The merchant key is obtained from CodeUtil.decodeSecret, using a string built around the
        // app's package name and the configured wxMchKey, and always comes last.
        sb.append("key=" + CodeUtil.decodeSecret("SECRET_PREFIX_PLACEHOLDER" + mActivity.getPackageName() + "SECRET_SUFFIX_PLACEHOLDER", AppConfiguration.get().wxMchKey));
        String sign = CodeUtil.getEncodedMD5(sb.toString()).toUpperCase();

        return sign;
    }

    /**
     * Wraps each entry as <k>v</k>, in key order, inside a single <xml> element.
     */
    private String getParamXml(SortedMap<String,Object> paramMap){
        StringBuffer sb = new StringBuffer("<xml>");
        Set<Map.Entry<String, Object>> es = paramMap.entrySet();
        Iterator<Map.Entry<String, Object>> it = es.iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> entry = it.next();
            String k = entry.getKey();
            Object v = entry.getValue();
            sb.append("<" + k + ">" + v + "</" + k + ">");
        }
        sb.append("</xml>");
        return sb.toString();
    }

    /**
     * Empty because the payment result comes back through BaseWXPayEntryActivity's callback, not
     * through onActivityResult.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Nothing is released here, and the static callback and cached IWXAPI remain set.
     */
    @Override
    public void destroy() {

    }
}
