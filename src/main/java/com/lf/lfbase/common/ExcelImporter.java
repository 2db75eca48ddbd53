/*
 * Builds custom business forms from an uploaded .xls sheet and imports the sheet's rows into the
 * generated tables. buildColumnTableHtml runs first. When a form has no column definitions, it
 * reads the header row, guesses each column's data type and item kind, saves the definitions, and
 * renders an HTML editor whose field names createCustomBusiness reads back. createCustomBusiness
 * applies the submitted settings and runs one large SQL script of table, column, option-group and
 * batch metadata. It then rebuilds bill SQL and imports the template file's rows.
 * importUploadedFile passes a later upload for an existing form to importSheetRows, which
 * validates and resolves rows and writes them in one executeUpdate call.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.bill.BillPrinter;
import com.lf.lfbase.bill.TableDataCleaner;
import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.db.UpdateUtil;
import com.lf.lfbase.service.Api;
import com.lf.lfbase.util.CodeConverter;
import com.lf.lfbase.util.TextUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * Every method is static, and state moves between them only through ExcelColumnDefine lists and
 * database rows.
 */
public final class ExcelImporter
{
	// 上传excel数据到表中
	public static void importUploadedFile(HttpServletRequest request)
	{
		// Reads modul_id, add_type, replace_ph and the uploaded file id gswj from the request. It
		// finds the target table through xt_modul and its column list through xt_excel_define,
		// then hands the first sheet to importSheetRows. Any Throwable leaves through sneakyThrow
		// unchanged.
		try
		{
			String controlId = request.getParameter("modul_id");
			String addType = request.getParameter("add_type");
			String replacePh = request.getParameter("replace_ph");

			String uploadfileid = request.getParameter("gswj");
			if(TextUtils.isBlank(uploadfileid))
			{
				throw new Exception("按选择上传文件！");
			}
			// add_type "2" replaces an existing batch, so a batch number is mandatory there.
			// replace_ph is passed on whatever add_type is, and any non-blank value makes
			// importSheetRows delete and rewrite that batch.
			if(addType.equalsIgnoreCase("2")) // 按批修改的情况
			{
				if(TextUtils.isBlank(replacePh))
				{
					throw new Exception("按批修改,需要录入批次");
				}
			}

			// 判断是否有定义
			String table_name = "";
			// Single quotes in the module id are doubled by quoteSql before it is joined into the
			// SQL text. A missing row or a blank table_name stops the import with the
			// definition-lost message.
			String[] modulRs = QueryUtil.query("select table_name from xt_modul where id = '"
					+ quoteSql(controlId) + "'");
			if(modulRs != null && modulRs.length > 0)
			{
				table_name = modulRs[0];
			}
			if(TextUtils.isBlank(table_name))
			{
				throw new Exception("上传文件的定义信息丢失，请重新启动系统！如果问题仍然存在，请找系统管理人员重新创建此业务！");
			}

			HSSFWorkbook wb = null;
			HSSFSheet sheet = null;

			String virtualpath = AppConfig.cachedPrimary;
			// The file is looked up by its stored id directly under the upload folder of the
			// primary path; a primary path P and id X give P/upload/X.
			String fileName = virtualpath + "/upload/" + uploadfileid;
			try
			{
				FileInputStream stream = new FileInputStream(fileName);
				POIFSFileSystem fs = new POIFSFileSystem(stream);
				wb = new HSSFWorkbook(fs);
			} catch(IOException e)
			{
				// A read failure is printed only when debug status is on.
				if(Api.getDebugStatus())
				{
					e.printStackTrace();
				}
			}
			// Only the first worksheet is used; all later reads go through ExcelCellReader with
			// row and column indexes that start at 0 for the header row and first column.
			sheet = wb.getSheetAt(0);

			// 检查表是否存在
			String id = "";
			// The form definition is found by table name, which links the module back to the
			// xt_excel_define row whose id keys the column list.
			String sql = "select id from xt_excel_define where table_name = '" + table_name + "'";
			String rs[] = QueryUtil.query(sql);
			if(rs != null && rs.length > 0)
			{
				id = rs[0];
			}
			if(TextUtils.isBlank(id))
			{
				throw new Exception("上传文件的定义信息丢失，请重新启动系统！如果问题仍然存在，请找系统管理人员重新创建此业务！");
			}

			// importSheetRows matches list position i against sheet column i, so the order
			// returned by queryColumns must follow the sheet's column order.
			ArrayList columnArray = ExcelColumnDefine.queryColumns(id);

			// The current login user supplies the creator fields written into every inserted row.
			importSheetRows(table_name, columnArray, sheet, LoginUser.currentUser(request), replacePh);
		} catch(Throwable thrown)
		{
			throw sneakyThrow(thrown);
		}
	}

