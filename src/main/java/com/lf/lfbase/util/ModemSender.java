/*
 * Sends one text message through a serial modem after probing the machine's serial ports.
 * sendViaModem tries each serial port at each rate in baudlist: it drains input, writes a command
 * and keeps a rate whose reply contains OK in the static nbaud. Both serialport and nbaud are
 * static and are never reset, so they keep their values across calls. When a port name and a
 * nonzero rate are known, it starts a gateway, sends the message UCS2-encoded and stops the
 * service. Outcomes go into the caller's errors map under errid/err, or suc on success.
 */
package com.lf.lfbase.util;

import cn.sendsms.MessageEncodings;
import cn.sendsms.OutboundMessage;
import cn.sendsms.SerialModemGateway;
import cn.sendsms.Service;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;

public final class ModemSender{

	private static CommPortIdentifier portId;
	private static String serialport="";
	private static Enumeration portList;
	//需要检测的波特率
	private static int[] baudlist={9600,19200,57600,115200};
	/**
	 * Zero means no probe has yet received an OK. Any nonzero value enables sending.
	 */
	private static int nbaud=0;
	
	
	
	/**
	 * 通过短信猫发送短信，先检测可用的串口及波特率
	 */
	public final boolean sendViaModem(String destnumber, String content,HashMap errors) {
		    /* 检测设备是否现在idle然后发送命令' */
		    portList = CommPortIdentifier.getPortIdentifiers();
		    //循环端口检测可用Modem设备
		    while (portList.hasMoreElements()) {
		      portId = (CommPortIdentifier) portList.nextElement();
		      if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
		         // This is overwritten for every serial port enumerated, so after the loop it
		         // names the last serial port seen. That need not be the port that answered OK.
		         serialport = portId.getName();
		         // 循环波特率需要检测四种
		         for (int i=0;i<baudlist.length;i++){
		             try {
		                  // The second argument is the open timeout in milliseconds. If the port
		                  // cannot be opened, the catch below records errid 18.
		                  SerialPort serialPort = (SerialPort)portId.open("SMSLibCommTester", 1971);
		                      /*设置数据流控*/
				  			  serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_RTSCTS_IN);
		                      serialPort.setSerialPortParams(baudlist[i],SerialPort.DATABITS_8,SerialPort.STOPBITS_1,SerialPort.PARITY_NONE);
		                      InputStream input = serialPort.getInputStream();
		                      OutputStream output =serialPort.getOutputStream();
		                      //启用超时检测
		                      serialPort.enableReceiveTimeout(1000);
		                      
		                      //清空输入缓冲中的残留数据
		                      int data  = input.read();
		                      // Discards bytes left in the buffer so the reply read next belongs
		                      // only to this probe.
		                      while (data != -1) {
		                  		data  = input.read();
		                  	  }
		                      // 发送AT命令并检测是否响应
		                      output.write(65);
		                      output.write(84);
		                      output.write(13);
		                      String inputString="";
		                      int t = input.read();
		                      // Builds the reply one char per byte until a read times out.
		                      while (t != -1) {
		                    	inputString=inputString+(char)t;
		                    	t=input.read();
		                      } 
		                      if (inputString.indexOf("OK")>=0){
		                    	 try{
		                    		 nbaud=baudlist[i];	  
		                    	 }catch(Exception e){
		                    		 errors.put("errid", "16");
		                    		 errors.put("err","硬件可能没有准备就绪，请重新连接短信猫...");		                    		 
		                    	 } 
		                      }else{
		                    	 //检测到可能不是Modem设备
		                    	 errors.put("errid", "17");
		                    	 errors.put("err","硬件可能没有准备就绪，请重新连接短信猫...");		 
		                      }
		                      serialPort.close();
		             }catch(Exception e){
		            	 errors.put("errid", "18");
	                     errors.put("err","硬件可能没有准备就绪，请重新连接短信猫...");	
		             } 
		         }            
		      }
		    } 
		    
		    // A blank name here means no serial port was found, in this call or in any earlier
		    // one.
		    if (TextUtils.isBlank(serialport)){
		    	errors.put("errid", "13");
	            errors.put("err","硬件可能没有准备就绪，请重新连接短信猫...");	
		    }
		    	
		    	
		    //开始发送
		    if (!TextUtils.isBlank(serialport) && nbaud!=0){
			    try {
			            Service srv = new Service();
			            // The gateway uses the probed port and rate. The remaining arguments are
			            // fixed identifiers passed through to the library.
			            SerialModemGateway gateway = new SerialModemGateway("jindi", serialport, nbaud, "wavecom", "M1306B",srv.getLogger());
			            gateway.setInbound(true);
			            gateway.setOutbound(true);
			            gateway.setSimPin("0000");
			            srv.addGateway(gateway);
			            srv.startService();
	
			            //开始发送消息..
			            OutboundMessage msg = new OutboundMessage(destnumber, content);
			            // UCS2 encoding allows non-Latin text in the message.
			            msg.setEncoding(MessageEncodings.ENCUCS2);
			            srv.sendMessage(msg);
			            srv.stopService();  
			            errors.put("suc", "信息成功发送!"); 
			            return true;
			    } catch (Exception e) {
			    		// Any failure while starting the service or sending lands here.
			    		// stopService is then skipped.
			    		errors.put("errid", "25");			    			
			    		errors.put("err","设备出错或者SIM卡欠费，请查证后重试...");	
			    		return false;
			    }  
		    } else {
		    	return false;
		    }
		    
		  }	
	
}
