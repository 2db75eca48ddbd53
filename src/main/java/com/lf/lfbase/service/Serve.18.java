package com.lf.lfbase.service;

import com.lf.lfbase.bill.BillPrinter;
import com.lf.lfbase.common.BillData;
import com.lf.lfbase.common.BillFormLoader;
import com.lf.lfbase.common.BillPermissionManager;
import com.lf.lfbase.common.BillTemplate;
import com.lf.lfbase.common.TableDefine;
import com.lf.lfbase.common.TableMetaHelper;
import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.report.ExcelImporter;
import com.lf.lfbase.util.TextUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

public class Serve {

    public static String getCountFavorite(HttpServletRequest a){
        String dArr[];
        String $url , $sql, $params;
        $sql = "select url,url_address,parameters from xt_count_favorite where id='"+ a.getParameter("favoriteid")+"'";
        dArr = QueryUtil.query($sql);
        if(dArr.length >0 ){
               $url = dArr[0];
               if( ($url.length()>0 && dArr[1].length()==0) ) {//如果地址栏里面有数据
                   $url = TextUtils.setQueryParam($url, "countfavoriteid", a.getParameter("favoriteid"));
                  return "<script> window.location='"+$url+"';</script>";
               } else if(dArr[1].length()>0){//如果刚编辑里面有
                   $url = "" + "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">"+
                            "<html>"+
                            "<head>"+
                            "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">" +
                            "<meta HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">"+
                            "<title></title>"+
                            "<body onload='form1.submit()'>"+
                            "    <form name='form1' method='post' action='"+dArr[1]+"'>";
                   //拼出参数
                   $params = dArr[2];
                   HashMap hmParams = TextUtils.deserializeParamMap($params);
                   Iterator iter = hmParams.keySet().iterator();
                   while(iter.hasNext()){
                        String key = (String) iter.next();
                        String arr[] = (String[]) hmParams.get(key);
                        if(arr.length==1){
                            $url += "<input type='hidden' name='"+key+"' value='"+arr[0]+"'>" ;
                        }else{
                            $url += "<div style='display:none'><select multiple name='"+key+"'>"	;
                            for(int i=0;i<arr.length;i++){
                                $url += "<option value='"+arr[i]+"' selected></option>";
                            }
                            $url += "</select></div>";
                        }
                   }
                   $url = $url  + "    </form>"+
                                  "</body>"+
                                  "</html>";

                    return $url;
               }
        }
        return "";
    }

    public static void doImport(HttpServletRequest request) {
        ExcelImporter.importExcel(request);  
    }

    public static String getBillQx(HttpServletRequest request){
        return BillPermissionManager.buildPermissionTable(request);
    }
    
    public static void saveBillQx(HttpServletRequest request){
        BillPermissionManager.savePermissions(request);        
    } 
    
	//创建打印模板
	public static String getPrintCreateTemplate(HttpServletRequest request){
        String r = "";
        String newLine = "\r\n";
        r += " <table width=\"99%\"  border=\"1\" cellpadding=\"0\" cellspacing=\"0\" borderColorLight=#B3C3D0 borderColorDark=#ffffff align=\"center\">"+newLine;
        r += " \t<tr>"+newLine;
        r += " \t\t<td>&nbsp;&nbsp;模板名称</td>"+newLine;
        r += " \t\t<td><input type=\"text\" name=\"template_title\">&nbsp;<font color=red size=2px;>*(必录)</font></td>"+newLine;
        r += " \t</tr>"+newLine;
        r += " \t<tr>"+newLine;
        r += " \t\t<td>&nbsp;&nbsp;模板宽度</td>"+newLine;
        r += " \t\t<td><input type=\"text\" name=\"width\" value=\"680\">&nbsp;<font color=red size=2px;>*(必录)&nbsp;单位：像素</font></td>"+newLine;
        r += " \t</tr>"+newLine;
        r += " \t<tr>"+newLine;
        r += " \t\t<td>&nbsp;&nbsp;主表是否有边框</td>"+newLine;
        r += " \t\t<td><select name='print_type'><option value='2' selected>有</option><option value='1'>无</option></select></td>"+newLine;
        r += " \t</tr>"+newLine;
        r += "  </table>"+newLine;
        r += "  <div style=\"text-align:center\"><input type=\"button\" class=\"smallButton\" onclick=\"formSubmit(form1);\" value=\"确定创建\">"+newLine;
        r += "  &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<input type=\"button\" class=\"smallButton\" onclick=\"createClose();\" value=\"取消创建\"></div>"+newLine;

        return r;
	}		
	
