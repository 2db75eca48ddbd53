/*
 * Static helpers that read one cell from an Apache POI sheet and return it as a kind code, text,
 * int, double or validity flag; the cell is addressed by zero-based row r and column c. Each
 * helper comes in two overloads, one for HSSFSheet and one for the generic Sheet, with the same
 * logic. All of them dispatch on the cell type. Text cells give their string, and numeric and
 * formula cells are read as numbers, or as dates when the cell format is a date format; other
 * types fall through to defaults. Errors such as a missing row are caught and the default is
 * returned.
 */
package com.lf.lfbase.common;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import com.lf.lfbase.util.TextUtils;

public class ExcelCellReader {
	/**
	 * Set only by the two-argument constructor.
	 */
	public String text;

	public ExcelCellReader() {

	}

	/**
	 * 当前cell内容类型判断
	 */
	public static String detectCellKind(HSSFSheet sheet, int r, int c) {

		// Kind codes returned are "1" for text, "3" for a date and "2" or "6" for other numbers. A
		// date is either a date-formatted number or text that TextUtils.isDate accepts. "1" is
		// also the default for blank, boolean and error cells and for any exception, such as a
		// missing row or cell.
		String kind = "1";// default string
		try {
			HSSFRow row = sheet.getRow(r);
			// The column is cast to short, so indexes above 32767 wrap to negative values.
			HSSFCell cell = row.getCell((short) c);
			switch (cell.getCellType()) {
			case HSSFCell.CELL_TYPE_STRING:
				String s = cell.getRichStringCellValue().getString();
				kind = "1";
				if (!TextUtils.isBlank(s) && TextUtils.isDate(s)) {
					kind = "3";
				}
				break;
			case HSSFCell.CELL_TYPE_NUMERIC:
			case HSSFCell.CELL_TYPE_FORMULA:
				if (HSSFDateUtil.isCellDateFormatted(cell)) {
					kind = "3";
				} else {
					String text = String.valueOf(cell.getNumericCellValue());
					int length = text.length();
					int sub = length - text.lastIndexOf(".");
					if (sub <= 1) {
						kind = "6"; // 整数类型
					} else {
						kind = "2";
					}
				}
				break;
			}
		} catch (Exception e) {
			// A null row or cell raises NullPointerException, which is printed and leaves kind at
			// "1".
			e.printStackTrace();
		}
		return kind;
	}

