/*
 * Runs a background client that reports this host's account, port and MAC address to a remote
 * update service, with its settings kept in a one-row table. initConfig creates or upgrades the
 * xt_enetip table, loads row '001' into the static fields and calls refreshConfig, which asks the
 * service for the account dates and the ping addresses. start checks the account through
 * checkLicense, saves status "1" and launches a thread whose run loop posts to the ping addresses
 * each flush interval until the status leaves "1". stop saves status "0" and posts blank values.
 * All state is static and shared between request threads and the worker thread.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.service.Api;
import com.lf.lfbase.util.HttpUtil;
import com.lf.lfbase.util.MacUtil;
import com.lf.lfbase.util.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The instance carries no state of its own; it only serves as the body of the worker thread, which
 * reads and writes the static fields.
 */
public final class EnetIpManager implements Runnable {
  /**
   * These public fields mirror the columns of row '001'; callers may change them, but they reach
   * the database only when saveConfig runs.
   */
  public static String enetipId = null;
  public static String accountName = null;
  public static String password = null;
  public static String flushInterval = null;
  public static String primaryUrl = null;
  public static String backupUrl = null;
  public static String port = null;
  public static String jxType = null;
  public static String hostIp = null;
  /**
   * Derived from the service reply by refreshConfig; all seven are reset to "" when the reply
   * cannot be parsed.
   */
  private static String activeUrl = null;
  private static String pingUrl = null;
  private static String activeBackupUrl = null;
  private static String backupPingUrl = null;
  private static String startDate = null;
  private static String endDate = null;
  private static String expiryMessage = null;
  /**
   * Non-null once a thread has been started in this JVM, which lets ensureRunning avoid starting a
   * second one; stop clears it, and the running thread ends only when it next sees a status other
   * than "1".
   */
  private static EnetIpManager worker = null;

