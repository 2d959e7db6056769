/*
 * Application-wide setup done once when the process starts. onCreate sets VM heap hints, resets
 * the font configuration to defaults, and binds PhoneService, whose instance is published in
 * Constants.phoneService only once the connection callback runs. It creates the SQLite database on
 * the first run only, loads the country code table from assets and copies an asset image to
 * external storage. Country codes are read once into a list and a map keyed on the first column;
 * getCountryCodeIndex relies on that load having happened, which onCreate ensures.
 */
package com.velberen.vvipphone;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;

import com.velberen.vvipphone.bean.CountryCode;
import com.velberen.vvipphone.service.PhoneService;
import com.vv.common.Common;
import com.vv.common.Constants;
import com.vv.db.SqliteCreate;

import dalvik.system.VMRuntime;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class MyApplication extends Application {	//应用程序类,每个应用程序只创建一个
    private static final float TARGET_HEAP_UTILIZATION = 0.75f;	//堆内存使用百分比
    /**
     * 8 * 1024 * 1024 = 8,388,608 bytes, the minimum heap size handed to the VM.
     */
    final int HEAP_SIZE = 8*1024*1024;	//最小堆内存大小

    private ArrayList<CountryCode> countryCodeList;
    private HashMap<String, CountryCode> countryCodeIndex;

    @Override
    public void onCreate() {
        super.onCreate();

        //设置堆内存信息
        VMRuntime.getRuntime().setMinimumHeapSize(HEAP_SIZE);
        VMRuntime.getRuntime().setTargetHeapUtilization(TARGET_HEAP_UTILIZATION);

        //设置字体大小
        setFontSize();

        startService(); //启动服务

        //数据库创建
        creatDB();

        //获取国家代码表
        getCountryCodeList();

        try {
            Common.assetsDataToSD("vv.png",
                    "/mnt/sdcard/VV/pic/vv.png", this);//assets文件夹下载
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void setFontSize() {
        //设置字体
        Resources res = getResources();
        // A Configuration set to defaults has font scale 1.0, so applying it overrides the user's
        // system font size for this app's resources.
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    private void startService() {
        Intent intent = new Intent(this, PhoneService.class);
        // Binding is asynchronous: Constants.phoneService stays null until onServiceConnected
        // runs, so code using it right after startup must allow for null.
        bindService(intent, phoneServiceConn, BIND_AUTO_CREATE); //绑定服务
    }

    protected ServiceConnection phoneServiceConn = new ServiceConnection() {//与service通讯

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Binders of any other type are ignored and leave Constants.phoneService unchanged.
            if (service instanceof PhoneService.MyBinder) {
                PhoneService.MyBinder binder = (PhoneService.MyBinder) service;
                // 获得服务
                Constants.phoneService = binder.getService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Stops the service's interface thread and clears the global so later callers see that
            // the service is gone.
            if(Constants.phoneService != null){
                Constants.phoneService.stopItfThread();
                Constants.phoneService = null;
            }
        }

    };

    private void creatDB(){
        SharedPreferences sp = getSharedPreferences("SETTING_PREFERENCE",
                MODE_PRIVATE);

        // Defaults to true, so only a first run creates the database; if creation throws, the flag
        // is never set to false and the next launch retries.
        Boolean isFirst = sp.getBoolean("DB_OPERATION_ALL", true);	//是否需要创建数据库

        if (isFirst) {
            SqliteCreate sqliteCreate = new SqliteCreate(this, "vvclient.db");
            SQLiteDatabase db = sqliteCreate.getWritableDatabase();	//sqlite库打开后应该要关闭,否则造成内存泄露

            db.close();
            sqliteCreate.close();

            sp.edit().putBoolean("DB_OPERATION_ALL", false).commit();
        }
    }

    public ArrayList<CountryCode> getCountryCodeList() {

        if(countryCodeList == null){
            countryCodeList = new ArrayList<CountryCode>();
            countryCodeIndex = new HashMap<String, CountryCode>();
            try (BufferedReader bufReader = new BufferedReader(new InputStreamReader( getResources().getAssets().open("country.txt") ))) {
                String line="";
                while((line = bufReader.readLine()) != null){
                    // Each line must hold at least four tab-separated fields; a shorter line
                    // throws, ends loading and keeps the entries read so far.
                    String[] temp = line.split("\t");
                    CountryCode cc = new CountryCode(temp[0], temp[1], temp[2], temp[3]);
                    countryCodeList.add(cc);
                    // A duplicate first field replaces the earlier map entry, while both entries
                    // stay in the list.
                    countryCodeIndex.put(temp[0], cc);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return countryCodeList;
    }

    public CountryCode getCountryCodeIndex(String key){
        // Returns null for an unknown key.
        return countryCodeIndex.get(key);
    }
}
