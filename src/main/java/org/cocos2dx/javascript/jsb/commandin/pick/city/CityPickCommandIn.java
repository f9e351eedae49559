/*
 * Shows a two-level province and city wheel for the JS cityPicker command and replies with the
 * chosen names. It reads the list from an asset, finds the default indexes by loose name matching,
 * wraps the data in a CascadeCommandIn and hands it to CascadePicker; the listener turns the
 * chosen indexes back into names. A failed asset read replies with failure and no picker appears.
 */
package org.cocos2dx.javascript.jsb.commandin.pick.city;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.cocos2dx.javascript.BombApplication;
import org.cocos2dx.javascript.jsb.commandin.pick.cascade.CascadeCommandIn;
import org.cocos2dx.javascript.jsb.commandin.pick.cascade.CascadeData;
import org.cocos2dx.javascript.jsb.commandin.pick.cascade.CascadePickListener;
import org.cocos2dx.javascript.jsb.commandin.pick.cascade.CascadePicker;
import org.cocos2dx.javascript.jsb.core.BaseCommandIn;
import org.cocos2dx.javascript.util.FreeUtil;
import org.cocos2dx.javascript.util.GsonUtil;
import org.cocos2dx.javascript.util.JsbLogUtil;
import org.cocos2dx.javascript.util.StringUtil;

/**
 * 城市选择：省、市两级滚轮，数据来自 assets/city.json，借用级联选择器显示。
 */
public class CityPickCommandIn extends BaseCommandIn {

    /**
     * 省、市数据文件（CascadeData 数组的 JSON）
     */
    private static final String CITY_FILE = "city.json";

    public String defaultProvince; //默认省，可带或不带“省”字，如 广东 / 广东省

    public String defaultCity; //默认市，可带或不带“市”字，如 广州 / 广州市

    @Override
    public String getCommandName() {
        return "cityPicker";
    }

    @Override
    public void onCommand() {
        final Activity activity = BombApplication.getCurrentActivity();

        final CascadeData[] provinces;
        try {
            // The whole file is read into memory and parsed into the province array; each
            // province's child array holds its cities.
            provinces = GsonUtil.fromJsonStr(readAsset(activity, CITY_FILE), CascadeData[].class);
        } catch (IOException e) {
            JsbLogUtil.e(e);
            fail("城市数据读取失败");
            return;
        }

        // 按名字找默认项，找不到为 -1，级联选择器会忽略，停在第一项
        int provinceIndex = indexOf(provinces, defaultProvince);
        // The city is searched only inside the matched province, so a default city without a
        // matching province selects nothing.
        int cityIndex = provinceIndex >= 0 ? indexOf(provinces[provinceIndex].child, defaultCity) : -1;

        // The cascade command object here only carries data and defaults into CascadePicker.
        CascadeCommandIn cascade = new CascadeCommandIn();
        cascade.type = 2;
        cascade.data = provinces;
        cascade.defaultSelectedIndex = new int[]{provinceIndex, cityIndex};

        new CascadePicker(activity, cascade, new CascadePickListener() {
            @Override
            public void onSelect(int[] selectedIndex) {
                // The indexes index into the same arrays handed to the picker.
                CascadeData province = provinces[selectedIndex[0]];
                CascadeData city = province.child[selectedIndex[1]];
                clear();
                // The reply carries each item's value as the name, plus the raw indexes.
                addResult("province", province.value);
                addResult("city", city.value);
                // 与 cascadePicker 一样，固定三位，第三位为 -1
                addResult("selectedIndex", selectedIndex);
                success();
            }
        }).show();
    }

    /**
     * 名字匹配：任一方以另一方开头即算（广东 与 广东省、广州市 与 广州），空名字不匹配
     */
    private static int indexOf(CascadeData[] items, String name) {
        // A null list or an empty name returns -1 straight away.
        if (items == null || StringUtil.isEmpty(name))
            return -1;
        for (int i = 0; i < items.length; i++) {
            String value = items[i].value;
            // Two-way prefix test: name 广东省 against value 广东 matches through
            // name.startsWith(value), and name 广州 against value 广州市 through
            // value.startsWith(name); the first matching item wins.
            if (name.startsWith(value) || value.startsWith(name))
                return i;
        }
        return -1;
    }

    private static String readAsset(Activity activity, String fileName) throws IOException {
        InputStream is = null;
        try {
            is = activity.getAssets().open(fileName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            // Reads 4096 bytes at a time and collects them until the end of the stream.
            while ((len = is.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // Decoding once at the end keeps multi-byte UTF-8 characters that straddle two reads
            // intact.
            return out.toString("UTF-8");
        } finally {
            // Runs on success and on failure; when open throws, the stream is still null and close
            // skips it.
            FreeUtil.close(is);
        }
    }
}
