/*
 * Queries a weather or PM2.5 search API for a text query and returns a five-slot result under
 * message type 1. The constructor picks the resource name and appends a localized keyword to the
 * query before URL-encoding it. parseResponse reads the first entry of the JSON "data" array. A
 * blank query leaves url unset.
 */
package com.baidu.lifenote.task;

import com.baidu.lifenote.R;
import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.NoteLog;
import com.baidu.lifenote.common.StringUtils;
import com.baidu.lifenote.util.ServerConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class AladdinHandler extends AbsLinkHandler {
    private static final String TAG = AladdinHandler.class.getSimpleName();
    private String resource;
    private String query;
    private String keyword;
    
    public AladdinHandler(ResultListener listener, String resource, String query) {
        super(listener);
        if (!StringUtils.isBlank(query)) {
            
            this.query = query;
            this.resource = resource;
            messageType = 1;
            
            try {
                if ("weather_wise".equals(this.resource)) {
                    keyword = appContext.getString(R.string.keyword_weather);
                } else if ("pm2.5".equals(resource) || "wise-pm2.5".equals(resource)) {
                    // Both PM2.5 names are accepted as input and then rewritten from the city
                    // list.
                    String[] citys = appContext.getResources().getStringArray(R.array.pm25_citys);
                    
                    // queries naming a listed city use "pm2.5", all others "wise-pm2.5"
                    this.resource = "wise-pm2.5";
                    for (String city : citys) {
                        if(query.trim().contains(city)) {
                            this.resource = "pm2.5";
                            break;
                        }
                    }
                    keyword = appContext.getString(R.string.keyword_pm25);
                }
                // UTF-8 is always supported, so the catch below is not expected to run.
                url = ServerConfig.getInstance(appContext).getWeatherUrl() + "?format=json&ie=utf-8&oe=utf-8&tn=wise_voice_api"
                + "&resource_name=" + this.resource + 
                 "&query=" + URLEncoder.encode(query + keyword, "UTF-8"); 
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }
    
    @Override
    protected void parseResponse(byte[] data) throws Exception {
        // Result layout: [0] resource and [1] query. For weather_wise, [2] is temperature and [3]
        // is weather. For PM2.5, [2] is value, [3] is level and [4] is tip.
        String[] result = new String[5];
        result[0] = resource;
        String resultMsg = new String(data, "UTF-8");
        JSONObject jsonObject = new JSONObject(resultMsg);
        if (jsonObject != null) {
            if(Config.enabled) NoteLog.debug(TAG, "aladdin query result=" + jsonObject);
            JSONArray array = jsonObject.optJSONArray("data");
            JSONObject object = array == null ? null : array.optJSONObject(0);
            // An absent or empty data array sends only the resource, so listeners must accept
            // nulls from index 1 on.
            if (object != null && array != null && !array.isNull(0)) {
                result[1] = query;
                if ("weather_wise".equals(resource)) {
                    array = object.optJSONArray("todayweather");
                    // Weather values come from the first element of todayweather, nested in the
                    // first data entry.
                    if (array != null && !array.isNull(0)) {
                        object = array.optJSONObject(0);
                        if(object != null) {
                            result[2] = object.optString("temp");
                            result[3] = object.optString("weather");
                        }
                    }
                } else if ("pm2.5".equals(resource) || "wise-pm2.5".equals(resource)) {
                    result[2] = object.optString("value");
                    result[3] = object.optString("level");
                    result[4] = object.optString("tip");
                }
            }
        }
        
        if (listener != null) {
            listener.toUI(messageType, result);
        }
    }

}
