/*
 * Turns call-state changes into messages for the service's HandlerEx. Idle and off-hook send code
 * 2 to close the overlay. Ringing from a listed number raises its call_count, records call_time
 * and sends code 3 to hang up. Ringing from any other number starts an HTTP lookup on a new
 * thread. The JSON reply becomes a Bundle that is sent as code 1 with a "carrier" entry. All
 * fields are static, so each new instance overwrites the context, handler and helpers that every
 * instance uses.
 */
package com.brivimex.telephonymanager;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

//继承 手机状态监听类
public class PhoneStateEx extends PhoneStateListener {
    private static final String TAG = "PhoneStateEx";

    /**
     * Static: the constructor reassigns these, so the latest instance's values serve all
     * instances.
     */
    private static Context mContext; //上下文
    private static TelePhonyService.HandlerEx handlerEx; //用于消息传递
    /**
     * The incoming number is URI-encoded and appended to this address.
     */
    private static String _api = "https://tcc.taobao.com/cc/json/mobile_tel_segment.htm?tel="; //API接口
    private static Bundle bundle = null;
    /**
     * Shared field reused by the synchronous sends; the network callback builds its own local
     * messages.
     */
    private static Message msg;
    private static DBbridge dBbridge;
    private static UtilsEx utilsEx;//用于操作数据

    public PhoneStateEx(Context c, TelePhonyService.HandlerEx ex)
    {
        mContext = c;
        handlerEx = ex;
        dBbridge = new DBbridge(mContext);
        utilsEx = new UtilsEx(mContext);
    }

    public void onCallStateChanged(int state, String incomingNumber)
    {
        //打包好Numer，后面要用
        Bundle t = new Bundle();
        // Stored under "Number", the key the service reads when ending a call.
        t.putCharSequence("Number",incomingNumber);
        //监听各种状态
        switch (state)
        {
            case TelephonyManager.CALL_STATE_IDLE: //挂机
                // Idle sends code 2, which removes the overlay if one is shown.
                msg = handlerEx.obtainMessage();
                msg.what = 2;
                msg.setData(t);
                handlerEx.sendMessage(msg);
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                Log.i(TAG,"来电号码:"+incomingNumber);
                //判断电话是否为 黑名单
                if(utilsEx.isBlock(dBbridge,incomingNumber)){
                    // The count and time (epoch milliseconds) are updated before the hang-up
                    // request is sent.
                    dBbridge.execSQL("update number set call_count = call_count+1 , call_time=? where num=?", new Object[]{new Date().getTime(), incomingNumber});
                    msg = handlerEx.obtainMessage();
                    msg.what = 3;
                    msg.setData(t);
                    handlerEx.sendMessage(msg);
                }else{
                    //拼接api与number
                    HttpGetAsyn(_api+Uri.encode(incomingNumber), new Callback() {
                        @Override
                        public void onRequest(String res) {
                            // An empty reply, which a non-200 response or an empty body produces,
                            // sends nothing.
                            if (res != null && !"".equals(res)) {
                                //解析JSON
                                Bundle bundle = getBundleByJson(res);
                                //判断是否包含 地区
                                if(bundle.containsKey("carrier")){
                                    //添加MSG 内容
                                    Message msg = handlerEx.obtainMessage();
                                    msg.what = 1;
                                    msg.setData(bundle);
                                    //传递
                                    handlerEx.sendMessage(msg);
                                }else{
                                    bundle = new Bundle();
                                    bundle.putString("carrier","地区:未知");
                                    Message msg = handlerEx.obtainMessage();
                                    msg.what = 1;
                                    msg.setData(bundle);
                                    //传递
                                    handlerEx.sendMessage(msg);
                                }
                            }
                        }
                    });
                }
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                msg = handlerEx.obtainMessage();
                msg.what = 2;
                msg.setData(t);
                handlerEx.sendMessage(msg);
                break;
            default:
                Log.i(TAG, "default");
                break;
        }
        // Passes the event on to the base listener after handling it.
        super.onCallStateChanged(state, incomingNumber);
    }

    //Http 异步请求
    private static void HttpGetAsyn(final String url,final Callback callback) {
        // Each request gets its own thread, and the callback runs on that thread, not the main
        // one.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL _url = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) _url.openConnection();
                    conn.setRequestProperty("accept", "*/*");
                    conn.setRequestProperty("connection", "Keep-Alive");
                    conn.setRequestMethod("GET");
                    String val = "";
                    // Any status other than 200 leaves val empty, and the callback then receives
                    // "".
                    if (conn.getResponseCode() == 200) {
                        InputStream in = conn.getInputStream();
                        // The body is decoded as GBK.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "GBK"));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // Lines are joined without separators.
                            val += line;
                        }
                        in.close();
                        reader.close();
                    }
                    Log.i(TAG,"val:"+val);
                    if (callback != null) {
                        // Strips the leading "__GetZoneResult_ = " so the rest can be parsed as
                        // JSON, e.g. "__GetZoneResult_ = {...}" becomes "{...}".
                        callback.onRequest(val.replace("__GetZoneResult_ = ",""));
                    }
                } catch (Exception e) {
                    // Any failure is printed and the callback is never called.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    //JSON 解析
    private static Bundle getBundleByJson(String str){
        // Stays null only for null or empty input; invalid JSON returns the empty bundle created
        // before parsing.
        Bundle bundle = null;
        try{
            if(str!=null && !str.equals("")){
                bundle = new Bundle();
                JSONObject json = new JSONObject(str); //JSON 解析类

                for(Iterator<String> iter = json.keys();iter.hasNext();) {
                    String key = iter.next(); //得到key
                    // optString turns any value type into a string.
                    String val = json.optString(key); //得到key对应的值
                    Log.i(TAG,key+":"+val);
                    // Every top-level key is copied with its key and value trimmed.
                    bundle.putString(key.trim(),val.trim());
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
        return bundle;
    }
}
