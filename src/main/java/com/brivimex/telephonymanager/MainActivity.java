/*
 * Shows the blocked numbers stored in the "number" table as a list, and lets the user add and
 * delete entries. Adding runs through a dialog whose text goes to utilsEx.getAreaByNumber together
 * with HandlderEx. That handler reacts to message code 1, which carries "number" and "carrier". It
 * checks for duplicates, inserts the row and appends it to the shown list. Deleting relies on _id
 * and _pos, which are set by a row click and read by the delete menu item. arrayList is the
 * adapter's data, so every change to it is followed by notifyDataSetChanged. Startup also launches
 * TelePhonyService, which does the call watching.
 */
package com.brivimex.telephonymanager;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends AppCompatActivity {
    //数据库操作类
    private DBbridge dBbridge;
    //处理数据
    private UtilsEx utilsEx;
    //LOG 标签
    private static final String TAG = "TelePhonyLog";
    //环境
    private Context mContext;
    /**
     * Bound to arrayList; the list only refreshes after notifyDataSetChanged is called.
     */
    private SimpleAdapter adapter;
    //仓库
    private ArrayList<Map<String, String>> arrayList;
    private ListView listView;
    //用于传递数据
    private HandlderEx handlder;
    //当前选择的ID
    private int _id = -1;
    //当前选中的位置
    private int _pos = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        this.mContext = this; //得到 活动的上下文
        // These helpers must exist before init, because readlist and the handler both use them.
        dBbridge = new DBbridge(mContext);//初始化数据库操作类
        utilsEx = new UtilsEx(mContext);//初始化处理类
        // Created on the main thread, so the messages it handles run on the UI thread and may
        // touch the adapter.
        handlder = new HandlderEx(); //初始化用于传递数据的操作类
        toolbar.setNavigationIcon(R.mipmap.ic_launcher); //更改Toolbar 图标

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Inflated on each click, so every dialog gets a fresh, empty EditText.
                final View phone_view = LayoutInflater.from(mContext).inflate(R.layout.add_phone_view, null);//添加电话号码的视图IU
                new AlertDialog.Builder(mContext).setTitle(getString(R.string.add_number)).setView(phone_view).setPositiveButton(R.string.aciton_ok, new Complete() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.i(TAG,"ok");
                        EditText et = phone_view.findViewById(R.id.add_num);
                        // Only non-blank input triggers the lookup; the text is passed on
                        // untrimmed.
                        if(et.getText().toString() != null && !et.getText().toString().trim().equals("")){
                            //调用添加方法
                            utilsEx.getAreaByNumber(et.getText().toString(),handlder);
                        }
                    }
                }).setNegativeButton(R.string.aciton_no,null).show();

            }
        });

        // Runs after the toolbar and button are set up, loading the list and starting the service.
        init();
    }

    private void init(){

        this.readlist();
        //开启后台服务
        Intent intent = new Intent();
        intent.setAction("com.test.testtelephonemanager.TelePhonyService");
        intent.setPackage(getPackageName());
        // The explicit class is what selects the service; the action string plays no part once a
        // component is set.
        intent.setClass(mContext, TelePhonyService.class);
        // Called on each onCreate; the service returns START_STICKY.
        startService(intent);
    }

    /**
     * 得到 Listview 数据
     */
    private void readlist(){

        // Column order here fixes the getString indexes below (0 id, 1 num, 2 area, 3 add_time);
        // "65535" is the row limit.
        Cursor c = dBbridge.query("number", new String[]{"id","num","area","add_time"},null,null,null,null,"65535");
        this.arrayList = new ArrayList<>();
        while (c.moveToNext()){
            String id = c.getString(0);
            String num = c.getString(1);
            String area = c.getString(2);
            String add_time = c.getString(3);//显示格式化时间
            // The stored add_time is turned into display text before the row is built.
            add_time = utilsEx.formatTimeByInt(add_time);
            Log.i(TAG,"id:"+id+" number:"+num+" area:"+area+" add_time:"+add_time);
            Map<String, String> item = new HashMap<>();
            item.put("id",id);
            item.put("num",num);
            item.put("area",area);
            item.put("add_time",add_time);
            this.arrayList.add(item);
        }
        c.close();
        String[] froms = {"id","num","area","add_time"};
        // froms and the id array pair up by position: "id" to list_id, "num" to list_number, and
        // so on.
        adapter = new SimpleAdapter(mContext,arrayList,R.layout.list_items,froms,new int[]{R.id.list_id, R.id.list_number, R.id.list_area, R.id.list_time});
        listView = findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                _pos = position;
                TextView tv = view.findViewById(R.id.list_id);
                // The database id is read from the row's id text, because SimpleAdapter reports
                // the row position as the id argument.
                _id =  Integer.valueOf(tv.getText().toString());
                Log.i(TAG,"onItemSelected:"+position+" id:"+id);
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                TextView tv = view.findViewById(R.id.list_id);
                int i = Integer.valueOf(tv.getText().toString());
                Log.d(TAG,"setOnLongClickListener:"+i);
                // Only rows with a positive database id are looked up.
                if(i>0){
                    Cursor c = dBbridge.query("number", new String[]{"call_count","call_time"},"id=?",new String[]{String.valueOf(i)},null,null,null);
                    Log.d(TAG,"setOnLongClickListener:"+c);
                    if(c.moveToNext()){
                        String count = c.getString(0);
                        // The toast appears only if the number has been blocked at least once,
                        // showing the count and the last blocked time.
                        if(Integer.valueOf(count)>0){
                            String time = c.getString(1);
                            time = utilsEx.formatTimeByInt(time);
                            utilsEx.Toast(String.format(getString(R.string.block_tip,count)+time));
                        }
                    }
                    c.close();
                }
                // Returns false, leaving the long press unconsumed.
                return false;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_del) {
            if(this._id>0){
                // _pos picks the row whose number is shown in the confirmation text.
                Map<String,String> map = this.arrayList.get(_pos);
                Log.d(TAG,map.get("num"));
                new AlertDialog.Builder(this).setTitle(getString(R.string.del_title)).setMessage(String.format(getString(R.string.del_text),map.get("num"))).setPositiveButton(R.string.aciton_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // delete reports the number of rows removed; the local list changes only
                        // if at least one went.
                        if(dBbridge.delete("number","id=?",new String[]{String.valueOf(_id)})>0){
                            utilsEx.Toast(getString(R.string.del_ok));
                            // Removing at the same index keeps arrayList in step with the table.
                            arrayList.remove(_pos);
                            adapter.notifyDataSetChanged();
                            //已删除，清除选中状态
                            _id = -1;
                            _pos = -1;
                        }else{
                            utilsEx.Toast(getString(R.string.del_fail));
                        }

                    }
                }).setNegativeButton(R.string.aciton_no,null).show();
            }
            return true;
        }else if(id == R.id.action_about) {

            PackageManager pm = getPackageManager();
            try {
                // The version shown in the about box comes from the installed package; a lookup
                // failure only prints the trace.
                String versionName = pm.getPackageInfo(this.getPackageName(),0).versionName;
                String msg = "©2016 appmaker.example Rights Reserved.\n版本:V"+versionName;
                utilsEx.Alert(getString(R.string.action_about),msg ,null,0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            return true;
        }else if(id == R.id.action_update) {

            // Opens the update address from resources in whatever app handles ACTION_VIEW.
            Uri u = Uri.parse(getString(R.string.update_url));
            Intent it = new Intent(Intent.ACTION_VIEW,u);
            startActivity(it);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the database helper created in onCreate.
        dBbridge.close();
    }


    //用于传递数据
    public class HandlderEx extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Only code 1 is handled; other codes are ignored.
            if (msg.what == 1) {
                //传递数据
                Bundle b = msg.getData();
                // A number already stored is reported instead of inserted twice.
                if(utilsEx.isBlock(dBbridge,b.getString("number"))){
                    utilsEx.Toast(getString(R.string.is_exist));
                }else{
                    // addNumber returns the inserted row's values, or null; a row is appended to
                    // the list only when values come back.
                    ContentValues values = utilsEx.addNumber(dBbridge,b.getString("number"),b.getString("carrier"));
                    if(values!=null){
                        Map<String, String> item = new HashMap<>();
                        item.put("id",values.getAsString("id"));
                        item.put("num",values.getAsString("num"));
                        item.put("area",values.getAsString("area"));
                        item.put("add_time",utilsEx.formatTimeByInt(values.getAsString("add_time")));
                        arrayList.add(item);
                        adapter.notifyDataSetChanged();
                        utilsEx.Toast(getString(R.string.add_ok));
                    }
                }
            }
        }
    }
}
