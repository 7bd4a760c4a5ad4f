/*
 * Wraps Google's OAuth and Drive REST endpoints for a GoogleDrive owner. Tokens, token time, user
 * info and the last error live on that owner, not in this class. Authorization starts with
 * AuthUrl, and the browser result arrives through handleAuthCallback, which trades the code for
 * access and refresh tokens. Afterward the Drive calls other than getFile first run isAuthorized,
 * which refreshes the access token once it is more than 50 minutes old. Form posts and plain GETs
 * go through execute with the Apache client, while uploads, renames, deletes and folder creation
 * use HttpURLConnection with a bearer header, and most failures come back as "false", "Failed:..."
 * strings or null plus sError instead of exceptions.
 */
package com.evderia.plugins.user;

import android.os.Bundle;

import com.google.common.collect.ImmutableMap;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class DriveClientService {
	
	/**
	 * Sent both in AuthUrl and in the code exchange in handleAuthCallback; OAuth requires the two
	 * redirect values to match or the token endpoint refuses the code.
	 */
	private final String GoogleCallbackUri = "http://localhost:8089/google_callback";
	// The hosts are a setting (Java system properties), Google's by default
	private final String GoogleApis = System.getProperty("googledrive.api.url", "https://www.googleapis.com");
	private final String GoogleAccounts = System.getProperty("googledrive.accounts.url", "https://accounts.google.com");
	/**
	 * Built from GoogleApis during field initialization, so GoogleApis must stay declared above
	 * it; with the default host this is the googleapis host plus /drive/, and callers append v2 or
	 * v3 paths.
	 */
	private final String DriveApi = GoogleApis + "/drive/";
	
	/**
	 * Owner whose public fields ACCESS_TOKEN, REFRESH_TOKEN, TOKEN_TIME, GUSER and sError hold all
	 * the state these methods read and write; its callbacks and showAlert report events.
	 */
	private GoogleDrive googleDrive;
	

	public DriveClientService(GoogleDrive parent){
		googleDrive = parent;
	}
		
	
	/* Test existing Access Token */
	public String getTokenInfo(){
		// Stays null if the GET throws, including a non-200 status from execute, so callers see
		// "false" for a missing token but null for a failed check.
		String sInfo = null;
		
		if(GoogleDrive.isBlank(googleDrive.ACCESS_TOKEN)){
			googleDrive.sError = "No access token set";
			return "false";
		}		
		try{
			sInfo = get(GoogleApis + "/oauth2/v3/tokeninfo?access_token="+googleDrive.ACCESS_TOKEN);
		}catch(Exception e){
			googleDrive.showAlert(""+e);
		}
		return sInfo;
	}
	
	
	/* Returns authorization url */
	public String AuthUrl(){
		// Scopes are joined with + so they already read as spaces in the query;
		// access_type=offline with approval_prompt=force asks Google for a refresh token on each
		// consent, which handleAuthCallback stores.
		String scope = "profile+email+https://www.googleapis.com/auth/drive";
		
		String uristring = GoogleAccounts + "/o/oauth2/auth?client_id="+googleDrive.CLIENT_ID+"&response_type=code&include_granted_scopes=true&scope="+scope+"&redirect_uri="+GoogleCallbackUri+"&state=this_can_be_anything_to_help_correlate_the_response%3Dlike_session_id&access_type=offline&approval_prompt=force";
		
		return uristring;
	}
	
	
	/* Refresh Token:
	 * Exchanges the refresh token for a new access token.
	 * On failure the token time is reset so the next check refreshes again.
	 */
	public boolean refreshToken(){
		
		if(GoogleDrive.isBlank(googleDrive.REFRESH_TOKEN)){
			googleDrive.sError = "No Refresh Token Set";
			return false;
		}
		
		JSONObject json;
		try{
			
			// Form fields go out in builder order because ImmutableMap keeps insertion order and
			// post iterates its keys.
			String response = post(GoogleApis + "/oauth2/v4/token",ImmutableMap.<String, String>builder()
						.put("client_id",googleDrive.CLIENT_ID)
						.put("client_secret",googleDrive.APP_SECRET)
						.put("refresh_token",googleDrive.REFRESH_TOKEN)
						.put("grant_type","refresh_token")
						.build());
			
			JSONParser jsonParser = new JSONParser();
	        json = (JSONObject) jsonParser.parse(response);
	        
		 	googleDrive.ACCESS_TOKEN = (String) json.get("access_token");
		 	// TOKEN_TIME is reset here, before getUser below, so getUser's isAuthorized check sees
		 	// a fresh token and does not call refreshToken again.
		 	googleDrive.TOKEN_TIME = (new Date()).getTime() ;
		 	
		}catch (Exception e) {
			googleDrive.showAlert(""+e);
			
			// The deprecated Date(year-1900, month, day) constructor gives a fixed time decades in
			// the past, so the age test in isAuthorized exceeds 50 minutes and the next call
			// retries the refresh.
			googleDrive.TOKEN_TIME = (new Date(75, Calendar.MARCH, 18)).getTime();
			return false;
		}
		
		// The user is fetched only when none is stored; getUser returns null on failure, leaving
		// GUSER blank so a later successful refresh tries again.
		if(GoogleDrive.isBlank(googleDrive.GUSER)){
			googleDrive.GUSER = getUser();
		}
		
		googleDrive.refreshedCallback();
		return true;
	}
	
	/* Handle Authorized Callback */
	public String handleAuthCallback(Bundle msgs) throws ParseException{
		
		// The callback payload arrives as a JSON string under key p1; malformed JSON throws
		// ParseException to the caller instead of returning "false".
		String p = msgs.getString("p1");
		//Verify JSON Parsing
		JSONParser parser = new JSONParser();
		JSONObject json = (JSONObject) parser.parse(p);
				
		if(json.get("error") != null){
			googleDrive.sError = (String) json.get("error");
			return "false";
		}
		
		String sCode =(String) json.get("code");
		
		String response;
		try {
			response = post(GoogleAccounts + "/o/oauth2/token",ImmutableMap.<String, String>builder()
						.put("code",sCode)
						.put("client_id",googleDrive.CLIENT_ID)
						.put("client_secret",googleDrive.APP_SECRET)
						.put("redirect_uri",GoogleCallbackUri)
						.put("grant_type","authorization_code")
						.build());
		}catch (Exception e) {
			googleDrive.showAlert("POST failed: "+e);
			return "false";
		}
		
		JSONParser jsonParser = new JSONParser();
        // This parse sits outside the try, so an unparsable token response also surfaces as
        // ParseException.
        JSONObject jsonResp = (JSONObject) jsonParser.parse(response);
        
	 	googleDrive.ACCESS_TOKEN = (String) jsonResp.get("access_token");
	 	googleDrive.TOKEN_TIME = (new Date()).getTime() ;
	 	// Replaces any stored refresh token with the response's value, which is null when the
	 	// response carries none.
	 	googleDrive.REFRESH_TOKEN = (String) jsonResp.get("refresh_token");
	 	//Tell Listener Authorized Successfully
	 	googleDrive.authorizedCallback();
		
		// authorizedCallback has already fired, so a failing user lookup only alerts and the
		// method still returns "true".
		try{
			googleDrive.GUSER = getUser();
		}catch(Exception e){
			googleDrive.showAlert("GET User Failed: "+e);
		}
		return "true";
	}
	
	
	
	
	/* Returns User Object */
	public String getUser(){
		String sUserObject = null;
				
		// isAuthorized may refresh the token first; if it reports false this alerts and returns
		// null.
		if(!isAuthorized()){
			 googleDrive.sError = "Not Authorized";
			 googleDrive.showAlert(googleDrive.sError);
			 return null;
		}
		
		try{
			sUserObject = get(GoogleApis + "/oauth2/v1/userinfo?access_token="+googleDrive.ACCESS_TOKEN);
		}catch(Exception e){
			googleDrive.showAlert(""+e);
		}
		
		return sUserObject;
	}
	
	
	/* Google List Files */
	//TODO::: parse response pageToken for next page
	public String getFileList(String folderId){
		
		// Starts as an empty JSON object, so callers get parsable output when not authorized or
		// when the request fails.
		String sFileList = "{}";
		
		if(!isAuthorized()){
			 googleDrive.sError = "Not Authorized";
			 return sFileList;
		}
		
		try{
			//get file list.. urlencode
			sFileList = get(DriveApi + "v3/files?q=" + URLEncoder.encode("'" + folderId + "' in parents and trashed = false", "utf-8") + "&orderBy=folder,name&pageSize=1000&access_token="+googleDrive.ACCESS_TOKEN);
		}catch (Exception e) {
			googleDrive.showAlert(""+e);
		}
		return sFileList;
	}
	
	
	/* Google List Query */
	public String getFileListQuery(String query){
		
		String sFileList = "{}";
		
		if(!isAuthorized()){
			 googleDrive.sError = "Not Authorized";			 
			 return sFileList;
		}
		
		try{
			//get file list.. urlencode
			sFileList = get(DriveApi + "v3/files?q=" + URLEncoder.encode(query, "utf-8") +"&access_token="+googleDrive.ACCESS_TOKEN);
		}catch (Exception e) {
			// Unlike getFileList, a failure here sets sError without an alert and still returns
			// "{}".
			googleDrive.sError = ""+e;
		}
		return sFileList;
	}
	
	
	public String get(String uristring) throws ClientProtocolException, IOException{
		// A non-200 status surfaces as a RuntimeException from execute, which the callers here
		// catch as Exception.
		HttpGet get   = new HttpGet(uristring);
		return execute(get);
	}
	
	
	/*
	 * Post form-encoded data
	 */
	public String post(String postUrl, Map<String, String> postData) throws ClientProtocolException, IOException{
		// Builds an application/x-www-form-urlencoded body with one pair per map entry.
		HttpPost post = new HttpPost(postUrl);
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		for (String name: postData.keySet()) {
			list.add(new BasicNameValuePair(name, postData.get(name)));
		}
		
		post.setEntity(new UrlEncodedFormEntity(list));
		
		return execute(post);
		
	}
	
	
	/*
	 * Execute request. Throws unless the response status is 200; the client is shut down either way.
	 */
	private String execute(HttpRequestBase httpRequest) throws ClientProtocolException, IOException{
		// A fresh client is created per request and shut down in finally, so no connection is
		// reused between calls.
		HttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(httpRequest);
			// The body is read before the status check so the exception message carries the
			// server's error text.
			String body = EntityUtils.toString(response.getEntity());
			
			if(response.getStatusLine().getStatusCode() != 200)
				throw new RuntimeException("Expected 200 but got " + response.getStatusLine().getStatusCode()+ ", with body " + body);
			
			return body;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
	
	
	//****** CHECK IF AUTHORIZED ********// 
	public boolean isAuthorized(){
		
		// True when at least one of the two tokens is non-blank; with neither, the method returns
		// false without touching TOKEN_TIME.
		if( 
		    (GoogleDrive.isBlank(googleDrive.ACCESS_TOKEN) && GoogleDrive.isBlank(googleDrive.REFRESH_TOKEN)) == false
		  ){
			  
			  Date time = new Date();
			  long currentMs = time.getTime();
			  
			  // Refresh when the token is older than 50 minutes
			  if( ((currentMs - googleDrive.TOKEN_TIME)/1000/60) > 50){
				  if(!refreshToken()){
					  return false;
				  }
			  };
			  return true;
		  }
		
		return false;
	}
	
	/* Get Meta Data for file. Returns Object */
	public String getMetaData(String fileId){
		
		String meta = null;
		
		if(!isAuthorized()){
			  googleDrive.sError = "Not Authorized";
			  return null;
		}
		
		try{	
			//get meta data
			meta = get(DriveApi+"v2/files/"+fileId+"?acknowledgeAbuse=true&access_token="+googleDrive.ACCESS_TOKEN);
			
		}catch (Exception e) {
			// Errors come back in the result string, not in sError, so callers must check for the
			// Failed: prefix.
			meta = "Failed:"+e;
		}

		return meta;
	}
	
	
	/* Get File Download Url */
	public String getFileDownloadUrl(String fileId){
		String url = null;
		if(!isAuthorized()){
			  googleDrive.sError = "Not Authorized";
			  return null;
		}
		try{	
			//get meta data
			String meta = get(DriveApi+"v2/files/"+fileId+"?acknowledgeAbuse=true&access_token="+googleDrive.ACCESS_TOKEN);
			
			JSONParser jsonParser = new JSONParser();
	        JSONObject json = (JSONObject) jsonParser.parse(meta);
	        
	        url = (String) json.get("downloadUrl");
	        
		}catch (Exception e) {
			googleDrive.sError = ""+e;
		}
		return url;
	}
	
	
	/* Get File. Download from Google Url */
	public String getFile(String durl, String localFile) {
		
		OutputStream outStream = null;
		InputStream  uStream = null;
	 
	        try {
	            					
	            // Runs without isAuthorized, so it uses whatever ACCESS_TOKEN holds; a rejected
	            // request makes getInputStream throw, and the result is a Failed: string.
	            URL url = new URL(durl);
	            // The local file is opened before the connection, so it is created or truncated
	            // even when the download then fails.
	            outStream = new BufferedOutputStream(new FileOutputStream(localFile));
	            HttpURLConnection uCon = (HttpURLConnection) url.openConnection();
	            uCon.addRequestProperty("Authorization", "Bearer "+googleDrive.ACCESS_TOKEN);
	          	uStream = uCon.getInputStream();
           
	            byte[] buffer = new byte[1024];
	            int bytesRead;
	            long size = 0;
	            // Copies in 1 KB chunks until the stream reports end.
	            while ((bytesRead = uStream.read(buffer)) != -1) {
	                outStream.write(buffer, 0, bytesRead);
	                size+=bytesRead;
	            }
	            
	        } catch (Exception e) {
	            return "Failed:"+e;
	        }
	        finally{
	        	// A return inside finally replaces the try's result, so a failing close turns a
	        	// completed download into a Failed: string.
	        	try{
	        		if(uStream != null){uStream.close();}
	        		if(outStream != null){outStream.close();}
	        	}catch(IOException e){
	        		return "Failed:"+e;
	        	}
	        }
	 
	    return "true";
	}
	
	
	/* putFile: upload the local file source to google drive
	 * as fileName inside the folder parent, using a resumable session
	 */
	public String putFile(String parent, String fileName,  String source) throws Exception {
		
		if(!isAuthorized()){
			 googleDrive.sError = "Not Authorized";
			 return null;
		}
		
		String retstr = "";
		FileInputStream in = null;
		try{
		 // Step one of a resumable upload POSTs only the JSON metadata naming the parent folder
		 // and file name; JSONObject.escape keeps quotes in either value from breaking the body.
		 URL goo = new URL(GoogleApis + "/upload/drive/v3/files?uploadType=resumable");
		 HttpURLConnection urlConnection = (HttpURLConnection) goo.openConnection();
		 // Initiate the upload & get session URI for future requests
		 String content = "{\"parents\":[\""+JSONObject.escape(parent)+"\"],\"name\":\"" + JSONObject.escape(fileName) + "\"}"; 
		 urlConnection.addRequestProperty("Authorization", "Bearer "+googleDrive.ACCESS_TOKEN);
		 urlConnection.setRequestMethod("POST");
		 urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
		 urlConnection.setDoOutput(true);
		 DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
		 wr.write(content.getBytes("UTF-8"));
		 wr.flush();
		 if(wr != null)
			 wr.close();
		 // If the session initiation post is accepted
		 if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
		 {
		  // Get Session URI from response to use in the upload
		  String href = urlConnection.getHeaderField("Location");
		  // Create a new connection with the session URI
		  urlConnection.disconnect();  
		  // The Location header from step one is the session URI; step two PUTs the raw file bytes
		  // there, with Content-Length taken from the file channel's size.
		  urlConnection = (HttpURLConnection)(new URL(href)).openConnection();
		  in = new FileInputStream(source);
		  // Set Headers for session file upload request
		  urlConnection.setRequestProperty("Content-Length", "" + in.getChannel().size());
		  urlConnection.setRequestMethod("PUT");
		  urlConnection.setDoOutput(true);
		  OutputStream out = urlConnection.getOutputStream();
		  int read = -1;
		  byte[] buf = new byte[4096];
		  while((read = in.read(buf)) != -1) {
		   out.write(buf, 0, read);
		  }
		  out.flush();
		  in.close();
		  // A 200 here means the upload completed; the body lines are joined without newlines into
		  // the JSON returned to the caller.
		  if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			   urlConnection.disconnect();
			   return "Failed: HTTP error code : " + urlConnection.getResponseCode() + " : " + urlConnection.getResponseMessage();
			  } else {
				  BufferedReader br = new BufferedReader(new InputStreamReader((urlConnection.getInputStream())));
				  String output;
				  while ((output = br.readLine()) != null) {
					  	retstr+=output;
				  }
			   urlConnection.disconnect();
			  }
		 } else {
		  urlConnection.disconnect();
		  return "Failed: HTTP error code : " + urlConnection.getResponseCode() + " : " + urlConnection.getResponseMessage();
		 }
		 } catch (MalformedURLException e) {
			 return "Failed:"+e;
		 } catch (IOException e) {
			 return "Failed:"+e;
		 } finally {
			 // Closes the input on every exit path; close is declared to throw, and its exception
			 // leaves putFile as Exception.
			 if(in != null) in.close();
		 }
		return retstr;
	}
	
	
	public String updateFile(String fileId,  String source) throws Exception {
		
		if(!isAuthorized()){
			 googleDrive.sError = "Not Authorized";
			 return null;
		}
		
		String retstr = "";
		FileInputStream in = null;
		try{
		 // uploadType=media sends only the content bytes for fileId, with no metadata part.
		 URL goo = new URL(GoogleApis + "/upload/drive/v3/files/" + fileId + "?uploadType=media");
		 HttpURLConnection urlConnection = (HttpURLConnection) goo.openConnection();
		  in = new FileInputStream(source);
		  urlConnection.addRequestProperty("Authorization", "Bearer "+googleDrive.ACCESS_TOKEN);
		  // HttpURLConnection's setRequestMethod rejects PATCH, so the request goes as POST with
		  // the intended method in the override header.
		  urlConnection.setRequestProperty("X-HTTP-Method-Override", "PATCH"); 
		  urlConnection.setRequestMethod("POST");
		  urlConnection.setDoOutput(true);
		  OutputStream out = urlConnection.getOutputStream();
		  int read = -1;
		  byte[] buf = new byte[4096];
		  while((read = in.read(buf)) != -1) {
		   out.write(buf, 0, read);
		  }
		  out.flush();
		  in.close();
		  // Same result handling as putFile: a non-200 status gives a Failed: string, and 200
		  // gives the concatenated response body.
		  if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			   urlConnection.disconnect();
			   return "Failed: HTTP error code : " + urlConnection.getResponseCode() + " : " + urlConnection.getResponseMessage();
			  } else {
				  BufferedReader br = new BufferedReader(new InputStreamReader((urlConnection.getInputStream())));
				  String output;
				  while ((output = br.readLine()) != null) {
					  	retstr+=output;
				  }
			   urlConnection.disconnect();
			  }
		} catch (MalformedURLException e) {
			 return "Failed:"+e;
		 } catch (IOException e) {
			 return "Failed:"+e;
		 } finally {
			 if(in != null) in.close();
		 }
		return retstr;
	}
	
	public String rename(String fileId,  String newName) throws Exception {
		
		if(!isAuthorized()){
			 googleDrive.sError = "Not Authorized";
			 googleDrive.showAlert(googleDrive.sError);
			 return null;
		}
		
		String retstr = "";
		try{
		 // A v3 PATCH, sent as POST with an override header, whose JSON body carries only the new
		 // name.
		 URL goo = new URL(DriveApi + "v3/files/" + fileId);
		 HttpURLConnection urlConnection = (HttpURLConnection) goo.openConnection();
		  String content = "{\"name\":\"" + JSONObject.escape(newName) + "\"}"; 
		  urlConnection.addRequestProperty("Authorization", "Bearer "+googleDrive.ACCESS_TOKEN);
		  urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
		  urlConnection.setRequestProperty("X-HTTP-Method-Override", "PATCH"); 
		  urlConnection.setRequestMethod("POST");
		  urlConnection.setDoOutput(true);
		  DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
		  wr.write(content.getBytes("UTF-8"));
		  wr.flush();
		  if(wr != null)
			  wr.close();
		  // On 200 the updated file resource is returned as the concatenated body.
		  if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
			  BufferedReader br = new BufferedReader(new InputStreamReader((urlConnection.getInputStream())));
			  String output;
			  while ((output = br.readLine()) != null) {
				  	retstr+=output;
			  }
		   urlConnection.disconnect();
		  } else {
			   urlConnection.disconnect();
			   return "Failed: HTTP error code : " + urlConnection.getResponseCode() + " : " + urlConnection.getResponseMessage();
		  }
		} catch (MalformedURLException e) {
			 return "Failed:"+e;
		 } catch (IOException e) {
			 return "Failed:"+e;
		 }
		return retstr;
	}
	
	public String delete(String fileId) throws Exception{
		
		if(!isAuthorized()){
			 googleDrive.sError = "Not Authorized";
			 googleDrive.showAlert(googleDrive.sError);
			 return null;
		}
		
		String retstr = "";
		try{
		  // Uses the v2 path; success is 204 No Content, returned as "true".
		  URL goo = new URL(DriveApi + "v2/files/" + fileId);
			 HttpURLConnection urlConnection = (HttpURLConnection) goo.openConnection();
		  urlConnection.addRequestProperty("Authorization", "Bearer "+googleDrive.ACCESS_TOKEN);
		  urlConnection.setRequestMethod("DELETE");
		  if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
			   urlConnection.disconnect();
			   return "true";
		  } else {
			  // For status codes of 400 and above, getInputStream throws IOException, so such
			  // errors end in the catch below as Failed:; this branch reads bodies only of other
			  // non-204 replies.
			  BufferedReader br = new BufferedReader(new InputStreamReader((urlConnection.getInputStream())));
			  String output;
			  while ((output = br.readLine()) != null) {
				  	retstr+=output;
			  }
			   urlConnection.disconnect();
			   retstr = "Failed: " + retstr;
		  }
		} catch (MalformedURLException e) {
			 return "Failed:"+e;
		 } catch (IOException e) {
			 return "Failed:"+e;
		 }
		return retstr;
	}
	
	public String createFolder(String parent, String folderName) throws Exception {
		
		if(!isAuthorized()){
			 googleDrive.sError = "Not Authorized";
			 googleDrive.showAlert(googleDrive.sError);
			 return null;
		}
		
		String retstr = "";
		try{
		 // A file create whose mimeType marks it as a Drive folder; only this metadata is sent,
		 // with no content.
		 URL goo = new URL(DriveApi + "v3/files");
		 HttpURLConnection urlConnection = (HttpURLConnection) goo.openConnection();
		 String content = "{\"parents\":[\"" + JSONObject.escape(parent) + "\"],\"mimeType\": \"application/vnd.google-apps.folder\",\"name\":\"" + JSONObject.escape(folderName) + "\"}"; 
		 urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
		 urlConnection.addRequestProperty("Authorization", "Bearer "+googleDrive.ACCESS_TOKEN);
		 urlConnection.setRequestMethod("POST");
		 urlConnection.setDoOutput(true);
		 DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
		 wr.write(content.getBytes("UTF-8"));
		 wr.flush();
		 if(wr != null)
			 wr.close();
		// On 200 the new folder's resource JSON is returned as the concatenated body.
		if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
			 BufferedReader br = new BufferedReader(new InputStreamReader((urlConnection.getInputStream())));
			 String output;
			 while ((output = br.readLine()) != null) {
				 	retstr+=output;
			 }
		   urlConnection.disconnect();
		  } else {
			  return "Failed: HTTP error code : " + urlConnection.getResponseCode() + " : " + urlConnection.getResponseMessage();
		  }
		} catch (MalformedURLException e) {
			 return "Failed:"+e;
		 } catch (IOException e) {
			 return "Failed:"+e;
		 }
		return retstr;
	}
}
