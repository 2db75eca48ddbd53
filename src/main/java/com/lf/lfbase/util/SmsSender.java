/*
 * Dispatches one outgoing SMS to a provider client chosen by the second element of
 * MessageServer.getSmsSettings(), compared case-insensitively. Each branch builds its own client
 * from MessageServer's account, password and server settings and returns that client's own notion
 * of success. Most branches first round-trip the text through GB2312, which turns characters
 * outside that charset into '?'. The errors map is filled only by parseResult and by ModemSender.
 * Any exception, or a key that matches no branch, returns false.
 */
package com.lf.lfbase.util;

import cn.net.emay.metone.api.Client;

import com.chinasms.sms.Sender;
import com.lf.util.CharsetConverter;
import com.lf.lfbase.common.SmsClient;
import com.lf.lfbase.common.MessageServer;
import com.lf.lfbase.common.SmsService;
import com.lf.lfbase.common.TxSmsSender;
import com.lf.lfbase.service.Api;

import java.net.URLEncoder;
import java.util.HashMap;

public final class SmsSender{
	
	 /**
	  * 发送短信
	  * @param to 接收的短信号码
	  * @param content 短信内容
	  * @param timeOut zhongyidong接口使用的参数
	  * @param errors 失败信息
	  *
	  * */
	public final static boolean send(String to,String content,Long timeOut,HashMap errors) {
		try{
			// Index 1 holds the provider key. A missing array or element throws into the catch
			// below and gives false.
			String[] smsDefiner=MessageServer.getSmsSettings();
			if (smsDefiner[1].equalsIgnoreCase("yimeitongruan")){     		
				if(Api.getDebugStatus()) System.out.println("开始发送sms: "+to+"  "+content);
				Client client=new Client(MessageServer.smsAccount);
	    		// In debug mode the registration, send and logout calls run only inside these
	    		// print statements, and their results are printed but not checked, so this branch
	    		// returns true.
	    		if(Api.getDebugStatus()) System.out.println("注册服务："+client.registEx(MessageServer.smsPassword));	    		
	    		if(Api.getDebugStatus()){
		    		System.out.println("注册企业详细信息："+client.registDetailInfo("示例公司","张三","01000000000","13800000000","contact@mail.example","01000000000","示例地址","000000"));
		    		System.out.println("即时短信："+client.sendSMS(new String[]{to}, content));			
		    		System.out.println("注册号码注销:"+client.logout());
	    		}
	    		else{
	    			//非调试时同样注册、发送并注销
	    			int sendResult = client.registEx(MessageServer.smsPassword)==0 ? client.sendSMS(new String[]{to}, content) : -1;
	    			client.logout();
	    			return sendResult==0;
	    		}
	    		//表示成功
	    		return true;
	    	}else if(smsDefiner[1].equalsIgnoreCase("dongfangboxing")){   	    		
	    		SmsClient client = new  SmsClient(MessageServer.smsServer, MessageServer.smsAccount, MessageServer.smsPassword);
	    	    String strResult = client.sendSms(to, new String(content.getBytes("gb2312"),"gb2312"));  
	    	    if (Api.getDebugStatus()) System.out.println(strResult);
	    	    //发送结果
	    	    if (strResult!=null && strResult.startsWith("0")){
	    	    	return true;
	    	    }else
	    	    	return false;		    	    
	    	}else if(smsDefiner[1].equalsIgnoreCase("chinasms")){    		
	    		String sendId="";
	            String sState = "";  
	            Sender sender = new Sender(MessageServer.smsAccount, MessageServer.smsPassword);
	             // 设置并发送短信内容  
	            String ucsmsg =  new String(content.getBytes("gb2312"),"gb2312");        
	            
	             // The content is first checked with the provider. A response lacking errid=0 is
	             // parsed into errors and the send is abandoned.
	             sState = sender.getUrl(sender.getServer() + "/send/checkcontent.asp?name=" + sender.getComName() + "&pwd=" + sender.getComPwd() + "&content=" + URLEncoder.encode(ucsmsg, "GB2312"));        
	             if (sState.indexOf("errid=0") < 0) { 
	            	parseResult(sState,errors);
	            	return false;
	            }
	            //长短信按每条60字拆分发送
	            int nmsg=ucsmsg.length()/60;
	            if(ucsmsg.length() % 60 >0) nmsg=nmsg+1;
	            
	            for(int j=0;j<nmsg;j++){
	            	int ntlen=60;
	            	if (j==(nmsg-1)) ntlen=ucsmsg.length()-j*60;
		           sendId = sender.massSend(to, ucsmsg.substring(j*60,j*60+ntlen), "", "");  
	            }
	            // Only the last part's response is examined. It counts as success when it lacks
	            // "num=0".
	            if (sendId.indexOf("num=0") < 0) return true;
	            parseResult(sendId,errors);
	            return false;
	    	}else if(smsDefiner[1].equalsIgnoreCase("zhongyidong")) {	    		
			    String ucscontent=new String(content.getBytes("gb2312"),"gb2312");
			    //去掉参数
				String gateway = MessageServer.smsAccount.substring(0, MessageServer.smsAccount.lastIndexOf("&"));   
		        String appid = MessageServer.smsAccount.substring(MessageServer.smsAccount.lastIndexOf("&") + 1, MessageServer.smsAccount.length());
		        CharsetConverter converter = new CharsetConverter(gateway,MessageServer.smsPassword, MessageServer.smsServer, appid, "", timeOut);
		        converter.init();
		        converter.configure(-1L,-1);
		        converter.start();
		        return converter.sendSms(to, ucscontent);
	        }else if(smsDefiner[1].equalsIgnoreCase("huaxingruantong")){	    		
	    		String ucscontent=new String(content.getBytes("gb2312"),"gb2312");
		    	SmsService smssrv= new SmsService(MessageServer.smsAccount,MessageServer.smsPassword);
		    	//添加到接收侦听器
		    	smssrv.receiveReplies();
		    	//发送
		    	return smssrv.sendSms(to, ucscontent);		    	
		    }else if(smsDefiner[1].equalsIgnoreCase("changtianyou")){
		    	String ucscontent=new String(content.getBytes("gb2312"),"gb2312");			    			    	
		    	com.lf.lfbase.util.SmsClient client = new com.lf.lfbase.util.SmsClient(MessageServer.smsAccount,MessageServer.smsPassword);
		    	return client.send(to, ucscontent);		    	
		    }else if(smsDefiner[1].equalsIgnoreCase("huaxingruantong")){	    		
	    		String ucscontent=new String(content.getBytes("gb2312"),"gb2312");
		    	SmsService smssrv= new SmsService(MessageServer.smsAccount,MessageServer.smsPassword);
		    	//添加到接收侦听器
		    	smssrv.receiveReplies();
		    	//发送
		    	return smssrv.sendSms(to, ucscontent);		    	
		    } else if(smsDefiner[1].equalsIgnoreCase("zhongguoduanxinwang")) {
		       String ucsmsg =  new String(content.getBytes("gb2312"),"gb2312");
		       TxSmsSender client = new TxSmsSender(MessageServer.smsAccount,MessageServer.smsPassword);
		       return client.sendSms(to, ucsmsg);
		   } else if(smsDefiner[1].equalsIgnoreCase("duanxinmodem")) {
		       //短信猫
		       String ucsmsg =  new String(content.getBytes("gb2312"),"gb2312");
		       ModemSender client = new ModemSender();
		       // Only this branch and the content check above pass the caller's errors map on.
		       return client.sendViaModem(to, ucsmsg,errors);
		   }
		}   catch (Exception ex){
			if (Api.getDebugStatus()) System.out.println("短信发送失败："+ex.getMessage());
		}  
		// Reached when the key matches no branch, or after an exception.
		return false;
	}  
	
