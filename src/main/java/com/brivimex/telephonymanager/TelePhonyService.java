/*
 * Runs in the background, registers PhoneStateEx with the TelephonyManager and acts on the codes
 * it sends to HandlerEx. Code 1 shows a floating window with the carrier text. Code 2 removes that
 * window. Code 3 ends the call through the hidden getITelephony method and then sends code 2. The
 * floating window can be dragged, and the third click asks for it to close. tm, _Number and
 * handlerEx are static and shared with the rest of the class.
 */
package com.brivimex.telephonymanager;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;

//后台服务
public class TelePhonyService extends Service{

    //LOG 标签
    private static final String TAG = "TelePhonyService";
    //电话管理器
    private static TelephonyManager tm;
    //悬浮窗显示的号码信息
    private static String _Number = null;
    //窗口管理器
    WindowManager mWindowManager;
    /**
     * Placement and size of the floating window, also changed while dragging.
     */
    WindowManager.LayoutParams wmParams;
    /**
     * Non-null exactly while the floating window is added to the window manager.
     */
    RelativeLayout  mFloatLayout;//布局
    TextView mFloatView;  //文字
    //计数器
    int closeCount = 0;

    /**
     * Created in onCreate before the listener, which holds it to send codes 1, 2 and 3.
     */
    private static HandlerEx handlerEx;
    private PhoneStateEx phoneStateEx;

    // 结束通话
    private void endTheCall(CharSequence number) {
        Class<TelephonyManager> c = TelephonyManager.class;
        try {
            // getITelephony is reached by reflection; any failure here skips the toast and the
            // close message.
            Method mtd = c.getDeclaredMethod("getITelephony", (Class[])null); //取得反射方法
            mtd.setAccessible(true);
            ITelephony iTelephony = (ITelephony) mtd.invoke(tm, (Object[])null); //调用反射方法
            // Ends the current call.
            iTelephony.endCall();//挂断电话
            Toast.makeText(getApplicationContext(), String.format(getString(R.string.end_call),number), Toast.LENGTH_LONG).show();
            //通知关闭悬浮窗
            Message msg = handlerEx.obtainMessage();
            // Code 2 with no data; getData then yields an empty bundle, so the handler still gets
            // a non-null one.
            msg.what = 2;
            msg.setData(null);
            handlerEx.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //初始化
    @Override
    public void onCreate() {

        // Must exist before PhoneStateEx is built, since the listener keeps this handler.
        handlerEx = new HandlerEx(); //实例化

        tm = (TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE);
        // Kept in phoneStateEx so onDestroy can unregister the same listener.
        tm.listen(phoneStateEx = new PhoneStateEx(getApplicationContext(),handlerEx), PhoneStateListener.LISTEN_CALL_STATE); //监听电话状态变化
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service if it is killed.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // LISTEN_NONE stops call-state callbacks for this listener.
        tm.listen(phoneStateEx, PhoneStateListener.LISTEN_NONE);
        // Removes the floating window only if one is currently shown.
        if(mFloatLayout != null) {
            mWindowManager.removeView(mFloatLayout);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported.
        return null;
    }

    //创建View
    private void onCreateView(){
        // Nothing is shown until a code 1 message has set _Number.
        if(_Number!=null){
            //获取WindowManager
            wmParams = new WindowManager.LayoutParams();
            mWindowManager = (WindowManager)getApplication().getSystemService(Service.WINDOW_SERVICE);
            Log.i(TAG, "mWindowManager:" + mWindowManager);
            //设置wmParams
            wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;  //调用悬浮在窗口之上
            wmParams.format = PixelFormat.RGBA_8888;   //像素格式
            wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;//不可聚焦

            wmParams.gravity = Gravity.LEFT | Gravity.TOP;   //调整悬浮窗口至左上角
            //以屏幕左上角为原点，设置x、y初始值
            wmParams.x = mWindowManager.getDefaultDisplay().getWidth()-106;
            wmParams.y = 90;

            //设置悬浮窗口长宽数据
            wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

            LayoutInflater inflater = LayoutInflater.from(getApplication());
            //获取浮动窗口视图所在布局
            if(mFloatLayout != null) {
                // A window still showing from an earlier result is replaced, not left behind.
                mWindowManager.removeView(mFloatLayout);
            }
            mFloatLayout = (RelativeLayout) inflater.inflate(R.layout.float_main,null);
            //添加mFloatLayout
            mWindowManager.addView(mFloatLayout, wmParams);
            mFloatView = mFloatLayout.findViewById(R.id.phone_num);
            // _Number is non-null here because of the check at the top.
            mFloatView.setText((_Number == null)?"Unkown":_Number);
            mFloatLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Centres the view under the finger, e.g. rawX 500 with a 200-pixel-wide view
                    // gives x = 400.
                    wmParams.x = (int) event.getRawX() - mFloatView.getMeasuredWidth()/2;
                    wmParams.y = (int) (event.getRawY() - mFloatView.getMeasuredHeight()/2 -25);//25是系统状态栏的高度
                    Log.i(TAG, "X:"+wmParams.x+" Y:"+wmParams.y);
                    mWindowManager.updateViewLayout(mFloatLayout, wmParams); //刷新显示
                    // Returning false lets the click listener still receive taps.
                    return false;
                }
            });
            mFloatLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeCount++;
                    // The third click sends code 2, which removes the window and clears _Number.
                    if(closeCount>=3){
                        //关闭
                        Message m = handlerEx.obtainMessage();
                        m.what = 2;
                        m.setData(null);
                        handlerEx.sendMessage(m);
                    }
                }
            });
        }
    }

    public class HandlerEx extends Handler{
        @Override
        public void handleMessage(Message msg) {
            // Any message restarts the click count for closing.
            closeCount = 0;
            Bundle b = msg.getData();
            switch (msg.what){
                case 1:
                    // The overlay is shown only when the bundle carries "carrier".
                    if(b.containsKey("carrier")){
                        _Number = b.getString("carrier");
                        onCreateView();
                    }
                    break;
                case 2:
                    // Clearing _Number and mFloatLayout keeps later checks from removing a window
                    // twice.
                    if(mFloatLayout != null){
                        //移除悬浮窗口
                        _Number = null;
                        mWindowManager.removeView(mFloatLayout);
                        mFloatLayout = null;
                    }
                    Log.i(TAG, "关闭:");
                    break;
                case 3:
                    Log.i(TAG, "挂断:"+b.getCharSequence("Number"));
                    // Code 3 hangs up the number passed under "Number".
                    endTheCall(b.getCharSequence("Number"));
                    break;
            }
        }
    }
}