	//编辑打印模板	
	public static String getPrintEditTemplate(HttpServletRequest request){
        BillTemplate bt	= BillTemplate.loadTemplate(request.getParameter("template_id"));
        String r = "";
        String newLine = "\r\n";
        r += " <table width=\"99%\"  border=\"1\" cellpadding=\"0\" cellspacing=\"0\" borderColorLight=#B3C3D0 borderColorDark=#ffffff align=\"center\">"+newLine;
        r += " \t<tr>"+newLine;
        r += " \t\t<td>&nbsp;&nbsp;模板名称</td>"+newLine;
        r += " \t\t<td><input type=\"text\" name=\"template_title\" value=\""+bt.title+"\">&nbsp;<font color=red size=2px;>*(必录)</font></td>"+newLine;
        r += " \t</tr>"+newLine;
        r += " \t<tr>"+newLine;
        r += " \t\t<td>&nbsp;&nbsp;模板宽度</td>"+newLine;
        r += " \t\t<td><input type=\"text\" name=\"width\" value=\""+bt.width+"\">&nbsp;<font color=red size=2px;>*(必录)&nbsp;单位：像素</font></td>"+newLine;
        r += " \t</tr>"+newLine;
        r += " \t<tr>"+newLine;
        r += " \t\t<td>&nbsp;&nbsp;主表是否有边框</td>"+newLine;
        String s1 = "selected";
        String s2 = "";
        if(bt.printType.equalsIgnoreCase("2")){
            s1  = "";
            s2 = "selected";
        }        
        r += " \t\t<td><select name='print_type'><option value='2' "+s2+">有</option><option value='1' "+s1+">无</option></select></td>"+newLine;
        r += " \t</tr>"+newLine;
        r += " \t<tr>"+newLine;
        r += " \t\t<td>&nbsp;&nbsp;主表每行打印列数</td>"+newLine;
        r += " \t\t<td><input type=\"text\" name=\"maincol\" value=\""+bt.mainCol+"\">&nbsp;<font color=red size=2px;>*(必录)</font></td>"+newLine;
        r += " \t</tr>"+newLine;
        r += " \t<tr>"+newLine;
        r += " \t\t<td colspan=2>&nbsp;&nbsp;明细记录满<input type=\"text\" name=\"print_lines\" value=\""+bt.printLines+"\" size=5 >行自动分页(0表示不分页)。</td>"+newLine;
        r += " \t</tr>"+newLine;        
        r += "  </table>"+newLine;
        r += "  <br>"+newLine;
        r += "  <div style=\"text-align:center\"><input type=\"button\" class=\"smallButton\" onclick=\"formSubmit(form1);\" value=\"保存\">"+newLine;
        r += "  &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<input type=\"button\" class=\"smallButton\" onclick=\"editClose();\" value=\"取消\"></div>"+newLine;

        return r;
	}
	
