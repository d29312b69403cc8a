/*
 * Streams a content-URI file as raw bytes to the upload endpoint and returns the server's JSON
 * reply once the reply reports the file ready. The session token is matched against the caller's
 * fingerprint before sending and again after the reply. UploadPolicy limits are checked on the
 * provider's declared size and on the running byte count, while Progress receives percentages as
 * the file is sent.
 */
package id.elvanor.play;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

final class PlayUpload {private static final String ORIGIN="https://play.media.example";
static JSONObject send(Context context,Uri uri,String kind,String expectedFingerprint,Progress progress)throws Exception{
// Called only for its check: an unknown kind throws here, before any file or network access.
UploadPolicy.max(kind);
if(uri==null||!"content".equals(uri.getScheme()))throw new Exception("Pilih file dari penyimpanan perangkat.");
SecureSession account=new SecureSession(context);
String token=account.get("token");
if(token.isEmpty()||!VideoPolicy.fingerprint(token).equals(expectedFingerprint))throw new Exception("Akun berubah. Buka kembali Creator Studio.");
// -1 when the provider does not report a size
long declared=-1L;
try(Cursor cursor=context.getContentResolver().query(uri,new String[]{OpenableColumns.SIZE},null,null,null)){
if(cursor!=null&&cursor.moveToFirst()&&!cursor.isNull(0))declared=cursor.getLong(0);
}
UploadPolicy.size(kind,declared);
byte[] buffer=new byte[65536];
HttpURLConnection connection=(HttpURLConnection)new URL(ORIGIN+"/api/upload?kind="+kind).openConnection();
// Redirects are not followed, so the bearer token is not carried to another location.
connection.setInstanceFollowRedirects(false);
connection.setConnectTimeout(15000);
connection.setReadTimeout(120000);
connection.setRequestMethod("POST");
connection.setRequestProperty("Authorization","Bearer "+token);
connection.setRequestProperty("Origin",ORIGIN);
connection.setRequestProperty("Accept","application/json");
connection.setRequestProperty("Content-Type","application/octet-stream");
connection.setDoOutput(true);
// Chunked mode sends data as it is read instead of buffering the whole file, since the length may
// be unknown.
connection.setChunkedStreamingMode(65536);
try{
try(InputStream input=context.getContentResolver().openInputStream(uri);OutputStream output=connection.getOutputStream()){
if(input==null)throw new Exception("File belum dapat dibaca.");
long sent=0L;
int previous=-1,read;
while((read=input.read(buffer))!=-1){
// Checking before each write aborts once the count passes the limit, even when the provider
// reported no size.
sent+=read;UploadPolicy.size(kind,sent);output.write(buffer,0,read);
// percentage is capped at 99 until the server has answered; -1 when the size is unknown
int amount=declared>0?(int)Math.min(99L,sent*100L/declared):-1;
// Progress fires only when the value changes; for example, 655,360 of 1,000,000 bytes gives 65.
if(amount!=previous){previous=amount;progress.update("uploading",amount);}
}
output.flush();
// When the provider gave no size, an empty file is only known here.
if(sent==0L)throw new Exception("File kosong.");
}
progress.update("processing",100);
int status=connection.getResponseCode();
InputStream stream=status>=400?connection.getErrorStream():connection.getInputStream();
ByteArrayOutputStream bytes=new ByteArrayOutputStream();
// The reply body is capped at 65,536 bytes, and a larger one fails as invalid.
if(stream!=null)try(InputStream ignored=stream){byte[] chunk=new byte[8192];int amount;while((amount=stream.read(chunk))!=-1){if(bytes.size()+amount>65536)throw new Exception("Respons upload tidak valid.");bytes.write(chunk,0,amount);}}
JSONObject json;
try{
json=new JSONObject(bytes.toString("UTF-8"));
}catch(Exception invalid){
throw new Exception("Upload belum berhasil. Periksa koneksi atau batas upload server.");
}
if(status<200||status>=300)throw new Exception(json.optString("error","Upload gagal ("+status+")."));
// the signed-in account must not have changed while uploading
SecureSession afterUpload=new SecureSession(context);
String accepted=afterUpload.get("token");
if(!VideoPolicy.fingerprint(accepted).equals(expectedFingerprint))throw new Exception("Akun berubah. File tidak dipasang pada draft.");
// The id, the echoed kind and a ready status must all hold before the reply is returned.
if(!VideoPolicy.reference(json.optString("id"))||!kind.equals(json.optString("kind"))||!"ready".equals(json.optString("status")))throw new Exception("Server belum menyatakan file siap.");
return json;
}finally{connection.disconnect();}
}
interface Progress{void update(String phase,int percent);}
}
