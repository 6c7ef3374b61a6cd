/*
 * Builds Volley JSON requests and normalizes their replies. The static request method makes a GET,
 * with its parameters URL-encoded into the query string, and requestPost makes a POST whose body
 * is the parameter map as a JSON object. Every request sends Charset, Keep-Alive and a User-Agent
 * header that is built once and cached in a static field, and uses a 15-second timeout with one
 * retry. parseNetworkResponse turns every parsed reply into a success, so listeners must read the
 * "status" field to tell failures apart.
 */
package com.pritetor.app.api;

import android.os.Build;

import com.pritetor.app.AppManager;
import com.pritetor.app.common.StringUtils;
import com.pritetor.app.volley.AuthFailureError;
import com.pritetor.app.volley.DefaultRetryPolicy;
import com.pritetor.app.volley.NetworkResponse;
import com.pritetor.app.volley.ParseError;
import com.pritetor.app.volley.Response;
import com.pritetor.app.volley.RetryPolicy;
import com.pritetor.app.volley.toolbox.HttpHeaderParser;
import com.pritetor.app.volley.toolbox.JsonObjectRequest;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GSJsonObjectRequest extends JsonObjectRequest{ 
	/**
	 * Shared by all requests. getUserAgent fills it on first use, and getHeaders reads it before
	 * falling back to getUserAgent.
	 */
	private static String appUserAgent;
	private static final int TIMEOUT_SOCKET = 15000; // 设置等待数据超时时间15秒钟  
	private static final int TIMEOUT_CONNECTION = 15000;  
    /**
     * Passed as the max-retries argument of DefaultRetryPolicy, so a request is sent at most
     * twice.
     */
    private static final int RETRY_TIME = 1;
    
    public static final String UTF_8 = "UTF-8";
    public static final String ASC = "ascend";
    public static final String DESC = "descend";
    
    /**
     * Appends the encoded parameters after a "?", so url "/list" with {page=2} becomes
     * "/list?page=2". With null params the url is used unchanged.
     */
    public static GSJsonObjectRequest request(String url,HashMap<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
    	String requestParams = null;
    	if(params != null) {
			requestParams = buildQueryString(params);
		}
		String requestUrl = url;
		if(!StringUtils.isEmpty(requestParams)){
			requestUrl = url + "?" + requestParams;
		}
        return new GSJsonObjectRequest(requestUrl, listener, errorListener);
    }
    
    public GSJsonObjectRequest(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(Method.GET, url, null, listener , errorListener);
	}
    
    public static GSJsonObjectRequest requestPost(String url,HashMap<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
    	return new GSJsonObjectRequest(url, params, listener , errorListener);
    }
    
    /**
     * The map is wrapped in a JSONObject and sent as the POST body, not as form fields or a query
     * string.
     */
    public GSJsonObjectRequest(String url,HashMap<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(Method.POST, url, new JSONObject(params), listener , errorListener);
	}
    
    /**
     * Produces "GG/versionName_versionCode/Android/release/model/appId". Package info and the app
     * id come from the given AppManager.
     */
    private static String getUserAgent(AppManager appContext) {
    	if(appUserAgent == null || appUserAgent == "") {
            StringBuilder ua = new StringBuilder();  
            ua.append("GG");//应用程序标识  
            ua.append('/'+appContext.getPackageInfo().versionName+'_'+appContext.getPackageInfo().versionCode);//app版本信息  
            ua.append("/Android");//系统信息  
            ua.append("/"+android.os.Build.VERSION.RELEASE);//系统版本  
            ua.append("/"+android.os.Build.MODEL); //设备型号
            ua.append("/"+appContext.getAppId());//自己定义的一个ID  
            appUserAgent = ua.toString();  
    	}  
    	return appUserAgent;  
    } 
    
    /**
     * Encodes each key and value as UTF-8 and joins the pairs with "&", so {q="a b"} becomes
     * "q=a+b". A null value gives "key=". Pair order follows HashMap iteration and is not stable.
     */
    public static String buildQueryString(HashMap<String, String> params){
        try {
            Iterator<Map.Entry<String,String>> it = params.entrySet().iterator();
            StringBuilder queryString = new StringBuilder(params.size()*8);
            while (it.hasNext()) {
                Map.Entry<String,String> entry = it.next();
                String key = entry.getKey();
                if (key != null) {
                    queryString.append(URLEncoder.encode(key, UTF_8));
                    queryString.append("=");
                    Object value = entry.getValue();
                    queryString.append(value != null ? URLEncoder.encode(value.toString(), UTF_8) : "");
                    if (it.hasNext()) {
                        queryString.append("&");
                    }
                }else {
                    // Entries with a null key are skipped. This assert only fires when assertions
                    // are enabled.
                    assert false : String.format("Null key in query map: %s",
                            params.entrySet());
                }
            }
            return queryString.toString();
        }
        catch (UnsupportedEncodingException uee) {
            // Every Java platform must support UTF-8, so this checked exception is rethrown
            // unchecked.
            throw new UnsupportedOperationException(uee);
        }
    }
    
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
    	// A new map is built on every call, so the headers always hold exactly these three
    	// entries.
    	Map<String, String> headers = new HashMap<String, String>();
    	headers.put("Charset", "UTF-8");
    	headers.put("Connection", "Keep-Alive");
    	String ua = GSJsonObjectRequest.appUserAgent;
        if(ua == null || ua == ""){
        	ua = getUserAgent(AppManager.getContext());
        } 
        headers.put("User-Agent",ua);
        return headers;
    }
    
    /**
     * A new policy is built on each call: 15000 ms timeout, one retry, and the default backoff
     * multiplier.
     */
    @Override
    public RetryPolicy getRetryPolicy() {
    	/*参数依次为超时时间、超时后的重试次数、退避乘数。*/
    	RetryPolicy retryPolicy = new DefaultRetryPolicy(TIMEOUT_SOCKET ,RETRY_TIME , DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    	return retryPolicy;
    }
    
    @Override
    protected Response<JSONObject> parseNetworkResponse(
    		NetworkResponse response) {
    	try {
            // Decodes the body with the charset named in the response headers.
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            JSONObject responseObject = null;
            // A body that is not JSON leaves responseObject null and is turned into the status -1
            // error object further down.
            try {
            	responseObject = new JSONObject(jsonString);  
            } catch (JSONException e) {
            	e.printStackTrace();
            }
            if(responseObject != null) {
        		 if(responseObject.has("status")) {
        			 // Stays 0 when "status" is not an int, so such replies take the error branch.
        			 int status = 0;
        			 try {
        				 status = responseObject.getInt("status");
        			 } catch (JSONException e) {
        				 e.printStackTrace();
        			 }
        			 // Only status 1 passes the server object through unchanged.
        			 if(status == 1) {
        				 return Response.success(responseObject,
        						 HttpHeaderParser.parseIgnoreCacheHeaders(response));
        			 } else{
        				 String error_desc = null;
        				 try {
        					 error_desc = responseObject.getString("error_desc");
        				 } catch (JSONException e) {
        					 e.printStackTrace();
        				 }
        				 // Falls back to a fixed message when the reply has no "error_desc".
        				 if(error_desc == null) {
        					 error_desc = "请求失败";
        				 }
        				 // The reply is replaced by an object holding only error_desc and status,
        				 // so any other fields the server sent are dropped.
        				 JSONObject errorObject = new JSONObject();
        				 try {
        					 errorObject.put("error_desc", error_desc);
        					 errorObject.put("status", status);
        				 } catch (JSONException e) {
        					 e.printStackTrace();
        				 }
        				 return Response.success(errorObject,
        						 HttpHeaderParser.parseIgnoreCacheHeaders(response));
        			 }
        		 } else {
        			 // A reply with no "status" field at all is treated as success and delivered
        			 // as is.
        			 return Response.success(responseObject,
         					HttpHeaderParser.parseIgnoreCacheHeaders(response));
        		 }
        	} else {
        		JSONObject errorObject = new JSONObject();
        		 try {
        			 errorObject.put("error_desc", "请求失败");
        			 errorObject.put("status", -1);
        		 } catch (JSONException e) {
        			 e.printStackTrace();
        		 }
        		 return Response.success(errorObject,
    					 HttpHeaderParser.parseIgnoreCacheHeaders(response));
        	}
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException je) {
        	return Response.error(new ParseError(je));
        }
    }
    
}
