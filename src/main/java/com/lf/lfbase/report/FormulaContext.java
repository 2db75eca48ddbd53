/*
 * Holds one financial report definition and computes its item values. The caller fills fieldCodes,
 * formulaKeys and formulas. prepareFormulas then splits each formula into signed terms and builds
 * a FormulaExpression for each term. calculate sums those terms into values. FormulaExpression
 * receives this context, and items is set to formulaKeys so that brace references can be checked
 * with findItemIndex. Code lookups ignore case and spaces around the code passed in.
 */
package com.lf.lfbase.report;

import com.lf.lfbase.common.CaseInsensitiveMap;
import com.lf.lfbase.common.FormulaExpression;
import com.lf.lfbase.service.LFException;

import java.util.ArrayList;

/**
 * 财务报表的定义及公式计算环境。
 * 
 * <p>报表内容中以 $/编号/$ 标出的项目，由取数公式（每行一个：编号=表达式）计算。</p>
 * <p>表达式由若干项用 + 或 - 连接：[科目编号 操作码] 取科目数据，{项目编号} 或 {起始编号-结束编号} 引用其他项目的结果。</p>
 */
public class FormulaContext
{
	public String reportName;						//报表名称 bbmc
	public String content;							//报表内容 bbnr
	public String formulaText;						//取数公式 qsgs
	public String title;							//报表标题 bbtitle
	public String[] fieldCodes;						//报表内容中的项目编号
	public String[] formulaKeys;					//公式定义的项目编号
	public String[] items;							//可引用的项目编号（即公式定义的项目编号）
	public CaseInsensitiveMap formulas = new CaseInsensitiveMap();	//项目编号 -> 公式文本
	public CaseInsensitiveMap expressions = new CaseInsensitiveMap();	//项目编号 -> 分解后的表达式 FormulaExpression[]
	public CaseInsensitiveMap values = new CaseInsensitiveMap();	//项目编号 -> 计算结果 Double
	public String year;
	public String month;
	public String day;

	/**
	 * 项目在报表内容中的位置。
	 */
	public int indexOfField(String code)
	{
		// This is a linear scan, so with duplicate codes the first position wins.
		for(int i=0;i<fieldCodes.length;i++)
		{
			if(fieldCodes[i].equalsIgnoreCase(code.trim())) return i;
		}
		return -1;
	}

	/**
	 * 项目在公式定义中的位置。
	 */
	public int indexOfFormula(String code)
	{
		for(int i=0;i<formulaKeys.length;i++)
		{
			if(formulaKeys[i].equalsIgnoreCase(code.trim())) return i;
		}
		return -1;
	}

	/**
	 * 可引用项目的位置，供{}引用检查。
	 */
	public int findItemIndex(String code)
	{
		for(int i=0;i<items.length;i++)
		{
			if(items[i].equalsIgnoreCase(code.trim())) return i;
		}
		return -1;
	}

	/**
	 * 项目的公式是否为合计型（引用了其他项目）。
	 */
	public boolean isCompound(String code)
	{
		String formula = (String)formulas.get(code);
		// Any "{" in the formula marks it as compound.
		return formula != null && formula.indexOf("{")>=0;
	}

	/**
	 * 把每个项目的公式分解为表达式并检查其格式。
	 */
	public void prepareFormulas() throws LFException
	{
		// This must run before calculate, which reads the term arrays stored in expressions.
		items = formulaKeys;
		expressions.clear();
		for(int i=0;i<formulaKeys.length;i++)
		{
			String[] terms = splitTerms((String)formulas.get(formulaKeys[i]));
			FormulaExpression[] exprs = new FormulaExpression[terms.length];
			for(int j=0;j<terms.length;j++)
			{
				exprs[j] = new FormulaExpression(terms[j],this,formulaKeys[i]);
			}
			expressions.put(formulaKeys[i], exprs);
		}
	}

	/**
	 * 按年、月、日计算所有项目：先算取科目数据的项目，再算合计型的项目。
	 */
	public void calculate()
	{
		values.clear();
		// Pass 0 evaluates items without braces and pass 1 evaluates compound items. A sum item
		// therefore runs after every account-data item has its value.
		for(int pass=0;pass<2;pass++)
		{
			for(int i=0;i<formulaKeys.length;i++)
			{
				if(isCompound(formulaKeys[i]) != (pass==1)) continue;
				FormulaExpression[] exprs = (FormulaExpression[])expressions.get(formulaKeys[i]);
				double ld = 0;
				for(int j=0;j<exprs.length;j++)
				{
					// Each term's evaluate result is text parsed as a double, with the sign
					// carried by the term.
					ld += Double.parseDouble(exprs[j].evaluate());
				}
				values.put(formulaKeys[i], Double.valueOf(ld));
			}
		}
	}

	/**
	 * 把公式按不在[]和{}中的 + - 号拆成各项，符号留在项的开头。
	 */
	private static String[] splitTerms(String formula)
	{
		ArrayList terms = new ArrayList();
		int depth = 0;
		int start = 0;
		// "[1001 QC]+{A1-A3}-[2201 QM]" splits into "[1001 QC]", "+{A1-A3}" and "-[2201 QM]". The
		// minus inside braces is not a split point. The non-blank check keeps a leading sign with
		// its term, so "-[1001 QC]" stays whole.
		for(int i=0;i<formula.length();i++)
		{
			char c = formula.charAt(i);
			if(c=='[' || c=='{') depth++;
			else if(c==']' || c=='}') depth--;
			else if((c=='+' || c=='-') && depth==0 && formula.substring(start,i).trim().length()>0)
			{
				terms.add(formula.substring(start,i).trim());
				start = i;
			}
		}
		terms.add(formula.substring(start).trim());
		return (String[])terms.toArray(new String[terms.size()]);
	}
}
