/*
 * Sends one HTML email through an authenticated SMTP server, either directly through sendMail or
 * on a worker thread through run. The full constructor stores the addresses, credentials, subject
 * and body, then rewrites the body at once: each local img source is collected into imagePaths and
 * replaced with a cid:imgN reference. sendMail then builds a multipart/related message whose Nth
 * image part carries Content-ID <imgN> and is loaded from AppConfig.cachedPrimary plus the
 * collected path, so the list order and the cid numbering must stay in step. Failures surface only
 * as printed traces or debug output.
 */
package com.lf.lfbase.util;

import com.lf.lfbase.common.AppConfig;
import com.lf.lfbase.service.Api;

import java.util.ArrayList;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public final class EmailSender implements java.lang.Runnable {


	 private String toAddress=" ";
	 private String fromAddress=" ";
	 private String smtpHost=" ";
	 private String username=" ";
	 private String password=" ";
	 private String subject=" ";
	 private String htmlBody=" ";	 
	 /**
	  * Relative paths of local images in body order; entry i must match cid:img{i} in the
	  * rewritten body and Content-ID <img{i}> in sendMail.
	  */
	 ArrayList imagePaths = new ArrayList();  

	public EmailSender() {
		
	}
	
	
	/*实现 java.lang.Runnable 接口*/
	public final void run(){
		   if(Api.getDebugStatus()) System.out.println("begin to send email.");   
		   try {
			   //发送邮件
			   sendMail();
		   } catch (Exception ex) {
			   // The exception is printed only in debug mode, and sendMail's boolean result is not
			   // checked here, so a failed send on this thread is otherwise silent.
			   if(Api.getDebugStatus()) {
				   ex.printStackTrace();
				   System.out.println("Email send exception: "+this.toAddress + "" + ex.getMessage());
			   }
		   }
		   if(Api.getDebugStatus()) System.out.println("finished to send email.");    	         
	 }
	 
	 /*创建实例*/
	 public EmailSender(String toAddress, String fromAddress, String smtpHost,
                        String username, String password, String subject,
                        String htmlBody) {
	    this.toAddress = toAddress;
	    this.fromAddress = fromAddress;
	    this.smtpHost = smtpHost;
	    this.username = username;
	    this.password = password;
	    this.subject=subject;
	    this.htmlBody=htmlBody;
	    
	    // A parse failure is swallowed here, which leaves the body rewritten and imagePaths filled
	    // for every tag handled before the bad one.
	    try{
	    	//处理邮件体图片
	    	this.embedImages();
	    }catch(Exception e){
	    	if(Api.getDebugStatus()) {
	    		System.out.println(e.getMessage());
	    		e.printStackTrace();
	    	}
	    }
	    
	  }
	  
	  /**
	   * Walks each "<img " tag, matched case-insensitively, and cuts out its inner text. It finds
	   * src=, strips one quote from each end of the value, and rewrites local sources in place.
	   * For example, <img src='a.png'> adds "a.png" to the list and becomes <img  src="cid:img0"
	   * />. Sources containing http: or https: are left as they are and do not use a cid number.
	   */
	  private void embedImages() throws Exception {
		  if (this.htmlBody==null) return;
		  
		  imagePaths = new ArrayList();  
	      int ps=this.htmlBody.toLowerCase().indexOf("<img ");
	      int pe=0,ls=0,le=0;
	      String stag="";
	      String surl="";
	      int k=0;
	      while (ps >=0){
	        pe=this.htmlBody.toLowerCase().indexOf(">",ps);
	        // A tag with no closing '>' aborts the whole scan.
	        if (pe < 0) throw new Exception("无法解析发送内容,<img 标记不匹配。");
	        stag=this.htmlBody.substring(ps+5,pe);
	        stag=stag.trim();
	        // 去掉自闭合标记末尾的斜杠
	        if ( stag.endsWith("/")) stag=stag.substring(0,stag.length()-1);
	        // 查找src属性
	        ls=stag.toLowerCase().indexOf("src=");
	        le=stag.toLowerCase().indexOf(" ",ls);
	        if (le < 0) le=stag.length();
	        surl=stag.substring(ls+4,le);
	        surl=surl.trim();
	        // 去掉引号
	        if (surl.startsWith("\'") || surl.startsWith("\"")) surl=surl.substring(1,surl.length());
	        if (surl.endsWith("\'") || surl.endsWith("\"")) surl=surl.substring(0,surl.length()-1);
	        // 本地图片改为内嵌的cid引用
	        if (surl.toLowerCase().indexOf("http:") < 0 && surl.toLowerCase().indexOf("https:") < 0) {
	        	 imagePaths.add(surl);
		         // The tag is rebuilt from the text before src=, the cid reference, the text after
		         // the value, and a trailing slash. k advances only for local images, which keeps
		         // the numbering dense from 0.
		         this.htmlBody=this.htmlBody.substring(0,ps+5)+" " +stag.substring(0,ls)+" src=\"cid:img"+String.valueOf(k)+"\" " +stag.substring(le)+"/"+this.htmlBody.substring(pe,this.htmlBody.length());	
		         k=k+1;
	        }
	         //继续查找下一个<img
			ps=this.htmlBody.toLowerCase().indexOf("<img ",pe);
		  } 	
	  }
	  
	   
	  /*发送邮件*/
	  public boolean sendMail(){
		// These are the JVM-wide system properties, so the host and auth settings put here stay
		// set for any other code that reads them.
		Properties props = System.getProperties();

		// Set the 'mail.smtp.host' property to the smtp host parameter
		props.put("mail.smtp.host", this.smtpHost);
                

		// 启用SMTP认证
		props.put("mail.smtp.auth", "true");
		SmtpAuthenticator auth = new SmtpAuthenticator(this.username, this.password);
		// Each call creates a new session that uses this authenticator whenever the server asks
		// for credentials.
		javax.mail.Session session = javax.mail.Session.getInstance(props, auth);
		session.setDebug(false);

		try {
			// Create a default MimeMessage object
			MimeMessage message = new MimeMessage(session);
			
			// Set From
			message.setFrom(new InternetAddress(this.fromAddress));

			// Set To
			InternetAddress[] addressTo = new InternetAddress[1];
			// Only one TO recipient is set. An address string that fails to parse throws, which
			// falls into the catch and returns false.
			addressTo[0] = new InternetAddress(this.toAddress);
			message.setRecipients(javax.mail.Message.RecipientType.TO, addressTo);

			// Set Subject
			message.setSubject(this.subject,"UTF-8");
			
			// 创建related类型的多部分内容
   			MimeMultipart multipart = new MimeMultipart("related");  
   			
			//set the email message text.
			MimeBodyPart part1 = new MimeBodyPart();  
   			// The body goes first in the related multipart, so the image parts after it can be
   			// resolved through its cid references.
   			part1.setContent(this.htmlBody, "text/html;charset=UTF-8");
   			
   			// Set the email message mime.
   			multipart.addBodyPart(part1);
   			
   			// 创建图片
		    for(int i=0; i<imagePaths.size(); i++)   
		    {   
		    	MimeBodyPart imagePart = new MimeBodyPart();   
		    	// The stored path is appended directly to AppConfig.cachedPrimary with no
		    	// separator added, so that prefix decides where the file is read from.
		    	FileDataSource fileDataSource = new FileDataSource(AppConfig.cachedPrimary + (String)imagePaths.get(i));   
		    	imagePart.setDataHandler(new DataHandler(fileDataSource));   
		    	imagePart.setFileName(fileDataSource.getName());   
		    	// The angle-bracketed Content-ID "<img0>" is what the body reference "cid:img0"
		    	// resolves to.
		    	imagePart.setHeader("Content-ID","<img"+String.valueOf(i)+">"); 		    	
		    	multipart.addBodyPart(imagePart);   
		    }   
   			
   			// Set the final message as the email multi-part.  
   			message.setContent(multipart); 			

			// Set the Date:
			message.setSentDate(new java.util.Date());
		    
			//发送邮件
			Transport.send(message);
			return true;
		}   catch (Exception mex) {
		    // Any failure while building or sending returns false after printing the trace,
		    // whether debug mode is on or off.
		    mex.printStackTrace();
		    return false;
		}
	  }
	  
	 
    
}