	//保存编辑打印模板	
	public static String saveEditPrintTemplate(HttpServletRequest request){
        String $sql;
        String templateId = request.getParameter("template_id");
        String bill_id = request.getParameter("_mainCN")+"_printBill";
        String $mainCN = request.getParameter("_mainCN");

        String $template_title = request.getParameter("template_title");
        String $width = request.getParameter("width");
        String $print_type = request.getParameter("print_type");
        String $maincol = request.getParameter("maincol");
        String $print_lines = request.getParameter("print_lines");       
       
        //保存所取出信息
        $sql = " update xt_bills_template set template_title='"+$template_title+"',width='"+$width+"',print_type='"+$print_type+"',maincol='"+$maincol+"',print_lines='"+$print_lines+"' where id='"+templateId+"'";
        UpdateUtil.executeUpdate($sql);
        //重新生成模板
        String[] t;
		t = BillTemplate.renderBill(templateId ,$mainCN);
        //把子表所在区域处理一下
        BillData bd = BillFormLoader.loadBill(bill_id);
		if(bd != null && bd.subTables.length != 0){
			for(int i = 0 ; i< bd.subTables.length; i++){
		        t[1] = t[1].replaceAll("<!-- sub_area -->", "   <input type=\"text\" name=\"control_subarea_"+bd.subTables[i].code+"\"  value=\"**[子表]：" + TableMetaHelper.getTableInfo(bd.subTables[i].tableName).displayName+"**\" >" +"  \r\n");
			}
		}        
        //把生成的模板存入数据库
        $sql = " update xt_bills_template set template='"+TextUtils.escapeSingleQuote(t[1])+"' where id='"+templateId +"'";
        UpdateUtil.executeUpdate($sql);

        return templateId;
    }   	    

