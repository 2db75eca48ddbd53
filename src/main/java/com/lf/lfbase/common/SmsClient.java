/*
 * Holds two separate jobs: multipart file uploads and SMS sending through a SOAP web service.
 * uploadFiles first calls parseUploadRequest, which rejects blocked file extensions. It then
 * passes fields file1 and old_file_name to saveUploadedItem, which writes files under the web
 * application's /upload directory after checks taken from the matching form item's params. Finally
 * it records the new file in xt_file_index in one batch. The fields set by the three-argument
 * constructor feed sendSms, which posts a SOAP 1.2 envelope and pulls out SendSMSResult. Failures
 * in the upload path leave through rethrow with their original type.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.service.Api;
import com.lf.lfbase.service.LFException;

import java.awt.Image;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.util.TextUtils;

public class SmsClient {
   public String serviceUrl;
   public String accountName;
   public String password;

   public SmsClient() {
   }

   public static String[] uploadFiles(HttpServletRequest request) {
      Map files = parseUploadRequest(request);
      FileItem fileItem = (FileItem)files.get("file1");
      String savedFile = saveUploadedItem(fileItem, request);
      // A saved file comes back as "originalName|storedName"; anything not splitting into exactly
      // two parts causes no database write.
      String[] nameAndPath = TextUtils.splitTrimmed(savedFile, "|");
      FileItem oldFileItem = (FileItem)files.get("old_file_name");
      // For a form field this returns its plain value, used here as the id of the earlier file
      // entry.
      String oldFileId = saveUploadedItem(oldFileItem, request);
      ArrayList statements = new ArrayList();
      if (nameAndPath != null && nameAndPath.length == 2) {
         if (!TextUtils.isBlank(oldFileId)) {
            statements.add("update  xt_file_index set status = '0' where id ='" + TextUtils.escapeSingleQuote(oldFileId) + "'");
         }

         // The new row's id is the stored name and its title the original name, with today's date.
         statements.add("insert into xt_file_index (id,file_title,status,jsrq) values ('" + TextUtils.escapeSingleQuote(nameAndPath[1]) + "','" + TextUtils.escapeSingleQuote(nameAndPath[0]) + "','0','" + TextUtils.today() + "')");
         String[] sqls = new String[statements.size()];
         statements.toArray(sqls);
         UpdateUtil.executeBatch(sqls);
         return nameAndPath;
      } else {
         return nameAndPath;
      }
   }

   // Returns a form field's value, or "originalName|storedPath" after saving an uploaded file
   // and checking it against the item's allowtype, filesize and image size settings.
   private static String saveUploadedItem(FileItem item, HttpServletRequest request) {
      String result;
      try {
         String value = "";
         // Form fields yield their string; a file item of size zero yields "".
         if (item.isFormField()) {
            value = item.getString();
         } else if (item.getSize() > 0L) {
            String fileName = item.getName();
            String sequenceId = TextUtils.nextSequenceId();
            String itemName = request.getParameter("item_name");
            String pageTarget = ModulRegistry.getModulTarget(request);
            BillForm form = FunctionAccessCache.getPageForUser(pageTarget, request);
            BillAreaItem areaItem = null;
            if (form != null) {
               areaItem = form.findItem(itemName);
            }

            // Falls back to the first sub-area: item "_subarea_A_pic_3" with areaId "A" becomes
            // "pic_3", then "pic".
            if (areaItem == null && form != null && form.subAreas.length != 0) {
               String subItemName = itemName.replace("_subarea_" + form.subAreas[0].areaId + "_", "");
               if (subItemName.indexOf("_") >= 0) {
                  subItemName = subItemName.substring(0, subItemName.indexOf("_"));
               }

               areaItem = form.subAreas[0].getItem(subItemName);
            }

            // The sequence id replaces the base name but keeps the extension: "dir/a.jpg" with id
            // "S1" gives stored "S1.jpg" and original "a.jpg" where the separator is "/".
            String storedName = sequenceId + fileName.substring(fileName.lastIndexOf('.'));
            String originalName = fileName.substring(fileName.lastIndexOf(File.separator) + 1, fileName.length());
            String uploadDir = request.getSession().getServletContext().getRealPath("/upload") + File.separator;
            // A filepath param prefixes the stored name, so filepath "img/" gives "img/S1.jpg";
            // uploadDir only serves the single-level mkdir, since storedPath below is rebuilt from
            // /upload plus storedName.
            if (areaItem != null && !TextUtils.isBlank(TextUtils.lookupKeyValue(areaItem.params, "filepath"))) {
               storedName = TextUtils.lookupKeyValue(areaItem.params, "filepath") + storedName;
               uploadDir = uploadDir + TextUtils.lookupKeyValue(areaItem.params, "filepath");
               File targetDir = new File(uploadDir);
               if (!targetDir.exists()) {
                  targetDir.mkdir();
               }
            }

            String allowedTypes;
            // allowtype is split on "、" and passes when "." + type occurs anywhere in the stored
            // name, e.g. "jpg、png" accepts "S1.jpg"; this runs before anything is written.
            if (areaItem != null && !TextUtils.isBlank(allowedTypes = TextUtils.lookupKeyValue(areaItem.params, "allowtype"))) {
               boolean allowed = false;
               String[] types = allowedTypes.split("、");

               for(int i = 0; i < types.length; ++i) {
                  if (storedName.indexOf("." + types[i]) >= 0) {
                     allowed = true;
                     break;
                  }
               }

               if (!allowed) {
                  throw new Exception("该项只能上传" + allowedTypes + "类型的文件!");
               }
            }

            String storedPath = request.getSession().getServletContext().getRealPath("/upload") + File.separator + storedName;
            File storedFile = new File(storedPath);
            // The file is written first; each size or image check that fails deletes it before
            // throwing.
            item.write(storedFile);
            if (areaItem != null) {
               FileInputStream stream = new FileInputStream(storedPath);
               String maxSize;
               // Size is counted in whole KB by integer division, so a 2,047-byte file counts as 1
               // KB against filesize.
               if (!TextUtils.isBlank(maxSize = TextUtils.lookupKeyValue(areaItem.params, "filesize")) && stream.available() / 1024 > Long.parseLong(maxSize)) {
                  stream.close();
                  storedFile.delete();
                  throw new Exception("文件大小不能超过限制" + maxSize + "KB!");
               }

               // Height and width share one checktype: lessthan sets a maximum, greathan a
               // minimum, equal an exact value, noequal a forbidden value; each limit applies only
               // when its param is set.
               if (TextUtils.isImageFile(storedName)) {
                  Image image = ImageIO.read(storedFile);
                  int width = image.getWidth(null);
                  int height = image.getHeight(null);
                  image.flush();
                  stream.close();
                  String heightLimit = TextUtils.lookupKeyValue(areaItem.params, "height");
                  String checkType = TextUtils.lookupKeyValue(areaItem.params, "checktype");
                  if (!TextUtils.isBlank(heightLimit)) {
                     // With height 100 and lessthan, a 120-pixel-tall image is deleted and
                     // rejected.
                     if (!TextUtils.isBlank(checkType) && checkType.equalsIgnoreCase("lessthan") && Integer.parseInt(heightLimit) < height) {
                        storedFile.delete();
                        throw new Exception("图片高度不能超出" + heightLimit + "像素!");
                     }

                     if (!TextUtils.isBlank(checkType) && checkType.equalsIgnoreCase("greathan") && Integer.parseInt(heightLimit) > height) {
                        storedFile.delete();
                        throw new Exception("图片高度不能少于" + heightLimit + "像素!");
                     }

                     if (!TextUtils.isBlank(checkType) && checkType.equalsIgnoreCase("equal") && Integer.parseInt(heightLimit) != height) {
                        storedFile.delete();
                        throw new Exception("图片高度必须等于" + heightLimit + "像素!");
                     }

                     if (!TextUtils.isBlank(checkType) && checkType.equalsIgnoreCase("noequal") && Integer.parseInt(heightLimit) == height) {
                        storedFile.delete();
                        throw new Exception("图片高度不能等于" + heightLimit + "像素!");
                     }
                  }

                  String widthLimit = TextUtils.lookupKeyValue(areaItem.params, "width");
                  if (!TextUtils.isBlank(checkType) && checkType.equalsIgnoreCase("lessthan") && !TextUtils.isBlank(widthLimit) && Integer.parseInt(widthLimit) < width) {
                     storedFile.delete();
                     throw new Exception("图片宽度不能超出" + widthLimit + "像素!");
                  }

                  if (!TextUtils.isBlank(checkType) && checkType.equalsIgnoreCase("greathan") && !TextUtils.isBlank(widthLimit) && Integer.parseInt(widthLimit) > width) {
                     storedFile.delete();
                     throw new Exception("图片宽度不能少于" + widthLimit + "像素!");
                  }

                  if (!TextUtils.isBlank(checkType) && checkType.equalsIgnoreCase("equal") && !TextUtils.isBlank(widthLimit) && Integer.parseInt(widthLimit) != width) {
                     storedFile.delete();
                     throw new Exception("图片宽度必须等于" + widthLimit + "像素!");
                  }

                  if (!TextUtils.isBlank(checkType) && checkType.equalsIgnoreCase("noequal") && !TextUtils.isBlank(widthLimit) && Integer.parseInt(widthLimit) == width) {
                     storedFile.delete();
                     throw new Exception("图片宽度不能等于" + widthLimit + "像素!");
                  }
               } else {
                  stream.close();
               }
            }

            // The result is "originalName|storedName", e.g. "a.jpg|img/S1.jpg".
            value = originalName + "|" + storedName;
         }

         result = value;
      } catch (Throwable thrown) {
         // Every throwable, including the validation Exceptions above, leaves with its original
         // type, unwrapped.
         throw rethrow(thrown);
      }

      return result;
   }

   public static Map parseUploadRequest(HttpServletRequest request) {
      try {
         // Field names are looked up ignoring case; a later item with the same field name replaces
         // an earlier one.
         CaseInsensitiveMap items = new CaseInsensitiveMap();
         DiskFileItemFactory factory = new DiskFileItemFactory();
         ServletFileUpload upload = new ServletFileUpload(factory);
         if (!ServletFileUpload.isMultipartContent(request)) {
            throw new Exception("不是文件上传请求");
         } else {
            List parsedItems = upload.parseRequest(request);

            for(Iterator iterator = parsedItems.iterator(); iterator.hasNext();) {
               FileItem item = (FileItem)iterator.next();
               // The built-in block list is a substring search past the first character, so
               // "data.json" is caught by ".js" and "a.exe.txt" by ".exe".
               if (!item.isFormField() && (item.getName().indexOf(".jsp") > 0 || item.getName().indexOf(".war") > 0 || item.getName().indexOf(".ocx") > 0 || item.getName().indexOf(".dll") > 0 || item.getName().indexOf(".exe") > 0 || item.getName().indexOf(".com") > 0 || item.getName().indexOf(".js") > 0)) {
                  throw new LFException("不允许上传该类型的文件！");
               }

               // The not_allow_upload_file_type preference adds a comma-separated list of
               // extensions, tested with the same substring rule.
               if (!item.isFormField() && PreferenceUtil.getPreferenceValue("not_allow_upload_file_type") != null && !TextUtils.isBlank(PreferenceUtil.getPreferenceValue("not_allow_upload_file_type"))) {
                  String blockedTypes;
                  String[] types = (blockedTypes = PreferenceUtil.getPreferenceValue("not_allow_upload_file_type")).split(",");

                  for(int i = 0; i < types.length; ++i) {
                     if (item.getName().indexOf("." + types[i]) > 0) {
                        throw new LFException("不允许上传" + types[i] + "类型的文件！");
                     }
                  }
               }

               items.put(item.getFieldName(), item);
            }

            return items;
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   public SmsClient(String serviceUrl, String accountName, String password) {
      this.serviceUrl = "http://203.0.113.10:8060/";
      this.accountName = "";
      this.password = "";
      if (serviceUrl.lastIndexOf("/") == serviceUrl.length() - 1) {
         this.serviceUrl = serviceUrl;
      } else {
         this.serviceUrl = serviceUrl + "/";
      }

      this.accountName = accountName.toUpperCase();
      this.password = password;
   }

   // Posts a SOAP 1.2 SendSMS request and returns the SendSMSResult value, or null on failure.
   public String sendSms(String mobile, String content) {
      String result = "";
      String soapXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">";
      soapXml = soapXml + "<soap12:Body>";
      soapXml = soapXml + "<SendSMS xmlns=\"http://tempuri.org/\">";
      soapXml = soapXml + "<sn>" + this.accountName + "</sn>";
      soapXml = soapXml + "<pwd>" + this.password + "</pwd>";
      soapXml = soapXml + "<mobile>" + mobile + "</mobile>";
      soapXml = soapXml + "<content>" + content + "</content>";
      soapXml = soapXml + "</SendSMS>";
      soapXml = soapXml + "</soap12:Body>";
      soapXml = soapXml + "</soap12:Envelope>";
      // The first two entries hold the endpoint (serviceUrl plus "webservice.asmx") and the
      // SOAPAction header value; the third is not read.
      String[] endpoint = new String[]{"", "", ""};
      endpoint[0] = this.serviceUrl + "webservice.asmx";
      endpoint[1] = "http://tempuri.org/SendSMS";
      String endpointUrl = endpoint[0];
      String soapAction = endpoint[1];

      try {
         URL url = new URL(endpointUrl);
         URLConnection connection = url.openConnection();
         HttpURLConnection httpConnection = (HttpURLConnection)connection;
         ByteArrayOutputStream buffer;
         (buffer = new ByteArrayOutputStream()).write(soapXml.getBytes());
         byte[] body = buffer.toByteArray();
         // Content-Length is taken from the encoded body's byte count, not the string length.
         httpConnection.setRequestProperty("Content-Length", String.valueOf(body.length));
         httpConnection.setRequestProperty("Content-Type", "text/xml; charset=gb2312");
         httpConnection.setRequestProperty("SOAPAction", soapAction);
         httpConnection.setRequestMethod("POST");
         httpConnection.setDoOutput(true);
         httpConnection.setDoInput(true);
         OutputStream outputStream;
         (outputStream = httpConnection.getOutputStream()).write(body);
         outputStream.close();
         InputStreamReader reader = new InputStreamReader(httpConnection.getInputStream());

         BufferedReader bufferedReader = new BufferedReader(reader);
         String line;
         // Every response line is scanned; the last SendSMSResult match wins, and with none the
         // result stays "".
         while((line = bufferedReader.readLine()) != null) {
            Pattern pattern = Pattern.compile("<SendSMSResult>(.*)</SendSMSResult>");

            for(Matcher matcher = pattern.matcher(line); matcher.find(); result = matcher.group(1)) {
            }
         }

         bufferedReader.close();
         byte[] resultBytes = result.getBytes();
         return new String(resultBytes, "utf-8");
      } catch (Exception e) {
         if (Api.getDebugStatus()) {
            e.printStackTrace();
         }

         return null;
      }
   }

   // Rethrows any throwable without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
