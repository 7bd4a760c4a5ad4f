/*
 * Wraps a handful of Dropbox HTTP API v2 file endpoints (list, metadata, delete, move, create
 * folder, upload and download) in plain HttpURLConnection calls. Each request method builds a JSON
 * argument through jsonEscape and sends a POST carrying the bearer token held in the shared token
 * field. setToken therefore has to run before any request. Metadata calls go to the API host.
 * Upload and download go to the content host and carry their JSON in the Dropbox-API-Arg header.
 * Results come back as strings: the response body, "true" for a download, or text starting with
 * "Failed:".
 */
package com.evderia.plugins.user;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DropboxClientService {
  /**
   * Holds the full Authorization header value, "Bearer " plus the access token, and stays null
   * until setToken runs.
   */
  private String token = null;
  // The hosts are a setting (Java system properties), Dropbox's by default
  private final String apiUrl = System.getProperty("dropbox.api.url", "https://api.dropboxapi.com");
  /**
   * Both hosts are read once when the instance is constructed, so changing the properties
   * afterwards affects only new instances.
   */
  private final String contentUrl = System.getProperty("dropbox.content.url", "https://content.dropboxapi.com");

  public DropboxClientService() {
  }

  public void setToken(String accessToken) {
    // The scheme prefix is stored together with the token, so each request passes this value
    // through as the header unchanged.
    this.token = "Bearer " + accessToken;
  }

  private static String jsonEscape(String value) {
    String text = String.valueOf(value);
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '"' || c == '\\') {
        sb.append('\\').append(c);
      } else if (c < 0x20 || c > 0x7e) {
        sb.append(String.format("\\u%04x", (int) c));
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  public String listFolder(String path) throws Exception {
    String result;
    result = "";
    URL url;
    // The root folder is requested as an empty path. A null path throws NullPointerException here,
    // before any connection is opened.
    if (path.equals("/")) {
      path = "";
    }
    try {
      url = new URL(apiUrl + "/2/files/list_folder");
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      String json = "{\"path\": \"" + jsonEscape(path) + "\",\"recursive\": false,\"include_media_info\": false,\"include_deleted\": false,\"include_has_explicit_shared_members\": false}";

      conn.setRequestProperty("Accept", "application/json");
      conn.addRequestProperty("Authorization", this.token);
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Content-Type", "application/json");
      conn.setDoOutput(true);

      DataOutputStream wr = new DataOutputStream ( conn.getOutputStream() );
      // writeBytes keeps only the low byte of each char. That is lossless here only because
      // jsonEscape has already turned every non-ASCII char into an escape.
      wr.writeBytes(json);
      wr.flush();
      if (wr != null) {
        wr.close();
      }

      // getResponseCode sends the request and waits for the reply, so it has to come after the
      // body is written and closed.
      if (conn.getResponseCode() != 200) {
        result = "Failed: HTTP error code : " + conn.getResponseCode() + " : " + conn.getResponseMessage();
      } else {
        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

        String output;

        while ((output = br.readLine()) != null) {
          // Lines are joined without their line breaks, so a multi-line reply comes back as one
          // line.
          result += output;
        }

        conn.disconnect();
      }

    } catch (MalformedURLException e) {
        // Failures are returned as text rather than thrown, and callers tell them apart by the
        // "Failed:" prefix. Exceptions of other types still propagate through the throws clause.
        result = "Failed:" + e;
    } catch (IOException e) {
        result = "Failed:" + e;
    }

    return result;
  }

  public String getMetadata(String path) throws Exception {
    String result;
    result = "";
    URL url;
    // Same root mapping as listFolder: "/" is sent as the empty path.
    if (path.equals("/")) {
      path = "";
    }
    try {
      url = new URL(apiUrl + "/2/files/get_metadata");
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      String json = "{\"path\": \"" + jsonEscape(path) + "\",\"include_media_info\": false,\"include_deleted\": false}";
      String output;
      conn.setRequestProperty("Accept", "application/json");
      conn.addRequestProperty("Authorization", this.token);
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Content-Type", "application/json");
      conn.setDoOutput(true);

      DataOutputStream wr = new DataOutputStream ( conn.getOutputStream() );
      wr.writeBytes(json);
      wr.flush();
      if (wr != null) {
        wr.close();
      }

      if (conn.getResponseCode() != 200) {
        result = "Failed: HTTP error code : " + conn.getResponseCode() + " : " + conn.getResponseMessage();
      } else {
        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

        while ((output = br.readLine()) != null) {
          result += output;
        }

        conn.disconnect();
      }

    } catch (MalformedURLException e) {
      result = "Failed:" + e;
    } catch (IOException e) {
        result = "Failed:" + e;
    }

    return result;
  }

  public String delete(String path) throws Exception {
    String result;
    result = "";

    try {
      URL url = new URL(apiUrl + "/2/files/delete_v2");
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      // Unlike listFolder and getMetadata, a "/" path is passed through unchanged here.
      String json = "{\"path\": \"" + jsonEscape(path) + "\"}";
      String output;

      conn.setRequestProperty("Accept", "application/json");
      conn.addRequestProperty("Authorization", this.token);
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Content-Type", "application/json");
      conn.setDoOutput(true);

      DataOutputStream wr = new DataOutputStream ( conn.getOutputStream() );
      wr.writeBytes(json);
      wr.flush();
      if (wr != null) {
        wr.close();
      }

      if (conn.getResponseCode() != 200) {
        conn.disconnect();
        result = "Failed: HTTP error code : " + conn.getResponseCode() + " : " + conn.getResponseMessage();
      } else{
        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

        while ((output = br.readLine()) != null) {
         result += output;
        }

        conn.disconnect();
      }

    } catch (MalformedURLException e) {
        result = "Failed:" + e;
    } catch (IOException e) {
        result = "Failed:" + e;
    }

    return result;
  }

  public String move(String fromPath, String toPath) throws Exception {
    String result;
    result = "";
    try {
      URL url = new URL(apiUrl + "/2/files/move_v2");
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      // Both paths go through jsonEscape, and all three option flags are fixed at false.
      String json = "{\"from_path\": \"" + jsonEscape(fromPath) + "\",\"to_path\": \"" + jsonEscape(toPath) + "\",\"allow_shared_folder\": false,\"autorename\": false,\"allow_ownership_transfer\": false}";

      conn.setRequestProperty("Accept", "application/json");
      conn.addRequestProperty("Authorization", this.token);
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Content-Type", "application/json");
      conn.setDoOutput(true);

      DataOutputStream wr = new DataOutputStream ( conn.getOutputStream() );
      wr.writeBytes(json);
      wr.flush();
      if (wr != null) {
        wr.close();
      }

      if (conn.getResponseCode() != 200) {
        conn.disconnect();
        result = "Failed: HTTP error code : " + conn.getResponseCode() + " : " + conn.getResponseMessage();
      } else {

        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

        String output;

        while ((output = br.readLine()) != null) {
         result += output;
        }

        conn.disconnect();
      }

    } catch (MalformedURLException e) {
        result = "Failed:" + e;
    } catch (IOException e) {
        result = "Failed:" + e;
    }

    return result;    
  }

  public String createFolder(String path) throws Exception {
    String result;
    result = "";
    try {
      URL url = new URL(apiUrl + "/2/files/create_folder");
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      // The body names only the folder to create, and the path is sent as given, with no root
      // mapping.
      String json = "{\"path\": \"" + jsonEscape(path) + "\"}";

      conn.setRequestProperty("Content-Type", "application/json");
      conn.addRequestProperty("Authorization", this.token);
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);

      DataOutputStream wr = new DataOutputStream ( conn.getOutputStream() );
      wr.writeBytes(json);
      wr.flush();
      if (wr != null) {
        wr.close();
      }

      if (conn.getResponseCode() != 200) {
        result = "Failed: HTTP error code : " + conn.getResponseCode() + " : " + conn.getResponseMessage();
      } else {

        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

        String output;

        while ((output = br.readLine()) != null) {
          result += output;
        }

        conn.disconnect();
      } 
    } catch (MalformedURLException e) {
      result = "Failed:" + e;
    } catch (IOException e) {
      result = "Failed:" + e;
    }

    return result;    
  }

  public String putFile(String path, String localPath) throws Exception {
    String result;
    FileInputStream inputStream = null;
    try {
      result = "";
      URL url = new URL(contentUrl + "/2/files/upload");
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      // For uploads the JSON argument travels in the Dropbox-API-Arg header and the body carries
      // the raw file bytes. Overwrite mode replaces any existing file at path.
      String arg = "{\"path\": \"" + jsonEscape(path) + "\",\"mode\": \"overwrite\",\"autorename\": true,\"mute\": true}";

      conn.setRequestProperty("Content-Type", "application/octet-stream");
      conn.addRequestProperty("Authorization", this.token);
      conn.addRequestProperty("Dropbox-API-Arg", arg);
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);

      OutputStream output = conn.getOutputStream();
      // A missing or unreadable local file raises FileNotFoundException, an IOException, so it
      // comes back as a "Failed:" string after the output stream to the server has already been
      // opened.
      inputStream = new FileInputStream(localPath);
  
      int bytesRead = -1;
      byte[] buffer = new byte[4096];    

      // read returns -1 only at end of file, and each pass writes exactly bytesRead bytes, so a
      // short final chunk of, say, 100 bytes is not padded to 4096.
      while ((bytesRead = inputStream.read(buffer)) != -1) {
        output.write(buffer, 0, bytesRead);
      }

      output.flush();
      inputStream.close();

      if (conn.getResponseCode() != 200) {
          conn.disconnect();
        result = "Failed: HTTP error code : " + conn.getResponseCode() + " : " + conn.getResponseMessage();
      } else {
        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

        String metadata;
        while ((metadata = br.readLine()) != null) {
          result += metadata;
        }
        conn.disconnect();
      }
    } catch (MalformedURLException e) {
      result = "Failed:" + e;
    } catch (IOException e) {
      result = "Failed:" + e;
    } finally {
      // Closes the file if an exception left it open. Closing a stream that is already closed has
      // no effect, and any IOException from this close propagates to the caller.
      if (inputStream != null) {
        inputStream.close();
      }
    }

    return result;    
  }

  public String getFile(String path, String localPath) throws Exception {
    String result;
    BufferedInputStream inputStream = null;
    FileOutputStream fileStream = null;
    try {
      // The path is lowercased before it is sent, so the argument carries a lowercase path
      // whatever case the caller used.
      String lowPath = path.toLowerCase();
      String arg = "{\"path\": \"" + jsonEscape(lowPath) + "\"}";
      URL url = new URL(contentUrl + "/2/files/download");
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      conn.addRequestProperty("Authorization", this.token);
      // No request body is written, and the JSON argument goes only in the Dropbox-API-Arg header.
      conn.addRequestProperty("Dropbox-API-Arg", arg);
      conn.setRequestMethod("POST");
      // For an error status such as 404, getInputStream throws an IOException. A failed download
      // therefore lands in the catch before the local file has been created.
      inputStream = new BufferedInputStream(conn.getInputStream());
      fileStream = new FileOutputStream(localPath);
      byte[] buffer = new byte[1024];
      int bytesRead = -1;
      while ((bytesRead = inputStream.read(buffer, 0, 1024)) != -1) {
        fileStream.write(buffer, 0, bytesRead);
      }

      if (inputStream != null) {
        inputStream.close();
      }
      if (fileStream != null) {
        fileStream.close();
      }
      conn.disconnect();

      // Success is reported as the literal "true" rather than the response metadata.
      result = "true";
    } catch (MalformedURLException e) {
      result = "Failed:" + e;
    } catch (IOException e) {
      result = "Failed:" + e;
    } finally {
      // Runs after the explicit closes as well, where closing again does nothing. It still
      // releases both streams if the copy threw midway.
      if (inputStream != null) {
        inputStream.close();
      }
      if (fileStream != null) {
        fileStream.close();
      }
    }
    return result;
  }
}