    public static String savePrintTemplate(HttpServletRequest request){
        String $sql = "";

        String templateId = TextUtils.nextSequenceId();//由程序生成的主键
        String bill_id = request.getParameter("_mainCN")+"_printBill";
        String $template_title = request.getParameter("template_title");
        String $width = request.getParameter("width");
        String $print_type = request.getParameter("print_type");

        BillData bd = BillFormLoader.loadBill(bill_id);
        
        //将主表的域存入表中
    	for(int i =0;i<bd.mainTable.fields.length;i++)
        {
            if(!bd.mainTable.fields[i].flag.equalsIgnoreCase("1")){
                $sql += " insert into xt_bills_template_item(id,template_id,item_name,item_title,item_order,area,type) values('" + TextUtils.nextSequenceId() + "','"+templateId+"','"+bd.mainTable.fields[i].name+"','"+bd.mainTable.fields[i].title+"'," + (i + 1) * 10 + ",'main','0')";
                //因为打印模版所显示的为打印标题，而非字段名，所以重复存数据，type为1时为打印标题
                $sql += " insert into xt_bills_template_item(id,template_id,item_name,item_title,item_order,area,type) values('" + TextUtils.nextSequenceId() + "','"+templateId+"','"+bd.mainTable.fields[i].name+"','"+bd.mainTable.fields[i].title+"'," + (i + 1) * 10 + ",'main','1')";
            }
        }
        
    	//将子表的域存入表中
    	for(int j =0;j<bd.subTables.length;j++){
	    	for(int i =0;i<bd.subTables[j].fields.length;i++)
	        {
	    		if(!bd.subTables[j].fields[i].flag.equalsIgnoreCase("1")){
	    			$sql += " insert into xt_bills_template_item(id,template_id,item_name,item_title,item_order,area,type) values('" + TextUtils.nextSequenceId() + "','"+templateId+"','"+bd.subTables[j].fields[i].name+"','"+bd.subTables[j].fields[i].title+"'," + (i + 1) * 10 + ",'sub','0')";
	    			//因为打印模版所显示的为打印标题，而非字段名，所以重复存数据，type为1时为打印标题
	    			$sql += " insert into xt_bills_template_item(id,template_id,item_name,item_title,item_order,area,type) values('" + TextUtils.nextSequenceId() + "','"+templateId+"','"+bd.subTables[j].fields[i].name+"','"+bd.subTables[j].fields[i].title+"'," + (i + 1) * 10 + ",'sub','1')";
	    		}
	        }
    	}
    	
    	//生成页头区位入表      
        TableDefine tb = TableMetaHelper.getTableInfo(request.getParameter("_mainCN"));
        $sql += " insert into xt_bills_template_item(id,template_id,item_title,item_order,area,font_family,font_size,letter_spacing,padding_left,padding_right,line_height) values('" + TextUtils.nextSequenceId() + "','"+templateId+"','"+tb.displayName+"','','title','黑体','20px','10px','0px','0px','24px')";

        //将所有头部内容存入表中，包括头部代码
        String arr[] = tb.headers.split(",");  
        for(int i=0;i<arr.length;i++){
            if(TextUtils.isBlank(arr[i]))
                continue;
            if( bd.findField(arr[i]) != null )
            {
                $sql += " delete from xt_bills_template_item where template_id='"+templateId+"' and item_name='"+arr[i]+"'";
                $sql += " insert into xt_bills_template_item(id,template_id,item_name,item_title,item_order,area,padding_left) values('" + TextUtils.nextSequenceId() + "','"+templateId+"','"+arr[i]+"','"+bd.findField(arr[i]).title+"'," + (i + 1) * 10 + ",'head','0px')";
            }
        }

        //将所有脚部内容存入表中，包括脚部代码
        arr = tb.footers.split(",");
        for(int i=0;i<arr.length;i++){
            if(TextUtils.isBlank(arr[i]))
                continue;
            if( bd.findField(arr[i]) != null )
            {
                $sql += " delete from xt_bills_template_item where template_id='"+templateId+"' and item_name='"+arr[i]+"'";
                $sql += " insert into xt_bills_template_item(id,template_id,item_name,item_title,item_order,area,line_height) values('" + TextUtils.nextSequenceId() + "','"+templateId+"','"+arr[i]+"','"+bd.findField(arr[i]).title+"'," + (i + 1) * 10 + ",'foot','30px')";
            }
        }
		if(!TextUtils.isBlank(tb.printCols))
			if($width == null || TextUtils.isBlank( $width ))
				$width = tb.printCols;
        //生成标题占位符
        String $title = "<div id=\"div_title\" style=\"width: "+$width+"px; font-size: 20px;font-family:'黑体'; text-align: center;z-index:1\"" +
                                "onmouseover=\"this.style.backgroundColor='yellow'\"" +
                                " onmouseout=\"this.style.backgroundColor='#FFFFFF'\"" +
                            ">"+tb.displayName+"</div>"+"\r\n";

        //生成表格
        ArrayList alTC= tb.getDefaultFilterColumns();
        
        BillPrinter bp = new BillPrinter();
        tb.printType = $print_type;
        bp.bill = tb;
        String[] t = bp.buildPrintHtml(alTC);

        //把子表所在区域处理一下
        if(bd.subTables.length != 0){
        	for(int i = 0 ; i< bd.subTables.length; i++){
        		t[1] = t[1].replaceAll("<!-- sub_area -->", "   <input type=\"text\" name=\"control_subarea_"+bd.subTables[i].code+"\"  value=\"**[子表]：" + TableMetaHelper.getTableInfo(bd.subTables[i].tableName).displayName+"**\" >" +"  \r\n");
	        	
        	}
        }
        //存取表单号，并获取模版顺序
        arr = QueryUtil.query(" select template_order from xt_bills_template where bill_id='"+bill_id+"'");
        int template_order = 0;
        if(arr!=null && arr.length!=0)
            template_order = TextUtils.parseIntSafe(arr[0]) + 10;
        else
            template_order = 10;
            
        //保存所取出信息
        $sql +=  " insert into xt_bills_template(id,bill_id,template,template_order,template_title,print_type) values('"+templateId +"','"+bill_id+"','"+TextUtils.escapeSingleQuote(($title + t[1]) )+"','"+ template_order + "','" + $template_title + "','" + $print_type + "')";
        //执行sql脚本
        if(UpdateUtil.executeUpdate($sql)==0){
            return "";
        }else{
            return templateId;
        }
    }  	    		
}