  /**
   * Does nothing if the status is already "1". Checked exceptions are rethrown unchanged through
   * sneakyThrow.
   */
  public static void start() {
    try {
      if (AppConfig.enetipStatus == null) {
        initConfig();
      }
      if (AppConfig.enetipStatus.equals("1")) {
        return;
      }
      // Any non-blank text from checkLicense aborts the start; the exception message comes from a
      // second call, which repeats the network requests.
      if (!TextUtils.isBlank(checkLicense())) {
        throw new Exception("无法启动全球通网址服务！原因：<font color=red>" + checkLicense() + "！</font>");
      }
      // The status is saved before the thread starts, so a process that restarts later finds "1"
      // and ensureRunning launches the loop again.
      AppConfig.enetipStatus = "1";
      saveConfig();
      // initConfig already runs refreshConfig, so pingUrl is null here only if neither has run in
      // this JVM.
      if (pingUrl == null) {
        refreshConfig();
      }
      worker = new EnetIpManager();
      new Thread(worker).start();
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  /**
   * Does nothing if the status is already "0". Otherwise it posts an empty port and host_ip with
   * jxtype "1", so the service records blank values for this account.
   */
  public static void stop() {
    if (AppConfig.enetipStatus == null) {
      initConfig();
    }
    if (AppConfig.enetipStatus.equals("0")) {
      return;
    }
    String primaryReturn = "";
    String backupReturn = "";
    Map localMap = new HashMap();
    localMap.put("zhanghao", accountName);
    localMap.put("passwd", password);
    localMap.put("port", "");
    localMap.put("host_ip",  "");
    localMap.put("jxtype", "1");
    // The status flips before the posts, so the worker loop ends at its next check whether or not
    // the posts succeed.
    AppConfig.enetipStatus = "0";
    saveConfig();
    worker = null;

    primaryReturn = HttpUtil.postForm(pingUrl, localMap, "GBK");
    if (!TextUtils.isBlank(backupPingUrl)) {
      backupReturn = HttpUtil.postForm(backupPingUrl, localMap, "GBK");
    }

    if (Api.getDebugStatus()) {
      if ((primaryReturn != null && !TextUtils.isBlank(primaryReturn.trim()))) {
        System.out.println("常用网址IP更新为空白:" + primaryReturn.trim());
      }

      if ((backupReturn != null && !TextUtils.isBlank(backupReturn.trim()))) {
        System.out.println("备用网址IP更新为空白:" + backupReturn.trim());
      }
    }
  }

  /**
   * Restarts the loop when the saved status is "1" but this JVM has no worker, for example after a
   * restart. Unlike start, it skips the license check and saves nothing.
   */
  public static void ensureRunning() {
    if (AppConfig.enetipStatus == null) {
      initConfig();
    }

    if ((AppConfig.enetipStatus.equals("1")) && (worker == null)) {
      worker = new EnetIpManager();
      new Thread(worker).start();
      return;
    }
  }

  /**
   * Queries method=queryDate on primaryUrl and tries backupUrl only if that reply is blank.
   * fetchUrl never returns null, so trim is safe. Returns 15 values: status, id, account,
   * password, flush, both configured URLs, port, activeUrl, both dates, expiryMessage, jxType,
   * hostIp and activeBackupUrl.
   */
  public static String[] refreshConfig() {
    if (AppConfig.enetipStatus == null) {
      initConfig();
    }
    String strArr = "";
    String url = primaryUrl + "?method=queryDate&zhanghao=" + accountName + "&passwd=" + password;
    strArr = fetchUrl(url);
    strArr = strArr.trim();
    if ((TextUtils.isBlank(strArr)) && (!TextUtils.isBlank(backupUrl))) {
      url = backupUrl + "?method=queryDate&zhanghao=" + accountName + "&passwd=" + password;
      strArr = fetchUrl(url);
      strArr = strArr.trim();
    }
    String[] arr = null;
    // A reply with "|" at index 0 also counts as invalid, because indexOf must be greater than 0.
    if ((TextUtils.isBlank(strArr)) || (strArr.indexOf("|") <= 0)) {
      activeUrl = "";
      startDate = "";
      endDate = "";
      expiryMessage = "";
      activeBackupUrl = "";
      pingUrl = "";
      backupPingUrl = "";
    } else {
      // reply layout: activeUrl|startDate@endDate~daysLeft$activeBackupUrl^pingUrl*backupPingUrl
      activeUrl = strArr.substring(0, strArr.indexOf("|"));
      if ((!TextUtils.isBlank(activeUrl)) && (!activeUrl.startsWith("http"))) {
        activeUrl = "http://" + activeUrl;
      }
      startDate = strArr.substring(strArr.indexOf("|") + 1, strArr.indexOf("@"));
      endDate = strArr.substring(strArr.indexOf("@") + 1, strArr.indexOf("~"));
      expiryMessage = strArr.substring(strArr.indexOf("~") + 1, strArr.indexOf("$"));
      // The reply holds n days; the message shows n+1. If n < 0 the expired text is used. If n+1
      // <= 10 the count is red, so n = 9 shows a red 10. Otherwise it is blue, so n = 10 shows a
      // blue 11.
      if (TextUtils.parseIntSafe(expiryMessage) < 0) {
        expiryMessage =
            ",<font color=red>该帐号已过期,请及时续费!</font>";
      } else if (TextUtils.parseIntSafe(expiryMessage) + 1 <= 10) {
        expiryMessage =
            ",距离失效日期还有<font color=red><b>"
                + (TextUtils.parseIntSafe(expiryMessage) + 1)
                + "</b></font>天,请及时续费!";
      } else {
        expiryMessage =
            ",距离失效日期还有<font color=blue><b>"
                + (TextUtils.parseIntSafe(expiryMessage) + 1)
                + "</b></font>天,感谢您的使用!";
      }
      activeBackupUrl =
          strArr.substring(strArr.indexOf("$") + 1, strArr.indexOf("^"));
      if ((!TextUtils.isBlank(activeBackupUrl)) && (!activeBackupUrl.startsWith("http"))) {
        activeBackupUrl = "http://" + activeBackupUrl;
      }

      pingUrl = strArr.substring(strArr.indexOf("^") + 1, strArr.indexOf("*"));
      backupPingUrl = strArr.substring(strArr.indexOf("*") + 1, strArr.length());
    }
    arr =
        new String[] {
          AppConfig.enetipStatus,
          enetipId,
          accountName,
          password,
          flushInterval,
          primaryUrl,
          backupUrl,
          port,
          activeUrl,
          startDate,
          endDate,
          expiryMessage,
          jxType,
          hostIp,
          activeBackupUrl
        };
    return arr;
  }

  /**
   * Uses the SQL Server catalog views sysobjects and syscolumns. A missing table is created with
   * default addresses, and its single row '001' is inserted.
   */
  private static void initConfig() {
    String sql = "select * from sysobjects where id = object_id(N'[dbo].[xt_enetip]') and OBJECTPROPERTY(id, N'IsUserTable') = 1";
    String[] rets = QueryUtil.query(sql);

    if ((rets == null) || (rets.length == 0)) {
      sql =
          "create table xt_enetip ( id                            varchar (255)    not null     primary key , "
              + " zhanghao              varchar (255)    not null default '',  "
              + " passwd                  varchar (255)    not null default '',   "
              + " port                  varchar (255)    not null default '',   "
              + " flush                       varchar (255)      not null default '10',  "
              + " status                  varchar (255)     not null default '0',    "
              + " addr1                       varchar (255)    not null default 'http://www.vendor-main.example/enetip.jsp',   "
              + " addr2                       varchar (255)    not null default 'http://www.vendor-alt.example/enetip.jsp', "
              + " jxtype                       varchar (20)    not null default '0', "
              + " host_ip                       varchar (8000)    not null default ''      " + " )  ";
      UpdateUtil.executeUpdate(sql);
      sql = "insert into xt_enetip (id) values('001')";
      UpdateUtil.executeUpdate(sql);
    }
    // Older tables lacking jxtype get both jxtype and host_ip in one batch; jxtype's presence is
    // the only check for either column.
    sql = "select * from syscolumns b,sysobjects a where a.id=b.id and a.name='xt_enetip' and b.name='jxtype' ";
    rets = QueryUtil.query(sql);
    if ((rets == null) || (rets.length == 0)) {
      sql = " alter table xt_enetip add jxtype varchar(20) not null DEFAULT '0' "
          + " alter TABLE dbo.xt_enetip add host_ip varchar(8000) not null DEFAULT '' "
          + "";
      UpdateUtil.executeUpdate(sql);
    }
    // The indices assume select * returns the columns in the order of the create statement above:
    // id, zhanghao, passwd, port, flush, status, addr1, addr2, jxtype, host_ip.
    sql = "select * from xt_enetip where id='001'";
    String[] result = QueryUtil.query(sql);
    AppConfig.enetipStatus = result[5];
    enetipId = result[0];
    accountName = result[1];
    password = result[2];
    port = result[3];
    flushInterval = result[4];
    primaryUrl = result[6];
    backupUrl = result[7];
    jxType = result[8];
    hostIp = result[9];
    // Every initConfig therefore ends with a network request to the service.
    refreshConfig();
  }

  /**
   * Writes every field back to row '001'. Values are concatenated into the SQL as they are, so a
   * null field is stored as the text null.
   */
  public static void saveConfig() {
    String sql = "";
    sql =
        "update xt_enetip set "
            + "status='"
            + AppConfig.enetipStatus
            + "',"
            + "zhanghao='"
            + accountName
            + "',"
            + "passwd='"
            + password
            + "',"
            + "port='"
            + port
            + "',"
            + "flush='"
            + flushInterval
            + "',"
            + "addr1='"
            + primaryUrl
            + "',"
            + "addr2='"
            + backupUrl
            + "',"
            + "jxtype='"
            + jxType
            + "',"
            + "host_ip='"
            + hostIp
            + "'"
            + " where id='001'";
    UpdateUtil.executeUpdate(sql);
  }

  /**
   * Sleeps before each report, so the first post happens one interval after start. The loop
   * condition is checked again after every round.
   */
  public final void run() {
    while (AppConfig.enetipStatus.equals("1")) {
      try {
        // flush is read in seconds, and a value that parses to 0 falls back to 10 s; for example
        // "30" sleeps 30000 ms. The multiplication is int arithmetic.
        int timeout = TextUtils.parseIntSafe(flushInterval);
        if (timeout == 0) {
          Thread.sleep(10000L);
        } else {
          Thread.sleep(timeout * 1000);
        }
        // When no ping address is known, the query is retried once per round; if it is still
        // empty, the round is skipped without posting.
        if (pingUrl.equals("")) {
          refreshConfig();
        }

        if (pingUrl.equals("")) {
          continue;
        }

        String result = "";
        String result2 = "";

        // A blank account ends the thread for good while worker stays set, so ensureRunning will
        // not start another one.
        if (TextUtils.isBlank(accountName)) {
          return;
        }

        if (AppConfig.enetipStatus.equalsIgnoreCase("1")) {
          Map localMap = new HashMap();
          localMap.put("zhanghao", accountName);
          localMap.put("passwd", password);
          localMap.put("port", port);
          localMap.put("mac", MacUtil.getMacAddress());
          // host_ip and jxtype are sent only when jxType is "1"; otherwise the form carries only
          // the account, password, port and MAC address.
          if ((!TextUtils.isBlank(jxType) && (jxType.equalsIgnoreCase("1")))) {
            localMap.put("host_ip", hostIp);
            localMap.put("jxtype", jxType);
          }
          result = HttpUtil.postForm(pingUrl, localMap, "GBK");
          if (!TextUtils.isBlank(backupPingUrl)) {
            result2 = HttpUtil.postForm(backupPingUrl, localMap, "GBK");
          }

          if (Api.getDebugStatus()) {
            if ((result != null) && (!TextUtils.isBlank(result.trim()))) {
              System.out.println("E网精灵[常用网址]返回的消息是:" + result.trim());
            }
            if ((result2 != null) && (!TextUtils.isBlank(result2.trim()))) {
              System.out.println("E网精灵[备用网址]返回的消息是:" + result2.trim());
            }

          }

          // The loop keeps going when both replies are blank, or when either reply contains the
          // affected-one-row marker. Any other reply calls stop(), which saves status "0" and
          // posts blanks, so the loop then exits.
          if (((TextUtils.isBlank(result)) && (TextUtils.isBlank(result2)))
              || ((result != null) && ((result == null) || (result.trim().indexOf("影响[1]条") >= 0)))
              || ((result2 != null) && ((result2 == null) || (result2.trim().indexOf("影响[1]条") >= 0)))
          ) {
            continue;
          }
          stop();
          continue;
        }
        return;
      } catch (Exception e) {
        if (Api.getDebugStatus()) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Returns "" when the account is accepted and a message otherwise. Blank replies from both
   * servers, the bad-credentials marker and the expired marker each give their own text. For an
   * expired account, refreshConfig runs first so the message can show the dates. Any other
   * non-blank reply counts as success.
   */
  private static String checkLicense() {
    String strArr = "";
    String url = primaryUrl + "?zhanghao=" + accountName + "&passwd=" + password+"&mac="+ MacUtil.getMacAddress();
    strArr = fetchUrl(url);
    if ((TextUtils.isBlank(strArr)) && (!TextUtils.isBlank(backupUrl))) {
      url = backupUrl + "?zhanghao=" + accountName + "&passwd=" + password+"&mac="+ MacUtil.getMacAddress();
      strArr = fetchUrl(url);
    }
    if (TextUtils.isBlank(strArr)) {
      return "当前服务器已失效,请尝试连接其他服务器!";
    }
    if ((!TextUtils.isBlank(strArr)) && (strArr.indexOf("帐号或者密码有误") >= 0)) {
      return "帐号或者密码错误";
    }
    if ((!TextUtils.isBlank(strArr)) && (strArr.indexOf("帐号已过期") >= 0)) {
      refreshConfig();
      return "全球通帐号"
          + accountName
          + "的有效期是"
          + startDate
          + " 至 "
          + endDate
          + ",该帐号已过期,请及时续费";
    }
    return "";
  }

  /**
   * Performs a plain GET and joins the lines with "\n", including a trailing one, using the
   * platform default charset. On IOException it returns whatever was read so far, often "". A null
   * primaryUrl produces a URL beginning with "null", which fails as malformed and also yields "".
   */
  private static String fetchUrl(String urlString) {
    StringBuffer allvalue = new StringBuffer();
    try {
      URL url = new URL(urlString);
      URLConnection urlc = null;
      urlc = url.openConnection();

      BufferedReader bw =
          new BufferedReader(new InputStreamReader(urlc.getInputStream()));
      String line = null;
      while ((line = bw.readLine()) != null) {
        allvalue.append(line + "\n");
      }
      bw.close();
    } catch (IOException e) {
      if (Api.getDebugStatus()) {
        System.out.println(e.toString());
      }
    }
    return allvalue.toString();
  }

  /**
   * Creates xt_enetip_server with one default row '1' if it is missing, then returns server_name
   * and host ordered by id.
   */
  public static String[] loadServerList() {
    String sql;
    sql =
        "select * from sysobjects where id = object_id(N'[dbo].[xt_enetip_server]') and OBJECTPROPERTY(id, N'IsUserTable') = 1";
    String[] rets = QueryUtil.query(sql);

    if ((rets == null) || (rets.length == 0)) {
      sql =
          "create table xt_enetip_server ( id                            varchar (255)    not null     primary key , "
              + " server_name              varchar (255)    not null default '北京③服务器',  "
              + " host                  varchar (255)    not null default 'http://www.vendor-main.example/enetip.jsp'        " + " )  ";
      UpdateUtil.executeUpdate(sql);
      sql = "insert into xt_enetip_server (id) values('1')";
      UpdateUtil.executeUpdate(sql);
    }
    sql = "SELECT server_name,host FROM xt_enetip_server ORDER BY id";
    return QueryUtil.query(sql);
  }

  /**
   * Expects entries of the form name|host separated by "<br>". The table is truncated and refilled
   * in one batch, with ids 1..n in reply order; for example, "A|h1<br>B|h2" gives ids '1' and '2'.
   * An entry without "|" makes substring throw before anything is written. A blank reply, or one
   * containing the no-servers text, leaves the table unchanged. The untrimmed reply is returned.
   */
  public static String refreshServerList() {
    String sql = "";
    String result = "";
    String urlString =
        "http://www.vendor-main.example/enetip_server.jsp?method=refershServer";
    result = fetchUrl(urlString);
    String trimmed = result.trim();

    if ((!TextUtils.isBlank(trimmed)) && (trimmed.indexOf("暂无可用服务器") < 0)) {
      String[] allList = trimmed.split("<br>");
      sql = " truncate table xt_enetip_server ";
      for (int i = 0; i < allList.length; i++) {
        String server_name = allList[i].trim().substring(0, allList[i].trim().indexOf("|"));
        String host = allList[i].trim().substring(allList[i].trim().indexOf("|") + 1,
            allList[i].trim().length());
        sql =
            sql
                + " insert into xt_enetip_server (id,server_name,host) values('"
                + (i + 1)
                + "','"
                + server_name
                + "','"
                + host
                + "')";
      }
      UpdateUtil.executeUpdate(sql);
    }
    return result;
  }

  /**
   * Acts only when method is editPassWd, and talks only to primaryUrl. It first verifies the old
   * password. A blank or failed check replaces the reply with a message that lacks the verified
   * marker, which skips the change request. Any other method returns "".
   */
  public static String changePassword(HttpServletRequest request) {
    java.lang.String method = request.getParameter("method");
    java.lang.String account = request.getParameter("zhanghao");
    java.lang.String oldpassword = request.getParameter("oldpwd");
    java.lang.String newpassword = request.getParameter("newpwd");
    java.lang.String strArr = "";
    if ((method != null) && (method.equalsIgnoreCase("editPassWd"))) {
      String url = primaryUrl + "?zhanghao=" + account + "&passwd=" + oldpassword;
      strArr = fetchUrl(url);
      if (TextUtils.isBlank(strArr)) {
        strArr = "密码修改被中止,原因:当前服务器已失效,请更换其他服务器!";
      } else if ((!TextUtils.isBlank(strArr)) && (strArr.indexOf("帐号或者密码有误") >= 0)) {
        strArr = "密码修改被中止,原因:帐号和密码核对失败!";
      }

      if ((strArr.indexOf("帐号与密码核对正确") >= 0)) {
        url = primaryUrl + "?method=editPassWd&zhanghao=" + account + "&passwd=" + newpassword + "&oldpasswd=" + oldpassword;
        strArr = fetchUrl(url);
        if (!TextUtils.isBlank(strArr) && (strArr.indexOf("恭喜您,密码修改成功") >= 0)) {
          // Updates the rows matching the submitted account rather than row '001'. The static
          // password is replaced even when that account differs from accountName.
          UpdateUtil.executeUpdate(
              "update xt_enetip set passwd='" + newpassword + "' WHERE zhanghao='" + account + "'");
          password = newpassword;
        }
      }
    }
    if (!TextUtils.isBlank(strArr)) {
      strArr = strArr.trim();
    }
    return strArr;
  }

  /**
   * Runs the full initConfig on every call, including the catalog checks and a service request,
   * and returns jxType, hostIp and port.
   */
  public static String[] getSettings() {
    initConfig();
    return new String[]{jxType, hostIp, port};
  }

  /**
   * The cast to T is erased, so the original throwable is rethrown without being declared. The
   * return type only lets callers write throw sneakyThrow(e); it never returns.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
