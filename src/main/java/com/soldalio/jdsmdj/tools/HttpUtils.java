/*
 * Sends HTTP POST requests and returns the response body as one string, and builds the SOAP
 * envelope the login request uses. The map overload URL-encodes each entry into key=value pairs
 * joined by "&" and hands the result to the string overload. That overload writes the body as
 * UTF-8, rejects a 404 and reads the reply line by line. genParamter serializes a map to JSON and
 * wraps it in CDATA inside a funMain arg0 element.
 */
package com.soldalio.jdsmdj.tools;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class HttpUtils {
	
	/**
	 * @Title: post
	 * @Description: post方法调用，参数以表单格式编码
	 * @param urlStr 请求地址
	 * @param paramMap 请求参数
	 * @return 响应内容
	 * @throws Exception
	 */
	public static String post(String urlStr, Map paramMap) throws Exception{	
		//请求参数
		String param = "";
		
		// Pairs follow the map's own iteration order; a HashMap gives no fixed order.
		Iterator it = paramMap.keySet().iterator();
		
		int i = 0;
		while (it.hasNext()) {
			String key = (String) it.next();
			// The first pair gets no leading "&". For example, {a:"1", b:"x y"} gives "a=1&b=x+y",
			// because URLEncoder turns a space into "+". Null values go through Tools.toNvl with
			// an empty default.
			if(i == 0){
				param += key+"="+URLEncoder.encode(Tools.toNvl(paramMap.get(key), ""), "UTF-8");
			}else{
				param += "&"+key+"="+URLEncoder.encode(Tools.toNvl(paramMap.get(key), ""), "UTF-8");
			}
			i++;
		}
		return post(urlStr, param);
	}
	
	
	/**
	 * @Title: post
	 * @Description: post请求
	 * @param urlStr  请求地址
	 * @param param  请求参数
	 * @return 响应内容
	 * @throws Exception
	 */
	public static String post(String urlStr, String param) throws Exception{	
		//响应内容
		String line = "";
		// Declared outside the try so the finally block can close them whatever happens.
		HttpURLConnection connection = null;
		StringBuffer resultBuffer = null;
		
		BufferedReader reader = null;
		
		try {
			//创建url
			URL url = new URL(urlStr);  
			
			//创建链接
			connection = (HttpURLConnection)url.openConnection();      
			//设置是否向HttpURLConnection输出  
            connection.setDoOutput(true);   
            //设置是否从HttpURLConnection读入
            connection.setDoInput(true);  
            //Post方法
            connection.setRequestMethod("POST");  
            
            //设置字符编码连接参数
            connection.setRequestProperty("Accept-Charset", "utf-8");
            //设置字符编码资源参数
            connection.setRequestProperty("Charset", "UTF-8");
            //不使用缓存
            connection.setUseCaches(false);  
            //自动跟随重定向
            connection.setInstanceFollowRedirects(true);  
            //设置Content-Type 
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            
            // 连接，从上述至此的配置必须要在connect之前完成；  
            connection.connect(); 
            
            //消息正文
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());  
			Log.i("HttpUtils","请求地址："+urlStr);
            //注意编码格式，防止中文乱码
            out.write(param.getBytes("UTF-8"));  
            //刷新缓冲区
            out.flush();  
            //关闭数据输出流
            out.close();  
            
            // Only 404 gets its own message. For other error codes, getInputStream throws an
            // IOException, which the catch below also wraps.
            if(connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND){
            	throw new Exception("请求地址不存在!");
            }
            
    		// No charset is given, so the platform default is used, which is UTF-8 on Android.
    		reader = new BufferedReader(new InputStreamReader(connection
    				.getInputStream()));
    		
            resultBuffer = new StringBuffer();

            // readLine drops line terminators, so the lines are joined with no newlines between
            // them.
            while ((line = reader.readLine()) != null) {
				resultBuffer.append(line);
            }
            
		} catch (Exception e) {
			// Every failure, including the 404 above, is rethrown with this prefix. A 404
			// therefore reads "网络请求出错：请求地址不存在!".
			throw new Exception("网络请求出错："+e.getMessage(),e);
		} finally {
			//关闭输入输出流
			if (reader != null) {
				reader.close();
			}

			//关闭链接
			if (connection != null) {
				connection.disconnect();
			}
		}
        // Reached only when the try completed, so resultBuffer is non-null here.
        return resultBuffer.toString();
	}
	
	/**
	 * 请求参数转换为json格式字符串，并封装为SOAP请求
	 * */
	public static String genParamter(Map paramMap){
		StringBuffer sbhead = new StringBuffer();
		StringBuffer sbfoot = new StringBuffer();
		
		sbhead.append("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n");
		sbhead.append("<SOAP-ENV:Body>\n");
		sbhead.append("<m:funMain xmlns:m=\"http://cxf.service.kdsmrz.soldalio.com/\">\n");
		sbhead.append("<arg0>\n");
		// Inside CDATA, the JSON quotes and braces need no XML escaping. The JSON text must not
		// contain "]]>", which would end the section early.
		sbhead.append("<![CDATA[\n");
		
		sbfoot.append("]]>\n");
		sbfoot.append("</arg0>\n");
		sbfoot.append("</m:funMain>\n");
		sbfoot.append("</SOAP-ENV:Body>\n");
		sbfoot.append("</SOAP-ENV:Envelope>\n");
		
		// Each map entry becomes a JSON member, for example
		// {"functioncode":"001","sfzh":"...","psw":"..."}.
		JSONObject json = new JSONObject(paramMap);
		return sbhead.toString()+json.toString()+sbfoot.toString();
	}

}
