package com.lf.lfbase.bill;

import com.lf.lfbase.common.CaseInsensitiveMap;
import com.lf.lfbase.common.CheckUtil;
import com.lf.lfbase.common.TableDefine;
import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.util.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public final class BillPrinter {
	public TableDefine bill;
	public TableDefine altLabels;
	private String menuId = "";
	private String deleteSql = "";
	private String note = "";
	private String listModulId = "";
	private String importModulId = "";
	private String addModulId = "";
	private String remark = "";
	private String treeModulId = "";
	private String billDefineModulId = "";
	private String wfDefineModulId = "";
	private String printTemplateDefineModulId;
	private boolean hasItems;
	private boolean checked = false;

	/**
	 * 生成创建菜单的sql脚本
	 * @param menuId 菜单编号，为空时，自动生成。
	 */
	private  String  buildMenuScript(  String  menuId) {
		if ( (TextUtils.isBlank( (String)menuId))) {//自动产生一个菜单编号
			//查找已经存在的三位节点
			String[]  existing;
			existing= QueryUtil.query(  "select substring(id,1,3) from xt_menu_tree where modul_id<>'' order by substring(id,1,3) ");
			CaseInsensitiveMap<String> id2 ;
			id2= new CaseInsensitiveMap<String>();
			for( int  i= 0;i<existing.length;i++ ){
				id2 .put(existing[i],existing[i]);
			}
			//每次加10，查找一个空余节点编码
			int  index =100;//从100开始
			for( int  i = 0;i<180;i++) {
				if ( ( (String) id2.get(Integer.toString(index)) )==null) {
					break;
				}
				index= index +10;
			}
			menuId =Integer.toString (index );
		}else{
			CheckUtil.checkMenuCode(menuId );
			menuId =menuId.trim();
		}
		String result="";
		this.menuId=menuId ;

		deleteSql= deleteSql+"   delete  from xt_menu_tree where id like  '"+menuId +"9%' and modul_id like '%_xt_wf_%'"+"\r\n";
		//只生成删除脚本
		if (checked ) {
			return result;
		}
		//生成 主菜单
		String mainId=menuId ;
		deleteSql= deleteSql+"   delete  from xt_menu_tree where id =  '"+mainId+"'"+"\r\n";


		if (! ( hasItems)){//生成列表节点
			if ( !(TextUtils.isBlank(listModulId)) ) {
				result=result+"insert into xt_menu_tree (id,name,modul_id) values('"+ mainId + "','" + bill .displayName+"','" +listModulId +"')" + "\r\n";
			}
			return   result;
		}
		//二级菜单
		if  ((getConfig() !=null)) {
			String  id2Id= menuId ;
			deleteSql= deleteSql+"   delete  from xt_menu_tree where id =  '"+id2Id+"'"+"\r\n";
			result=result+"insert into xt_menu_tree (id,name,modul_id) values('"+ id2Id + "','" + bill .displayName+"','" +this.treeModulId +"')" + "\r\n";
			return   result;
		}

		//  普通的三级菜单节点
		if( !(TextUtils.isBlank(addModulId))  ||  !(TextUtils.isBlank(listModulId))) {
			result=result+"insert into xt_menu_tree (id,name,modul_id) values('"+ mainId + "','" + bill .displayName+"','')" + "\r\n";
		}
		String  id3= null;
		if( !(TextUtils.isBlank(addModulId))) {
			id3= menuId +"050";
			deleteSql= deleteSql+"   delete  from xt_menu_tree where id =  '"+id3+"'"+"\r\n";
			result=result+"insert into xt_menu_tree (id,name,modul_id) values('"+ id3 + "','" + "新增"+bill .displayName+"','" +this.addModulId +"')" + "\r\n";
		}
		if (!( TextUtils.isBlank(importModulId)) ) {
			id3= menuId +"810";
			deleteSql= deleteSql+"   delete  from xt_menu_tree where id =  '"+id3+"'"+"\r\n";
			result=result+"insert into xt_menu_tree (id,name,modul_id) values('"+ id3 + "','" + "Excel导入'" +",'" +importModulId +"')" + "\r\n";
		}

		if(  !(TextUtils.isBlank(addModulId)) ||  !(TextUtils.isBlank(listModulId))) {
			id3= menuId +"100";
			deleteSql= deleteSql+"   delete  from xt_menu_tree where id =  '"+id3+"'"+"\r\n";
			String  str="";
			if ( (bill .displayName.indexOf(  "列表"     ))<0 ) {
				str=  "列表"  ;
			}
			result=result+"insert into xt_menu_tree (id,name,modul_id) values('"+ id3 + "','" + bill .displayName+str+"','" +this.listModulId +"')" + "\r\n";
			
			id3= menuId +"820";
			deleteSql= deleteSql+"   delete  from xt_menu_tree where id =  '"+id3+"'"+"\r\n";
			 result=result+"insert into xt_menu_tree (id,name,modul_id) values('"+ id3 + "','" + "自定义设计'" +",'" +this.billDefineModulId +"')" + "\r\n";

			id3= menuId +"822";
			deleteSql= deleteSql+"   delete  from xt_menu_tree where id =  '"+id3+"'"+"\r\n";
			 result=result+"insert into xt_menu_tree (id,name,modul_id) values('"+ id3 + "','" + "多级审核定义'"+",'" +this.wfDefineModulId +"')" + "\r\n";

			id3= menuId +"830";
			deleteSql= deleteSql+"   delete  from xt_menu_tree where id =  '"+id3+"'"+"\r\n";
			result=result+"insert into xt_menu_tree (id,name,modul_id,is_doc) values('"+ id3 + "','" + "打印/Excel导出模板'" +",'" + this.printTemplateDefineModulId +"','1')" + "\r\n";
		}
		//删除关联菜单
		deleteSql= deleteSql+"   delete  from xt_menu_tree where id =  '"+this.menuId +com.lf.lfbase.common.AppConfig.typeCode140+"'"+"\r\n";
		deleteSql= deleteSql+"   delete  from xt_menu_tree where id =  '"+this.menuId +com.lf.lfbase.common.AppConfig.typeCode145+"'"+"\r\n";
		deleteSql= deleteSql+"   delete  from xt_menu_tree where id =  '"+this.menuId +com.lf.lfbase.common.AppConfig.typeCode130+"'"+"\r\n";
		deleteSql= deleteSql+"   delete  from xt_menu_tree where id =  '"+this.menuId +com.lf.lfbase.common.AppConfig.typeCode135+"'"+"\r\n";
		deleteSql= deleteSql+"   delete  from xt_menu_tree where id =  '"+this.menuId +com.lf.lfbase.common.AppConfig.typeCode150+"'"+"\r\n";
		deleteSql= deleteSql+"   delete  from xt_menu_tree where id =  '"+this.menuId +com.lf.lfbase.common.AppConfig.typeCode155+"'"+"\r\n";
		deleteSql= deleteSql+"   delete  from xt_menu_tree where id =  '"+this.menuId +com.lf.lfbase.common.AppConfig.typeCode160+"'"+"\r\n";
		deleteSql= deleteSql+"   delete  from xt_menu_tree where id =  '"+this.menuId +com.lf.lfbase.common.AppConfig.typeCode165+"'"+"\r\n";
		deleteSql= deleteSql+"   delete  from xt_menu_tree where id =  '"+this.menuId +com.lf.lfbase.common.AppConfig.typeCode180+"'"+"\r\n";
		deleteSql= deleteSql+"   delete  from xt_menu_tree where id =  '"+this.menuId +com.lf.lfbase.common.AppConfig.typeCode800+"'"+"\r\n";
		result=  result+"\r\n";
		return result;
	}

	private static String readFileText( String path ) {
		File f = new File(path);
		BufferedReader reader = null;
		String text = "";
		try {
			reader = new BufferedReader(new FileReader(f));
			String str = "";
			while ( ( str = reader.readLine() ) != null) {
				text = text + str + "\r\n";
			}
			reader.close();
		}
		catch (IOException ex1) {
			ex1.printStackTrace();
		}
		finally {
			if (reader != null) {
				try {
					reader.close();
				}
				catch (IOException ex2) {
				}
			}
		}
		return text;
	}

}