	// 创建自定义业务并导入数据
	public static void createCustomBusiness(HttpServletRequest request)
	{
		// Runs when the column editor page is submitted. It folds the form's select and checkbox
		// values into the stored column definitions and rewrites them. It then builds and executes
		// the full definition of a new generated table and finally imports the template file's
		// data. Definitions are saved before the file is validated, the metadata script runs
		// before bill SQL and module scripts are built, and the data import comes last.
		try
		{
			// Separator between statements in the accumulated script, which is sent as one batch
			// through executeUpdate.
			String newLine = " \r\n ";
			String id = request.getParameter("id");
			// Definitions are reloaded from the database, and each submitted value is found by a
			// parameter name ending in the column id, as produced by buildColumnTableHtml.
			ArrayList columnArray = ExcelColumnDefine.queryColumns(id);
			String form_name = "";
			String rs[] = QueryUtil.query("select name from xt_excel_define where id = '" + quoteSql(id) + "'");
			if(rs != null && rs.length > 0)
			{
				form_name = rs[0];
			}

			// 更新属性
			for(int i = 0; i < columnArray.size(); i++)
			{
				String columnId = ((ExcelColumnDefine) columnArray.get(i)).id;
				// Only column types "2" and "6" take a decimal count, read from decimal_num_<id>
				// and normalized through parseIntSafe before being stored as text.
				if(((ExcelColumnDefine) columnArray.get(i)).columnType.equalsIgnoreCase("2")
						|| ((ExcelColumnDefine) columnArray.get(i)).columnType.equalsIgnoreCase("6"))
				{
					// 小数位数
					String decimalNumStr = request.getParameter("decimal_num_" + columnId);
					decimalNumStr = String.valueOf(TextUtils.parseIntSafe(decimalNumStr));
					((ExcelColumnDefine) columnArray.get(i)).decimalNum = decimalNumStr;
				}

				String itemTypeStr = ((ExcelColumnDefine) columnArray.get(i)).itemType;
				String dropItemTypeStr = request.getParameter("item_type_" + columnId);
				// A stored item type is cleared when the submitted item_type_<id> select is blank;
				// otherwise the stored value stays as it was.
				if(!TextUtils.isBlank(itemTypeStr)) // 表内原来有值
				{
					// 但从界面提交的却没有值
					if(TextUtils.isBlank(dropItemTypeStr))
					{
						((ExcelColumnDefine) columnArray.get(i)).itemType = "";
					}
				}

				// 是否必录
				String isRequiredStr = request.getParameter("is_required_" + columnId);
				// Browsers do not submit unchecked checkboxes, so a blank parameter means "0" and
				// any value means "1". The same rule covers is_unique_, is_option_ and
				// is_required_sum_.
				if(!TextUtils.isBlank(isRequiredStr))
				{
					((ExcelColumnDefine) columnArray.get(i)).isRequired = "1";
				} else
				{
					((ExcelColumnDefine) columnArray.get(i)).isRequired = "0";
				}

				// 是否唯一
				String isUniqueStr = request.getParameter("is_unique_" + columnId);
				if(!TextUtils.isBlank(isUniqueStr))
				{
					((ExcelColumnDefine) columnArray.get(i)).isUnique = "1";
				} else
				{
					((ExcelColumnDefine) columnArray.get(i)).isUnique = "0";
				}

				// 是否作为下拉选项
				String isOptionStr = request.getParameter("is_option_" + columnId);
				if(!TextUtils.isBlank(isOptionStr))
				{
					((ExcelColumnDefine) columnArray.get(i)).isOption = "1";
				} else
				{
					((ExcelColumnDefine) columnArray.get(i)).isOption = "0";
				}

				// 是否合计项
				String requiredSumStr = request.getParameter("is_required_sum_" + columnId);
				if(!TextUtils.isBlank(requiredSumStr))
				{
					((ExcelColumnDefine) columnArray.get(i)).isRequiredSum = "1";
				} else
				{
					((ExcelColumnDefine) columnArray.get(i)).isRequiredSum = "0";
				}
			}

			// 在决定table_name ,保证只能有一个 客户 、 供应商、 产品名称
			clearDuplicateFlags(columnArray, "1");
			// Item types 1 to 4 may each belong to only one column; for every type the first
			// column keeps it and later columns lose it.
			clearDuplicateFlags(columnArray, "2");
			clearDuplicateFlags(columnArray, "3");
			clearDuplicateFlags(columnArray, "4");

			// 去除单个项目项项
			{
				// Types "3" and "4" act as a pair, because importSheetRows joins their two cell
				// values to look up jc_chda. When only one of them is present, both are dropped;
				// for example, a "3" column with no "4" column ends with itemType "".
				int flag3 = 0;
				int flag4 = 0;
				for(int i = 0; i < columnArray.size(); i++)
				{
					if(((ExcelColumnDefine) columnArray.get(i)).itemType.equalsIgnoreCase("3"))
					{
						flag3 = 1;
					} else if(((ExcelColumnDefine) columnArray.get(i)).itemType.equalsIgnoreCase("4"))
					{
						flag4 = 1;
					}
				}
				if((flag3 != 0 && flag4 == 0) || (flag3 == 0 && flag4 != 0))
				{
					for(int i = 0; i < columnArray.size(); i++)
					{
						if(((ExcelColumnDefine) columnArray.get(i)).itemType.equalsIgnoreCase("3")
								|| ((ExcelColumnDefine) columnArray.get(i)).itemType.equalsIgnoreCase("4"))
						{
							((ExcelColumnDefine) columnArray.get(i)).itemType = "";
						}
					}
				}
			}

			// 决定 客户 、 供应商 、 产品 的列名

			for(int i = 0; i < columnArray.size(); i++)
			{
				// Columns with an item type get fixed physical names, kh, gys, chmc and ggxh. The
				// update statements at the end of importSheetRows fill kh and gys by those names.
				if(((ExcelColumnDefine) columnArray.get(i)).itemType.equalsIgnoreCase("1"))
				{
					((ExcelColumnDefine) columnArray.get(i)).columnName = "kh";
				} else if(((ExcelColumnDefine) columnArray.get(i)).itemType.equalsIgnoreCase("2"))
				{
					((ExcelColumnDefine) columnArray.get(i)).columnName = "gys";
				} else if(((ExcelColumnDefine) columnArray.get(i)).itemType.equalsIgnoreCase("3"))
				{
					((ExcelColumnDefine) columnArray.get(i)).columnName = "chmc";
				} else if(((ExcelColumnDefine) columnArray.get(i)).itemType.equalsIgnoreCase("4"))
				{
					((ExcelColumnDefine) columnArray.get(i)).columnName = "ggxh";
				}
			}

			// ==================开始执行===================================================================================================================================
			String script = "";

			// 先删除列
			UpdateUtil.executeUpdate("delete xt_excel_define_colume where fid = '" + quoteSql(id) + "'");

			// 再保存表
			ExcelColumnDefine.saveColumns(columnArray);

			HSSFWorkbook wb = null;
			HSSFSheet sheet = null;

			String path = "";
			// The template file id is stored in gswj of the form definition. Rows are counted and
			// validated from this file, not from a new upload.
			String[] uploadFileId = QueryUtil.query("select gswj from xt_excel_define where id = '" + quoteSql(id) + "'");
			String virtualpath = AppConfig.cachedPrimary;
			path = virtualpath + "/upload/" + uploadFileId[0];
			try
			{
				FileInputStream stream = new FileInputStream(path);
				POIFSFileSystem fs = new POIFSFileSystem(stream);
				wb = new HSSFWorkbook(fs);
			} catch(IOException e)
			{
				if(Api.getDebugStatus())
				{
					e.printStackTrace();
				}
			}
			sheet = wb.getSheetAt(0);
			// getLastRowNum is zero-based, so adding one gives the row count; a last index of 20
			// means 21 rows including the header.
			int rows = sheet.getLastRowNum() + 1; // 总行数

			// 找一下空行
			for(int i = 0; i < rows; i++)
			{
				// The first column decides where data ends: the count is cut at the first row
				// whose first cell is blank.
				String zdmz = ExcelCellReader.getTrimmedCellString(sheet, i, 0);
				if(TextUtils.isBlank(zdmz)) // 为空
				{
					// 上一行就是最大值了
					rows = i + 1;
					break;
				}
			}

			// A template with fewer than three counted rows is rejected as badly formatted.
			if(rows < 3)
			{
				throw new Exception("第一行为标题列,第二行后为内容,文件的格式不正确!");
			}

			// 验证数据不能有空
			String empty = "";
			// Required and unique columns must be filled in the template. Messages number rows
			// from one, so sheet row index 4 is reported as row 5.
			for(int i = 0; i < columnArray.size(); i++) // 列
			{
				if(((ExcelColumnDefine) columnArray.get(i)).isRequired.equalsIgnoreCase("1")
						|| ((ExcelColumnDefine) columnArray.get(i)).isUnique.equalsIgnoreCase("1"))
				{
					for(int j = 1; j < rows; j++) // 行
					{
						// excel行,列
						String cellValue = ExcelCellReader.getTrimmedCellString(sheet, j, i);
						// 验证必录项目是否为空
						if(TextUtils.isBlank(cellValue))
						{
							empty += "第"
									+ String.valueOf(j + 1)
									+ "行的["
									+ ((ExcelColumnDefine) columnArray.get(i)).displayName
									+ "]为空了，请修改上传格式文件的内容 或 修改列定义的不允许空和唯一性设置 ;<br> \r\n";
						}
					}
					break;
				}
			}
			// Blank-cell messages are collected first and thrown together in one exception, so
			// every problem is reported at once.
			if(!TextUtils.isBlank(empty))
			{
				throw new Exception("定义上传文件列属性时，对不允许空和唯一性的列，要求首次上传文件中的相关列内容不允许空："
						+ "<br> \r\n"
						+ empty);
			}

			// CodeConverter turns the stored form name into the text from which the table name is
			// built.
			CodeConverter jpy = new CodeConverter();

			// 检查table_name是否存在
			String nameSql = "select name from xt_excel_define where id  = '" + quoteSql(id) + "'";
			String[] r1 = QueryUtil.query(nameSql);
			String table_name;
			if(r1.length > 0)
			{
				String pinyin = jpy.convert(r1[0]).toLowerCase();
				// The name from uniqueTableName is used by every later statement, including the
				// batch column id <table>_ph.
				pinyin = "exb_" + pinyin; // 前面拼上固定前缀
				if(pinyin.length() > 10) // 最大截取10个字符
				{
					pinyin = pinyin.substring(0, 9);
				}
				table_name = pinyin;
				table_name = TableDefine.uniqueTableName(table_name); // 在取表名时,保持唯一性
			} else
			{
				throw new Exception("定义文件丢失,请重新建立自定义业务!");
			}

			// 改一下table_name
			script += "update xt_excel_define set table_name = '" + table_name + "' where id = '" + quoteSql(id) + "'" + newLine;

			// =====先为所有单项项目建立选项================================================================================================================ ===========
			int autoOptionGroupId = 1000;

			for(int i = 0; i < columnArray.size(); i++) // 列
			{
				if(((ExcelColumnDefine) columnArray.get(i)).isOption.equalsIgnoreCase("1"))
				{
					String optionGroupId = "";
					// 先取自动编号是否用完
					for(int k = autoOptionGroupId; k < 3000; k++)
					{
						String[] rs2 = QueryUtil.query("select id from xt_option_code where id = '"
								+ String.valueOf(k)
								+ "'");
						if(rs2 == null || rs2.length == 0)
						{
							optionGroupId = String.valueOf(k);
							autoOptionGroupId = k + 1; // 下一次继续大它
							break;
						}
					}
					// When no id in the range is free, the column falls back to a plain column and
					// the loop over columns ends.
					if(TextUtils.isBlank(optionGroupId))
					{
						((ExcelColumnDefine) columnArray.get(i)).isOption = "0";
						break;
					}

					String optionName = TableColumnHtml.makeGroupName(form_name + "-"
							+ ((ExcelColumnDefine) columnArray.get(i)).displayName);

					// 先为此下拉选项建立来源
					String optionSourceId = TextUtils.nextSequenceId();

					// 记下来源id,后面建立列定义时使用
					((ExcelColumnDefine) columnArray.get(i)).remark = optionSourceId;

					// Each delete comes before its insert, so running the script again with the
					// same ids replaces the earlier rows instead of duplicating them.
					script += "  delete xt_option_group where id = '" + optionGroupId + "' " + newLine;
					script += "  insert xt_option_group (id,group_name,template,sdzd)  values ('"
							+ optionGroupId
							+ "','"
							+ optionName
							+ "','4','1') "
							+ newLine;

					// 添加一条来源
					script += " delete xt_option_source where id = '" + optionSourceId + "' " + newLine;
					// The source reads xt_option_code rows of this group name. Its filter is
					// itself a quoted SQL fragment, so the quotes inside it appear doubled.
					script += " insert xt_option_source(id,option_name,table_name,value_col_name,titile_col_name,order_col_name,filter,option_type,xtbz,template,sdzd,ifautoupload,autokeyword,if_must_end_node)values ('"
							+ optionSourceId
							+ "','"
							+ TextUtils.escapeSingleQuote(optionName)
							+ "','xt_option_code','code_value','code_title','code_order'"
							+ ",'enabled = ''1'' and group_name="
							+ "''"
							+ TextUtils.escapeSingleQuote(optionName)
							+ "''"
							+ " and ischild ="
							+ "''1''"
							+ "'"
							+ ",'1','0','4','1','0','"
							+ TextUtils.escapeSingleQuote(optionName)
							+ "','0') "
							+ newLine;

					// 删除一条选项
					script += " delete xt_option_code where id like '" + optionGroupId + "%' " + newLine;
					// The header code row has ischild 0; the value rows inserted below have
					// ischild 1, which importSheetRows filters on when it reads codes back.
					script += " insert xt_option_code (id,group_name,ischild)values('"
							+ optionGroupId
							+ "','"
							+ TextUtils.escapeSingleQuote(optionName)
							+ "','0') "
							+ newLine;

					// Distinct non-blank cell values are collected in first-seen order in
					// valueArray, and each distinct text becomes one option.
					FormCache hasTitle_HashMap = new FormCache(); // 用于检查是否重复添加标题

					hasTitle_HashMap.clear();
					ArrayList valueArray = new ArrayList();
					valueArray.clear();

					int maxIdInt = 0;

					for(int j = 1; j < rows; j++) // 行
					{
						String cellValue = ExcelCellReader.getTrimmedCellString(sheet, j, i);
						if(TextUtils.isBlank(cellValue))
						{
							continue;
						}

						String getTitle = (String) hasTitle_HashMap.get(cellValue);
						if(!TextUtils.isBlank(getTitle))
						{
							continue;
						}

						hasTitle_HashMap.put(cellValue, cellValue);
						valueArray.add(cellValue);
					}

					// Codes are numbered from 1 and zero-padded to four digits, and the row id is
					// the group id followed by the code. For example, group 1002 and the third
					// value give code 0003 and id 10020003.
					for(int j = 0; j < valueArray.size(); j++)
					{
						maxIdInt++;
						String maxIdStr = String.valueOf(maxIdInt);
						maxIdStr = TextUtils.zeroString('0', 4 - maxIdStr.length()) + maxIdStr; // 保持4位数
						script += " insert xt_option_code (id,group_name,code_value,code_title,code_order,ischild) values ('"
								+ optionGroupId
								+ maxIdStr
								+ "','"
								+ TextUtils.escapeSingleQuote(optionName)
								+ "','"
								+ maxIdStr
								+ "','"
								+ TextUtils.escapeSingleQuote((String) valueArray.get(j))
								+ "','"
								+ maxIdStr
								+ "','1') "
								+ newLine;
					}
				}
			}

			// 在决定主显示列
			// 表列名
			String table_col_name = ((ExcelColumnDefine) columnArray.get(0)).columnName;
			// The display column defaults to the first column and is replaced by the first
			// required column, if there is one. It is written into name_col of the xt_tables row.
			for(int i = 0; i < columnArray.size(); i++) // 列
			{
				if(((ExcelColumnDefine) columnArray.get(i)).isRequired.equalsIgnoreCase("1"))
				{
					table_col_name = ((ExcelColumnDefine) columnArray.get(i)).columnName;
					break;
				}
			}

			// ==================modul = tables
			script += " delete xt_tables where table_name = '" + table_name + "' " + newLine;
			// The generated table is registered with its own name as both id and table name, the
			// form name as display name and lrrq as date column.
			script += " insert into xt_tables (id,table_name ,display_name ,enabled_control,shbz ,jzbz ,jlbz ,zdbz ,autokeyword,jiezbz ,qykz ,name_col ,date_col ,log_cols ,ywybz,ywbm_col_title ,ywy_col_title,czbz ,cpfzhs ,hzbz ,gbbz ,hongzibz ,zycols ,type ,description)values('"
					+ table_name
					+ "','"
					+ table_name
					+ "','"
					+ TextUtils.escapeSingleQuote(form_name)
					+ "','0','0','0','1','0','0','0','','"
					+ table_col_name
					+ "','lrrq','','0','','','0','','0','0','0','','245','') "
					+ newLine;

			// ==================modul = tables_define
			script += " delete xt_tables_define where table_name = '" + table_name + "' " + newLine;
			// One definition row is written per column, with row_index equal to the list position
			// and an id made of the table name plus the column name.
			for(int i = 0; i < columnArray.size(); i++) // 列
			{
				// Extended type is 020 by default and 030 when the column got an option source.
				// Column type 3 sets 130, which overrides the option case.
				String columnTypeExt = "020";
				if(!TextUtils.isBlank(((ExcelColumnDefine) columnArray.get(i)).remark))
				{
					columnTypeExt = "030";
				}

				if(((ExcelColumnDefine) columnArray.get(i)).columnType.equalsIgnoreCase("3"))
				{
					columnTypeExt = "130";
				}

				script += "insert into xt_tables_define (id,table_name,row_index ,colume_name ,display_name,colume_type ,default_value ,is_required ,is_unique ,is_index,is_primary,is_readonly ,is_hidden ,item_no_source_id ,item_option_source_id ,is_qx_bm,is_qx_ry,is_add,is_update ,is_detail ,is_list ,is_list_keyword_item,is_list_filter,is_list_order ,list_order_type ,enabled ,xtdefaultdefine ,finaldefine ,multicolumn_unique,bdxmlx,datedemo,autokeyword	,is_required_sum ,upload_main_col_name	,upload_main_col_title	,upload_main_col_type	,decimal_num	,item_option_source_name	,is_pyzj)values('"
						+ table_name
						+ ((ExcelColumnDefine) columnArray.get(i)).columnName
						+ "','"
						+ table_name
						+ "','"
						+ String.valueOf(i)
						+ "','"
						+ ((ExcelColumnDefine) columnArray.get(i)).columnName
						+ "','"
						+ TextUtils.escapeSingleQuote(((ExcelColumnDefine) columnArray.get(i)).displayName)
						+ "','"
						+ ((ExcelColumnDefine) columnArray.get(i)).columnType
						+ "','','"
						+ ((ExcelColumnDefine) columnArray.get(i)).isRequired
						+ "','"
						+ ((ExcelColumnDefine) columnArray.get(i)).isUnique
						+ "','0','0','0','0','','"
						+ ((ExcelColumnDefine) columnArray.get(i)).remark
						+ "','0','0','1','1','1','1','1','"
						+ ((ExcelColumnDefine) columnArray.get(i)).isOption

						+ "','0','','1','','','',"
						+ "'"
						+ columnTypeExt
						+ "','','',"
						+ "'"
						+ ((ExcelColumnDefine) columnArray.get(i)).isRequiredSum
						+ "','','',"
						+ "'','"
						+ ((ExcelColumnDefine) columnArray.get(i)).decimalNum
						+ "','','0')"
						+ newLine;
			}

			// Every generated table gets a batch column named <table>_ph with row_index 1000. It
			// is backed by an option source over xt_excel_define_ph filtered by the same name, and
			// importSheetRows fills it with each import's batch number.
			String ph_id = table_name + "_ph";
			// ==================define ph
			script += " delete xt_option_source where id = '" + ph_id + "' " + newLine;
			script += " insert xt_option_source(id,option_name,table_name,value_col_name,titile_col_name,order_col_name,filter,option_type,xtbz,template,sdzd,ifautoupload,autokeyword,if_must_end_node)values ('"
					+ ph_id
					+ "','"
					+ ph_id
					+ "','xt_excel_define_ph','ph','ph','ph'"
					+ ",' group_name=''"
					+ ph_id
					+ "'' ','1','1','0','1','0','','0') "
					+ newLine;
			script += "insert into xt_tables_define (id,table_name,row_index ,colume_name ,display_name,colume_type ,default_value ,is_required ,is_unique ,is_index,is_primary,is_readonly ,is_hidden ,item_no_source_id ,item_option_source_id ,is_qx_bm,is_qx_ry,is_add,is_update ,is_detail ,is_list ,is_list_keyword_item,is_list_filter,is_list_order ,list_order_type ,enabled ,xtdefaultdefine ,finaldefine ,multicolumn_unique,bdxmlx,datedemo,autokeyword	,is_required_sum ,upload_main_col_name	,upload_main_col_title	,upload_main_col_type	,decimal_num	,item_option_source_name	,is_pyzj)values('"
					+ ph_id
					+ "100"
					+ "','"
					+ table_name
					+ "','"
					+ String.valueOf(1000)
					+ "','"
					+ ph_id
					+ "','"
					+ "导入批次"
					+ "','1','','1','0','0','0','0','0','','"
					+ ph_id
					+ "','0','0','1','1','1','1','1','1','0','','1','','','',"
					+ "'030','','',"
					+ "'0','','',"
					+ "'','','','0')"
					+ newLine;

			// 如果没有客户编号和供应商编号自动添加一个
			for(int i = 0; i < columnArray.size(); i++) // 列
			{
				// Customer and supplier columns each get two extra definition rows, a number
				// column and an id column, with row_index i*10+1 and i*10+2. A customer column at
				// index 3 gives 31 and 32; a product column gets only the id row.
				if(((ExcelColumnDefine) columnArray.get(i)).itemType.equalsIgnoreCase("1"))
				{
					// When the sheet already has a column displayed as 客户编号, the added column is
					// labelled 系统客户编号 and system_rule becomes 1.
					String myKhbh = "客户编号";
					String system_rule = "0";
					if(ExcelColumnDefine.containsDisplayName(myKhbh, columnArray))
					{
						system_rule = "1";
						myKhbh = "系统" + myKhbh;
					}
					// 不判断有无此id,无则自动添加
					script += "insert into xt_tables_define (id,table_name,row_index ,colume_name ,display_name,colume_type ,default_value ,is_required ,is_unique ,is_index,is_primary,is_readonly ,is_hidden ,item_no_source_id ,item_option_source_id ,is_qx_bm,is_qx_ry,is_add,is_update ,is_detail ,is_list ,is_list_keyword_item,is_list_filter,is_list_order ,list_order_type ,enabled ,xtdefaultdefine ,finaldefine ,multicolumn_unique,bdxmlx,datedemo,autokeyword	,is_required_sum ,upload_main_col_name	,upload_main_col_title	,upload_main_col_type	,decimal_num	,item_option_source_name	,is_pyzj)values('"
							+ table_name
							+ "khbh"
							+ "','"
							+ table_name
							+ "','"
							+ String.valueOf(i * 10 + 1)
							+ "','"
							+ "khbh"
							+ "','"
							+ myKhbh
							+ "','"
							+ ((ExcelColumnDefine) columnArray.get(i)).columnType
							+ "','','"
							+ "0"
							+ "','"
							+ "0"
							+ "','0','0','1','"
							+ system_rule

							+ "','','','0','0','1','1','1','1','1','1','0','','1','','','',"
							+ "'','','',"
							+ "'0','','',"
							+ "'','2','','0')"
							+ newLine;

					script += "insert into xt_tables_define (id,table_name,row_index ,colume_name ,display_name,colume_type ,default_value ,is_required ,is_unique ,is_index,is_primary,is_readonly ,is_hidden ,item_no_source_id ,item_option_source_id ,is_qx_bm,is_qx_ry,is_add,is_update ,is_detail ,is_list ,is_list_keyword_item,is_list_filter,is_list_order ,list_order_type ,enabled ,xtdefaultdefine ,finaldefine ,multicolumn_unique,bdxmlx,datedemo,autokeyword	,is_required_sum ,upload_main_col_name	,upload_main_col_title	,upload_main_col_type	,decimal_num	,item_option_source_name	,is_pyzj)values('"
							+ table_name
							+ "kh_id"
							+ "','"
							+ table_name
							+ "','"
							+ String.valueOf(i * 10 + 2)
							+ "','"
							+ "kh_id"
							+ "','客户id','"
							+ ((ExcelColumnDefine) columnArray.get(i)).columnType
							+ "','','"
							+ "0"
							+ "','"
							+ "0"
							+ "','0','0','0','1','','','0','0','1','1','1','1','1','1','0','','1','','','',"
							+ "'','','',"
							+ "'0','','',"
							+ "'','2','','0')"
							+ newLine;
				} else if(((ExcelColumnDefine) columnArray.get(i)).itemType.equalsIgnoreCase("2"))
				{
					// The same naming rule applies to the supplier number column.
					String myGysbh = "供应商编号";
					String system_rule = "0";
					if(ExcelColumnDefine.containsDisplayName(myGysbh, columnArray))
					{
						system_rule = "1";
						myGysbh = "系统" + myGysbh;
					}
					// 不判断有无此id,无则自动添加
					script += "insert into xt_tables_define (id,table_name,row_index ,colume_name ,display_name,colume_type ,default_value ,is_required ,is_unique ,is_index,is_primary,is_readonly ,is_hidden ,item_no_source_id ,item_option_source_id ,is_qx_bm,is_qx_ry,is_add,is_update ,is_detail ,is_list ,is_list_keyword_item,is_list_filter,is_list_order ,list_order_type ,enabled ,xtdefaultdefine ,finaldefine ,multicolumn_unique,bdxmlx,datedemo,autokeyword	,is_required_sum ,upload_main_col_name	,upload_main_col_title	,upload_main_col_type	,decimal_num	,item_option_source_name	,is_pyzj)values('"
							+ table_name
							+ "gysbh"
							+ "','"
							+ table_name
							+ "','"
							+ String.valueOf(i * 10 + 1)
							+ "','"
							+ "gysbh"
							+ "','"
							+ myGysbh
							+ "','"
							+ ((ExcelColumnDefine) columnArray.get(i)).columnType
							+ "','','"
							+ "0"
							+ "','"
							+ "0"
							+ "','0','0','1','"
							+ system_rule

							+ "','','','0','0','1','1','1','1','1','1','0','','1','','','',"
							+ "'','','',"
							+ "'0','','',"
							+ "'','2','','0')"
							+ newLine;

					script += "insert into xt_tables_define (id,table_name,row_index ,colume_name ,display_name,colume_type ,default_value ,is_required ,is_unique ,is_index,is_primary,is_readonly ,is_hidden ,item_no_source_id ,item_option_source_id ,is_qx_bm,is_qx_ry,is_add,is_update ,is_detail ,is_list ,is_list_keyword_item,is_list_filter,is_list_order ,list_order_type ,enabled ,xtdefaultdefine ,finaldefine ,multicolumn_unique,bdxmlx,datedemo,autokeyword	,is_required_sum ,upload_main_col_name	,upload_main_col_title	,upload_main_col_type	,decimal_num	,item_option_source_name	,is_pyzj)values('"
							+ table_name
							+ "gys_id"
							+ "','"
							+ table_name
							+ "','"
							+ String.valueOf(i * 10 + 2)
							+ "','"
							+ "gys_id"
							+ "','供应商id','"
							+ ((ExcelColumnDefine) columnArray.get(i)).columnType
							+ "','','"
							+ "0"
							+ "','"
							+ "0"
							+ "','0','0','0','1','','','0','0','1','1','1','1','1','1','0','','1','','','',"
							+ "'','','',"
							+ "'0','','',"
							+ "'','2','','0')"
							+ newLine;
				} else if(((ExcelColumnDefine) columnArray.get(i)).itemType.equalsIgnoreCase("3"))
				{
					// 不判断有无此id,无则自动添加
					script += "insert into xt_tables_define (id,table_name,row_index ,colume_name ,display_name,colume_type ,default_value ,is_required ,is_unique ,is_index,is_primary,is_readonly ,is_hidden ,item_no_source_id ,item_option_source_id ,is_qx_bm,is_qx_ry,is_add,is_update ,is_detail ,is_list ,is_list_keyword_item,is_list_filter,is_list_order ,list_order_type ,enabled ,xtdefaultdefine ,finaldefine ,multicolumn_unique,bdxmlx,datedemo,autokeyword	,is_required_sum ,upload_main_col_name	,upload_main_col_title	,upload_main_col_type	,decimal_num	,item_option_source_name	,is_pyzj)values('"
							+ table_name
							+ "ch_id"
							+ "','"
							+ table_name
							+ "','"
							+ String.valueOf(i * 10 + 2)
							+ "','"
							+ "ch_id"
							+ "','产品id','"
							+ ((ExcelColumnDefine) columnArray.get(i)).columnType
							+ "','','"
							+ "0"
							+ "','"
							+ "0"
							+ "','0','0','0','1','','','0','0','1','1','1','1','1','1','0','','1','','','',"
							+ "'','','',"
							+ "'0','','',"
							+ "'','2','','0')"
							+ newLine;
				}
			}

			// ==================调整菜单
			UpdateUtil.executeUpdate("exec adjust_menu_tree_of_one_branch  '245100'");
			// The next menu id is the largest six-digit id starting with 245, plus one. The query
			// returns 0 once that would pass 245999: a maximum of 245017 gives 245018, while
			// 245999 gives 0 and aborts.
			String[] rs2 = QueryUtil
					.query("select case when  convert (int, max(id))+1 >245999 then 0 else  convert (int, max(id))+1 end  from xt_menu_tree where id like '245%' and len(id) = 6");
			String newId = rs2[0];
			if(newId.equalsIgnoreCase("0")) // 没有了
			{
				throw new Exception("你超过了可以定义的最多自定义业务数量，请删除一部分无用的自定义业务，再添加!");
			}

			// hasOption tells buildBillSql whether any column is still a dropdown after the
			// group-id search above.
			boolean hasOption = false;
			for(int i = 0; i < columnArray.size(); i++) // 列
			{
				if(((ExcelColumnDefine) columnArray.get(i)).isOption.equalsIgnoreCase("1"))
				{
					hasOption = true;
					break;
				}
			}

			// ==================执行
			UpdateUtil.executeUpdate(script);

			// 如果前面有数据,清空数据
			r1 = QueryUtil.query("select * from view_yw_table_type where table_name='" + table_name + "'");
			// When view_yw_table_type already lists this table name, its existing data is cleared
			// before bills are rebuilt. The check runs after the metadata script has executed.
			if(r1 != null && r1.length > 0)
			{
				TableDataCleaner.deleteTableData(table_name, true, true, true, false);
			}
			// 更新单据
			BillPrinter billPrinter = new BillPrinter();
			// The menu id found above is handed to buildBillSql.
			billPrinter.buildBillSql(table_name, newId, true, hasOption, false);

			// =======================在建立 excel 下载后，来处理清除明细业务的打印信息
			String LIST_PRINTMODUL_ID = table_name + "_listPrintModul";
			// Print-module rows for <table>_listPrintModul are removed after the bill rebuild, and
			// the batch column's list filter gets item type 031.
			UpdateUtil.executeUpdate("delete xt_modul where id = '" + LIST_PRINTMODUL_ID + "'");
			UpdateUtil.executeUpdate("delete xt_qxz_qx where modul_id = '" + LIST_PRINTMODUL_ID + "'");
			UpdateUtil.executeUpdate("update xt_list_filter_item set item_type = '031' "
					+ " where list_id = '" + table_name + "_list" + "' and table_col_name = '" + table_name + "_ph" + "'");

			// ===excel 相关的语句
			String[] sqls = ExcelColumnDefine.buildModulScripts(table_name, id);
			// The first two statements from buildModulScripts are joined and run as one batch.
			script = sqls[0] + sqls[1];
			UpdateUtil.executeUpdate(script);

			// 所有业务定义统一执行过之后。执行数据导入、
			importSheetRows(table_name, columnArray, sheet, LoginUser.currentUser(request), "");
		} catch(Throwable thrown)
		{
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Validates the sheet against the column list and inserts its data rows in a single batch.
	 * Column i of the list must match sheet column i, and the first row is the header.
	 */
	private static void importSheetRows(String table_name
			, ArrayList columnArray
			, HSSFSheet sheet
			, LoginUser loginUser
			, String replacePh) throws Throwable
	{
		String newLine = "\r\n";
		String script = "";

		// Same zero-based count plus one, later cut at the first row whose first cell is blank.
		int rows = sheet.getLastRowNum() + 1; // 总行数
		if(rows < 2)
		{
			throw new Exception("第一行为标题列,第二行后为内容;文件必须包含标题和内容,请修改该业务的自定义文件!");
		}

		// 找一下空行(取首列)
		for(int i = 0; i < rows; i++)
		{
			String zdmz = ExcelCellReader.getTrimmedCellString(sheet, i, 0);
			if(TextUtils.isBlank(zdmz)) // 为空
			{
				// 上一行就是最大值了
				rows = i + 1;
				break;
			}
		}

		if(rows < 2)
		{
			throw new Exception("第一列为重要信息列,不允许为空!");
		}

		// 判断一下标题是否与列名称吻合
		int cols = columnArray.size(); // 总列数
		// The header must repeat every defined display name in list order, compared without case.
		// Sheet columns beyond the list are ignored.
		for(int i = 0; i < cols; i++)
		{
			String zdmz = ExcelCellReader.getTrimmedCellString(sheet, 0, i);
			if(!TextUtils.isBlank(zdmz)
					&& zdmz.equalsIgnoreCase(((ExcelColumnDefine) columnArray.get(i)).displayName))
			{
				continue;
			} else
			{
				throw new Exception("["
						+ ((ExcelColumnDefine) columnArray.get(i)).displayName
						+ "]在上传文件的第一行中不存在，你上传文件的格式不正确，请重新上传！");
			}
		}

		// empty gathers every lookup and blank-cell message, so they are thrown together before
		// any SQL runs.
		String empty = "";

		// 1客户
		ArrayList kh_id_Array = new ArrayList();
		// Only the first customer column is resolved, matching the one-per-type rule of
		// clearDuplicateFlags. kh_id_Array ends with one entry per data row, "" for a blank cell,
		// so entry j-1 belongs to sheet row j.
		for(int i = 0; i < cols; i++) // 列
		{
			if(((ExcelColumnDefine) columnArray.get(i)).itemType.equalsIgnoreCase("1"))
			{
				// 验证第i列所有的客户是否已存在
				FormCache khdn_Map = new FormCache();
				// The union maps two name columns of kh_da to the same id, so a cell matching
				// either one resolves.
				String sql = "select khjc,id from kh_da " + "union select khqc,id from kh_da ";
				String[] khda = QueryUtil.query(sql);

				// Query results arrive as a flat array of pairs: k*2 holds the name and k*2+1 the
				// id.
				for(int k = 0; k < khda.length / 2; k++)
				{
					khdn_Map.put(khda[k * 2], khda[k * 2 + 1]);// 内存hashmap库
				}

				String khmc = "";
				String khid = "";
				for(int j = 1; j < rows; j++) // 行
				{
					khmc = ExcelCellReader.getTrimmedCellString(sheet, j, i);
					if(TextUtils.isBlank(khmc))
					{
						khid = ""; // 可为空，可不导联
					} else
					{
						khid = (String) khdn_Map.get(khmc);

						// 不能为空且找不到 客户名称
						if(TextUtils.isBlank(khid))
						{
							empty += "["
									+ khmc
									+ "]还没有建立，请先建立相关的客户档案;<br> \r\n";
						}
					}
					kh_id_Array.add(khid);
				}
				break;
			}
		}

		// 2供应商
		ArrayList gys_id_Array = new ArrayList();
		// Suppliers follow the same rules against gys_da, filling gys_id_Array one entry per data
		// row.
		for(int i = 0; i < cols; i++) // 列
		{
			if(((ExcelColumnDefine) columnArray.get(i)).itemType.equalsIgnoreCase("2"))
			{
				// 验证第i列所有的供应商是否已存在
				FormCache gysdn_Map = new FormCache();
				String sql = " select gysjc,id from gys_da " + "union select gysqc,id from gys_da ";
				String[] gysda = QueryUtil.query(sql);

				for(int k = 0; k < gysda.length / 2; k++)
				{
					gysdn_Map.put(gysda[k * 2], gysda[k * 2 + 1]);
				}

				String gysmc = "";
				String gysid = "";
				for(int j = 1; j < rows; j++) // 行
				{
					gysmc = ExcelCellReader.getTrimmedCellString(sheet, j, i);
					if(TextUtils.isBlank(gysmc))
					{
						gysid = "";
					} else
					{
						gysid = (String) gysdn_Map.get(gysmc);
						// 不能为空且找不到 供应商名称
						if(TextUtils.isBlank(gysid))
						{
							empty += "["
									+ gysmc
									+ "]还没有建立，请先建立相关的供应商档案;<br> \r\n";
						}
					}
					gys_id_Array.add(gysid);
				}
				break;
			}
		}

		// 验证数据不能有空
		for(int i = 0; i < cols; i++) // 列
		{
			if(((ExcelColumnDefine) columnArray.get(i)).isRequired.equalsIgnoreCase("1")
					|| ((ExcelColumnDefine) columnArray.get(i)).isUnique.equalsIgnoreCase("1"))
			{
				for(int j = 1; j < rows; j++) // 行
				{
					// excel行,列
					String cellValue = ExcelCellReader.getTrimmedCellString(sheet, j, i);
					// 验证必录项目是否为空
					if(TextUtils.isBlank(cellValue))
					{
						empty += "第"
								+ String.valueOf(j + 1)
								+ "行的["
								+ ((ExcelColumnDefine) columnArray.get(i)).displayName
								+ "]为空了，请修改上传文件的内容;<br> \r\n";
					}
				}
				break;
			}
		}

		// 3项目
		int chmcIndex = 0;
		int ggxhIndex = 0;
		ArrayList ch_id_Array = new ArrayList();
		boolean hasGetIndex3 = false;
		boolean hasGetIndex4 = false;
		// If several columns carry type 3 or 4, the last one's index is used.
		for(int i = 0; i < columnArray.size(); i++)
		{
			if(((ExcelColumnDefine) columnArray.get(i)).itemType.equalsIgnoreCase("3"))
			{
				hasGetIndex3 = true;
				chmcIndex = i;
			} else if(((ExcelColumnDefine) columnArray.get(i)).itemType.equalsIgnoreCase("4"))
			{
				hasGetIndex4 = true;
				ggxhIndex = i;
			}
		}

		// Product ids are resolved only when both columns are present. The key is the two cells
		// joined, so "A" and "B" look up "AB", matching chmc+ggxh in jc_chda.
		if(hasGetIndex3 && hasGetIndex4)
		{
			FormCache chda_Map = new FormCache();
			String sql = " select distinct chmc+ggxh ,id from jc_chda ";
			String[] chda = QueryUtil.query(sql);

			for(int k = 0; k < chda.length / 2; k++)
			{
				chda_Map.put(chda[k * 2], chda[k * 2 + 1]);
			}

			String key = "";
			String chid = "";

			for(int j = 1; j < rows; j++) // 行
			{
				key = ExcelCellReader.getTrimmedCellString(sheet, j, chmcIndex)
						+ ExcelCellReader.getTrimmedCellString(sheet, j, ggxhIndex);
				if(TextUtils.isBlank(key))
				{
					chid = "";
				} else
				{
					chid = (String) chda_Map.get(key);
					if(TextUtils.isBlank(chid))
					{
						empty += "["
								+ key
								+ "]还没有建立，请先建立相关的产品目录;<br> \r\n";
					}
				}
				ch_id_Array.add(chid);
			}
		}

		if(!TextUtils.isBlank(empty))
		{
			throw new Exception(empty);
		}

		// 导入的批号
		String ph = "";
		String phName = table_name + "_ph";
		String phColName = table_name + "_ph";

		// A blank replacePh starts a new batch number from nextPhCode. Otherwise the given batch
		// is reused, and a delete of its rows goes at the start of the script so this import
		// replaces them.
		if(TextUtils.isBlank(replacePh))
		{
			ph = ExcelColumnDefine.nextPhCode(phName);
		} else
		{
			ph = quoteSql(replacePh);
			// 先删除此批次的数据
			script += " delete " + table_name + " where " + phColName + " ='" + ph + "' " + newLine;
		}

		// 选项 绑定
		for(int j = 0; j < cols; j++)
		{
			// For each dropdown column, existing codes are loaded into extraMap as title to code.
			// Cell text not yet known gets a new xt_option_code row under the column's option
			// group.
			if(((ExcelColumnDefine) columnArray.get(j)).isOption.equalsIgnoreCase("1"))
			{
				// 找一下 选项id与表格对应
				String option_name = "";
				// The option name is reached through the column's item_option_source_id in
				// xt_tables_define, which createCustomBusiness wrote from remark.
				String[] rs = QueryUtil.query("select top 1 option_name from xt_option_source  where id = (select top 1 item_option_source_id from xt_tables_define  where table_name = '"
						+ table_name
						+ "' and colume_name = '"
						+ ((ExcelColumnDefine) columnArray.get(j)).columnName
						+ "') ");
				if(rs != null && rs.length > 0)
				{
					option_name = rs[0];
				}
				String optionGroupId = "";
				String[] rs2 = QueryUtil.query("select top 1 id from xt_option_group where  group_name = '" + option_name + "'");

				optionGroupId = rs2[0];

				// 初始化一个hashmap为值与ID对应
				((ExcelColumnDefine) columnArray.get(j)).extraMap.clear();

				String[] rs3 = QueryUtil.query("select code_title,code_value " + " from xt_option_code where ischild= '1'"
						+ " and group_name = '" + option_name + "'");
				for(int k = 0; k < rs3.length / 2; k++)
				{
					((ExcelColumnDefine) columnArray.get(j)).extraMap.put(rs3[k * 2], rs3[k * 2 + 1]);
				}

				// 新的值更新
				int maxIdInt = rs3.length / 2;

				for(int k = 1; k < rows; k++) // 行
				{
					String cellValue = ExcelCellReader.getTrimmedCellString(sheet, k, j);
					if(TextUtils.isBlank(cellValue))
					{
						continue;
					}
					String code_value = (String) ((ExcelColumnDefine) columnArray.get(j)).extraMap.get(cellValue);
					if(!TextUtils.isBlank(code_value))
					{
						continue;
					}
					// 新的补上
					String maxIdStr = String.valueOf(maxIdInt + 1);
					maxIdStr = TextUtils.zeroString('0', 4 - maxIdStr.length()) + maxIdStr; // 保持4位数
					((ExcelColumnDefine) columnArray.get(j)).extraMap.put(cellValue, String.valueOf(maxIdInt));
					maxIdInt++;
					script += " insert xt_option_code (id,group_name,code_value,code_title,code_order,ischild) values ('"
							+ optionGroupId
							+ maxIdStr
							+ "','"
							+ TextUtils.escapeSingleQuote(option_name)
							+ "','"
							+ maxIdStr
							+ "','"
							+ TextUtils.escapeSingleQuote(cellValue)
							+ "','"
							+ maxIdStr
							+ "','1') "
							+ newLine;
					maxIdInt++;
				}
			}
		}

		// 通过前面的验证,处理最后的sql语句
		String lr = loginUser.userId;
		// The lr, lrbm and lrrq columns receive userId, allowedIp and TextUtils.today() of the
		// importing user.
		String lrbm = loginUser.allowedIp;
		String lrrq = TextUtils.today();

		// 第一行插入
		StringBuilder insertSqlStr = new StringBuilder();
		// The column list is fixed once: id, the three creator fields, the batch column, each
		// defined column in list order, then kh_id, gys_id and ch_id only when their lookups ran.
		// The value order built for each row follows the same sequence.
		insertSqlStr.append("insert " + table_name + " (id");
		insertSqlStr.append(",lrr,lrbm,lrrq");
		insertSqlStr.append("," + phColName);

		// 附加项
		for(int j = 0; j < cols; j++)
		{
			insertSqlStr.append("," + ((ExcelColumnDefine) columnArray.get(j)).columnName);
		}
		if(kh_id_Array.size() > 0)
		{
			insertSqlStr.append("," + "kh_id");
		}
		if(gys_id_Array.size() > 0)
		{
			insertSqlStr.append("," + "gys_id");
		}
		if(ch_id_Array.size() > 0)
		{
			insertSqlStr.append("," + "ch_id");
		}

		insertSqlStr.append(")values(");

		// 值
		int rowBegin = 1;
		int rowEnd = rows;
		String deleteStr = "";
		// Each row's builder starts with everything built so far, so script grows into the earlier
		// statements followed by one insert per row in sheet order.
		for(int i = rowBegin; i < rowEnd; i++)
		{
			StringBuilder cellStr = new StringBuilder();
			cellStr.append(script); // 前面的所有动态条件

			cellStr.append(insertSqlStr.toString());

			// Every row gets a fresh id from nextSequenceId.
			cellStr.append("'" + TextUtils.nextSequenceId() + "'");
			cellStr.append(",'" + lr + "'" + ",'" + lrbm + "'" + ",'" + lrrq + "'");
			cellStr.append(",'" + ph + "'");

			for(int j = 0; j < cols; j++)
			{
				String cellValue = ExcelCellReader.getTrimmedCellString(sheet, i, j);

				// Dropdown columns store the code from extraMap instead of the cell text; blank
				// cells are left as they are.
				if(!TextUtils.isBlank(cellValue)
						&& ((ExcelColumnDefine) columnArray.get(j)).isOption.equalsIgnoreCase("1"))
				{
					cellValue = (String) (((ExcelColumnDefine) columnArray.get(j)).extraMap.get(cellValue));
				}
				// Numeric types 2 and 6 are passed through parseDoubleSafe before quoting.
				if(((ExcelColumnDefine) columnArray.get(j)).columnType.equalsIgnoreCase("2")
						|| ((ExcelColumnDefine) columnArray.get(j)).columnType.equalsIgnoreCase("6"))
				{
					cellValue = String.valueOf(TextUtils.parseDoubleSafe(cellValue));
					if(TextUtils.isBlank(cellValue))
					{
						cellValue = "0";
					}
				}
				// Every value, numbers included, is written as a quoted string with its single
				// quotes escaped.
				cellStr.append(",'" + TextUtils.escapeSingleQuote(cellValue) + "'");

				// 如果唯一项,则删除到,全删
				if(((ExcelColumnDefine) columnArray.get(j)).isUnique.equalsIgnoreCase("1"))
				{
					deleteStr += " delete "
							+ table_name
							+ " where "
							+ ((ExcelColumnDefine) columnArray.get(j)).columnName
							+ " ='"
							+ ph
							+ "' "
							+ newLine;
				}
			}

			// 客户
			if(kh_id_Array.size() > 0)
			{
				// Lookup arrays start at index 0 while sheet data starts at row 1, hence i - 1.
				cellStr.append(",'" + (String) kh_id_Array.get(i - 1) + "'");
			}

			// 供应商
			if(gys_id_Array.size() > 0)
			{
				cellStr.append(",'" + (String) gys_id_Array.get(i - 1) + "'");
			}

			// 项目id
			if(ch_id_Array.size() > 0)
			{
				cellStr.append(",'" + (String) ch_id_Array.get(i - 1) + "'");
			}

			cellStr.append(") " + newLine);
			script = cellStr.toString();
		}

		// 客户编号的
		if(kh_id_Array.size() > 0)
		{
			// After the inserts, kh and khbh are copied from kh_da into every row whose kh_id
			// matches.
			script += "update "
					+ table_name
					+ " set kh = kh_da.khqc ,khbh = kh_da.khbh from kh_da where "
					+ table_name
					+ ".kh_id = kh_da.id "
					+ newLine;
		}

		// 供应商编号的
		if(gys_id_Array.size() > 0)
		{
			// The same copy fills gys and gysbh from gys_da through gys_id.
			script += "update "
					+ table_name
					+ " set gys = gys_da.gysqc ,gysbh = gys_da.gysbh from gys_da where "
					+ table_name
					+ ".gys_id = gys_da.id "
					+ newLine;
		}

		// Collected deletes go ahead of the whole script, so they run before any insert.
		script = deleteStr + script;

		// 执行所有sql命令
		UpdateUtil.executeUpdate(script);
	}

	// 把列定义准备好...
	public static String buildColumnTableHtml(HttpServletRequest request)
	{
		// Returns the HTML column editor for the form id. When no definitions exist yet, it first
		// derives them from the template file and saves them, so the first visit to a new form
		// creates its columns.
		try
		{
			// 如果没有定义，则在此丢时处理分析
			String id = request.getParameter("id");
			ArrayList columnArray = ExcelColumnDefine.queryColumns(id);

			if(columnArray.size() == 0)
			{
				// 首次新建，要从定义格式文件中读取列
				id = request.getParameter("id");
				HSSFWorkbook wb = null;
				HSSFSheet sheet = null;
				String wjid = "";

				String[] rs = QueryUtil.query("select gswj from xt_excel_define where id = '" + quoteSql(id) + "'");
				if(rs.length <= 0)
				{
					throw new Exception("没有找到格式文件,请修改该业务的自定义文件!");
				}

				// The stored file id must contain "xls", since HSSFWorkbook reads only the older
				// binary Excel format.
				if(rs[0].indexOf("xls") < 0)
				{
					throw new Exception("格式文件不是EXCEL文件,请修改该业务的自定义文件!");
				}
				wjid = rs[0];

				String path = AppConfig.cachedPrimary;
				path = path + "/upload/" + wjid;
				try
				{
					FileInputStream stream = new FileInputStream(path);
					POIFSFileSystem fs = new POIFSFileSystem(stream);
					wb = new HSSFWorkbook(fs);
				} catch(IOException e)
				{
					if(Api.getDebugStatus())
					{
						e.printStackTrace();
					}
				}
				sheet = wb.getSheetAt(0);
				int rows = sheet.getLastRowNum() + 1; // 总行数
				if(rows < 2)
				{
					throw new Exception("第一行为标题列,第二行后为内容;文件必须包含标题和内容,请修改该业务的自定义文件!");
				}

				// 找一下空行(取首列)
				for(int i = 0; i < rows; i++)
				{
					String zdmz = ExcelCellReader.getTrimmedCellString(sheet, i, 0);
					if(TextUtils.isBlank(zdmz)) // 为空
					{
						// 上一行就是最大值了
						rows = i + 1;
						break;
					}
				}

				if(rows < 2)
				{
					throw new Exception("第一列为重要信息列,不允许为空!");
				}

				// 最多读取的列数
				int maxCol = Integer.parseInt(PreferenceUtil.getPreferenceValue("max_excel_business_cols"));

				FormCache hasTitle_HashMap = new FormCache(); // 用于检查是否重复添加标题
				FormCache hasColumnName_HashMap = new FormCache(); // 用于检查是否重复添加列

				ExcelColumnDefine xrd = null;
				String colValue = "";
				// Header cells are read left to right until the first blank one. A repeated title,
				// or more titles than the limit, aborts with a message naming the column.
				for(int i = 0; !TextUtils.isBlank(colValue = ExcelCellReader.getTrimmedCellString(sheet, 0, i)); i++)
				{
					if(i >= maxCol)
					{
						throw new Exception("自定义文件的标题列超过了"
								+ String.valueOf(maxCol)
								+ ",请修改该业务的自定义文件!");
					}

					// 不存在则添加
					String getTitle = (String) hasTitle_HashMap.get(colValue);
					if(!TextUtils.isBlank(getTitle))
					{
						throw new Exception("自定义文件的标题的"
								+ String.valueOf(i + 1)
								+ "列重复了,请修改该业务的自定义文件!");
					}
					hasTitle_HashMap.put(colValue, String.valueOf(i));

					// 添加这一列
					xrd = new ExcelColumnDefine();
					xrd.id = TextUtils.nextSequenceId();
					xrd.formId = id;
					// rowIndex steps by ten, so columns 0, 1 and 2 get 10, 20 and 30.
					xrd.rowIndex = String.valueOf((i + 1) * 10);

					CodeConverter codeConverter = new CodeConverter();
					// Column names are the converted header text with the exb_ prefix, shortened
					// when longer than ten characters.
					xrd.columnName = "exb_" + codeConverter.convert(colValue).toLowerCase(); // 前面拼上固定前缀
					if(xrd.columnName.length() > 10) // 最大截取10个字符
					{
						xrd.columnName = xrd.columnName.substring(0, 9);
					}

					xrd.displayName = colValue;

					String getColumnName = (String) hasColumnName_HashMap.get(xrd.columnName);
					// A clashing name gets the first free numeric suffix: if exb_ab is taken,
					// exb_ab0 is tried, then exb_ab1, and so on.
					if(!TextUtils.isBlank(getColumnName)) // 要重命名一下
					{
						int kkk = 0;
						while(true)
						{
							getColumnName = (String) hasColumnName_HashMap.get(xrd.columnName + String.valueOf(kkk));
							if(!TextUtils.isBlank(getColumnName)) // 要重命名一下
							{
								kkk++;
							} else
							{
								break;
							}
						}
						xrd.columnName = xrd.columnName + String.valueOf(kkk);
					}
					hasColumnName_HashMap.put(xrd.columnName, xrd.columnName);

					columnArray.add(xrd);
				}
				// ==========================================

				// 系统的名记
				FormCache kh_Map = null;
				FormCache gys_Map = null;
				FormCache ch_Map = null;
				FormCache gg_Map = null;

				int i = 0;
				String value = "";

				// Builds lookup maps for guessing item types. Customer and supplier names map to
				// ids. Distinct product names and specs map to a fixed non-blank marker, since
				// only presence is tested.
				kh_Map = new FormCache();
				String sql = "select khjc,id from kh_da " + "union select khqc,id from kh_da ";
				String[] rs2 = QueryUtil.query(sql);

				for(i = 0; i < rs2.length / 2; i++)
				{
					kh_Map.put(rs2[i * 2], rs2[i * 2 + 1]);
				}

				// ===================供应商
				gys_Map = new FormCache();
				String sql2 = " select gysjc,id from gys_da " + "union select gysqc,id from gys_da ";
				String[] rs3 = QueryUtil.query(sql2);

				for(i = 0; i < rs3.length / 2; i++)
				{
					gys_Map.put(rs3[i * 2], rs3[i * 2 + 1]);
				}

				// ===================产品名称
				ch_Map = new FormCache();
				String sql3 = " select distinct chmc ,'11' from jc_chda ";
				String[] rs4 = QueryUtil.query(sql3);
				for(i = 0; i < rs4.length / 2; i++)
				{
					ch_Map.put(rs4[i * 2], rs4[i * 2 + 1]);
				}

				// ===================规格型号
				gg_Map = new FormCache();
				String sql4 = " select distinct ggxh ,'11' from jc_chda ";
				String[] rs5 = QueryUtil.query(sql4);
				for(i = 0; i < rs5.length / 2; i++)
				{
					gg_Map.put(rs5[i * 2], rs5[i * 2 + 1]);
				}
				// ===========================================

				// 判列型，
				for(i = 0; i < columnArray.size(); i++)
				{
					String colType = "";
					// A column's data type is the kind reported by detectCellKind when all
					// non-blank cells agree. Any disagreement makes it type 1, and a column with
					// no values keeps its previous type.
					for(int x = 1; x < rows; x++)
					{
						value = ExcelCellReader.getTrimmedCellString(sheet, x, i);
						if(TextUtils.isBlank(value))
						{
							continue;
						}

						String valueDLX = ExcelCellReader.detectCellKind(sheet, x, i);

						if(TextUtils.isBlank(colType))
						{
							colType = valueDLX;
						} else if(!colType.equalsIgnoreCase(valueDLX)) // 与上次不同
						{
							colType = "1";
							break;
						}
					}

					if(!TextUtils.isBlank(colType)) // 新的类型
					{
						((ExcelColumnDefine) columnArray.get(i)).columnType = colType;
					}

					// Numeric types 2 and 6 are marked as sum columns by default.
					if(colType.equalsIgnoreCase("2") || colType.equalsIgnoreCase("6")) // 小数都有合计项了
					{
						((ExcelColumnDefine) columnArray.get(i)).isRequiredSum = "1";
					}

					// 判相关的关键字
					// 先判客户
					colType = "";
					// A column becomes customer type 1 only when every non-blank cell is found in
					// the customer map, and the first miss resets it and stops. Supplier type 2 is
					// tried the same way next, then product name 3, then spec 4.
					for(int x = 1; x < rows; x++)
					{
						value = ExcelCellReader.getTrimmedCellString(sheet, x, i);
						if(TextUtils.isBlank(value))
						{
							continue;
						}

						// 是否在客户帐里
						colType = "";

						String khbh = (String) kh_Map.get(value);
						if(TextUtils.isBlank(khbh))
						{
							// 真的是为空或没有才行
							colType = "";
							break;
						} else
						{
							colType = "1";
						}
					}

					if(TextUtils.isBlank(colType)) // 客户库不能转，才转供应商
					{
						for(int x = 1; x < rows; x++)
						{
							value = ExcelCellReader.getTrimmedCellString(sheet, x, i);
							if(TextUtils.isBlank(value))
							{
								continue;
							}

							// 供应商
							String gysbh = (String) gys_Map.get(value);

							if(TextUtils.isBlank(gysbh)) // 为空,或没有 ，均不能转
							{
								colType = "";
								break;
							} else
							{
								colType = "2";
							}
						}
					}
					if(!TextUtils.isBlank(colType))
					{
						((ExcelColumnDefine) columnArray.get(i)).itemType = colType;

					} else
					{
						// 以上两项,均不能转
						colType = "";

						int xg = 0;

						for(xg = 1; xg < rows; xg++)
						{
							String key = ExcelCellReader.getTrimmedCellString(sheet, xg, i);
							if(!TextUtils.isBlank(key))
							{
								// 不为空找
								String chid = (String) ch_Map.get(key);

								// 可为空，但不能找不到 产品名称
								if(TextUtils.isBlank(chid))
								{
									// 真的是为空或没有才行
									colType = "";
									break;

								} else
								{
									colType = "3";
								}
							}
						}

						if(TextUtils.isBlank(colType))
						{
							// 不是产品名称,再试规格型号
							// 要判是存在
							for(xg = 1; xg < rows; xg++)
							{
								String key = ExcelCellReader.getTrimmedCellString(sheet, xg, i);
								if(!TextUtils.isBlank(key))
								{
									// 不为空找
									String chid = (String) gg_Map.get(key);

									// 可为空，但不能找不到 规格型号
									if(TextUtils.isBlank(chid))
									{
										// 真的是为空或没有才行
										colType = "";
										break;
									} else
									{
										colType = "4";
									}
								}
							}
						}

						if(!TextUtils.isBlank(colType))
						{
							((ExcelColumnDefine) columnArray.get(i)).itemType = colType;
						}
					}

					// 如果都确定不了，先看看是否为有限状态的枚举项（进判文本列）
					if(TextUtils.isBlank(colType)
							&& ((ExcelColumnDefine) columnArray.get(i)).columnType.equals("1"))
					{
						// A text column with no item type becomes a dropdown when its non-blank
						// cells number more than twice its distinct values. For example, 10 cells
						// with 4 distinct values qualify (10 > 8), while 8 cells with 4 distinct
						// values do not.
						FormCache res_Map = new FormCache(); // 用于检查是否重复添加标题
						res_Map.clear();

						int recordCount = 0;
						for(int r = 1; r < rows; r++)
						{
							value = ExcelCellReader.getTrimmedCellString(sheet, r, i);
							if(TextUtils.isBlank(value))
							{
								continue;
							} else
							{
								recordCount++;
							}
							res_Map.put(value, value);
						}
						if(recordCount > (res_Map.size() << 1)) // 是2的倍数时>
						{
							if(recordCount > 0)
							{
								((ExcelColumnDefine) columnArray.get(i)).isOption = "1";
							}
						}
					}
				}

				// 在判断产品名称是否存在时, 判ch不存在,则要删去 项目 ,如 gg有3 有4有,而 ch没有3 有4没有
				{
					int flag3 = 0;
					int flag4 = 0;

					int indexFlag3 = 0;
					int indexFlag4 = 0;
					for(i = 0; i < columnArray.size(); i++)
					{
						if(((ExcelColumnDefine) columnArray.get(i)).itemType.equalsIgnoreCase("3"))
						{
							flag3 = 1;
							indexFlag3 = i;
						} else if(((ExcelColumnDefine) columnArray.get(i)).itemType.equalsIgnoreCase("4"))
						{
							flag4 = 1;
							indexFlag4 = i;
						}
					}

					// When both a 3 and a 4 column were found, each non-blank row's joined pair
					// must exist in jc_chda; one miss clears both flags.
					if(flag3 != 0 && flag4 != 0)
					{
						ch_Map = new FormCache();
						String sql5 = " select distinct chmc+ggxh ,id from jc_chda ";
						String[] rs6 = QueryUtil.query(sql5);
						for(i = 0; i < rs6.length / 2; i++)
						{
							ch_Map.put(rs6[i * 2], rs6[i * 2 + 1]);
						}
						boolean isOk = true;
						for(i = 1; i < rows; i++)
						{
							String key = ExcelCellReader.getTrimmedCellString(sheet, i, indexFlag3)
									+ ExcelCellReader.getTrimmedCellString(sheet, i, indexFlag4);
							if(TextUtils.isBlank(key))
							{
								continue;
							}

							String chid = (String) ch_Map.get(key);
							if(TextUtils.isBlank(chid))
							{
								isOk = false;
								break;
							}
						}

						if(!isOk)
						{
							for(i = 0; i < columnArray.size(); i++)
							{
								if(((ExcelColumnDefine) columnArray.get(i)).itemType.equalsIgnoreCase("3")
										|| ((ExcelColumnDefine) columnArray.get(i)).itemType.equalsIgnoreCase("4"))
								{
									((ExcelColumnDefine) columnArray.get(i)).itemType = "";
								}
							}
						}
					}
				}

				// 保存
				ExcelColumnDefine.saveColumns(columnArray);

				// 重新读取一次
				columnArray = ExcelColumnDefine.queryColumns(id);
			}

			String newLine = "\r\n";
			String html = "";

			// Builds one table row per column, repeating the title row before columns 0, 10, 20
			// and so on.
			html += "<table class=\"list_result_table\"  border=\"0\" >" + newLine;
			String tdStr0 = "";

			for(int x = 0; x < columnArray.size(); x++)
			{
				if(x % 10 == 0) // 每10行,返回一次列头
				{
					html += "<tr class='list_result_title_tr'>" + newLine;

					tdStr0 = "          <td  align='center' nowrap  width='15%'> 列名称  </td> ";
					html += tdStr0 + newLine;

					tdStr0 = "          <td  align='center' nowrap  width='15%'> 数据类型  </td> ";
					html += tdStr0 + newLine;

					tdStr0 = "          <td  align='center' nowrap  width='10%'> 小数位数  </td> ";
					html += tdStr0 + newLine;

					tdStr0 = "          <td  align='center' nowrap  width='10%'> 项目类型  </td> ";
					html += tdStr0 + newLine;

					tdStr0 = "          <td  align='center' nowrap  width='10%'> 必录项  </td> ";
					html += tdStr0 + newLine;

					tdStr0 = "          <td  align='center' nowrap  width='10%'> 唯一项  </td> ";
					html += tdStr0 + newLine;

					tdStr0 = "          <td  align='center' nowrap  width='10%'> 下拉选项   </td> ";
					html += tdStr0 + newLine;

					tdStr0 = "          <td  align='center' nowrap  width='10%'> 合计项  </td> ";
					html += tdStr0 + newLine;

					html += "	" + "	</tr>" + newLine;
				}

				html += "			<tr >" + newLine;

				tdStr0 = "				<td  nowrap  class=" + "'list_result_td00'";
				html += tdStr0 + " >" + ((ExcelColumnDefine) columnArray.get(x)).displayName + "&nbsp;</td>" + newLine;

				// 数据类型
				tdStr0 = "				<td  nowrap  class=" + "'list_result_td01'";
				html += tdStr0
						+ " >"
						+ OptionSourceService.getOptionLabel("011", ((ExcelColumnDefine) columnArray.get(x)).columnType)
						+ "&nbsp;</td>"
						+ newLine;

				// 小数位数
				String decimalNumStr = "";
				// The decimal count is shown only for types 2 and 6; other columns get an empty
				// field.
				if(((ExcelColumnDefine) columnArray.get(x)).columnType.equalsIgnoreCase("2")
						|| ((ExcelColumnDefine) columnArray.get(x)).columnType.equalsIgnoreCase("6"))
				{
					decimalNumStr = ((ExcelColumnDefine) columnArray.get(x)).decimalNum;
				}

				tdStr0 = "				<td  nowrap  class=" + "'list_result_td00'";
				// Field names end in the column id (decimal_num_, item_type_, is_required_,
				// is_unique_, is_option_, is_required_sum_), the names createCustomBusiness reads
				// on submit.
				html += tdStr0
						+ " >"
						+ "<input onFocus=\"this.select()\"  name=\"decimal_num_"
						+ ((ExcelColumnDefine) columnArray.get(x)).id
						+ "\" value=\""
						+ decimalNumStr
						+ "\""
						+ " regName =\"小数位数\""
						+ "  reg = \"" + "_int_" + "\""
						+ "  type=\"text\">"
						+ "&nbsp;</td>"
						+ newLine;

				// 项目专用
				tdStr0 = "				<td  nowrap  class=" + "'list_result_td01'";
				// The select is filled by buildOptionList from zdyxmlx, with the stored itemType
				// passed as the current value.
				html += tdStr0
						+ " >"
						+ "<select name=\"item_type_"
						+ ((ExcelColumnDefine) columnArray.get(x)).id
						+ "\">"
						+ OptionSourceService.buildOptionList("", "zdyxmlx", null, ((ExcelColumnDefine) columnArray.get(x)).itemType, "0", "0", "0")
						+ "</select>"
						+ "&nbsp;</td>"
						+ newLine;

				// 是否必录项目
				String checkedStr = "";
				// Each checkbox submits value 1 and is pre-checked when the stored flag is "1".
				if(((ExcelColumnDefine) columnArray.get(x)).isRequired.equalsIgnoreCase("1"))
				{
					checkedStr = " checked ";
				} else
				{
					checkedStr = " ";
				}

				tdStr0 = "				<td  nowrap  class=" + "'list_result_td00'";
				html += tdStr0
						+ " >"
						+ "<input name=\"is_required_"
						+ ((ExcelColumnDefine) columnArray.get(x)).id
						+ "\" type=\"checkbox\" "
						+ "id=\"ccc\" value=\"1\" "
						+ checkedStr
						+ " > "
						+ "&nbsp;</td>"
						+ newLine;

				// 是否唯一项目
				checkedStr = "";
				if(((ExcelColumnDefine) columnArray.get(x)).isUnique.equalsIgnoreCase("1"))
				{
					checkedStr = " checked ";
				} else
				{
					checkedStr = " ";
				}

				tdStr0 = "				<td  nowrap  class=" + "'list_result_td01'";
				html += tdStr0
						+ " >"
						+ "<input name=\"is_unique_"
						+ ((ExcelColumnDefine) columnArray.get(x)).id
						+ "\" type=\"checkbox\" "
						+ "id=\"ccc\" value=\"1\" "
						+ checkedStr
						+ " > "
						+ "&nbsp;</td>"
						+ newLine;

				// 是否下拉选项
				checkedStr = "";
				if(((ExcelColumnDefine) columnArray.get(x)).isOption.equalsIgnoreCase("1"))
				{
					checkedStr = " checked ";
				} else
				{
					checkedStr = " ";
				}

				tdStr0 = "				<td  nowrap  class=" + "'list_result_td00'";
				html += tdStr0
						+ " >"
						+ "<input name=\"is_option_"
						+ ((ExcelColumnDefine) columnArray.get(x)).id
						+ "\" type=\"checkbox\" "
						+ "id=\"ccc\" value=\"1\" "
						+ checkedStr
						+ " > "
						+ "&nbsp;</td>"
						+ newLine;

				// 是否合计项
				checkedStr = "";
				if(((ExcelColumnDefine) columnArray.get(x)).isRequiredSum.equalsIgnoreCase("1"))
				{
					checkedStr = " checked ";
				} else
				{
					checkedStr = " ";
				}

				tdStr0 = "				<td  nowrap  class=" + "'list_result_td01'";
				html += tdStr0
						+ " >"
						+ "<input name=\"is_required_sum_"
						+ ((ExcelColumnDefine) columnArray.get(x)).id
						+ "\" type=\"checkbox\" "
						+ "id=\"ccc\" value=\"1\" "
						+ checkedStr
						+ " > "
						+ "&nbsp;</td>"
						+ newLine;

			}

			html += "</table>";

			return html;
		} catch(Throwable thrown)
		{
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Keeps an item type only on the first column holding it, so types 1, "", 1 become 1, "", "".
	 * Each itemType must be non-null.
	 */
	private static void clearDuplicateFlags(ArrayList columnArray, String itemType)
	{
		boolean existed = false;
		for(int i = 0; i < columnArray.size(); i++)
		{
			String value = ((ExcelColumnDefine) columnArray.get(i)).itemType;
			if(value.equalsIgnoreCase(itemType))
			{
				if(existed)
				{
					((ExcelColumnDefine) columnArray.get(i)).itemType = "";
				} else
				{
					existed = true;
				}
			}
		}
	}

	// 单引号加倍,使值可以放在SQL字符串中
	private static String quoteSql(String value)
	{
		// String.valueOf turns a null value into the text null instead of failing.
		return String.valueOf(value).replace("'", "''");
	}

	// 不声明地抛出受检异常
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to T is erased at runtime, so the original throwable propagates unchanged,
		// checked or not, without callers declaring it. The RuntimeException return type only lets
		// callers write throw sneakyThrow(...).
		throw (T) thrown;
	}
}
