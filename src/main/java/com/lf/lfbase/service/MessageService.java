/*
 * Passes status, start and stop straight to MessageServer. update copies ten request parameters
 * into its static SMS and email settings, then calls reload.
 */
package com.lf.lfbase.service;

import com.lf.lfbase.common.MessageServer;

import javax.servlet.http.HttpServletRequest;

public class MessageService {
    public static String[] getStatus() {
        return MessageServer.status();
    }

    public static void startServer() {
        MessageServer.start();
    }

    public static void stopServer() {
        MessageServer.stop();
    }

    public static void update(HttpServletRequest request) {
        // smsHost fills smsServer and smsUser fills smsAccount, and an absent parameter stores
        // null.
        MessageServer.smsCompany = request.getParameter("smsCompany");
        MessageServer.smsServer = request.getParameter("smsHost");
        MessageServer.smsAccount = request.getParameter("smsUser");
        MessageServer.smsPassword = request.getParameter("smsPassword");
        MessageServer.emailHost = request.getParameter("emailHost");
        MessageServer.emailUser = request.getParameter("emailUser");
        MessageServer.emailPassword = request.getParameter("emailPassword");
        MessageServer.emailAddress = request.getParameter("emailAddress");
        MessageServer.smsSendTime1 = request.getParameter("smsSendTime1");
        MessageServer.smsSendTime2 = request.getParameter("smsSendTime2");
        // reload runs only after every field is assigned, so it sees the complete new settings.
        MessageServer.reload();
    }
}
