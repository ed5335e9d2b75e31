/*
 * Holds the ad set for one language: the parsed JSON, meaning an id, a date range and the ad
 * entries, plus one decoded image for each entry, and caches both in the app's files directory.
 * The constructor loads any saved JSON and images, with file names built from the language and the
 * test flag. New data comes in through updateParse and setAdImageList, and saveData writes both
 * back under the same names. endDayCheck treats the set as showable only when every entry has an
 * image and today falls inside the date range, and the getters that take an index read one entry's
 * fields, with defaults.
 */
package game.syronor.kemcoad;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

// 広告データ（１言語分）
// {"adid":"en-0001","start":"2020-01-01","end":"2099-12-31",
//  "ads":[{"image":URL,"time":5,"close":"right","bgcolor":"black","package":"com.example.app","url":URL}, ...]}
public class syronorAdManage {

    private File dir;
    private String name;        // 保存ファイル名
    private String adid = "";
    private String start = "";
    private String end = "";
    /**
     * Starts empty, so the length checks work before any data has been parsed.
     */
    private JSONArray ads = new JSONArray();
    /**
     * Image i pairs with ads entry i in the loader and in saveData; endDayCheck needs at least as
     * many images as entries.
     */
    private List<Bitmap> adImage = new ArrayList<Bitmap>();
    private String jumpurl = "";

    public syronorAdManage(Activity activity, String lang) {
        this(activity, lang, false);
    }

    public syronorAdManage(Activity activity, String lang, Boolean test) {
        dir = activity.getFilesDir();
        // Test data and live data get different file names: lang "en" gives "kemcoad_en" or
        // "kemcoad_test_en". The JSON file is that name plus ".json", and image i is that name
        // plus "_i.png".
        name = (test ? "kemcoad_test_" : "kemcoad_") + lang;
        // 保存データ読み込み
        File json = new File(dir, name + ".json");
        if (json.exists()) {
            try {
                updateParse(new String(Files.readAllBytes(json.toPath()), "UTF-8"));
            } catch (IOException e) {
                // A failed read leaves the defaults in place: no ads and no images.
                return;
            }
            for (int i = 0; i < ads.length(); i++) {
                Bitmap bmp = BitmapFactory.decodeFile(new File(dir, name + "_" + i + ".png").getPath());
                // One missing or unreadable image clears all of them, so the list never has a gap.
                // With three entries and _1.png missing, adImage ends up empty and endDayCheck
                // returns false.
                if (bmp == null) {
                    adImage.clear();
                    break;
                }
                adImage.add(bmp);
            }
        }
    }

    // 画像URL一覧（広告順）
    public List<String> jsonImgList(String json) {
        // A missing "ads" or "image" field makes the whole result null, never a partial list; this
        // parse does not change the stored fields.
        try {
            JSONArray list = new JSONObject(json).getJSONArray("ads");
            List<String> urls = new ArrayList<String>();
            for (int i = 0; i < list.length(); i++) {
                urls.add(list.getJSONObject(i).getString("image"));
            }
            return urls;
        } catch (JSONException e) {
            return null;
        }
    }

    // ＪＳＯＮ解析
    public void updateParse(String json) {
        try {
            // Fields are assigned one at a time, so JSON without "ads" still updates adid, start
            // and end before the exception leaves ads as it was.
            JSONObject obj = new JSONObject(json);
            adid = obj.optString("adid", "");
            start = obj.optString("start", "");
            end = obj.optString("end", "");
            ads = obj.getJSONArray("ads");
        } catch (JSONException e) {
        }
    }

    // ＪＳＯＮと画像を保存
    public void saveData(String json) {
        try {
            Files.write(new File(dir, name + ".json").toPath(), json.getBytes("UTF-8"));
            // Writes one PNG for each image held; the quality value 100 has no effect on the
            // lossless PNG format.
            for (int i = 0; i < adImage.size(); i++) {
                FileOutputStream out = new FileOutputStream(new File(dir, name + "_" + i + ".png"));
                adImage.get(i).compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            }
        } catch (IOException e) {
        }
    }

    public void setAdImageList(List<Bitmap> list) {
        // Copies the list, so later changes to the caller's list do not reach this one.
        adImage = new ArrayList<Bitmap>(list);
    }

    public Bitmap getAdImage(int i) {
        return adImage.get(i);
    }

    // 表示期間内か
    public boolean endDayCheck() {
        if (ads.length() == 0 || adImage.size() < ads.length()) {
            return false;
        }
        // The dates are zero-padded yyyy-MM-dd strings, so comparing them as strings orders them
        // correctly: with start "2020-01-01" and end "2099-12-31", both end days count as inside.
        // An empty start always passes and an empty end always fails, and today is taken in the
        // device's default time zone.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        return today.compareTo(start) >= 0 && today.compareTo(end) <= 0;
    }

    public int randomAdIndex() {
        // Picks evenly from 0 to length-1; an empty set gives 0.
        return ads.length() > 0 ? new Random().nextInt(ads.length()) : 0;
    }

    public int getAdDataLength() {
        return ads.length();
    }

    public String getAdid() {
        return adid;
    }

    public int getDisplayTime(int i) {
        return ads.optJSONObject(i).optInt("time", 0);
    }

    public String getCloseBtn(int i) {
        // Falls back to "right" when the entry has no close field.
        return ads.optJSONObject(i).optString("close", "right");
    }

    public String getBackGroundColor(int i) {
        return ads.optJSONObject(i).optString("bgcolor", "");
    }

    public String getImagePacname(int i) {
        return ads.optJSONObject(i).optString("package", "");
    }

    // パッケージ名で広告を選択
    public void setSelectAdPacname(String pacname) {
        // The first match wins; with no match, jumpurl keeps whatever value it had before.
        for (int i = 0; i < ads.length(); i++) {
            if (getImagePacname(i).equals(pacname)) {
                jumpurl = ads.optJSONObject(i).optString("url", "");
                return;
            }
        }
    }

    public String getJumpurl() {
        return jumpurl;
    }
}
