/*
 * Performs single HTTP/1.1 exchanges over a raw socket and parses the reply into a Res holding the
 * status code, lowercased headers and body bytes. get delegates to req, which first sends the
 * request through once with no credentials. Only on a 401 with a non-empty user does req answer
 * the challenge, using a Digest value from digest or a Basic value from b64, and send the request
 * again on a new connection. once writes the request, hands the socket's input to read and always
 * closes the socket. read decodes chunked, length-delimited or close-delimited bodies, while md5,
 * hex and rnd supply the Digest hashing and client nonce.
 */
package in.valberen.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * U8 is used for every string-to-byte conversion here, and RND is the random source behind rnd,
 * whose bytes become the Digest client nonce.
 */
final class CamHttp{static final Charset U8=Charset.forName("UTF-8");static final SecureRandom RND=new SecureRandom();
 /**
  * Standard Base64 alphabet, indexed by the 6-bit groups that b64 extracts.
  */
 static final char[]B64="ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
 /**
  * Header names are stored lowercased by read and hdr lowercases its argument, so lookups ignore
  * case; a missing header yields "" rather than null so callers can chain string calls without
  * null checks.
  */
 public static final class Res{int code;Map<String,String>h=new HashMap<String,String>();byte[]body=new byte[0];public String text(){return new String(body,U8);}public String hdr(String n){String v=h.get(n.toLowerCase(Locale.US));return v==null?"":v;}}
 /**
  * Plain GET with no body and no content type, so req sends neither Content-Type nor
  * Content-Length.
  */
 public static Res get(String host,int port,String path,String user,String pass,int timeout)throws IOException,NoSuchAlgorithmException{return req("GET",host,port,path,null,null,user,pass,timeout);}
 // retries once with Digest or Basic credentials when the first answer is 401
 public static Res req(String m,String h,int p,String path,String ct,byte[]body,String u,String pw,int t)throws IOException,NoSuchAlgorithmException{Res r1=once(m,h,p,path,ct,body,null,t);if(r1.code!=401||u==null||u.isEmpty())return r1;String ch=r1.hdr("www-authenticate"),auth;if(ch.toLowerCase(Locale.US).startsWith("digest"))auth=digest(ch,m,path,u,pw);else auth="Basic "+b64((u+":"+(pw==null?"":pw)).getBytes(U8));return once(m,h,p,path,ct,body,auth,t);}
 /**
  * The Host header omits the port only when it is 80. Connection: close lets read treat end of
  * stream as end of body when no length is given. The same timeout bounds the connect and every
  * later read. Content-Type and Content-Length are written only when a body is present, with
  * octet-stream as the default type.
  */
 public static Res once(String m,String host,int port,String path,String ct,byte[]body,String auth,int timeout)throws IOException{Socket s=new Socket();try{s.connect(new InetSocketAddress(host,port),timeout);s.setSoTimeout(timeout);StringBuilder q=new StringBuilder();q.append(m).append(' ').append(path).append(" HTTP/1.1\r\nHost: ").append(host).append(port==80?"":":"+port).append("\r\nUser-Agent: NorthwindSystems-CCTV/1.0\r\nAccept: */*\r\nConnection: close\r\n");if(auth!=null)q.append("Authorization: ").append(auth).append("\r\n");if(body!=null)q.append("Content-Type: ").append(ct==null?"application/octet-stream":ct).append("\r\nContent-Length: ").append(body.length).append("\r\n");q.append("\r\n");OutputStream o=s.getOutputStream();o.write(q.toString().getBytes(U8));if(body!=null)o.write(body);o.flush();return read(s.getInputStream());}finally{try{s.close();}catch(Exception ignored){}}}
 // keeps only the first www-authenticate header; the body is capped at 8 MiB
 public static Res read(InputStream in)throws IOException{Res r=new Res();String s=line(in);if(s==null)throw new IOException("no answer");String[] p=s.split(" ");r.code=p.length>1?CamQr.num(p[1],0):0;for(;;){String h=line(in);if(h==null||h.isEmpty())break;int i=h.indexOf(':');if(i<=0)continue;String k=h.substring(0,i).trim().toLowerCase(Locale.US),v=h.substring(i+1).trim();if(!r.h.containsKey(k)||!k.equals("www-authenticate"))r.h.put(k,v);}ByteArrayOutputStream buf=new ByteArrayOutputStream();if(r.hdr("transfer-encoding").toLowerCase(Locale.US).contains("chunked")){for(;;){String l=line(in);if(l==null)break;l=l.trim();int c=l.indexOf(';');if(c>=0)l=l.substring(0,c);int n;try{n=Integer.parseInt(l,16);}catch(Exception e){break;}if(n<=0)break;copy(in,buf,n);line(in);if(buf.size()>8<<20)break;}}else if(!r.hdr("content-length").isEmpty())copy(in,buf,Math.min(8<<20,CamQr.num(r.hdr("content-length"),0)));else{byte[]d=new byte[8192];try{int n;while((n=in.read(d))>0&&buf.size()<8<<20)buf.write(d,0,n);}catch(SocketTimeoutException ignored){}}r.body=buf.toByteArray();return r;}
 /**
  * Copies up to n bytes in 8192-byte reads, stopping early at end of stream; for example n=20000
  * copies 8192, 8192, then 3616, and n<=0 copies nothing.
  */
 public static void copy(InputStream in,ByteArrayOutputStream b,int n)throws IOException{byte[]d=new byte[8192];while(n>0){int r=in.read(d,0,Math.min(d.length,n));if(r<0)break;b.write(d,0,r);n-=r;}}
 /**
  * Reads up to a newline, dropping carriage returns, and stops after 16385 characters so a runaway
  * line cannot grow without bound. It returns null only when the stream ends before any character
  * was read, which read uses to detect a missing answer or end of headers.
  */
 public static String line(InputStream in)throws IOException{StringBuilder s=new StringBuilder();int c;while((c=in.read())>=0&&c!='\n'){if(c!='\r')s.append((char)c);if(s.length()>16384)break;}return c<0&&s.length()==0?null:s.toString();}
 // builds an MD5 Digest Authorization value, with qop=auth when the challenge offers it
 public static String digest(String ch,String m,String uri,String u,String pw)throws NoSuchAlgorithmException{HashMap<String,String>v=new HashMap<String,String>();Matcher mm=Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]+))").matcher(ch.substring(6));while(mm.find())v.put(mm.group(1).toLowerCase(Locale.US),mm.group(2)==null?mm.group(3):mm.group(2));String realm=v.containsKey("realm")?v.get("realm"):"",nonce=v.containsKey("nonce")?v.get("nonce"):"",qop=v.containsKey("qop")?v.get("qop"):"",opaque=v.get("opaque"),cn=hex(rnd(8)),ha1=md5(u+":"+realm+":"+(pw==null?"":pw)),ha2=md5(m+":"+uri);boolean auth=qop.toLowerCase(Locale.US).contains("auth");String resp=md5(auth?ha1+":"+nonce+":00000001:"+cn+":auth:"+ha2:ha1+":"+nonce+":"+ha2);StringBuilder a=new StringBuilder("Digest username=\"").append(u).append("\", realm=\"").append(realm).append("\", nonce=\"").append(nonce).append("\", uri=\"").append(uri).append("\", response=\"").append(resp).append("\", algorithm=MD5");if(auth)a.append(", qop=auth, nc=00000001, cnonce=\"").append(cn).append("\"");if(opaque!=null)a.append(", opaque=\"").append(opaque).append("\"");return a.toString();}
 /**
  * Returns the first quoted realm value in a challenge, matching the key in any case; a null or
  * realm-less challenge gives "".
  */
 public static String realm(String ch){Matcher m=Pattern.compile("(?i)realm=\"([^\"]*)\"").matcher(ch==null?"":ch);return m.find()?m.group(1):"";}
 /**
  * Fills n fresh random bytes; digest asks for 8, which hex turns into a 16-character client
  * nonce.
  */
 public static byte[]rnd(int n){byte[]b=new byte[n];RND.nextBytes(b);return b;}
 /**
  * Hashes the UTF-8 bytes of s and returns the 32-character lowercase hex form that Digest
  * authentication compares.
  */
 public static String md5(String s)throws NoSuchAlgorithmException{return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(U8)));}
 /**
  * Masks each byte with 255 so negative bytes print as two hex digits, for example -1 becomes
  * "ff".
  */
 public static String hex(byte[]b){StringBuilder s=new StringBuilder();for(byte x:b)s.append(String.format(Locale.US,"%02x",x&255));return s.toString();}
 /**
  * Packs each group of up to three bytes into 24 bits and emits four characters, padding with '='
  * for missing bytes. For "ab" (0x61 0x62), v is 0x616200, the groups are 24, 22 and 8, and the
  * result is "YWI=".
  */
 public static String b64(byte[]d){StringBuilder s=new StringBuilder();for(int i=0;i<d.length;i+=3){int v=(d[i]&255)<<16;if(i+1<d.length)v|=(d[i+1]&255)<<8;if(i+2<d.length)v|=d[i+2]&255;s.append(B64[(v>>18)&63]).append(B64[(v>>12)&63]).append(i+1<d.length?B64[(v>>6)&63]:'=').append(i+2<d.length?B64[v&63]:'=');}return s.toString();}
}