	//解析发送结果，失败时写入错误信息
    private static void parseResult(String strmessage, HashMap errors){
        //成功发送
        if(strmessage.indexOf("errid=0")>=0) return;
        String errid="";
        String err="";
        // In this form, errid is everything after "errid=", and err is the text between "&err="
        // and "&errid=".
        if(strmessage.indexOf("success")>=0){
           errid=strmessage.substring(strmessage.indexOf("errid=")+6,strmessage.length());
           err=strmessage.substring(strmessage.indexOf("&err=")+5,strmessage.indexOf("&errid="));	        
        }else{
           // Otherwise errid runs up to the first '&', and err starts 5 characters after it.
           // "errid=6005&err=abc" gives errid "6005" and err "abc".
           errid=strmessage.substring(strmessage.indexOf("errid=")+6,strmessage.indexOf("&"));
           err=strmessage.substring(strmessage.indexOf("&")+5,strmessage.length());
        }
        //敏感词处理
        if (errid.equalsIgnoreCase("6005")){
           // For errid 6005 the returned text is wrapped in bold inside a sensitive-word notice,
           // for display as HTML.
           err="发送内容中存在敏感字["+"<b>"+err+"</b>"+"]";	        	
        }	      
        errors.put("errid", errid);
        errors.put("err",err);
    }

}
