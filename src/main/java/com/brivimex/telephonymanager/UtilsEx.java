/*
 * Wraps a Context to show dialogs and toasts, copy text to the clipboard, hash strings to hex MD5,
 * format millisecond timestamps, and add or look up rows in the "number" table through DBbridge.
 * The area lookup starts at getAreaByNumber, which URL-encodes the number onto a query URL and
 * hands it to HttpGetAsyn. HttpGetAsyn fetches the body on a new thread and strips a fixed prefix
 * from it. Its callback turns the rest into a Bundle with getBundleByJson, adds the number, and
 * sends it to the caller's Handler as message 1.
 */
package com.brivimex.telephonymanager;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class UtilsEx {

    private static final String TAG = "UtilsEx";
    private Context mContext;
    /**
     * Replaced on each addNumber call, so it only holds the row built by the most recent call.
     */
    private ContentValues values;

    public UtilsEx(Context ctx) {
        mContext = ctx;
    }

    public void Alert(String title, String msg, Complete listener, int view) {
        new AlertDialog.Builder(mContext)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.aciton_ok, listener)
                .show();
    }

    /**
     * Turns each top-level key into a string entry, so {"a":1} gives "a" mapped to "1". Null or
     * empty input returns null. Malformed JSON fails in the JSONObject constructor before any put,
     * so it returns an empty Bundle.
     */
    public Bundle ModifyJson(String jsonStr) {
        Bundle bundle = null;
        if (jsonStr != null && !jsonStr.equals("")) {
            bundle = new Bundle();
            try {
                JSONObject json = new JSONObject(jsonStr);
                Iterator<String> it = json.keys();
                String key, val;
                while (it.hasNext()) {
                    key = it.next();
                    val = json.optString(key);
                    Log.i(TAG, key + ":" + val);
                    bundle.putString(key, val);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return bundle;
    }

    public void Toast(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
    }


    public String md5(String string) {
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }

        // Values below 0x10 get a leading zero so every byte gives two characters. For example,
        // byte 0x0A gives "0a" and byte -1 masks to 255 and gives "ff", so a digest always yields
        // 32 lowercase hex characters.
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            if ((b & 0xFF) < 0x10)
                hex.append("0");
            hex.append(Integer.toHexString(b & 0xFF));
        }
        return hex.toString();
    }


    /**
     * 复制一个字符串到剪贴版
     * @param str
     */
    public void cpStr(String str) {
        ClipboardManager cm = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setText(str);
    }

    /**
     * 添加号码
     * @param dBbridge
     * @param number
     * @param area
     * @return values
     */
    public ContentValues addNumber(DBbridge dBbridge, String number, String area) {
        // A new row starts with zero call_count and call_time and stores add_time as the current
        // epoch milliseconds in string form.
        values = new ContentValues();
        values.put("num", number);
        values.put("add_time", String.valueOf(new Date().getTime()));
        values.put("area", area);
        values.put("call_count", 0);
        values.put("call_time", 0);
        long id = dBbridge.insert("number", values);
        // Only a positive id counts as success; the returned values then also carry that id,
        // otherwise the caller gets null.
        if (id > 0) {
            values.put("id", id);
            return values;
        }
        return null;
    }

    /**
     * 根据号码获取归属地
     * @param number
     * @param handlerEx
     */
    public void getAreaByNumber(final String number, final Handler handlerEx) {
        String _api = "https://tcc.taobao.com/cc/json/mobile_tel_segment.htm?tel=";
        // Uri.encode keeps characters such as '+' or spaces in the number from breaking the query
        // string.
        HttpGetAsyn(_api + Uri.encode(number), new Callback() {
            @Override
            public void onRequest(String res) {
                // Runs on the worker thread; handing the result to the Handler moves it to that
                // Handler's looper thread. An empty body sends no message at all.
                if (res != null && !"".equals(res)) {
                    Bundle bundle = UtilsEx.getBundleByJson(res);
                    bundle.putString("number", number);
                    Message msg = handlerEx.obtainMessage();
                    msg.what = 1;
                    msg.setData(bundle);
                    handlerEx.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Every call starts its own thread and returns at once, so the result only arrives through the
     * callback.
     */
    private static void HttpGetAsyn(final String url, final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL _url = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) _url.openConnection();
                    // 设置通用的请求属性
                    conn.setRequestProperty("accept", "*/*");
                    conn.setRequestProperty("connection", "Keep-Alive");
                    conn.setRequestMethod("GET");
                    String line, val = "";

                    // On any status other than 200, val stays empty but the callback is still
                    // called, with "".
                    if (conn.getResponseCode() == 200) {
                        InputStream in = conn.getInputStream();
                        // The body is decoded as GBK, and lines are joined without their line
                        // breaks.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in,"GBK"));
                        while ((line = reader.readLine()) != null) {
                            val += line;
                        }
                        in.close();
                        reader.close();
                    }

                    Log.i(TAG, "val:" + val);
                    if (callback != null) {
                        // Dropping this prefix leaves text that can be parsed as a JSON object.
                        callback.onRequest(val.replace("__GetZoneResult_ = ", ""));
                    }

                } catch (Exception e) {
                    // A bad URL or network error is only printed, and the callback is then never
                    // called.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Works like ModifyJson but trims both keys and values. It is static so the anonymous callback
     * can call it.
     */
    private static Bundle getBundleByJson(String jsonStr) {
        Bundle bundle = null;
        if (jsonStr != null && !jsonStr.equals("")) {
            bundle = new Bundle();
            try {
                JSONObject json = new JSONObject(jsonStr);
                Iterator<String> it = json.keys();
                String key,val;
                while (it.hasNext()) {
                    key = it.next();
                    val = json.optString(key);
                    Log.i(TAG, key+":"+val);
                    bundle.putString(key.trim(),val.trim());
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return bundle;
    }

    public String formatTimeByInt(String time) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // time must be epoch milliseconds in decimal; non-numeric text makes Long.valueOf throw
        // NumberFormatException. With the default time zone set to UTC, "0" formats as 1970-01-01
        // 00:00.
        Date date = new Date(Long.valueOf(time));
        return sdf.format(date);
    }

    public boolean isBlock(DBbridge dBbridge, String number){
        Cursor cursor = dBbridge.query("number",new String[]{"id"},"num=?",new String[]{number},null,null,null);
        // moveToNext is true only if the query returned at least one row, so any stored row with
        // an equal num gives true. The cursor is closed before returning.
        boolean isDuplicate = cursor.moveToNext();
        cursor.close();
        return isDuplicate;
    }
}
