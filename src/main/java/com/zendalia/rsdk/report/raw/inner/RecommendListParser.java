/*
 * Turns a recommendation-list reply into an HjIncludeRecAndUpdateBean that holds the has_more flag
 * and one HjRecommendListBean for each list entry. RecommendListProcessor calls parseResponse only
 * after it reads result code 0. A body that is not JSON gives null, which that caller reports as
 * an unknown error. An entry that fails on its own is skipped, and the other entries are still
 * read.
 */
package com.zendalia.rsdk.report.raw.inner;

import android.content.Context;

import com.zendalia.base.utils.LogUtils;
import com.zendalia.rsdk.report.raw.bean.HjIncludeRecAndUpdateBean;
import com.zendalia.rsdk.report.raw.bean.HjRecommendListBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendListParser extends ResponseParser {

    private Context context;

    public RecommendListParser(Context context) {
        this.context = context;
    }

    @Override
    public Object parseResponse(Context context, String result) {
        return parseRecommendList(context, result);

    }

    public HjIncludeRecAndUpdateBean parseRecommendList(Context context,
                                                        String result) {
        LogUtils.d("HjRequestRecommendListParser", "parseSuccessResponse");
        List<HjRecommendListBean> hjRecommendListBeens = new ArrayList<HjRecommendListBean>();
        HjIncludeRecAndUpdateBean hjIncludeRecAndUpdateBean = new HjIncludeRecAndUpdateBean();

        try {
            // optJSONObject returns null when content is missing or is not an object, and the
            // check below replaces that with an empty object.
            JSONObject jsonObject = new JSONObject(result).optJSONObject("content");
            // A response without content or without a list is an empty page
            if (jsonObject == null) {
                jsonObject = new JSONObject();
            }
            // optInt defaults to 0, so has_more is 0 when content or the key is absent.
            hjIncludeRecAndUpdateBean.setHas_more(jsonObject.optInt("has_more"));
            JSONArray jsonArray = jsonObject.optJSONArray("list");
            // Because the loop condition checks for null, a missing or non-array list gives zero
            // passes instead of an exception.
            for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                JSONObject obj = null;
                try {
                    // A non-object entry throws here and the inner catch skips it, so a list of
                    // three entries with one bad entry yields two beans.
                    obj = jsonArray.getJSONObject(i);

                    // optString gives an empty string for a missing key, so no bean field is null;
                    // note that the JSON key package feeds setPackageName.
                    String apk_md5 = obj.optString("apk_md5");

                    String apk_size = obj.optString("apk_size");

                    String apk_url = obj.optString("apk_url");

                    String category = obj.optString("category");

                    String download_cnt = obj.optString("download_cnt");

                    String icon_url = obj.optString("icon_url");

                    String mtime = obj.optString("mtime");

                    String name = obj.optString("name");

                    String package_name = obj.optString("package");

                    String type = obj.optString("type");

                    String update_info = obj.optString("update_info");

                    String version_code = obj.optString("version_code");

                    String version_name = obj.optString("version_name");


                    HjRecommendListBean hjRecommendList = new HjRecommendListBean();
                    hjRecommendList.setApk_md5(apk_md5);
                    hjRecommendList.setApk_size(apk_size);
                    hjRecommendList.setApk_url(apk_url);
                    hjRecommendList.setCategory(category);
                    hjRecommendList.setDownload_cnt(download_cnt);
                    hjRecommendList.setIcon_url(icon_url);
                    hjRecommendList.setMtime(mtime);
                    hjRecommendList.setName(name);
                    hjRecommendList.setPackageName(package_name);
                    hjRecommendList.setType(type);
                    hjRecommendList.setUpdate_info(update_info);
                    hjRecommendList.setVersion_code(version_code);
                    hjRecommendList.setVersion_name(version_name);
                    hjRecommendListBeens.add(hjRecommendList);

                } catch (Exception e) {
                    e.printStackTrace();

                }
                // The list is attached inside the loop, once per entry; with an empty or absent
                // list this setter never runs and the bean keeps the list it started with.
                hjIncludeRecAndUpdateBean.setHjRecommendListBeens(hjRecommendListBeens);

            }

        } catch (JSONException e) {

            e.printStackTrace();
            // Only a body that is not valid JSON gets here, since the other calls in this try do
            // not throw JSONException; the null makes the caller report (-1, UNKNOW_ERROR).
            hjIncludeRecAndUpdateBean = null;
        }
        return hjIncludeRecAndUpdateBean;
    }

}