	/**
	 * 当前cell内容类型判断
	 */
	public static String detectCellKind(Sheet sheet, int r, int c) {

		// Same logic as the HSSFSheet overload; HSSFDateUtil.isCellDateFormatted also accepts a
		// generic Cell.
		String kind = "1";// default string
		try {
			Row row = sheet.getRow(r);
			Cell cell = row.getCell((short) c);
			switch (cell.getCellType()) {
			case Cell.CELL_TYPE_STRING:
				String s = cell.getRichStringCellValue().getString();
				kind = "1";
				if (!TextUtils.isBlank(s) && TextUtils.isDate(s)) {
					kind = "3";
				}
				break;
			case Cell.CELL_TYPE_NUMERIC:
			case Cell.CELL_TYPE_FORMULA:
				if (HSSFDateUtil.isCellDateFormatted(cell)) {
					kind = "3";
				} else {
					String text = String.valueOf(cell.getNumericCellValue());
					int length = text.length();
					int sub = length - text.lastIndexOf(".");
					if (sub <= 1) {
						kind = "6"; // 整数类型
					} else {
						kind = "2";
					}
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return kind;
	}

	/**
	 * 去除空格
	 */
	public static String getTrimmedCellString(HSSFSheet sheet, int r, int c) {
		// getCellString starts from "" and never returns null, so trim cannot throw.
		return getCellString(sheet, r, c).trim();
	}

	/**
	 * 获得excel cell string 内容
	 */
	public static String getCellString(HSSFSheet sheet, int r, int c) {
		// Blank, boolean and error cells, a missing cell and a missing row all yield "".
		// Date-formatted numbers become yyyy-MM-dd with the time dropped, and other numbers start
		// from Double.toString text such as "3.5".
		String value = "";
		try {
			HSSFRow row = sheet.getRow(r);
			HSSFCell cell = row.getCell((short) c);
			if (cell == null) {
				return value;
			} else {
				switch (cell.getCellType()) {
				case HSSFCell.CELL_TYPE_STRING:
					HSSFRichTextString htstring = cell.getRichStringCellValue();
					value = htstring.getString();
					break;
				case HSSFCell.CELL_TYPE_NUMERIC:
				case HSSFCell.CELL_TYPE_FORMULA:
					if (HSSFDateUtil.isCellDateFormatted(cell)) {
						Date date = cell.getDateCellValue();
						SimpleDateFormat sdf1 = new SimpleDateFormat(
								"yyyy-MM-dd");
						value = sdf1.format(date);
					} else {
						value = String.valueOf(cell.getNumericCellValue());
						int length = value.length();
						int sub = length - value.lastIndexOf(".");
						if (sub <= 1) {
							value = String.valueOf(new Integer((int) cell
									.getNumericCellValue()));
						}
					}
					break;
				}

			}
		} catch (Exception e) {
			// The exception is printed and whatever value held at that point, usually "", is
			// returned.
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * 获得excel cell string 内容
	 */
	public static String getCellString(Sheet sheet, int r, int c) {
		// Mirrors the HSSFSheet overload for any Sheet implementation.
		String value = "";
		try {
			Row row = sheet.getRow(r);
			Cell cell = row.getCell((short) c);
			if (cell == null) {
				return value;
			} else {
				switch (cell.getCellType()) {
				case Cell.CELL_TYPE_STRING:
					RichTextString htstring = cell.getRichStringCellValue();
					value = htstring.getString();
					break;
				case Cell.CELL_TYPE_NUMERIC:
				case Cell.CELL_TYPE_FORMULA:
					if (HSSFDateUtil.isCellDateFormatted(cell)) {
						Date date = cell.getDateCellValue();
						SimpleDateFormat sdf1 = new SimpleDateFormat(
								"yyyy-MM-dd");
						value = sdf1.format(date);
					} else {
						value = String.valueOf(cell.getNumericCellValue());
						int length = value.length();
						int sub = length - value.lastIndexOf(".");
						if (sub <= 1) {
							value = String.valueOf(new Integer((int) cell
									.getNumericCellValue()));
						}
					}
					break;
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * 获得excel cell int 内容
	 */
	public static int getCellInt(Sheet sheet, int r, int c) {
		// Numeric and formula cells are cast to int, which truncates toward zero (2.9 gives 2,
		// -2.9 gives -2) and clamps values beyond the int range. Text, blank and missing cells
		// give 0.
		int inti = 0;
		try {
			Row row = sheet.getRow(r);
			Cell cell = row.getCell((short) c);
			if (cell == null) {
				return 0;
			}
			if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC
					|| cell.getCellType() == Cell.CELL_TYPE_FORMULA) {
				inti = (int) cell.getNumericCellValue();
			} else {
				return 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return inti;
	}

	/**
	 * 获得excel cell int 内容
	 */
	public static int getCellInt(HSSFSheet sheet, int r, int c) {
		// Same rules as the Sheet overload.
		int inti = 0;
		try {
			HSSFRow row = sheet.getRow(r);
			HSSFCell cell = row.getCell((short) c);
			if (cell == null) {
				return 0;
			}
			if (cell.getCellType() == HSSFCell.CELL_TYPE_NUMERIC
					|| cell.getCellType() == HSSFCell.CELL_TYPE_FORMULA) {
				inti = (int) cell.getNumericCellValue();
			} else {
				return 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return inti;
	}

	/**
	 * Returns the raw numeric value without rounding, or 0 for a missing, non-numeric or
	 * unreadable cell, so a real 0 and an absent value look alike.
	 */
	public static double getCellDouble(HSSFSheet sheet, int r, int c) {
		double inti = 0;
		try {
			HSSFRow row = sheet.getRow(r);
			HSSFCell cell = row.getCell((short) c);
			if (cell == null) {
				return 0;
			}
			if (cell.getCellType() == HSSFCell.CELL_TYPE_NUMERIC
					|| cell.getCellType() == HSSFCell.CELL_TYPE_FORMULA) {
				inti = cell.getNumericCellValue();
			} else {
				return 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return inti;
	}

	public static double getCellDouble(Sheet sheet, int r, int c) {
		double inti = 0;
		try {
			Row row = sheet.getRow(r);
			Cell cell = row.getCell((short) c);
			if (cell == null) {
				return 0;
			}
			if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC
					|| cell.getCellType() == Cell.CELL_TYPE_FORMULA) {
				inti = cell.getNumericCellValue();
			} else {
				return 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return inti;
	}

	/**
	 * 判断cell是否合法
	 */
	public static boolean isCellValid(HSSFSheet sheet, int r, int c) {
		// A cell counts as valid when it is absent or when getNumericCellValue succeeds on it; a
		// text cell makes POI throw, which gives false. A missing row also throws here, so it
		// gives false, while a missing cell in an existing row gives true.
		try {
			HSSFRow row = sheet.getRow(r);
			HSSFCell cell = row.getCell((short) c);
			if (cell == null) {
				return true;
			}
			double kk = cell.getNumericCellValue();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 判断cell是否合法
	 */
	public static boolean isCellValid(Sheet sheet, int r, int c) {
		// Same check for any Sheet implementation.
		try {
			Row row = sheet.getRow(r);
			Cell cell = row.getCell((short) c);
			if (cell == null) {
				return true;
			}
			double kk = cell.getNumericCellValue();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Returns cell text, using a caller-supplied DecimalFormat pattern for numbers. Numbers are
	 * returned straight from the formatter and skip the cleanup at the end. With pattern "0.00",
	 * 1234.5 gives "1234.50"; grouping is switched off, so "#,##0.00" also gives "1234.50".
	 */
	public static String getFormattedCellString(Sheet sheet, int r, int c,
			String cellformat) {
		String value = "";
		try {
			Row row = sheet.getRow(r);
			Cell cell = row.getCell((short) c);
			if (cell == null) {
				return value;
			} else {
				switch (cell.getCellType()) {
				case Cell.CELL_TYPE_STRING:
					RichTextString htstring = cell.getRichStringCellValue();
					value = htstring.getString();
					break;
				case Cell.CELL_TYPE_NUMERIC:
				case Cell.CELL_TYPE_FORMULA:
					if (HSSFDateUtil.isCellDateFormatted(cell)) {
						Date date = cell.getDateCellValue();
                        String dateformat2 = "yyyy-MM-dd";
						// A time part is shown only when the hour or minute is non-zero. 09:30
						// gives "yyyy-MM-dd HH:mm", while a time with seconds alone keeps the
						// date-only form.
						if(date.getHours()>0||date.getMinutes()>0)
							dateformat2 = "yyyy-MM-dd HH:mm";
						SimpleDateFormat sdf2 = new SimpleDateFormat(dateformat2);
						value = sdf2.format(date);
					} else {
						DecimalFormat df = new DecimalFormat(cellformat);
						df.setGroupingUsed(false);
						return df.format(cell.getNumericCellValue());
					}
					break;
				}

			}
		} catch (Exception e) {
			// Unlike getCellString, errors are not printed, and the value is returned without the
			// cleanup below.
			return value;
		}
		// Cleanup for text and dates: tabs become spaces, carriage returns and line feeds are
		// removed, and ASCII single and double quotes become the typographic ’ and “. The result
		// is then trimmed, so "a\tb'" becomes "a b’".
		value = value.replaceAll("\t", " ");
		value = value.replaceAll("\\r", "");
		value = value.replaceAll("\\n", "");
		value = value.replaceAll("\'", "’");
		value = value.replaceAll("\"", "“");
		value = value.trim();
		return value;
	}

	/**
	 * Same behaviour as the Sheet overload above, for HSSFSheet.
	 */
	public static String getFormattedCellString(HSSFSheet sheet, int r, int c,
			String cellformat) {
		String value = "";
		try {
			HSSFRow row = sheet.getRow(r);
			HSSFCell cell = row.getCell((short) c);
			if (cell == null) {
				return value;
			} else {
				switch (cell.getCellType()) {
				case HSSFCell.CELL_TYPE_STRING:
					HSSFRichTextString htstring = cell.getRichStringCellValue();
					value = htstring.getString();
					break;
				case HSSFCell.CELL_TYPE_NUMERIC:
				case HSSFCell.CELL_TYPE_FORMULA:
					if (HSSFDateUtil.isCellDateFormatted(cell)) {
						Date date = cell.getDateCellValue();
                        String dateformat2 = "yyyy-MM-dd";
						if(date.getHours()>0||date.getMinutes()>0)
							dateformat2 = "yyyy-MM-dd HH:mm";
						SimpleDateFormat sdf2 = new SimpleDateFormat(dateformat2);
						value = sdf2.format(date);
					} else {
						DecimalFormat df = new DecimalFormat(cellformat);
						df.setGroupingUsed(false);
						return df.format(cell.getNumericCellValue());
					}
					break;
				}

			}
		} catch (Exception e) {
			return value;
		}
		value = value.replaceAll("\t", " ");
		value = value.replaceAll("\\r", "");
		value = value.replaceAll("\\n", "");
		value = value.replaceAll("\'", "’");
		value = value.replaceAll("\"", "“");
		value = value.trim();
		return value;
	}

	/**
	 * Reads the cell like getFormattedCellString, except that the formatted number is kept and
	 * cleaned instead of returned early. The final text is always reparsed as a number through
	 * TextUtils.parseDoubleSafe and returned as that number's string.
	 */
	public static String getNormalizedCellText(HSSFSheet sheet, int r, int c,
			String cellformat) {
		String value = "";
		try {
			HSSFRow row = sheet.getRow(r);
			HSSFCell cell = row.getCell((short) c);
			if (cell != null) {
				switch (cell.getCellType()) {
				case HSSFCell.CELL_TYPE_STRING:
					HSSFRichTextString htstring = cell.getRichStringCellValue();
					value = htstring.getString();
					break;
				case HSSFCell.CELL_TYPE_NUMERIC:
				case HSSFCell.CELL_TYPE_FORMULA:
					if (HSSFDateUtil.isCellDateFormatted(cell)) {
						Date date = cell.getDateCellValue();
						SimpleDateFormat sdf1 = new SimpleDateFormat(
								"yyyy-MM-dd");
						value = sdf1.format(date);
					} else {
						DecimalFormat df = new DecimalFormat(cellformat);
						df.setGroupingUsed(false);
						value = df.format(cell.getNumericCellValue());
					}
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		value = value.replaceAll("\t", " ");
		value = value.replaceAll("\\r", "");
		value = value.replaceAll("\\n", "");
		value = value.replaceAll("\'", "’");
		value = value.replaceAll("\"", "“");
		value = value.trim();
		// When the is_allow_null preference is "1", blank text returns the literal word "null"
		// before any parsing.
		if (PreferenceUtil.getPreferenceValue("is_allow_null").equalsIgnoreCase(
				"1"))
			if (TextUtils.isBlank(value))
				return "null";
		// The value is parsed twice. The first parse only tests for the string form "0E-8", which
		// is mapped to "0.00"; any other result is parsed again and returned.
		String tic = String.valueOf(TextUtils.parseDoubleSafe(value));
		if (tic.equalsIgnoreCase("0E-8"))
			return "0.00";
		return String.valueOf(TextUtils.parseDoubleSafe(value));
	}

	/**
	 * Sheet overload with the same steps as the HSSFSheet version.
	 */
	public static String getNormalizedCellText(Sheet sheet, int r, int c,
			String cellformat) {
		String value = "";
		try {
			Row row = sheet.getRow(r);
			Cell cell = row.getCell((short) c);
			if (cell != null) {
				switch (cell.getCellType()) {
				case Cell.CELL_TYPE_STRING:
					RichTextString htstring = cell.getRichStringCellValue();
					value = htstring.getString();
					break;
				case Cell.CELL_TYPE_NUMERIC:
				case Cell.CELL_TYPE_FORMULA:
					if (HSSFDateUtil.isCellDateFormatted(cell)) {
						Date date = cell.getDateCellValue();
						SimpleDateFormat sdf1 = new SimpleDateFormat(
								"yyyy-MM-dd");
						value = sdf1.format(date);
					} else {
						DecimalFormat df = new DecimalFormat(cellformat);
						df.setGroupingUsed(false);
						value = df.format(cell.getNumericCellValue());
					}
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		value = value.replaceAll("\t", " ");
		value = value.replaceAll("\\r", "");
		value = value.replaceAll("\\n", "");
		value = value.replaceAll("\'", "’");
		value = value.replaceAll("\"", "“");
		value = value.trim();
		if (PreferenceUtil.getPreferenceValue("is_allow_null").equalsIgnoreCase(
				"1"))
			if (TextUtils.isBlank(value))
				return "null";
		String tic = String.valueOf(TextUtils.parseDoubleSafe(value));
		if (tic.equalsIgnoreCase("0E-8"))
			return "0.00";
		return String.valueOf(TextUtils.parseDoubleSafe(value));
	}

	/**
	 * Package-private constructor that stores text and ignores name; the static helpers never use
	 * the instance.
	 */
	ExcelCellReader(String name, String text) {
		this.text = text;
	}

}
