/*
 * Sends token-authenticated requests to a fixed set of mobile endpoints and returns the parsed
 * JSON reply. A request with a JSON body goes as a POST, and one without a body as a GET. The
 * reply is read with a size cap. A non-2xx status, or a session token that changed during the
 * call, becomes an exception.
 */
package id.elvanor.play;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

final class PushNetwork {static final String ORIGIN="https://play.media.example";
/**
 * Hex-encodes the SHA-256 of the token as 64 lowercase characters, the same form that request
 * requires of its token.
 */
static String digest(String token){try{byte[] source=MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8));StringBuilder output=new StringBuilder();for(byte value:source)output.append(String.format("%02x",value&255));return output.toString();}catch(Exception exception){throw new IllegalStateException(exception);}}
static JSONObject request(Context context,String action,JSONObject body,String token)throws Exception{
// Only push-status, push-device, push-settings, push-test, push-disable or account can reach the
// URL path.
if(!action.matches("push-(status|device|settings|test|disable)|account"))throw new Exception("Permintaan tidak valid.");
if(!token.matches("[a-f0-9]{64}"))throw new Exception("Masuk ke akun LUMORA terlebih dahulu.");
HttpURLConnection connection=(HttpURLConnection)new URL(ORIGIN+"/api/mobile/"+action).openConnection();
connection.setInstanceFollowRedirects(false);connection.setConnectTimeout(12000);connection.setReadTimeout(15000);
connection.setRequestProperty("Authorization","Bearer "+token);connection.setRequestProperty("Accept","application/json");try{
// Without a body, the method stays at the HttpURLConnection default, GET.
if(body!=null){connection.setRequestMethod("POST");connection.setRequestProperty("Content-Type","application/json");connection.setDoOutput(true);try(OutputStream output=connection.getOutputStream()){output.write(body.toString().getBytes(StandardCharsets.UTF_8));}}
int status=connection.getResponseCode();InputStream input=status>=400?connection.getErrorStream():connection.getInputStream();ByteArrayOutputStream bytes=new ByteArrayOutputStream();
// More than 65,536 reply bytes abort the read.
if(input!=null)try(InputStream ignored=input){byte[] buffer=new byte[2048];int amount;while((amount=input.read(buffer))!=-1){if(bytes.size()+amount>65536)throw new Exception("Respons terlalu besar.");bytes.write(buffer,0,amount);} }
// A non-JSON body throws while parsing, before the status is checked.
JSONObject response=new JSONObject(bytes.toString("UTF-8"));if(status<200||status>=300)throw new Exception(response.optString("error","Notifikasi belum dapat dihubungkan."));if(!new SecureSession(context).get("token").equals(token))throw new Exception("Akun berubah. Buka ulang pengaturan.");return response;
}finally{connection.disconnect();}}
}
