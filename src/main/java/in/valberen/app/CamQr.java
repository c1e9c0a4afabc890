/*
 * Turns scanned QR or label text into a CamDev by trying formats in a fixed order. A prefixed
 * setup code is read as key=value pairs and returned at once. Otherwise a brand tag is guessed
 * from keywords, and an RTSP URL, if present, supplies address, credentials and brand and also
 * returns. Failing that, label fields, generic key/value fields, bare URLs or IPv4 addresses,
 * serial-like lines and hex IDs are tried in turn, mostly only while host or serial is still
 * unset. make writes the setup-code form that parse reads back.
 */
package in.valberen.app;

import java.net.URLDecoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The has-flags record whether the text itself supplied a host, serial or password, and note is a
 * short label for the kind of code recognised.
 */
final class CamQr{public static final class Result{CamDev d=new CamDev();boolean hasHost,hasSerial,hasPass;String note="";}
 public static Result parse(String text){Result r=new Result();CamDev d=r.d;if(text==null)return r;text=text.trim();String low=text.toLowerCase(Locale.US);if(low.startsWith("shreecam:")){for(String part:text.substring(9).split(";")){int i=part.indexOf('=');if(i<=0)continue;String k=part.substring(0,i).trim(),v=dec(part.substring(i+1).trim());switch(k){case"h":d.host=v;break;case"w":d.http=num(v,80);break;case"r":d.rtsp=num(v,554);break;case"b":d.brand=v;break;case"u":d.user=v;break;case"p":d.pass=v;break;case"s":d.serial=v;break;case"n":d.name=v;break;case"c":d.channels=Math.max(1,Math.min(64,num(v,4)));break;case"t":d.tcp=!"0".equals(v);break;case"x":d.custom=v;break;}}r.hasHost=!d.host.isEmpty();r.hasPass=!d.pass.isEmpty();r.hasSerial=!d.serial.isEmpty();r.note="Northwind Systems setup code";return r;}
  // Keyword guess over the whole lowercased text; the RTSP path and later serial rules can still
  // replace this tag.
  brandFromText(d,low);
  Matcher rt=Pattern.compile("rtsp://[^\\s\"'<>]+",Pattern.CASE_INSENSITIVE).matcher(text);
  // Userinfo is split at the last '@' before the first slash, then at the first ':' into user and
  // password. The path pattern picks the brand tag; an unrecognised path becomes a custom
  // one-channel device whose full URL is rebuilt from CamDev.hostPort and the path.
  if(rt.find()){String rest=rt.group().substring(7),auth="",hp,pth;int slash=rest.indexOf('/');hp=slash<0?rest:rest.substring(0,slash);pth=slash<0?"/":rest.substring(slash);int at=hp.lastIndexOf('@');if(at>0){auth=hp.substring(0,at);hp=hp.substring(at+1);}if(!auth.isEmpty()){int c=auth.indexOf(':');d.user=dec(c<0?auth:auth.substring(0,c));d.pass=c<0?"":dec(auth.substring(c+1));}hostPort(d,hp,true);String p=pth.toLowerCase(Locale.US);if(p.contains("/streaming/channels/"))d.brand="hik";else if(p.contains("realmonitor"))d.brand="dahua";else if(p.contains("/unicast/"))d.brand="uniview";else if(p.contains("real_stream")||p.contains(".sdp"))d.brand="xm";else if(p.contains("chid="))d.brand="tvt";else{d.brand="custom";d.custom="rtsp://"+d.hostPort(d.rtsp,554)+pth;d.channels=1;}r.hasHost=true;r.hasPass=!d.pass.isEmpty();r.note="Camera address (RTSP)";return r;}
  // label fields such as SN:<serial> and DT:<model>
  Matcher sn=Pattern.compile("(?i)\\bSN[:=]\\s*([A-Za-z0-9]{8,24})").matcher(text);if(sn.find()){d.serial=sn.group(1).toUpperCase(Locale.US);if(d.brand.equals("auto"))d.brand="dahua";r.hasSerial=true;}
  // Only the first DT field is taken; unlike SN it does not change the brand.
  Matcher dt=Pattern.compile("(?i)\\bDT[:=]\\s*([A-Za-z0-9\\-_/.]{3,40})").matcher(text);if(dt.find())d.model=dt.group(1);
  // generic key=value / "Key: value" fields
  Matcher kv=Pattern.compile("(?i)\\b(ip|host|addr|address|server|domain|ddns|port|rtsp_?port|http_?port|web_?port|user|username|usr|name|pass|password|pwd|psw|sn|serial|devid|deviceid|cloudid|uid|ch|channel|channels)\\s*[=:]\\s*([^&;,\\s}\"']+)").matcher(text);
  // Every match is applied in order, so a later field overwrites an earlier one. Host values lose
  // any http(s) scheme and path before the port is split off. A name field is kept only while the
  // user is "admin", the value has no dot and no name is set yet.
  while(kv.find()){String k=kv.group(1).toLowerCase(Locale.US),v=dec(kv.group(2));if(k.matches("ip|host|addr|address|server|domain|ddns")){String host=v.replaceFirst("(?i)^https?://","").replaceFirst("/.*$","");hostPort(d,host,false);r.hasHost=!d.host.isEmpty();}else if(k.matches("rtsp_?port"))d.rtsp=num(v,554);else if(k.matches("port|http_?port|web_?port"))d.http=num(v,80);else if(k.matches("user|username|usr"))d.user=v;else if(k.equals("name")&&d.user.equals("admin")&&!v.contains(".")){if(d.name.isEmpty())d.name=v;}else if(k.matches("pass|password|pwd|psw")){d.pass=v;r.hasPass=true;}else if(k.matches("sn|serial|devid|deviceid|cloudid|uid")){d.serial=v.toUpperCase(Locale.US);r.hasSerial=true;}else if(k.matches("ch|channel|channels"))d.channels=Math.max(1,Math.min(64,num(v,d.channels)));}
  // Used only when no host is known yet: the first http(s) URL whose host is not on the
  // isVendorSite list supplies the host and web port.
  if(!r.hasHost){Matcher http=Pattern.compile("(?i)https?://([A-Za-z0-9.\\-]+(?::\\d{1,5})?)").matcher(text);boolean got=false;while(http.find()){String h=http.group(1).toLowerCase(Locale.US);if(!isVendorSite(h)){hostPort(d,h,false);got=true;break;}}
   // Falls back to the first dotted quad; only that first match is checked by validIp, and its
   // optional port becomes the web port.
   if(!got){Matcher v4=Pattern.compile("\\b((?:\\d{1,3}\\.){3}\\d{1,3})(?::(\\d{1,5}))?\\b").matcher(text);if(v4.find()&&validIp(v4.group(1))){d.host=v4.group(1);if(v4.group(2)!=null)d.http=num(v4.group(2),80);got=true;}}r.hasHost=got&&!d.host.isEmpty();}
  // Scans line by line: a 9-character uppercase code containing a digit becomes the serial. A
  // later all-letter 6-character line, seen while no password is known, is reported as a
  // verification code, which needs the serial line to come first. Model-like prefixes fill the
  // model field.
  if(!r.hasSerial){for(String line:text.split("[\\r\\n]+")){line=line.trim();if(line.matches("[A-Z0-9]{9}")&&line.matches(".*\\d.*")&&!line.matches("[A-Z]{6,}")){r.hasSerial=true;d.serial=line;if(d.brand.equals("auto"))d.brand="hik";}else if(line.matches("[A-Z]{6}")&&r.hasSerial&&d.pass.isEmpty())r.note="Verification code "+line;else if(line.matches("(?i)(DS|CS|IDS|iDS|HWI|HWD|HWN|PR)-[A-Z0-9\\-]+")){d.model=line;if(d.brand.equals("auto"))d.brand="hik";}else if(line.matches("(?i)(DH|IPC|XVR|NVR|DVR|CP|HFW|HDW)-?[A-Z0-9\\-]{3,}")&&d.model.isEmpty())d.model=line;}}
  // A standalone run of 16 hex digits becomes a lowercased serial when nothing earlier produced
  // one.
  if(!r.hasSerial){Matcher m16=Pattern.compile("\\b([0-9a-fA-F]{16})\\b").matcher(text);if(m16.find()){r.hasSerial=true;d.serial=m16.group(1).toLowerCase(Locale.US);if(d.brand.equals("auto"))d.brand="xm";}}
  // When the whole text is one 8–24 character alphanumeric token, it becomes the uppercased serial
  // while cloud keeps the original case. For example "ab12cd34ef56" gives serial "AB12CD34EF56"
  // and, if the brand is still auto, the tvt tag.
  if(!r.hasSerial&&!r.hasHost&&text.matches("[A-Za-z0-9]{8,24}")){r.hasSerial=true;d.serial=text.toUpperCase(Locale.US);d.cloud=text;if(text.matches("[a-z0-9]{12}")&&text.matches(".*[a-z].*")&&text.matches(".*\\d.*")&&d.brand.equals("auto")){d.brand="tvt";r.note="TVT Cloud ID";}}
  // Cloud defaults to the serial when no earlier step set it separately.
  if(r.hasSerial&&d.cloud.isEmpty())d.cloud=d.serial;
  if(r.note.isEmpty())r.note=r.hasHost?"Device address":(r.hasSerial?"Cloud serial number":"Unknown code");
  return r;}
 /**
  * The first keyword group that matches wins, in the order listed; these are plain substring
  * checks, so a short keyword also matches inside a longer word.
  */
 public static void brandFromText(CamDev d,String low){if(low.contains("hik")||low.contains("ezviz")||low.contains("prama")||low.contains("hilook")||low.contains("ds-"))d.brand="hik";else if(low.contains("dahua")||low.contains("imou")||low.contains("cpplus")||low.contains("cp plus")||low.contains("cp-plus")||low.contains("ezykam")||low.contains("dmss")||low.contains("lechange"))d.brand="dahua";else if(low.contains("uniview")||low.contains("unv")||low.contains("ezview"))d.brand="uniview";else if(low.contains("xmeye")||low.contains("xmcsrv")||low.contains("icsee"))d.brand="xm";else if(low.contains("tvt")||low.contains("superlive"))d.brand="tvt";}
 public static void hostPort(CamDev d,String raw,boolean rtsp){raw=raw.trim();if(raw.isEmpty())return;int c=raw.lastIndexOf(':');if(c>0&&raw.indexOf(':')==c&&raw.substring(c+1).matches("\\d{1,5}")){int p=num(raw.substring(c+1),rtsp?554:80);raw=raw.substring(0,c);if(rtsp)d.rtsp=p;else d.http=p;}d.host=raw;}
 public static boolean validIp(String ip){for(String p:ip.split("\\."))if(num(p,999)>255)return false;return!ip.startsWith("0.");}
 /**
  * Matches a listed name only when a dot follows it, so cloud and app-site links are skipped when
  * choosing a device address.
  */
 public static boolean isVendorSite(String h){return h.matches(".*(ezviz|hik-connect|hikvision|imoulife|imou|dahua|lechange|cpplus|xmeye|xmcsrv|uniview|ezcloud|ezview|google|apple)\\..*");}
 /**
  * '+' is escaped to %2B first so a literal plus survives instead of turning into a space;
  * malformed escapes return the input unchanged.
  */
 public static String dec(String s){try{return URLDecoder.decode(s.replace("+","%2B"),"UTF-8");}catch(Exception e){return s;}}
 /**
  * Writes the form that parse's prefixed branch reads. Free-text fields are encoded with
  * CamDev.enc, while ports, brand and channels are written as they are. The password is included
  * only when asked for and non-empty, and t=0 is written only when TCP is off.
  */
 public static String make(CamDev d,boolean withPass){StringBuilder s=new StringBuilder("SHREECAM:h=").append(CamDev.enc(d.host)).append(";r=").append(d.rtsp).append(";w=").append(d.http).append(";b=").append(d.brand).append(";u=").append(CamDev.enc(d.user)).append(";c=").append(d.channels);if(withPass&&!d.pass.isEmpty())s.append(";p=").append(CamDev.enc(d.pass));if(!d.name.isEmpty())s.append(";n=").append(CamDev.enc(d.name));if(!d.serial.isEmpty())s.append(";s=").append(CamDev.enc(d.serial));if(d.brand.equals("custom"))s.append(";x=").append(CamDev.enc(d.custom));if(!d.tcp)s.append(";t=0");return s.toString();}
 /**
  * Trims before parsing and returns def for null, non-numeric or out-of-range input.
  */
 public static int num(String s,int def){try{return Integer.parseInt(s.trim());}catch(Exception e){return def;}}
}
