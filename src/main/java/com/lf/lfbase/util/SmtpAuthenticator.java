/*
 * Supplies the fixed username and password to JavaMail whenever an SMTP session asks for
 * authentication; EmailSender passes one to Session.getInstance.
 */
package com.lf.lfbase.util;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

final class SmtpAuthenticator extends Authenticator {

	   private String username="";
	   private String password="";
	   SmtpAuthenticator(String username, String password) {
		  super();
		  this.username = username;
      	  this.password = password;
	   }

	   public final PasswordAuthentication getPasswordAuthentication() {
		  return new PasswordAuthentication(this.username, password);
	   }
}
