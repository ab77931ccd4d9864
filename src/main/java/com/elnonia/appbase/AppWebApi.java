/*
 * Wraps the app's calls to its web service: a startup handshake (`first`), HTML page loading with
 * assembly of webclient pages (`readHtml`), and JSON loading (`readJson`). Each of these three
 * entry points first refuses to run on the main thread. Each then builds POST or GET parameters
 * from cached web data and, for webclient requests, the client identity fields added by
 * `appendWebClientParams`, and calls `HttpHelper.stringSync`. Transport failures and server error
 * replies become one of four exception types through `parseHttpAccessError`, `parseJsonResponse`
 * and `parseHtmlErrorResponse`. The entry points catch these and return them as `AccessStatus`
 * strings in their result objects. The handshake also persists routes, global parameters and
 * colors, and `readHtml` inlines CSS and JS files that it caches in `AppConfig` by file name and
 * version.
 */
package com.elnonia.appbase;

import android.os.Build;
import android.text.TextUtils;

import com.elnonia.appbase.error.AppNetworkException;
import com.elnonia.appbase.error.AppServerAvailableException;
import com.elnonia.appbase.error.AppServerBizException;
import com.elnonia.appbase.error.AppServerSystemException;
import com.elnonia.utility.ArdFn;
import com.elnonia.utility.ComFn;
import com.elnonia.utility.HttpHelper;
import com.elnonia.utility.JsonReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AppWebApi
{
	/**
	 * Scope passed to `AppLanguage.translate` by `getLang`, so every user-facing message here is
	 * looked up under this class name.
	 */
	static private String CLASS_NAME = "AppWebApi";
	
	/**
	 * Status strings placed in results; the error values start with an underscore.
	 * `parseJsonResponse` and `parseHtmlErrorResponse` compare the server's own "status" field
	 * against these same constants, so the server must send them verbatim.
	 */
	static public class AccessStatus
	{
		public static final String OK = "OK";
		public static final String NETWORK = "_NETWORK";
		public static final String SERVER_AVAILABLE = "_SERVER_AVAILABLE";
		public static final String SERVER_SYSTEM = "_SERVER_SYSTEM";
		public static final String SERVER_BIZ = "_SERVER_BIZ";
		public static final String APP_SYSTEM = "_APP_SYSTEM";
	}
	
	/**
	 * Outcome of the startup handshake. Each factory sets only the fields for its outcome, and the
	 * rest keep their defaults of empty strings, false and `STATUS_ERROR`.
	 */
	static public class FirstData
	{
		static public final int STATUS_ERROR = 0;
		static public final int STATUS_OK = 1;
		static public final int STATUS_FORCE_UPDATE = 2;
		static public final int STATUS_SUGGEST_UPDATE = 3;
		
		public int mStatus = STATUS_ERROR;
		public String mErrorCode = "";
		public String mErrorMessage = "";
		public String mDownloadUrl = "";
		public String mFirstPageMode = "";
		public String mFirstPageUrl = "";
		public boolean mFirstPageFullScreen = false;
		public boolean mLocation = false;
		public String mLocationPageUrl = "";
		
		/**
		 * Compares both sides upper-cased, so "dialog", "Dialog" and "DIALOG" all count as dialog
		 * mode.
		 */
		public boolean isDialogForFirstPage(){
			return FirstData.STR_DIALOG.toUpperCase().equals(mFirstPageMode.toUpperCase());
		}
		
		private static final String STR_DIALOG = "Dialog";
		
		static public FirstData success(String firstPageMode, String firstPageUrl, boolean firstPageFullScreen, boolean location, String locationPageUrl)
		{
			FirstData data = new FirstData();
			data.mStatus = STATUS_OK;
			data.mFirstPageMode = firstPageMode;
			data.mFirstPageUrl = firstPageUrl;
			data.mFirstPageFullScreen = firstPageFullScreen;
			data.mLocation = location;
			data.mLocationPageUrl = locationPageUrl;
			return data;
		}
		
		static public FirstData forceUpdate(String downloadUrl)
		{
			FirstData data = new FirstData();
			data.mStatus = STATUS_FORCE_UPDATE;
			data.mDownloadUrl = downloadUrl;
			return data;
		}
		
		static public FirstData suggestUpdate(String downloadUrl)
		{
			FirstData data = new FirstData();
			data.mStatus = STATUS_SUGGEST_UPDATE;
			data.mDownloadUrl = downloadUrl;
			return data;
		}
		
		static public FirstData error(String msgCode, String msgText)
		{
			FirstData data = new FirstData();
			data.mStatus = STATUS_ERROR;
			data.mErrorCode = msgCode;
			data.mErrorMessage = msgText;
			return data;
		}
	}

	/**
	 * Replaces the last path segment of the configured Web API URL with `relativeUrl`. Example:
	 * with api URL "x/api/Main", both "list" and "/list" give "x/api/list". A configured URL with
	 * no slash at all throws.
	 */
	static public String joinUrl(String relativeUrl)
	{
		String apiUrl = AppConfig.getWebApiUrl();
		int index = apiUrl.lastIndexOf("/");
		if(index < 0)throw new RuntimeException("Invalid Web Api Url, Please try to upgrade your app and try again.");
		apiUrl = apiUrl.substring(0, index);
		if(!relativeUrl.startsWith("/"))return apiUrl + "/" + relativeUrl;
		return apiUrl + relativeUrl;
	}
	
	/**
	 * Fills the bundled error page template. URL and error are HTML-encoded before newlines become
	 * `<br/>`, so the inserted tags are not escaped. Returns null if anything fails, such as a
	 * missing asset.
	 */
	static public String readLocalErrorHtml(String url, String err)
	{
		try
		{
			String text = ArdFn.readAssetTextFile(App.getContext(), "web_view_error_page.html");
			text = text.replace("##TITLE##", getLang("Error"));
			text = text.replace("##URL##", TextUtils.htmlEncode(url));
			text = text.replace("##ERROR##", TextUtils.htmlEncode(err).replace("\n", "<br/>"));
			text = text.replace("##INFORMATION##", getLang("Please touch screen to try again"));

			return text;
		}
		catch(Exception e){}
		
		return null;
	}
	
	/**
	 * Starts the handshake with no time key and a retry count of 0.
	 */
	static public FirstData first(boolean ignoreSuggestUpdate)
	{
		return first(ignoreSuggestUpdate, null, 0);
	}

	/**
	 * The public overload starts with a null timeKey and callCount 0. Each "new_time" or
	 * "new_token" reply calls this again with callCount + 1.
	 */
	static private FirstData first(boolean ignoreSuggestUpdate, String timeKey, int callCount)
	{
		// Every Exception raised inside is caught at the end and returned as an error `FirstData`
		// with the matching `AccessStatus`, so callers check `mStatus` instead of catching.
		try
		{
			// A plain Exception here lands in the last catch, giving `APP_SYSTEM`. The request
			// below blocks until it finishes.
			if(ArdFn.isMainThread())throw new Exception("Can't call it in main thread.");
			
			//初始化参数
			String url = AppConfig.getWebApiUrl();
			// Only the access type travels in the query string; everything else goes in the POST
			// body.
			url = ComFn.urlAddParam(url, "AccessType", "First");

			Map<String, String> headers = new HashMap<String, String>();
			headers.put("X-Requested-With", "XMLHttpRequest");

			Map<String, String> params = new HashMap<String, String>();
			if(ignoreSuggestUpdate)
			{
				params.put("IgnoreSuggestUpdate", "Y");
			}
			if(timeKey != null)
			{
				params.put("TimeKey", timeKey);
			}
			// Only cache entries whose key starts with "First_" are resent. The globalParams saved
			// below go into this same web cache through `setWebCacheData`.
			Map<String, String> cacheData = AppConfig.getAllWebCacheData();
			for(String key : cacheData.keySet())
			{
				if(key.startsWith("First_") == false)continue;
				params.put(key, cacheData.get(key));
			}
			AppWebApi.appendWebClientParams(params);
			
			//第1步,访问服务器
			HttpHelper.StringObject textObject = null;
			try
			{
				// Passes a 15000 timeout and 3 as the retry count. `parseHttpAccessError` always
				// throws, so `textObject` is non-null after this block.
				textObject = HttpHelper.stringSync(App.getContext(), "POST", url, params, headers, 15000, 3);
			}
			catch(Exception e){AppWebApi.parseHttpAccessError(e);}
			
			//第2步,转换并处理json数据
			JSONObject json = null;
			try
			{
				json = new JSONObject(textObject.text);
			}
			catch(Exception e)
			{
				// A body that is not JSON is reported as a server system error, not an app error.
				throw AppWebApi.createServerSystemError("Invalid json data.");
			}
			// Throws for `_SERVER_BIZ`, `_SERVER_SYSTEM`, or "OK" without a "result" object. Any
			// other status passes through to the "result" handling below.
			parseJsonResponse(json);

			//第3步,获得数据
			JsonReader reader = new JsonReader(json);
			reader = reader.getObjectReader("result");

			String status = reader.getString("status");
			if("ok".equals(status))
			{
				//删除所有旧的路由数据
				AppConfig.deleteAllWebRoute();

				//添加所有新的数据
				JsonReader[] readers = reader.getArrayReader("routes");
				List<AppConfig.WebRouteData> routes = new ArrayList<AppConfig.WebRouteData>();
				for(JsonReader r : readers)
				{
					AppConfig.WebRouteData data = new AppConfig.WebRouteData();
					data.setKey(r.getString("Key"));
					data.setName(r.getString("Name"));
					data.setUrl(r.getString("Url"));
					data.setIconBase64(r.getString("Icon"));
					routes.add(data);
				}
				AppConfig.setWebRoutes(routes);
				
				//保存所有全局参数
				readers = reader.getArrayReader("globalParams");
				for(JsonReader r : readers)
				{
					// Each entry overwrites any cached value under the same key.
					AppConfig.setWebCacheData(r.getString("Key"), r.getString("Value"));
				}
				
				//保存颜色
				AppConfig.setPrimaryColor(reader.getString("primaryColor"));
				AppConfig.setPrimaryDarkColor(reader.getString("primaryDarkColor"));

				//准备返回的数据
				return FirstData.success
				(
					reader.getString("firstPageMode"),
					reader.getString("firstPageUrl"),
					"Y".equals(reader.getString("firstPageFullScreen")),
					"Y".equals(reader.getString("location")),
					reader.getString("locationPageUrl")
				);
			}
			else if("force_update".equals(status))
			{
				// For both update states the server puts the download URL in "msg".
				return FirstData.forceUpdate(reader.getString("msg"));
			}
			else if("suggest_update".equals(status))
			{
				return FirstData.suggestUpdate(reader.getString("msg"));
			}
			else if("new_time".equals(status))
			{
				// New_time and new_token replies share one counter. Trace: counts 0 through 5 each
				// allow a further call, and the call made with count 6 throws on the next such
				// reply. That allows at most 7 requests in all.
				if(callCount > 5)throw AppWebApi.createServerUnknownError();

				// The server's "msg" is encrypted by `App.encryptString` and resent as TimeKey on
				// the next request.
				return first(ignoreSuggestUpdate, App.encryptString(reader.getString("msg")), callCount + 1);
			}
			else if("new_token".equals(status))
			{
				if(callCount > 5)throw AppWebApi.createServerUnknownError();

				// The new token is stored first so that `appendWebClientParams` sends it as
				// wcToken on the retry. The retry carries no TimeKey.
				AppConfig.setWebToken(reader.getString("msg"));
				return first(ignoreSuggestUpdate, null, callCount + 1);
			}
			else
			{
				// Any status not matched above is treated as an unknown server error.
				throw AppWebApi.createServerUnknownError();
			}
		}
		catch(AppNetworkException e){return FirstData.error(AccessStatus.NETWORK, e.getMessage());}
		catch(AppServerAvailableException e){return FirstData.error(AccessStatus.SERVER_AVAILABLE, e.getMessage());}
		catch(AppServerSystemException e){return FirstData.error(AccessStatus.SERVER_SYSTEM, e.getMessage());}
		catch(AppServerBizException e){return FirstData.error(AccessStatus.SERVER_BIZ, e.getMessage());}
		catch(Exception e){return FirstData.error(AccessStatus.APP_SYSTEM, e.getMessage());}
	}

	/**
	 * Result of `readHtml`. `status` holds an `AccessStatus` value, and `url` is the URL reported
	 * back by `HttpHelper`, not the one requested.
	 */
	static public class ReadHtmlData
	{
		public String status = "";
		public String error_message = "";
		public String html = "";
		public String url = "";

		static public ReadHtmlData success(String html, String url)
		{
			ReadHtmlData data = new ReadHtmlData();
			data.status = AccessStatus.OK;
			data.html = html;
			data.url = url;
			return data;
		}
		
		static public ReadHtmlData error(String status, String error_message)
		{
			ReadHtmlData data = new ReadHtmlData();
			data.status = status;
			data.error_message = error_message;
			return data;
		}
	}
	
	/**
	 * The caller's `params` map is modified in place: cache entries and, when enabled, webclient
	 * fields are added to it before sending.
	 */
	static public ReadHtmlData readHtml(String method, String url, boolean webClientEnabled, Map<String, String> params, int timeout, int retryCount)
	{
		try
		{
			if(ArdFn.isMainThread())throw new Exception("Can't call it in main thread for readHtml.");

			//清空Headers
			Map<String, String> headers = new HashMap<String, String>();

			//获得Url中wcCacheDataKeys参数的值
			String realUrl = url;
			// wcCacheDataKeys holds base64 of a comma-separated key list. Each listed key is
			// matched case-insensitively against the web cache, and the first hit is added under
			// the cache's own spelling. Example: "a,B" with cached keys "A" and "b" adds A and b.
			String cacheKeys = ComFn.urlGetParam(realUrl, "wcCacheDataKeys");
			cacheKeys = ComFn.base64DecodeToString(cacheKeys, true);
			if(!"".equals(cacheKeys))
			{
				String[] arr = cacheKeys.split(",");
				Map<String, String> cacheData = AppConfig.getAllWebCacheData();
				for(String k : arr)
				{
					for(String key : cacheData.keySet())
					{
						if(key.toLowerCase().equals(k.toLowerCase()) == false)continue;
						params.put(key, cacheData.get(key));
						break;
					}
				}
			}

			//增加WebClient参数
			if(webClientEnabled)AppWebApi.appendWebClientParams(params);
			
			//调试模式下记录带全部参数的Url
			if(App.isDebug())
			{
				// Builds a copy of the URL with all parameters for debugging only, with
				// wcAppVersion forced to "0". The request below still uses the original url and
				// params.
				for(String key : params.keySet())
				{
					if(key.equals("wcAppVersion"))
					{
						realUrl = ComFn.urlAddParam(realUrl, key, "0");
					}
					else
					{
						realUrl = ComFn.urlAddParam(realUrl, key, params.get(key));
					}
				}
				AppConfig.setDebugUrl(realUrl);
			}

			//第1步,访问服务器
			HttpHelper.StringObject textObject = null;
			try
			{
				textObject = HttpHelper.stringSync(App.getContext(), method, url, params, headers, timeout, retryCount);
			}
			catch(Exception e){AppWebApi.parseHttpAccessError(e);}

			//第2步,如果不是webClient数据,直接返回
			if(!webClientEnabled)return ReadHtmlData.success(textObject.text, textObject.url);
			
			String textTemp = textObject.text;
			// CSS and JS paths in the include block are resolved against the parent of the final
			// URL.
			String baseUrl = ComFn.urlParent(textObject.url);

			//第3步,检验是否返回的是正确数据
			textTemp = ComFn.stringMidSafe(textTemp, "<!--WEBCLIENT HEAD START-->", "<!--WEBCLIENT HEAD END-->", false);
			if(textTemp.indexOf("<!--WEBCLIENT SUCCESS-->") < 0)
			{
				if(textTemp.indexOf("<!--WEBCLIENT ERROR-->") < 0)throw AppWebApi.createServerUnknownError();
				textTemp = ComFn.stringMidSafe(textObject.text, "<!--WEBCLIENT ERROR BEGIN-->", "<!--WEBCLIENT ERROR END-->", false);
				if("".equals(textTemp))throw AppWebApi.createServerUnknownError();
				textTemp = ComFn.htmlDecode(textTemp);
				// Always throws, so the code after this block runs only for a success page.
				parseHtmlErrorResponse(textTemp);
			}

			//第4步,获得ParamA和ParamB                  
			String paramA = ComFn.stringMidSafe(textTemp, "<!--WEBCLIENT PARTA START-->", "<!--WEBCLIENT PARTA END-->", false);
			String paramB = ComFn.stringMidSafe(textTemp, "<!--WEBCLIENT PARTB START-->", "<!--WEBCLIENT PARTB END-->", false);
			String cssAndJs = ComFn.stringMidSafe(textTemp, "<!--WEBCLIENT INCLUDE START-->", "<!--WEBCLIENT INCLUDE END-->", false);
			// "\n\r" is replaced first so that pair becomes one newline rather than two.
			cssAndJs = cssAndJs.replace("\n\r", "\n").replace("\r\n", "\n").replace("\r", "\n");

			StringBuilder css = new StringBuilder();
			StringBuilder js = new StringBuilder();
			String[] arr = ComFn.stringSplit(cssAndJs, '\n', true);
			for(int i =0;i<arr.length;i++)
			{
				// Only trimmed lines starting with "<link" or "<script" are used; any other line
				// in the include block is dropped.
				if(arr[i].trim().startsWith("<link"))
				{
					css.append(readCssFile(baseUrl, arr[i].trim()));
					css.append("\n");
				}
				else if(arr[i].trim().startsWith("<script"))
				{
					js.append(readJsFile(baseUrl, arr[i].trim()));
					js.append("\n");
				}
			}
			
			//第5步,处理html内容,如Css,JavaScript包含的文件
			textTemp = "<!doctype html>\n";
			textTemp += "<html>\n";
			textTemp += "<head>\n";
			textTemp += paramA + "\n";
			textTemp += "<style type=\"text/css\">\n" + css.toString() + "\n</style>\n";
			textTemp += "<script type=\"text/javascript\">\n" + js.toString() + "\n</script>\n";
			textTemp += paramB + "\n";
			textTemp += "</head>\n";
			textTemp += "<body>\n";
			textTemp += ComFn.stringMidSafe(textObject.text, "<!--WEBCLIENT BODY START-->", "<!--WEBCLIENT BODY END-->", false);
			textTemp += "\n</body>\n";
			textTemp += "</html>\n";
			
			return ReadHtmlData.success(textTemp, textObject.url);
		}
		catch(AppNetworkException e){return ReadHtmlData.error(AccessStatus.NETWORK, e.getMessage());}
		catch(AppServerAvailableException e){return ReadHtmlData.error(AccessStatus.SERVER_AVAILABLE, e.getMessage());}
		catch(AppServerSystemException e){return ReadHtmlData.error(AccessStatus.SERVER_SYSTEM, e.getMessage());}
		catch(AppServerBizException e){return ReadHtmlData.error(AccessStatus.SERVER_BIZ, e.getMessage());}
		catch(Exception e){return ReadHtmlData.error(AccessStatus.APP_SYSTEM, e.getMessage());}
	}
	
	/**
	 * Example: href="css/site.css?v=12" gives version "12", path "css/", file "site.css" and cache
	 * key "CssCache.SITE.CSS.12". On a cache hit the stored text is returned. Otherwise baseUrl +
	 * "css/site.css" is fetched without the query, and the result is stored under the new key
	 * after `deleteWebFile` is called with the key minus its version.
	 */
	private static String readCssFile(String baseUrl, String cssTag)throws Exception
	{
		if(cssTag.equals(""))return "";
		String cssUrl = ComFn.stringMidSafe(cssTag, "href=\"", "\"", false).trim();
		if(cssUrl.equals(""))return "";

		String version = "";//版本号
		int index = cssUrl.indexOf("?v=");
		if(index >= 0)
		{
			// Skips the three characters of "?v=". Without it, version stays "" and the key ends
			// in a dot.
			version = cssUrl.substring(index + 3).trim();
			cssUrl = cssUrl.substring(0, index).trim();
		}
		
		String path = "";//路径
		index = cssUrl.lastIndexOf('/');
		if(index >= 0)
		{
			path = cssUrl.substring(0, index + 1).trim();
			cssUrl = cssUrl.substring(index + 1).trim();
		}

		//获得文件的标识符
		String flag = "CssCache." + cssUrl.toUpperCase() + ".";
		String value = AppConfig.getWebFileData(flag + version.toUpperCase());
		if(value != null && !value.equals(""))return value;//当缓存中有数据且不为空时

		//从服务器读取数据
		HttpHelper.StringObject textObject = null;
		try
		{
			Map<String, String> params = new HashMap<String, String>();
			Map<String, String> headers = new HashMap<String, String>();
			textObject = HttpHelper.stringSync(App.getContext(), "GET", baseUrl + path + cssUrl, params, headers, 15 * 1000, 2);
		}
		catch(Exception e){AppWebApi.parseHttpAccessError(e);}
		
		//重新获取的内容,从/*START*/之后才开始
		String css = textObject.text;
		index = css.indexOf("/*START*/");
		// Text before the marker is dropped; the marker itself is kept.
		if(index >= 0)css= css.substring(index);

		// The CSS now sits inside the page, so parent-relative URLs are prefixed with the file's
		// folder. For example, url(../img/a.png) with path "css/" becomes url(css/../img/a.png).
		css = css.replace("url(../", "url(" + path + "../");

		//删除原来的全部数据
		AppConfig.deleteWebFile(flag);
		
		//保存新的文件内容
		AppConfig.setWebFileData(flag + version.toUpperCase(), css);

		return css;
	}
	/**
	 * Same parsing, caching and fetching as `readCssFile`, keyed "JsCache.<FILE>.<VERSION>", with
	 * no URL rewriting.
	 */
	private static String readJsFile(String baseUrl, String jsTag)throws Exception
	{
		if(jsTag.equals(""))return "";
		String jsUrl = ComFn.stringMidSafe(jsTag, "src=\"", "\"", false).trim();
		if(jsUrl.equals(""))return "";

		String version = "";//版本号
		int index = jsUrl.indexOf("?v=");
		if(index >= 0)
		{
			version = jsUrl.substring(index + 3).trim();
			jsUrl = jsUrl.substring(0, index).trim();
		}
		
		String path = "";//路径
		index = jsUrl.lastIndexOf('/');
		if(index >= 0)
		{
			path = jsUrl.substring(0, index + 1).trim();
			jsUrl = jsUrl.substring(index + 1).trim();
		}

		//获得文件的标识符
		String flag = "JsCache." + jsUrl.toUpperCase() + ".";
		String value = AppConfig.getWebFileData(flag + version.toUpperCase());
		if(value != null && !value.equals(""))return value;//当缓存中有数据且不为空时

		//从服务器读取数据
		HttpHelper.StringObject textObject = null;
		try
		{
			Map<String, String> params = new HashMap<String, String>();
			Map<String, String> headers = new HashMap<String, String>();
			textObject = HttpHelper.stringSync(App.getContext(), "GET", baseUrl + path + jsUrl, params, headers, 15 * 1000, 2);
		}
		catch(Exception e){AppWebApi.parseHttpAccessError(e);}
		
		//重新获取的内容,从/*START*/之后才开始
		String js = textObject.text;
		index = js.indexOf("/*START*/");
		if(index >= 0)js= js.substring(index);

		//删除原来的全部数据
		AppConfig.deleteWebFile(flag);
		//保存新的文件内容
		AppConfig.setWebFileData(flag + version.toUpperCase(), js);

		return js;
	}

	/**
	 * Puts the fixed webclient fields into `params`, overwriting any caller values with the same
	 * names. wcSysVersion is the Android SDK level.
	 */
	static private void appendWebClientParams(Map<String, String> params)
	{
		params.put("wcAppCode", App.getAppCode());//应用程序代码
		params.put("wcAppVersion", "" + App.getVersionCode());//应用程序版本号
		params.put("wcSysVersion", "" + android.os.Build.VERSION.SDK_INT);//系统版本号
		params.put("wcToken", AppConfig.getWebToken());//获得Token
		params.put("wcENV", AppConfig.getEncryptVersion());//当前加密算法的版本号
		params.put("wcAppLanguage", AppConfig.getAppLanguage());//App语言
		params.put("wcMenuLanguage", AppConfig.getMenuLanguage());//Menu语言
		params.put("wcCompany", AppConfig.getCompanyCode());//公司代码
	}
	
	/**
	 * Always returns an object with "status". Errors give "status" plus "error_message".
	 * Non-webclient replies are wrapped as "status" OK plus "result". Webclient replies are
	 * returned as the server sent them, after `parseJsonResponse` accepts them.
	 */
	static public JSONObject readJson(String method, String url, boolean webClientEnabled, Map<String, String> params, int timeout, int retryCount)
	{
		try
		{
			if(ArdFn.isMainThread())throw new Exception("Can't call it in main thread for readJson.");

			//清空Headers
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("X-Requested-With", "XMLHttpRequest");
			
			//获得Url中wcCacheDataKeys参数的值
			String cacheKeys = ComFn.urlGetParam(url, "wcCacheDataKeys");
			cacheKeys = ComFn.base64DecodeToString(cacheKeys, true);
			if(!"".equals(cacheKeys))
			{
				String[] arr = cacheKeys.split(",");
				Map<String, String> cacheData = AppConfig.getAllWebCacheData();
				for(String k : arr)
				{
					for(String key : cacheData.keySet())
					{
						if(key.toLowerCase().equals(k.toLowerCase()) == false)continue;
						params.put(key, cacheData.get(key));
						break;
					}
				}
			}

			//增加WebClient参数
			if(webClientEnabled)AppWebApi.appendWebClientParams(params);

			HttpHelper.StringObject textObject = null;
			try
			{
				textObject = HttpHelper.stringSync(App.getContext(), method, url, params, headers, timeout, retryCount);
			}
			catch(Exception e){AppWebApi.parseHttpAccessError(e);}

			//转换并处理
			JSONObject json = null;
			try
			{
				json = new JSONObject(textObject.text);
			}
			catch(Exception e)
			{
				throw AppWebApi.createServerSystemError("Invalid json data.");
			}
			// Non-webclient JSON is wrapped without checking any status field in it.
			if(!webClientEnabled)return AppWebApi.readJson_CreateData(json);

			//检验是否成功
			AppWebApi.parseJsonResponse(json);
			
			return json;
		}

		catch(AppNetworkException e){return AppWebApi.readJson_CreateError(AccessStatus.NETWORK, e.getMessage());}
		catch(AppServerAvailableException e){return AppWebApi.readJson_CreateError(AccessStatus.SERVER_AVAILABLE, e.getMessage());}
		catch(AppServerSystemException e){return AppWebApi.readJson_CreateError(AccessStatus.SERVER_SYSTEM, e.getMessage());}
		catch(AppServerBizException e){return AppWebApi.readJson_CreateError(AccessStatus.SERVER_BIZ, e.getMessage());}
		catch(Exception e){return AppWebApi.readJson_CreateError(AccessStatus.APP_SYSTEM, e.getMessage());}

	}

	/**
	 * `JSONObject.put` declares `JSONException`, so an empty object is the fallback. Callers then
	 * find no "status".
	 */
	static private JSONObject readJson_CreateError(String status, String errorMessage)
	{
		try
		{
			JSONObject json = new JSONObject();
			json.put("status", status);
			json.put("error_message", errorMessage);
			return json;
		}
		catch(Exception e){}
		return new JSONObject();
	}
	static private JSONObject readJson_CreateData(JSONObject result)
	{
		try
		{
			JSONObject json = new JSONObject();
			json.put("status", "OK");
			json.put("result", result);
			return json;
		}
		catch(Exception e){}
		return new JSONObject();
	}
	
	/**
	 * Always throws. If the device has no open network or no internet, it reports a network error.
	 * Otherwise it reports the service as unavailable and includes the original exception message.
	 */
	static private void parseHttpAccessError(Exception e)throws Exception
	{
		if(!ArdFn.isNetworkOpened(App.getContext()))
		{
			throw createNetworkError();
		}
		if(!ArdFn.isInternetAvailable())
		{
			throw createNetworkError();
		}

		throw createServerAvailableError(e.getMessage());
	}
	/**
	 * Always throws. Unparseable JSON throws `JSONException`, which callers report as
	 * `APP_SYSTEM`.
	 */
	static private void parseHtmlErrorResponse(String jsonData)throws Exception
	{
		JSONObject json = new JSONObject(jsonData);
		JsonReader reader = new JsonReader(json);
		String status = reader.getString("status");
		String errorMessage = reader.getString("error_message");
		
		if(AccessStatus.SERVER_BIZ.equals(status))
		{
			throw createServerBizError(errorMessage);
		}
		else if(AccessStatus.SERVER_SYSTEM.equals(status))
		{
			throw createServerSystemError(errorMessage);
		}
		else
		{
			throw createServerUnknownError();
		}
	}
	/**
	 * Returns normally for "OK" with a "result" object, and for any status it does not list,
	 * including a missing one.
	 */
	static private void parseJsonResponse(JSONObject jsonData)throws Exception
	{
		JsonReader reader = new JsonReader(jsonData);
		String status = reader.getString("status");
		String errorMessage = reader.getString("error_message");
		
		if(AccessStatus.OK.equals(status))
		{
			if(reader.getObject("result") == null)throw createServerUnknownError();
		}
		else if(AccessStatus.SERVER_BIZ.equals(status))
		{
			throw createServerBizError(errorMessage);
		}
		else if(AccessStatus.SERVER_SYSTEM.equals(status))
		{
			throw createServerSystemError(errorMessage);
		}
	}
	static public Exception createNetworkError()
	{
		return new AppNetworkException(getLang("Can't connect to the internet."));
	}
	/**
	 * A null or empty detail gives the bare message; otherwise the detail is passed as an argument
	 * for the "%s" in the translated text.
	 */
	static public Exception createServerAvailableError(String errorMessage)
	{
		if(errorMessage == null || errorMessage.length() <= 0)
		{
			return new AppServerAvailableException(getLang("Web service is not available."));
		}
		else
		{
			return new AppServerAvailableException(getLang("Web service is not available.\n%s", errorMessage));
		}
	}
	static public Exception createServerUnknownError()
	{
		return new AppServerSystemException(getLang("An unknown error occurred in web service."));
	}
	static public Exception createServerSystemError(String errorMessage)
	{
		return new AppServerSystemException(getLang("An unknown error occurred in web service.\n%s", errorMessage));
	}
	/**
	 * The server's business message is passed through untranslated so the user sees the server's
	 * text.
	 */
	static public Exception createServerBizError(String errorMessage)
	{
		return new AppServerBizException(errorMessage);
	}

	/**
	 * `args` are handed to the translator for the placeholders in the translated text.
	 */
	static private String getLang(String text, Object... args)
	{
		return AppLanguage.translate(CLASS_NAME, text, args);
	}
}
